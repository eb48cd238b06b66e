package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 to 11 with the GPS receiver stand-in and its track; each step starts where the last ended,
 * on the menu with button 0 selected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {

	static String receiver;

	@BeforeClass
	public static void phone() throws Exception {
		webServices();
		bluetooth();
		receiver = gps(Files.readAllLines(Paths.get("stubs/track.nmea")), 250);
		start();
	}

	static MyGpsGet compass() throws Exception {
		waitFor(() -> screen() instanceof MyGpsGet);
		MyGpsGet compass = (MyGpsGet) screen();
		waitFor(() -> compass.isOk && compass.lat_d != null);
		return compass;
	}

	/** Whether a fix matches a sentence of the track: ddmm.mmmm to degrees, west negative, to 5 decimals. */
	static boolean onTrack(String la, String lo) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/track.nmea"))) {
			String[] f = line.split(",");
			double lat = Integer.parseInt(f[3].substring(0, 2)) + Double.parseDouble(f[3].substring(2)) / 60;
			double lon = -(Integer.parseInt(f[5].substring(0, 3)) + Double.parseDouble(f[5].substring(3)) / 60);
			if (Math.abs(lat - Double.parseDouble(la)) < 1e-5 && Math.abs(lon - Double.parseDouble(lo)) < 1e-5
					&& la.length() - la.indexOf('.') <= 6)
				return true;
		}
		return false;
	}

	/** Stops the receiver, asks for the traffic map from button 1 and waits for the error screen. */
	static void askWithoutAFix() throws Exception {
		signalGps("STOP");
		try {
			press(RIGHT, FIRE);
			waitFor(() -> screen() instanceof DisplayError, 12000);
		} finally {
			signalGps("CONT");
		}
	}

	@Test
	public void a_searchListsTheReceiverAndYesMakesItTheDefaultThenTheCompassRuns() throws Exception {
		press(LEFT, FIRE);
		SearchGPSDisplay list = select(receiver);
		press(FIRE);
		answer(list, "yescmd");
		MyGpsGet compass = compass();
		String[] device = DataBase.getDevice();
		assertEquals(receiver, device[0]);
		assertTrue(device[1].startsWith("btspp://"));
		assertEquals("29", compass.lat_d);
		assertEquals("-095", compass.lon_d);
		assertEquals(7, compass.lat_m.length());
		// the track heads 50 to 70 degrees: north-east, the arrow's tip right of its centre (67)
		assertEquals("NE", compass.antext);
		assertTrue((Integer) get(compass, "x0") > 67);
		String angle = compass.angle;
		waitFor(() -> !angle.equals(compass.angle));
		render();
		press(RIGHT_SOFT);
		assertSame(TraficMain.mc, screen());
		assertTrue(Search.ok);
	}

	@Test
	public void b_trafficNowShowsTheMapAtTheNextFix() throws Exception {
		press(RIGHT, FIRE);
		waitFor(() -> screen() instanceof TraficNow);
		waitFor(() -> get(TraficNow.class, "imgMap") != null);
		TraficNow tn = TraficMain.tn;
		String la = tn.bh.la;
		assertTrue(la + "," + tn.bh.lo + " is no point of the track", onTrack(la, tn.bh.lo));
		assertEquals("&q1=" + la + "," + tn.bh.lo, tn.q1);
		press('2');
		waitFor(() -> get(TraficNow.class, "imgMap") != null);
		assertEquals(7, get(tn, "zoom"));
		assertFalse(ReceiveDate.isUpdate);
		press(RIGHT_SOFT, LEFT);
	}

	@Test
	public void c_routeStartsAtTheNextFix() throws Exception {
		press(RIGHT, RIGHT, FIRE);
		fill("entercmd", "100 Elm St", "Dallas", "TX");
		waitFor(() -> screen() instanceof TraficPath);
		TraficPath tp = TraficMain.tp;
		waitFor(() -> TraficPath.imgMap != null && get(tp, "UrlA") != null);
		String q1 = (String) get(TraficPath.class, "q1");
		assertTrue(q1, q1.startsWith("29."));
		assertEquals(q1, get(TraficPath.class, "lat") + "," + get(TraficPath.class, "lon"));
		press(RIGHT_SOFT, LEFT, LEFT);
	}

	@Test
	public void d_noFixWithinSixSecondsShowsGpsNotConnected() throws Exception {
		askWithoutAFix();
		assertFalse(Search.ok);
		render();
		press(RIGHT_SOFT, LEFT);
		assertSame(TraficMain.mc, screen());
	}

	@Test
	public void e_theDefaultDeviceIsListedAloneAndFireConnectsToIt() throws Exception {
		// after the failure the list may show its message first; right soft leaves it
		press(FIRE, RIGHT_SOFT, FIRE);
		waitFor(() -> Search.done);
		assertArrayEquals(new String[] { receiver }, Search.deviceName);
		press(FIRE);
		compass();
		press(RIGHT_SOFT);
		assertTrue(Search.ok);
	}

	@Test
	public void f_retryClearsTheDefaultAndNoKeepsItCleared() throws Exception {
		// the stream stops, so the GPS is lost and button 0 shows the list again
		askWithoutAFix();
		press(RIGHT_SOFT, LEFT, FIRE);
		waitFor(() -> Search.done || Search.exit);
		press(LEFT_SOFT);
		assertArrayEquals(new String[] { "0", "0" }, DataBase.getDevice());
		SearchGPSDisplay list = select(receiver);
		press(FIRE);
		answer(list, "nocmd");
		compass();
		assertArrayEquals(new String[] { "0", "0" }, DataBase.getDevice());
		press(RIGHT_SOFT);
	}
}
