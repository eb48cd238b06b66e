/*
 * Drives the city traffic report, opened with down and fire on the menu, against the web services
 * reached through the proxy. The tests share the report screen and its static result arrays, and
 * each ends back on the city list. The colour dots are read from painted pixels. One test feeds
 * the parser directly, and one holds a request open to catch a late answer.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the city traffic report. */
public class TraficReportTest {

	/**
	 * The dot colours as painted, compared after the alpha byte is masked off.
	 */
	static final int GREEN = 0x20C020, YELLOW = 0xE0D020, RED = 0xE02020;

	@BeforeClass
	public static void phone() throws Exception {
		webServices();
		start();
		press(DOWN, FIRE);
		waitFor(() -> screen() instanceof TraficReport);
	}

	/** The dots down the left edge of the alert list, top to bottom. */
	static List<Integer> dots() throws Exception {
		// Scans pixel column 6 top to bottom and adds a colour each time the pixel changes to one
		// of the three. A tall dot therefore counts once, and two touching dots of the same colour
		// would count as one.
		int[] rgb = render();
		List<Integer> dots = new ArrayList<>();
		int last = 0;
		for (int y = 0; y < 240; y++) {
			int c = rgb[y * 320 + 6] & 0xffffff;
			if (c != last && (c == GREEN || c == YELLOW || c == RED))
				dots.add(c);
			last = c;
		}
		return dots;
	}

	@Test
	public void cityAlertsAreListedWithTheirJamColours() throws Exception {
		TraficReport report = (TraficReport) screen();
		// '2' twice and then two downs bring the selection to Houston, index 16 of city.
		press('2', '2', DOWN, DOWN);
		assertEquals("Houston", report.city[16]);
		press(FIRE);
		waitFor(() -> TraficReport.tit != null);
		assertEquals(5, TraficReport.tit.length);
		// the feed's last item comes first
		assertEquals("SH-6", TraficReport.tit[0]);
		assertEquals(2.0, TraficReport.jam[0], 0);
		assertEquals("I-10 Katy Fwy", TraficReport.tit[4]);
		assertEquals(9.2, TraficReport.jam[4], 0);
		assertEquals("Thu, 17 Dec 2026 08:40:00 -0600", TraficReport.date[0]);
		// A page shows four alerts: the first four give these dots, and the fifth, with jam 9.2,
		// shows red alone after four downs. Item 0, with jam 2.0, is green.
		assertEquals(java.util.Arrays.asList(GREEN, YELLOW, GREEN, YELLOW), dots());

		// The fourth alert's description exceeds NUMN. The first part ends at the last space at or
		// before 110, and right shows the rest up to the description's length.
		press(DOWN, DOWN, DOWN);
		String desc = TraficReport.des[3];
		assertTrue(desc.length() > TraficReport.NUMN);
		int end = (Integer) get(report, "end");
		assertEquals(desc.lastIndexOf(' ', 110), end);
		press(RIGHT);
		assertEquals(end, get(report, "start"));
		assertEquals(desc.length(), get(report, "end"));
		press(LEFT);
		assertEquals(0, get(report, "start"));

		// the same city again: its results are kept, and the first alert is shown as it is
		press(RIGHT_SOFT, FIRE);
		// Firing on the same city keeps its results, puts the selection back on the first alert
		// and sets isFull from that alert's description.
		assertEquals(0, get(report, "button_d"));
		assertEquals(TraficReport.des[0].length() > TraficReport.NUMN, get(report, "isFull"));

		press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(java.util.Arrays.asList(RED), dots());

		press(RIGHT_SOFT);
		assertFalse((Boolean) get(report, "isDetail"));
		press(UP, UP, '1', '1');
		assertEquals(0, get(report, "page"));
	}

	@Test
	public void aCityLeftWhileLoadingDoesNotShowForTheNextOne() throws Exception {
		TraficReport report = (TraficReport) screen();
		String proxy = System.getProperty("http.proxyPort");
		// This server accepts and then waits, holding Chicago's request open. The proxy is
		// restored right after the accept, so the Dallas request reaches the web services.
		try (ServerSocket slow = new ServerSocket(0)) {
			slow.setSoTimeout(15000);
			System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
			press('2', FIRE);
			Socket held = slow.accept();
			System.setProperty("http.proxyPort", proxy);
			// Chicago is still loading: back, down to Dallas
			press(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
			waitFor(() -> "Dallas".equals(get(report, "pre_city")));
			Thread.sleep(1000);
			BufferedReader request = new BufferedReader(new InputStreamReader(held.getInputStream()));
			// Reads the request up to the blank line that ends its headers, then answers with an
			// HTTP/1.0 reply carrying a Content-Length.
			while (!request.readLine().isEmpty())
				;
			String feed = "<rss><channel><item><title>Late</title><description>d</description><pubDate>p</pubDate></item></channel></rss>";
			held.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + feed.length() + "\r\n\r\n" + feed).getBytes());
			held.close();
		}
		// Gives the late reply time to arrive; Dallas's two alerts must still be the ones kept.
		Thread.sleep(1000);
		waitFor(() -> TraficReport.tit != null);
		assertEquals("US-75 Central Expy", TraficReport.tit[0]);
		assertEquals(2, TraficReport.tit.length);
		press(RIGHT_SOFT, '1');
	}

	@Test
	public void anItemWithoutDescriptionOrDateKeepsTheOthersInStep() throws Exception {
		String feed = "<rss><channel><item><title>A: JAMFACTOR 9</title><description>a</description><pubDate>d</pubDate>"
				+ "</item><item><title>B: JAMFACTOR 2</title></item></channel></rss>";
		// Feeds BasicHandler directly. Items come out last first, and the item without description
		// or date gets empty strings, so index i of each array belongs to the same item.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(feed.getBytes()), new BasicHandler());
		assertArrayEquals(new String[] { "B", "A" }, TraficReport.tit);
		assertArrayEquals(new String[] { "", "a" }, TraficReport.des);
		assertArrayEquals(new String[] { "", "d" }, TraficReport.date);
	}

	@Test
	public void cityWithoutAlertsSaysSo() throws Exception {
		TraficReport report = (TraficReport) screen();
		press(FIRE);
		// paint shows "There is no traffic alert now!" once and resets the message, so the state is read
		waitFor(() -> (Boolean) get(report, "isError"));
		// pre_city shows Albany was the city asked for, and tit stays null.
		assertEquals("Albany", get(report, "pre_city"));
		assertNull(TraficReport.tit);
		press(RIGHT_SOFT);
	}
}
