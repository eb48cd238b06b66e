/*
 * Drives the traffic map screen against the web services reached through the proxy set by
 * webServices, on one phone. Each test opens a map from the menu's first button and leaves with
 * right soft, so the next test starts on the menu again. Between them the tests cover zoom, map
 * type, panning, a failed and an unknown geocode, the refresh thread, and the paged alerts with
 * their own maps.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 4: the traffic map of an address, and the alerts around it. */
public class TraficNowTest {

	@BeforeClass
	public static void phone() throws Exception {
		webServices();
		start();
	}

	/**
	 * Returns once the map picture has loaded or the screen has set iserror, so callers get the
	 * screen on success and on failure.
	 */
	static TraficNow openMap(String address, String city, String zip) throws Exception {
		press(FIRE);
		fill("okcmd", address, city, zip);
		waitFor(() -> screen() instanceof TraficNow);
		TraficNow tn = (TraficNow) screen();
		waitFor(() -> get(TraficNow.class, "imgMap") != null || (Boolean) get(tn, "iserror"));
		return tn;
	}

	static void waitForMap() throws Exception {
		waitFor(() -> get(TraficNow.class, "imgMap") != null);
	}

	@Test
	public void addressShowsItsTrafficMap() throws Exception {
		press(FIRE);
		// A field holding one space counts as blank, so the form stays on screen.
		fill("okcmd", "1 Main St", " ", "TX");
		assertTrue("a blank field does nothing", screen() instanceof Form);
		// '#' and '&' are sent escaped, not as the end of the address
		fill("okcmd", "1 Main St #5 & 6", "Houston", "TX");
		waitFor(() -> screen() instanceof TraficNow);
		TraficNow tn = (TraficNow) screen();
		waitForMap();
		assertEquals("29.7604", tn.bh.la);
		assertEquals("-95.3698", tn.bh.lo);
		render();

		// '2' gives zoom 7 and each '1' takes one off, 7 to 5; '3' sets MorS to "s".
		press('2');
		waitForMap();
		assertEquals(7, get(tn, "zoom"));
		press('1', '1');
		waitForMap();
		assertEquals(5, get(tn, "zoom"));
		press('3');
		waitForMap();
		assertEquals("s", get(tn, "MorS"));

		// Each right press moves x by 10 pixels. Once x reaches the picture's width less the
		// screen's, one more press fetches a new map, and lo_l becomes 2 × compute_T(5) for zoom
		// 5.
		int x = (Integer) get(tn, "x");
		press(RIGHT);
		assertEquals(x + 10, get(tn, "x"));
		// the stand-in's map picture is 400 wide
		while ((Integer) get(tn, "x") < 400 - tn.getWidth())
			press(RIGHT);
		press(RIGHT);
		waitForMap();
		assertEquals(2 * TraficMain.compute_T(5), (Double) get(tn, "lo_l"), 1e-9);

		press(RIGHT_SOFT);
		assertSame(TraficMain.mc, screen());
		assertFalse(TraficNow.isOk);
	}

	@Test
	public void unknownAddressShowsAddressError() throws Exception {
		TraficNow tn = openMap("1 Main St", "Atlantis", "XX");
		assertTrue((Boolean) get(tn, "iserror"));
		// An unknown address stores "no" as the latitude, while a failed request leaves it null.
		assertEquals("no", tn.bh.la);
		press(RIGHT_SOFT);
	}

	@Test
	public void aRefreshAfterAFailedGeocodeFetchesTheMap() throws Exception {
		// Kept so the working proxy can be restored once the geocode has failed; freePort's socket
		// is already closed, so requests to it are refused.
		String proxy = System.getProperty("http.proxyPort");
		// nothing listens on that port
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		TraficNow tn = openMap("1 Main St", "Houston", "TX");
		System.setProperty("http.proxyPort", proxy);
		assertNull(tn.bh.la);
		// what UpdateImg does when the refresh time has come
		tn.updateDate(null, null);
		waitForMap();
		press(RIGHT_SOFT);
	}

	@Test
	public void aClosedMapIsNotRefreshedOnceItIsOpenedAgain() throws Exception {
		// With a refresh time of 3 each opened map runs an UpdateImg thread. After closing and
		// reopening, waking all of them must leave one running, which shows the closed map's
		// thread ends.
		TraficMain.time_up = 3;
		openMap("1 Main St", "Houston", "TX");
		press(RIGHT_SOFT);
		openMap("1 Main St", "Houston", "TX");
		assertEquals(1, wake(TraficNow.UpdateImg.class));
		TraficMain.time_up = 0;
		press(RIGHT_SOFT);
	}

	@Test
	public void alertsAroundTheMapArePagedAndShowTheirMaps() throws Exception {
		TraficNow tn = openMap("1 Main St", "Houston", "TX");
		// Left soft asks for the alerts near the map; this address has five.
		press(LEFT_SOFT);
		waitFor(() -> get(tn, "title") != null);
		String[] title = (String[]) get(tn, "title");
		assertEquals(5, title.length);
		assertEquals("I-10 Katy Fwy", title[0]);
		assertEquals("Thu, 17 Dec 2026 07:45:00", ((String[]) get(tn, "date"))[0]);
		// its description has a spaced dash before the date
		assertEquals("Thu, 17 Dec 2026 08:30:00", ((String[]) get(tn, "date"))[3]);
		render();

		// The second alert's description is longer than fits. Its end is the last space at or
		// before NUMN, right shows the text from there, and left goes back to 0.
		press(DOWN);
		String desc = ((String[]) get(tn, "desc"))[1];
		assertTrue((Boolean) get(tn, "isFull"));
		int end = (Integer) get(tn, "end");
		assertEquals(desc.lastIndexOf(' ', TraficNow.NUMN), end);
		press(RIGHT);
		assertEquals(end, get(tn, "start"));
		press(LEFT);
		assertEquals(0, get(tn, "start"));

		// Three more downs move from alert 1 to alert 4, which is page 1, button 0, so a page
		// holds four alerts.
		press(DOWN, DOWN, DOWN);
		assertEquals(1, get(tn, "page"));
		assertEquals(0, get(tn, "button"));
		press(UP, UP, UP);

		// Fire shows the selected alert's own map centred at its point in q1. Right soft closes
		// it, left soft leaves the alerts, and imgMap is back to the saved picture imgMap_t.
		press(FIRE);
		waitForMap();
		assertTrue((Boolean) get(tn, "isMap"));
		assertEquals("&q1=29.6480,-95.5780", tn.q1);
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(tn, "isMap"));
		press(LEFT_SOFT);
		assertFalse((Boolean) get(tn, "isAlert"));
		assertSame(get(TraficNow.class, "imgMap_t"), get(TraficNow.class, "imgMap"));
		press(RIGHT_SOFT);
	}

	@Test
	public void noAlertNearTheMapSaysSo() throws Exception {
		TraficNow tn = openMap("1 Pine St", "Seattle", "WA");
		press(LEFT_SOFT);
		// paint shows "There is nothing to report" once and resets the message, so the state is read
		waitFor(() -> (Boolean) get(tn, "iserror"));
		assertNull(get(tn, "item"));
		assertNull(get(tn, "title"));
		press(LEFT_SOFT, RIGHT_SOFT);
	}
}
