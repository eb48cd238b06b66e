/*
 * Drives the route screen from menu button 1 against the web services reached through the proxy
 * set by webServices. The setup presses right once, and each test ends with right soft back on the
 * menu, so every test starts there. Between them the tests cover the route map and the maps of
 * both ends, zoom and panning, the refresh thread, failed downloads and unknown addresses.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the route between two addresses. */
public class TraficPathTest {

	@BeforeClass
	public static void phone() throws Exception {
		webServices();
		start();
		press(RIGHT);
	}

	/**
	 * Fills the start form and then the destination form with fixed streets and the given cities,
	 * and returns the route screen without waiting for any download.
	 */
	static TraficPath route(String startCity, String destCity) throws Exception {
		press(FIRE);
		fill("okcmd", "1 Main St", startCity, "TX");
		fill("entercmd", "100 Elm St", destCity, "TX");
		waitFor(() -> screen() instanceof TraficPath);
		return (TraficPath) screen();
	}

	@Test
	public void routeShowsItsMapAndTheMapsOfBothEnds() throws Exception {
		press(FIRE);
		fill("okcmd", "1 Main St", "Houston", "TX");
		// An empty city keeps the destination form on screen, so only the destination is submitted
		// again.
		fill("entercmd", "100 Elm St", "", "TX");
		assertTrue("a blank field does nothing", screen() instanceof Form);
		fill("entercmd", "100 Elm St", "Dallas", "TX");
		waitFor(() -> screen() instanceof TraficPath);
		TraficPath tp = (TraficPath) screen();
		// UrlA and UrlB are the map requests of the two ends, each centred on its geocoded
		// latitude.
		waitFor(() -> TraficPath.imgMap != null && get(tp, "UrlB") != null);
		assertTrue(((String) get(tp, "UrlA")).contains("clat=29.7604"));
		assertTrue(((String) get(tp, "UrlB")).contains("clat=32.7767"));
		render();

		// Left soft switches between the two end maps: the first press sets isA and loads
		// imgPath2, the second clears isA and loads imgPath1. Right soft then returns to the route
		// map, which sets isMap.
		press(LEFT_SOFT);
		waitFor(() -> TraficPath.imgPath2 != null && TraficPath.imgMap != null);
		assertTrue((Boolean) get(tp, "isA"));
		press(LEFT_SOFT);
		waitFor(() -> TraficPath.imgPath1 != null && TraficPath.imgMap != null);
		assertFalse((Boolean) get(tp, "isA"));
		render();
		press(RIGHT_SOFT);
		assertTrue((Boolean) get(tp, "isMap"));

		// '2' gives zoom 9. Panning up until y is 0, then one press more, fetches a map whose
		// lat_t is the start's 29.7604 plus compute_T(9).
		press('2');
		waitFor(() -> TraficPath.imgMap != null);
		assertEquals(9, get(TraficPath.class, "zoom"));
		while ((Integer) get(tp, "y") > 0)
			press(UP);
		press(UP);
		waitFor(() -> TraficPath.imgMap != null);
		assertEquals(29.7604 + TraficMain.compute_T(9), Double.parseDouble((String) get(TraficPath.class, "lat_t")),
				1e-9);
		press(RIGHT_SOFT);
		assertSame(TraficMain.mc, screen());
	}

	@Test
	public void refreshWithoutGpsFetchesTheRouteAgain() throws Exception {
		// Sets time to 4, above time_up's 3, and starts an UpdateDate by hand so the refresh is
		// due at once. The route must be fetched again without asking the GPS.
		TraficMain.time_up = 3;
		TraficPath tp = route("Houston", "Dallas");
		waitFor(() -> TraficPath.imgMap != null);
		javax.microedition.lcdui.Image before = TraficPath.imgMap;
		java.lang.reflect.Field time = TraficPath.class.getDeclaredField("time");
		time.setAccessible(true);
		time.setInt(tp, 4);
		new TraficPath.UpdateDate(tp).start();
		waitFor(() -> TraficPath.imgMap != null && TraficPath.imgMap != before);
		assertFalse("no GPS is asked", ReceiveDate.isUpdate);
		assertSame(tp, screen());
		TraficMain.time_up = 0;
		press(RIGHT_SOFT);
	}

	@Test
	public void aClosedRouteIsNotRefreshedOnceItIsOpenedAgain() throws Exception {
		// With refresh on, each opened route runs an UpdateDate thread; waking them after a close
		// and a reopen must leave only one.
		TraficMain.time_up = 3;
		route("Houston", "Dallas");
		press(RIGHT_SOFT);
		route("Houston", "Dallas");
		assertEquals(1, wake(TraficPath.UpdateDate.class));
		TraficMain.time_up = 0;
		press(RIGHT_SOFT);
	}

	@Test
	public void failedDownloadsSayError() throws Exception {
		// A refused proxy port makes the first route fail with "Error!". The second route loads
		// fully, then the port is broken before left soft, so only the end map's download fails.
		String proxy = System.getProperty("http.proxyPort");
		// nothing listens on that port
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		TraficPath tp = route("Houston", "Dallas");
		waitFor(() -> (Boolean) get(tp, "iserror"));
		assertEquals("Error!", get(tp, "text"));
		render();
		press(RIGHT_SOFT);

		System.setProperty("http.proxyPort", proxy);
		TraficPath tp2 = route("Houston", "Dallas");
		waitFor(() -> TraficPath.imgMap != null && get(tp2, "UrlB") != null);
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		press(LEFT_SOFT);
		waitFor(() -> (Boolean) get(tp2, "iserror"));
		assertEquals("Error!", get(tp2, "text"));
		render();
		System.setProperty("http.proxyPort", proxy);
		press(RIGHT_SOFT, RIGHT_SOFT);
	}

	@Test
	public void unknownStartOrDestinationIsReported() throws Exception {
		// An unknown start and an unknown destination give different messages, so the test checks
		// which end is reported.
		TraficPath tp = route("Atlantis", "Dallas");
		waitFor(() -> (Boolean) get(tp, "iserror"));
		assertEquals("Please check the address.", get(tp, "text"));
		press(RIGHT_SOFT);

		TraficPath tp2 = route("Houston", "Atlantis");
		waitFor(() -> (Boolean) get(tp2, "iserror"));
		assertTrue(((String) get(tp2, "text")).startsWith("Location could not be found."));
		press(RIGHT_SOFT);
	}
}
