/*
 * No bluetooth() call is made here, so no emulated stack is configured and the search on button 0
 * ends with its exception message; right soft then returns to the menu.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: button 0 on a phone without a Bluetooth stack. */
public class NoBluetoothTest {

	@Test
	public void searchReportsTheMissingStack() throws Exception {
		start();
		press(LEFT, FIRE);
		waitFor(() -> Search.exit);
		assertEquals("Bluetooth connection exception!", SearchGPSDisplay.text);
		press(RIGHT_SOFT);
		assertSame(TraficMain.mc, screen());
	}
}
