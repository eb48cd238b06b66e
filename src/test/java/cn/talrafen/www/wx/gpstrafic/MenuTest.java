/*
 * Starts the phone and checks the main menu's selection after each arrow key, then that right soft
 * ends the MIDlet.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: start and main menu. */
public class MenuTest {

	@Test
	public void arrowsMoveTheSelectionAndRightSoftExits() throws Exception {
		start();
		TraficMain main = TraficMain.mc.main;
		int[] keys = { RIGHT, RIGHT, RIGHT, RIGHT, LEFT, UP, DOWN, DOWN };
		// The button expected after each key: right from 3 wraps to 0, and up and down move
		// between 0 and 2.
		int[] buttons = { 2, 3, 0, 1, 0, 2, 0, 2 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals("after key " + i, buttons[i], get(TraficMain.mc, "button"));
		}
		press(RIGHT_SOFT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != main);
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}
}
