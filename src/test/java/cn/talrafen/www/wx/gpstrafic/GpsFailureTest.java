/*
 * Checks two failures of the GPS search: a receiver whose valid sentences never run long enough
 * for a fix, and one whose stream ends. One phone and both receivers are set up once for the
 * class. The methods run in name order because b_ starts on the list and message that a_ leaves
 * behind.
 */
package cn.talrafen.www.wx.gpstrafic;

import static cn.talrafen.www.wx.gpstrafic.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: the GPS failures on the search screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsFailureTest {

	static final String VALID = "$GPRMC,083000.000,A,2939.2247,N,09538.2188,W,45.0,60.0,171226,,,A*77";
	static final String INVALID = "$GPRMC,083000.000,V,,,,,,,171226,,,N*52";
	static String fourValidThenInvalid, silent;

	@BeforeClass
	public static void phone() throws Exception {
		bluetooth();
		// Four valid sentences and then an invalid one, sent every 20 ms, so no run of valid
		// sentences reaches five.
		List<String> track = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			track.add(VALID);
		track.add(INVALID);
		fourValidThenInvalid = gps(track, 20);
		silent = gps(java.util.Arrays.asList(INVALID), 1000);
		start();
		press(LEFT, FIRE);
	}

	@Test
	public void a_validRunsShorterThanFiveNeverFixAndFiftyInvalidSentencesStop() throws Exception {
		SearchGPSDisplay list = select(fourValidThenInvalid);
		press(FIRE);
		answer(list, "nocmd");
		waitFor(() -> Search.exit, 30000);
		assertEquals("Data is invalid.", SearchGPSDisplay.text);
		assertFalse(Search.ok);
		assertSame(list, screen());
	}

	@Test
	public void b_aStreamThatEndsIsNotConnected() throws Exception {
		press(LEFT_SOFT);
		SearchGPSDisplay list = select(silent);
		press(FIRE);
		answer(list, "nocmd");
		// Waits for an open stream during a running search, so the kill ends a live connection
		// rather than one not yet made.
		waitFor(() -> ReceiveDate.inputstream != null && !Search.exit);
		signalGps("KILL");
		waitFor(() -> Search.exit);
		assertEquals("GPS is not connected.", SearchGPSDisplay.text);
		render();
	}
}
