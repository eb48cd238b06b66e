/*
 * Checks the refresh-time record and the device records through DataBase on one phone. The first
 * test stores 5 and then 10 from the preference screen. It then builds a new MainCanvas to show
 * that the constructor reads the stored time back. The second test shows that writing and clearing
 * the device leaves the time record as it was.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 2: the refresh setting, kept in record 1 and read by the next start; the device records beside it. */
public class PreferenceTest {

	@Test
	public void chosenRefreshTimeIsStoredAndReadOnTheNextStart() throws Exception {
		start();
		assertEquals("0", DataBase.getRecordTime());
		press(LEFT_SOFT);
		waitFor(() -> screen() instanceof TraficPreference);
		press(DOWN, DOWN, LEFT_SOFT);
		assertEquals("5", DataBase.getRecordTime());
		press(DOWN, DOWN, UP, LEFT_SOFT);
		assertEquals("10", DataBase.getRecordTime());
		press(RIGHT_SOFT);
		assertSame(TraficMain.mc, screen());

		// Zeroed first, so the 10 asserted below can only come from the constructor reading the
		// record.
		TraficMain.time_up = 0;
		new TraficMain.MainCanvas(TraficMain.mc.main);
		assertEquals(10, TraficMain.time_up);
	}

	@Test
	public void deviceRecordsFollowTheTimeRecordAndAreClearedToZero() throws Exception {
		start();
		String time = DataBase.getRecordTime();
		DataBase.setDevice("GPS 1", "btspp://0B1000000001:1");
		assertEquals(time, DataBase.getRecordTime());
		assertArrayEquals(new String[] { "GPS 1", "btspp://0B1000000001:1" }, DataBase.getDevice());
		DataBase.setDevice("GPS 2", "btspp://0B1000000002:1");
		assertArrayEquals(new String[] { "GPS 2", "btspp://0B1000000002:1" }, DataBase.getDevice());
		DataBase.deleteDevice();
		// Once cleared, both device fields read back as "0", not null.
		assertArrayEquals(new String[] { "0", "0" }, DataBase.getDevice());
		assertEquals(time, DataBase.getRecordTime());
	}
}
