package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 2: the refresh setting, kept in record 1 and read by the next start. */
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

		TraficMain.time_up = 0;
		new TraficMain.MainCanvas(TraficMain.mc.main);
		assertEquals(10, TraficMain.time_up);
	}
}
