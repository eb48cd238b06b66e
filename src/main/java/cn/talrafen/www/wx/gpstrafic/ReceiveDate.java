/*
 * Reads NMEA text from a stream connection one line at a time and turns $GPRMC sentences into a
 * position, speed and heading held in static fields. run opens the URL and buffers bytes up to
 * each newline. It counts valid fixes, setting Search.ok after five, and while isUpdate is set it
 * parses the fields and passes them to computeLaLo. computeLaLo converts them and hands the
 * coordinates to TraficMain.tn or tp according to button. End of stream, too many invalid
 * sentences or an exception posts a message or shows DisplayError, and closeThread then releases
 * the streams. The static exit lets other threads stop the reading.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class ReceiveDate extends Thread {

	static boolean exit, isUpdate;
	static String url, latitude, longitude, speed, angle, speedS;
	private int speedin;
	private double avg, speedL;
	static StreamConnection conn = null;
	static String data = null;
	/**
	 * button chooses the consumer in computeLaLo: 1 for tn, 2 for tp, and any other value only
	 * stores the values. count holds the valid sentences seen since the last invalid one or the
	 * last time Search.ok was set.
	 */
	static int count = 0, button, invalid = 0;
	static double test_a = 29.651659, test_o = -95.641136;
	static InputStream inputstream = null;
	static ByteArrayOutputStream bts = null;

	public ReceiveDate(String u) {
		super();
		url = u;
		setPriority(MAX_PRIORITY);
	}

	public void run() {
		synchronized (this) {
			int c = 0;
			System.out.println("OK IS RUNNING");
			SearchGPSDisplay.time = 0;
			try {

				exit = false;

				SearchGPSDisplay.time = 0;

				conn = (StreamConnection) Connector.open(url);

				inputstream = conn.openInputStream();
				bts = new ByteArrayOutputStream();
				count = 0;

				while (!exit) {

					c = 0;

					// read one NMEA line
					while ((c = inputstream.read()) != 10 && !exit) {
						if (c != -1) {

							bts.write(c);

						} else {
							// -1 means end of stream. If the search has finished or been
							// abandoned, the error screen is shown. Otherwise the message goes to
							// the search display.
							if (Search.exit || Search.ok) {
								new DisplayError();
							} else {

								SearchGPSDisplay.text = "GPS is not connected.";
								Search.exit = true;
							}
							exit = true;
							Search.ok = false;
							break;
						}
					}
					bts.flush();
					byte[] line;
					if ((line = bts.toByteArray()) != null && line.length > 0) {
						if (bts.toString().startsWith("$GPRMC")) {
							data = bts.toString();

							System.out.println(data);
							
							// In "$GPRMC,hhmmss.sss,A,..." index 18 is the status letter when the
							// time field has ten characters. 'A' marks a valid fix.
							if (data.charAt(18) == 'A') {
								count++;
								// Five valid sentences since the last reset set Search.ok. count
								// then restarts, so Search.ok is set again every fifth valid
								// sentence.
								if (count == 5) {
									Search.ok = true;
									count = 0;

								}

								// With isUpdate off, valid sentences still count toward Search.ok
								// but are not parsed.
								if (!isUpdate) {
									bts.reset();
									continue;
								}

								// Index 20 is just after "A,".
								// "...,A,4807.0380,N,01131.0000,E,022.4,084.4,..." gives la
								// "4807.0380", lo "01131.0000", speed "022.4" and angle "084.4".
								// An S or W hemisphere adds a leading "-". Each i += 2 steps past
								// the hemisphere letter and its comma.
								int j, i = 20;
								String la, lo;

								la = data.substring(i, j = data.indexOf(",", i));
								i = data.indexOf(",", j) + 1;
								if (data.charAt(i) != 'N') {
									la = "-" + la;
								}
								i += 2;

								lo = data.substring(i, j = data.indexOf(",", i));
								i = data.indexOf(",", j) + 1;
								if (data.charAt(i) != 'E') {
									lo = "-" + lo;
								}

								i += 2;
								j = data.indexOf(",", i);
								speedS = data.substring(i, j);

								i = data.indexOf(",", j + 1);
								String angle = data.substring(j + 1, i);

								System.out.print(speedS);
								computeLaLo(la, lo, speedS, angle);

							} else {
								count = 0;
								// invalid is not reset by valid sentences, so the 51st invalid one
								// in total stops the reader.
								if (invalid == 50) {
									if (!Search.ok) {
										exit = true;
										SearchGPSDisplay.text = "Data is invalid.";
										Search.exit = true;
									} else {
										new DisplayError();
									}
									Search.ok = false;
									invalid = 0;
									break;
								}
								invalid++;
							}

						}
					} else {
						System.out.println("NULL");
						SearchGPSDisplay.text = "Data is invalid.";
						exit = true;
						Search.exit = true;
						Search.ok = false;
					}
					// Clears the buffer, so the next line starts empty.
					bts.reset();

				}
				System.out.println("over");

				closeThread();

			} catch (Exception e) {

				System.out.println("eeeeee");

				if (Search.exit || Search.ok) {
					new DisplayError();
				} else {
					SearchGPSDisplay.text = "GPS is not connected.";
					Search.exit = true;
				}
				exit = true;

				Search.ok = false;
				e.printStackTrace();
				closeThread();
			}
		}
	}

	/**
	 * Clears Search.ok and closes whichever of the buffer, stream and connection were opened. It
	 * is static, so CheckGps can call it from its own thread. A close failure is reported the same
	 * way as a read failure.
	 */
	static void closeThread() {

		try {
			Search.ok = false;
			if (bts !=null)
				bts.close();

            if (inputstream != null) 
                inputstream.close();

            if (conn != null) 
                conn.close();

		} catch (Exception e) {

			if (Search.exit || Search.ok) {
				new DisplayError();
			} else {
				SearchGPSDisplay.text = "GPS is not connected.";
				Search.exit = true;
			}
			exit = true;
			Search.ok = false;
			System.out.println("dddddd");
			e.printStackTrace();
		}
	}

	static void computeLaLo(String la, String lo, String spee, String an) {

		latitude = la;
		longitude = lo;
		try {
			// knots to mph
			double spe_d = Double.parseDouble(spee);
			// Converts knots to mph, then keeps one decimal: "022.4" becomes 25.777..., which is
			// cut to "25.7".
			spe_d = spe_d * 1.150779;
			spee = String.valueOf(spe_d);
			int i = spee.indexOf(".");
			if (i != -1) {
				i += 2;
				if (spee.length() > i) {
					spee = spee.substring(0, i);
				}
			}
			System.out.println(spee);
			speed = spee;
			angle = an;

			// split degrees and minutes (last 7 chars are mm.mmmm)
			i = la.length() - 7;
			// The sign is copied onto the minutes so that both parts add in the same direction.
			// "-09538.4682" gives -95 + (-38.4682 / 60) = -95.641136..., which is cut to five
			// decimals as "-95.64113".
			String la_f = la.substring(0, i), la_b = la.substring(i);
			if (la.startsWith("-")) {
				la_b = "-" + la_b;
			}
			i = lo.length() - 7;
			String lo_f = lo.substring(0, i), lo_b = lo.substring(i);

			if (lo.startsWith("-")) {
				lo_b = "-" + lo_b;
			}
			double la_d = Double.parseDouble(la_b), lo_d = Double.parseDouble(lo_b);
			la_d /= 60;

			lo_d /= 60;

			la = String.valueOf(la_d + Double.parseDouble(la_f));
			lo = String.valueOf(lo_d + Double.parseDouble(lo_f));
			i = la.indexOf(".");
			if (i != -1) {
				i += 6;
				if (la.length() > i) {

					la = la.substring(0, i);
				}
			}
			System.out.println("la:" + la);
			i = lo.indexOf(".");
			if (i != -1) {
				i += 6;
				if (lo.length() > i) {

					lo = lo.substring(0, i);
				}
			}
			System.out.println("lo:" + lo);
			// Either consumer clears isUpdate, so one position is delivered per request. For tn,
			// the screen is switched to it and its update thread started if it is not already
			// shown.
			if (button == 1) {
				TraficMain.tn.updateDate(la, lo);

				if (!(TraficMain.dis.getCurrent()).equals(TraficMain.tn)) {
					TraficMain.tn.time_P = TraficMain.time_up;
					TraficMain.tn.startUpThread();
					TraficMain.dis.setCurrent(TraficMain.tn);

				}
				isUpdate = false;
			} else if (button == 2) {
				test_o += 0.01;
				test_a += 0.01;
				TraficMain.tp.updateDate(la, lo);
				isUpdate = false;
			}

		} catch (Exception e) {
			// Any parse or conversion failure stops the reading and shows the error screen.
			System.out.println("Exception" + e.toString());
			SearchGPSDisplay.text = "GPS is not connected.";
			Search.exit = true;
			exit = true;
			new DisplayError();
		}
	}
}
