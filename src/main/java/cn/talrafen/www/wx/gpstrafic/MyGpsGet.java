/*
 * Full-screen GPS readout showing the date, latitude and longitude split into degrees and minutes,
 * speed, a compass label and a heading arrow. The constructor sets ReceiveDate.isUpdate, shows
 * itself and starts ShowAndCheck. Once a second, after Search.ok is set and the speed or heading
 * has changed, that thread copies values from ReceiveDate's statics. It then calls computeAngle,
 * which builds the arrow triangle and repaints. The right soft key stops the polling and returns
 * to the main canvas.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MyGpsGet extends Canvas {

	boolean isGps;
	boolean isOk;
	TraficMain.MainCanvas mc;
	String lat_m, lon_m;
	String lat_d, lon_d;
	String time;
	/**
	 * "no" is the initial value, so the first real reading always differs and triggers an update.
	 */
	String angle = "no", speed = "no",antext;

	private int x0, y0, x1, y1, x2, y2;
	/**
	 * Loaded once per class. A failure is only printed and leaves the remaining images null.
	 */
	static Image imgtop, imgtran,imgbg;
	static {
		try {
			if (imgtop == null) {
				imgtop = Image.createImage("/gps/gps_t.png");
			}
			if (imgtran == null) {
				// Cut from the top 25 pixels of TraficMain.imgIn, at screen width.
				imgtran = Image.createImage(TraficMain.imgIn, 0, 0, TraficMain.wid, 25,
						Sprite.TRANS_NONE);
			}
			if(imgbg==null){
				imgbg=Image.createImage("/gps/bg.png");
			}
		} catch (Exception e) {
			System.out.println("Image erro0");
		}
	}

	public MyGpsGet(TraficMain.MainCanvas m) {
		super();
		mc = m;
		isOk = false;
		isGps = true;
		// The first ten characters of Date.toString hold the weekday, month and day.
		time = new Date(System.currentTimeMillis()).toString().substring(0, 10);
		ReceiveDate.isUpdate = true;
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
		new ShowAndCheck(this).start();
	}

	protected void paint(Graphics g) {

		g.setColor(0xf5d0d4);
		g.setFont(TraficMain.listfont);

		g.drawImage(imgbg, 0, 0,Graphics.TOP|Graphics.LEFT);

		g.drawString(time, (getWidth() - TraficMain.listfont.stringWidth(time)) / 2, 2,
				Graphics.TOP | Graphics.LEFT);

		// Until computeAngle has succeeded once, only the background and date are drawn.
		if (ReceiveDate.angle == null||!isOk) {
			
			return;
		}

		g.setFont(TraficMain.listfont);
		// Fixed pixel positions on the background image. Degrees are right-aligned so they meet
		// the minutes, which start at x 244.
		g.drawString(antext, 57, 188, Graphics.TOP | Graphics.LEFT);
		g.drawString(lat_d, 235, 72, Graphics.TOP | Graphics.RIGHT);
		g.drawString(lat_m, 244, 72, Graphics.TOP | Graphics.LEFT);
		g.drawString(lon_d, 234, 103, Graphics.TOP | Graphics.RIGHT);
		g.drawString(lon_m, 244, 103, Graphics.TOP | Graphics.LEFT);
		g.drawString(speed, 229, 188, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x986D8D);
		g.fillTriangle(x0, y0, x1, y1, x2, y2);

	}

	protected void keyPressed(int code) {

		switch (code) {
		// right soft key
		case -7:
			isGps = false;
			// Clearing isUpdate also ends the CheckGps loop and makes ReceiveDate skip parsing
			// positions.
			ReceiveDate.isUpdate = false;
			TraficMain.isSelect = false;
			TraficMain.dis.setCurrent(mc);
			Search.exit=false;
			break;
		default:
			break;
		}
	}

	static class ShowAndCheck extends Thread {
		final MyGpsGet outer;

		ShowAndCheck(final MyGpsGet outer) {
			this.outer = outer;
		}

		public void run() {

			while (outer.isGps) {
				try {
					sleep(1000);
				// Waits for valid fixes (Search.ok) and a first heading, unless the search is
				// being abandoned.
				if(Search.ok&&(ReceiveDate.angle != null)&&!Search.exit){
					if (!ReceiveDate.speed.equals(outer.speed)
							|| !ReceiveDate.angle.equals(outer.angle)) {

						outer.angle = ReceiveDate.angle;
						outer.speed = ReceiveDate.speed;

						String la = ReceiveDate.latitude;
						String lo = ReceiveDate.longitude;
						int i = la.length();
						// The last seven characters are the minutes "mm.mmmm", and the rest is
						// signed degrees. "-09538.4682" splits into "-095" and "38.4682".
						outer.lat_m = la.substring(i - 7);

						outer.lat_d = la.substring(0, i - 7);

						i = lo.length();
						outer.lon_m = lo.substring(i - 7);

						outer.lon_d = lo.substring(0, i - 7);


						outer.computeAngle(outer.angle, 67, 81, 5);
						System.out.println(".............");
					}
				}
				} catch (Exception e) {
					// A short string or an unparsable number ends here and shows the error screen, which
					// also ends this polling.
					outer.isOk=false;
					outer.isGps=false;
					new DisplayError();
				}
			}
			
		}
	}

	/**
	 * Exact headings of 0, 90, 180 and 270 get one letter, and values between them get two. A
	 * heading below 0 or at 360 or more keeps the previous label. The arrow tip lies 40 pixels
	 * from (x, y) along the heading, with north up because y grows downward. The base has
	 * half-width small, at right angles to the heading.
	 */
	private void computeAngle(String ang, int x, int y, int small) throws Exception {
		double angle_d;

		angle_d = Double.parseDouble(ang);

		if (angle_d == 0) {
			antext="N";
		} else if (angle_d == 90) {
			antext="E";
		} else if (angle_d == 180) {
			antext="S";
		} else if (angle_d == 270) {
			antext="W";
		} else if ((angle_d > 0 && angle_d < 90)) {
			antext="NE";
		} else if (angle_d > 90 && angle_d < 180) {
			antext="SE";
		} else if (angle_d > 180 && angle_d < 270) {
			antext="SW";
		}
		else if (angle_d > 270 && angle_d < 360) {
			antext="NW";
		}

		// Converts degrees to radians.
		angle_d = angle_d / 180;
		angle_d *= Math.PI;
		double sin = Math.sin(angle_d), cos = Math.cos(angle_d);
		// Heading 90 gives sin 1 and cos 0: tip (107, 81), base (67, 86) and (67, 76) for x 67, y
		// 81, small 5.
		x0 = (int) (x + 40.0 * sin);
		y0 = (int) (y - 40.0 * cos);
		System.out.println("////"+x0+","+y0+"///");

		x1 = (int) (x + small * cos);
		y1 = (int) (y + small * sin);

		x2 = (int) (x - small * cos);
		y2 = (int) (y - small * sin);

		// isOk is set only after the parse succeeds, so paint shows readings only once a heading
		// has been converted.
		isOk=true;
		repaint();

	}
}
