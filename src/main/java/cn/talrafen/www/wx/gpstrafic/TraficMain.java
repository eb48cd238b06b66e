/*
 * A MIDlet that shows a four-slot menu canvas, collects a current and a destination address
 * through two forms, and opens other screens based on the chosen slot and on Search.ok. Shared
 * state is static: the display, canvas, images, fonts, the isSelect flag and time_up. startApp
 * must load the images before building MainCanvas, because its constructor crops imgIn and paint
 * draws imgBG. Static helpers cover word-wrapped text drawing, URL escaping, string replacement,
 * closing a stream and connection, and a number lookup table.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TraficMain extends MIDlet {

	/**
	 * backcmd and cancelcmd carry the same label but are separate objects: backcmd sits on form,
	 * cancelcmd on desform, and commandAction treats both alike.
	 */
	private final Command backcmd = new Command("Cancel", Command.CANCEL, 1);

	private final Command cancelcmd = new Command("Cancel", Command.CANCEL, 1);

	/**
	 * Added each time form is shown and removed after a valid submit, so a second press cannot
	 * submit twice.
	 */
	private final Command okcmd = new Command("Ok", Command.OK, 1);

	private final Command entercmd = new Command("Enter", Command.OK, 1);

	private Form form;

	private Form desform;

	/**
	 * The three current-location fields, joined by getText.
	 */
	private TextField tfstr = new TextField("Address", "", 30,
			TextField.ANY);

	private TextField tfc = new TextField("City", "", 30, TextField.ANY);

	private TextField tfsta = new TextField("Zip (or State)", "", 20,
			TextField.ANY);

	/**
	 * The three destination fields, joined by getDesText.
	 */
	private TextField tfstrdes = new TextField("Address", "", 30,
			TextField.ANY);

	private TextField tfcdes = new TextField("City", "", 30, TextField.ANY);

	private TextField tfstades = new TextField("Zip (or State)", "", 20,
			TextField.ANY);

	static Display dis;

	static MainCanvas mc;

	static Image imgbg, imgBG, imgback, imgspot, imgIn, imgMapTop, imgmback,
			imgretry;

	/**
	 * While true, keyPressed and selectPressed open no further screen. It is set when a screen
	 * opens and cleared here only by back or cancel.
	 */
	static boolean isSelect = false;

	/**
	 * Parsed from DataBase.getRecordTime in the MainCanvas constructor and replaced by setTimeUp.
	 */
	static int time_up;

	static Font boldfont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	static Font listfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	static Font plainfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	// Called from startApp: MicroEmulator finds no resource before the MIDlet exists.
	static void loadImages() {

		// All loads share one try, so after a failure the later images stay null; the null checks
		// let a later call retry only those.
		try {
			if (imgbg == null)
				imgbg = Image.createImage("/bg_2.png");
			if (imgBG == null)
				imgBG = Image.createImage("/BG.png");
			if (imgback == null)
				imgback = Image.createImage("/back.png");
			if (imgspot == null)
				imgspot = Image.createImage("/spot.png");
			if (imgIn == null)
				imgIn = Image.createImage("/tran.png");
			if (imgMapTop == null)
				imgMapTop = Image.createImage("/map_top.png");
			if (imgmback == null)
				imgmback = Image.createImage("/mback.png");
			if (imgretry == null)
				imgretry = Image.createImage("/retry.png");
		} catch (Exception e) {
			System.out.println("Image erro0");
		}
	}

	protected void destroyApp(boolean arg0) {
		notifyDestroyed();
	}

	/**
	 * The static guards make a resume after pauseApp reuse the display, images and canvas instead
	 * of rebuilding them.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (dis == null)
			dis = Display.getDisplay(this);

		loadImages();

		if (mc == null)
			mc = new MainCanvas(this);

		dis.setCurrent(mc);
	}

	static TraficNow tn;

	protected void pauseApp() {

	}

	/**
	 * H is the largest y at which disTextAuto still starts a line; wid and hei take the canvas
	 * size as read before setFullScreenMode.
	 */
	static int H = 210, wid, hei;

	// Draws text word-wrapped; returns the next y, or minus the index of the
	// first undrawn character once y passes H
	static int disTextAuto(Font f, String s, Graphics g, int color, int y,
			int left, int right, int cellW) {
		// Text width allowed per line is cellW - right - left. Example at 10 px per character with
		// a width of 100: "hello world" overflows at 11 characters, breaks after the space at 5,
		// and draws "hello " then "world".
		int index = 0, cursor = 0;
		if (color != -1)
			g.setColor(color);
		g.setFont(f);
		int len = s.length();

		// An empty string draws nothing and returns y unchanged.
		lines: while (cursor < len) {
			if (y > H)
				return 0 - cursor;
			index = cursor;
			// Grows index until the text from cursor no longer fits, or draws the whole rest at
			// once when it fits.
			do {
				index++;
				if (index >= len
						&& f.substringWidth(s, cursor, len - cursor) <= cellW - right - left) {
					g.drawString(s.substring(cursor), left, y,
							Graphics.TOP | Graphics.LEFT);
					y += f.getHeight();
					cursor = index;
					continue lines;
				}
			} while (f.substringWidth(s, cursor, index - cursor) <= cellW
					- right - left);
			// Breaks after the last space in the line, keeping the space at its end; with no
			// space, drops the overflowing character. A single character that is too wide is still
			// drawn alone so the loop advances.
			int k = s.substring(0, index).lastIndexOf(' ');
			if (k > cursor)
				index = k + 1;
			else if (index > cursor + 1)
				index--;
			g.drawString(s.substring(cursor, index), left, y, Graphics.TOP
					| Graphics.LEFT);
			y += f.getHeight();
			cursor = index;
		}
		return y;
	}

	// 地址转码
	static String parseUrl(String url) {

		// Spaces become '+', and characters other than letters, digits and "-_.*" become the %XX
		// escapes of their UTF-8 bytes: " 1 Main St, Town " gives "1+Main+St%2C+Town".
		byte[] b;
		try {
			b = url.trim().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding if UTF-8 is not supported.
			b = url.trim().getBytes();
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking turns negative bytes into 128..255, so every non-ASCII byte is escaped.
			char c = (char) (b[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.*".indexOf(c) != -1)
				sb.append(c);
			else if (c == ' ')
				sb.append('+');
			else
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
		}
		return sb.toString();
	}

	// Closes what a download opened; either may be null.
	static void close(InputStream is, Connection c) {
		// An IOException here is ignored, so callers need no handling of their own.
		try {
			if (is != null)
				is.close();
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	static String replaceString(String strObj, String oldStr, String newStr) {

		StringBuffer sbObj;

		int nplace;

		// Searches again from the start after each replacement; for example "a b c" with " " to
		// "%20" gives "a%20b%20c".
		while (true) {

			nplace = strObj.indexOf(oldStr);

			if (-1 == nplace) {

				break;

			}

			sbObj = new StringBuffer(strObj);

			sbObj.delete(nplace, nplace + oldStr.length());

			sbObj.insert(nplace, newStr);

			strObj = sbObj.toString();

		}

		return strObj;
	}

	static TraficPath tp;

	
	/**
	 * Maps 1..13 to rising values (9 gives 0.6); any other number, 0 or 14 for example, gives 0.
	 */
	static double compute_T(int num) {

		if (num == 1) {
			return 0.001d;
		} else if (num == 2) {
			return 0.003d;
		} else if (num == 3) {
			return 0.006d;
		} else if (num == 4) {
			return 0.01d;
		} else if (num == 5) {
			return 0.015d;
		} else if (num == 6) {
			return 0.05d;
		} else if (num == 7) {
			return 0.1d;
		} else if (num == 8) {
			return 0.2d;
		} else if (num == 9) {
			return 0.6d;
		} else if (num == 10) {
			return 1.0d;
		} else if (num == 11) {
			return 2.0d;
		} else if (num == 12) {
			return 3.0d;
		} else if (num == 13) {
			return 4.0d;
		}

		return 0d;
	}

	/******************************************************************************
	 * 介绍： UI界面
	 ******************************************************************************/
	static class MainCanvas extends Canvas implements CommandListener {

		private Image img0;

		private Image img1;

		private Image img2;

		private Image img3;

		private Image imgblack;

		private Image imgtext1;

		private Image imgtext2;

		private Image imgin;

		DataBase db;

		final TraficMain main;

		private int button;

		public MainCanvas(TraficMain main) {

			this.main = main;

			db = new DataBase();

			// button picks the highlighted slot: 1 top-left, 2 top-right, 3 bottom-left, 0
			// bottom-right, matching the offsets in paint.
			button = 1;
			wid = getWidth();
			hei = getHeight();

			setFullScreenMode(true);

			try {

				if (img1 == null)
					img1 = Image.createImage("/now.png");

				if (img2 == null)
					img2 = Image.createImage("/goto.png");

				if (imgtext1 == null)
					imgtext1 = Image.createImage("/nowtext.png");

				if (imgtext2 == null)
					imgtext2 = Image.createImage("/gototext.png");

				if (img3 == null)
					img3 = Image.createImage("/report.png");

				if (img0 == null)
					img0 = Image.createImage("/gps.png");

				if (imgblack == null)
					imgblack = Image.createImage("/gpsblack.png");

				// imgin is the top-left 114x56 region of imgIn, so loadImages must already have
				// run.
				if (imgin == null)
					imgin = Image.createImage(imgIn, 0, 0, 114, 56,
							Sprite.TRANS_NONE);
			} catch (IOException e) {

				System.out.println("Image erro1");
			}

			time_up = Integer.parseInt(DataBase.getRecordTime());// 得到UP时间

			System.out.println("time_up:" + time_up);
		}

		protected void paint(Graphics g) {

			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.drawImage(imgBG, 0, 0, Graphics.LEFT | Graphics.TOP);

			// Before Search.ok is set, the grey slot image and a caption for slots 1 and 2 are
			// drawn.
			if (!Search.ok)// 初始页面
			{
				g.drawImage(imgblack, 46, 47, Graphics.LEFT | Graphics.TOP);
			}

			if (button == 1) {
				if (!Search.ok) {
					g.drawImage(imgin, 45, 47, Graphics.LEFT | Graphics.TOP);

					g.drawImage(imgtext1, 27, 103, Graphics.LEFT | Graphics.TOP);
				} else
					g.drawImage(img1, 45, 47, Graphics.LEFT | Graphics.TOP);
			} else if (button == 2) {
				if (!Search.ok) {
					g.drawImage(imgin, 159, 47, Graphics.LEFT | Graphics.TOP);
					g.drawImage(imgtext2, 27, 103, Graphics.LEFT | Graphics.TOP);
				} else
					g.drawImage(img2, 159, 47, Graphics.LEFT | Graphics.TOP);
			} else if (button == 3) {
				g.drawImage(img3, 45, 138, Graphics.LEFT | Graphics.TOP);
			} else if (button == 0) {
				g.drawImage(img0, 159, 138, Graphics.LEFT | Graphics.TOP);
			}
		}

		protected void keyPressed(int keyCode) {

			switch (keyCode) {
			case -6:// left
				if (!isSelect) {
					isSelect = true;
					new TraficPreference(this);
				}
				break;
			case -7:// right
				main.destroyApp(true);
				break;
			case -3:
				// -3 and -4 step back and forward through 1, 2, 3, 0 with wrap-around; adding 3
				// mod 4 is the same as subtracting 1.
				button += 3;
				button %= 4;
				repaint();
				break;
			case -1:
				// -1 and -2 add 2 mod 4, moving between rows in the same column (1 and 3, 2 and
				// 0).
				button += 2;
				button %= 4;
				repaint();
				break;
			case -4:
				button++;
				button %= 4;
				repaint();
				break;
			case -2:
				button += 2;
				button %= 4;
				repaint();
				break;
			case -5:
				selectPressed();
				break;
			default:
			}
		}

		private void selectPressed() {
			// The chosen slot is copied to ReceiveDate.button before any screen opens.
			ReceiveDate.button = button;

			new NotifyThread(main).start();

			// Slot 1 with Search.ok set opens TraficNow at once. Otherwise the address form comes
			// first, and commandAction chooses what follows from button.
			if (button == 1 && !isSelect) {
				isSelect = true;
				if (Search.ok)
					tn = new TraficNow(null, null);
				else {

					if (main.form == null)
						initForm();

					dis.setCurrent(main.form);
					dis.setCurrentItem(main.tfstr);
					main.form.addCommand(main.okcmd);
				}
			} else if (button == 3 && !isSelect) {
				isSelect = true;
				new TraficReport(this);
			} else if (button == 2 && !isSelect) {
				isSelect = true;
				// Slot 2 skips the current-location form once Search.ok is set; otherwise it goes
				// through form, then desform.
				if (Search.ok) {

					if (main.desform == null)
						initDesForm();

					dis.setCurrent(main.desform);
					dis.setCurrentItem(main.tfstrdes);
					main.desform.addCommand(main.entercmd);
				} else {

					if (main.form == null)
						initForm();

					dis.setCurrent(main.form);
					dis.setCurrentItem(main.tfstr);
					main.form.addCommand(main.okcmd);
				}
			} else if (!isSelect) {
				isSelect = true;
				if (!Search.ok)
					new SearchGPSDisplay(this);
				else
					new MyGpsGet(this);
			}
		}

		void setTimeUp(String time) {
			time_up = Integer.parseInt(time);
		}

		public String getDesText() {

			// Gives trimmed fields joined by commas, such as "1 Main St,Town,12345".
			return main.tfstrdes.getString().trim() + "," + main.tfcdes.getString().trim() + ","
					+ main.tfstades.getString().trim();
		}

		public String getText() {

			return main.tfstr.getString().trim() + "," + main.tfc.getString().trim() + ","
					+ main.tfsta.getString().trim();
		}

		public void exitApp() {
			main.destroyApp(true);
		}

		/**
		 * okcmd is not added here but on each display; MIDP ignores adding a command a screen
		 * already has.
		 */
		private void initForm() {

			main.form = new Form("My Current Location");

			main.form.addCommand(main.backcmd);

			main.form.append(main.tfstr);

			main.form.append(main.tfc);

			main.form.append(main.tfsta);

			main.form.setCommandListener(this);
		}

		private void initDesForm() {

			main.desform = new Form("My Destination");

			main.desform.addCommand(main.cancelcmd);

			main.desform.append(main.tfstrdes);

			main.desform.append(main.tfcdes);

			main.desform.append(main.tfstades);

			main.desform.setCommandListener(this);
		}

		public void commandAction(Command command, Displayable displayable) {

			if (command == main.backcmd || command == main.cancelcmd) {

				// Field contents are kept, so reopening the form shows what was typed.
				isSelect = false;

				dis.setCurrent(this);

			} else if (command == main.okcmd) {

				// If any field is blank, the form stays up with okcmd still present.
				if (main.tfsta.getString().trim().equals("")
						|| main.tfstr.getString().trim().equals("")
						|| main.tfc.getString().trim().equals(""))

					return;

				main.form.removeCommand(main.okcmd);

				// Any slot other than 1 (here slot 2) goes on to the destination form.
				if (button == 1)
					new TraficNow(this);
				else {

					if (main.desform == null)

						initDesForm();

					dis.setCurrent(main.desform);

					dis.setCurrentItem(main.tfstrdes);

					main.desform.addCommand(main.entercmd);
				}

			} else if (command == main.entercmd) {

				if (main.tfstades.getString().trim().equals("")
						|| main.tfstrdes.getString().trim().equals("")
						|| main.tfcdes.getString().trim().equals(""))

					return;

				main.desform.removeCommand(main.entercmd);

				// With Search.ok the path screen is kept in tp; otherwise it is built without
				// being stored.
				if (Search.ok)
					tp = new TraficPath(this, "a", "a");
				else
					new TraficPath(this);
			}
		}
	}

	static class NotifyThread extends Thread {

		final TraficMain main;

		NotifyThread(TraficMain main) {
			this.main = main;
		}

		public void run() {
			// notifyAll needs this object's monitor, or IllegalMonitorStateException is thrown; it
			// wakes only threads waiting on this thread object.
			synchronized (this) {
				notifyAll();
			}

		}
	}

}
