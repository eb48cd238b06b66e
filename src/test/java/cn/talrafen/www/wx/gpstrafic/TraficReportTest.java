package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the city traffic report. */
public class TraficReportTest {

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
		assertEquals(java.util.Arrays.asList(GREEN, YELLOW, GREEN, YELLOW), dots());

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

		press(DOWN);
		assertEquals(java.util.Arrays.asList(RED), dots());

		press(RIGHT_SOFT);
		assertFalse((Boolean) get(report, "isDetail"));
		press(UP, UP, '1', '1');
		assertEquals(0, get(report, "page"));
	}

	@Test
	public void cityWithoutAlertsSaysSo() throws Exception {
		TraficReport report = (TraficReport) screen();
		press(FIRE);
		// paint shows "There is no traffic alert now!" once and resets the message, so the state is read
		waitFor(() -> (Boolean) get(report, "isError"));
		assertEquals("Albany", get(report, "pre_city"));
		assertNull(TraficReport.tit);
		press(RIGHT_SOFT);
	}
}
