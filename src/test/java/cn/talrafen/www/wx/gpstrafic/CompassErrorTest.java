package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 7 and 11: a compass that cannot draw what the receiver sends shows the error screen and stops. */
public class CompassErrorTest {

	@Test
	public void aCompassErrorEndsItsPolling() throws Exception {
		bluetooth();
		// a receiver standing still sends no course
		String standing = gps(Arrays.asList("$GPRMC,083000.000,A,2939.2247,N,09538.2188,W,0.0,,171226,,,A*77"), 200);
		start();
		press(LEFT, FIRE);
		SearchGPSDisplay list = select(standing);
		// as a person would: the search screen's first watcher sees the list and ends before the answer
		Thread.sleep(1500);
		press(FIRE);
		answer(list, "nocmd");
		waitFor(() -> screen() instanceof DisplayError, 30000);
		press(RIGHT_SOFT);
		assertSame(TraficMain.mc, screen());
		assertEquals(0, wake(MyGpsGet.ShowAndCheck.class));
	}
}
