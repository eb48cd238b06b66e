/*
 * Full-screen canvas that shows "GPS is not connected!" over the app background. Constructing it
 * makes it the current display and, if a search had succeeded, clears Search.ok and tells
 * ReceiveDate to stop. The right soft key returns to the main canvas.
 */
package cn.talrafen.www.wx.gpstrafic;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisplayError extends Canvas {

	String error = "GPS is not connected!";

	static Image imgTop;

	static {
		// Loaded once per class. A load failure is only printed and leaves imgTop null.
		try {
			imgTop = Image.createImage("/Info_t.png");

		} catch (Exception e) {
			System.out.println("Image error");
		}
	}

	public DisplayError() {

		super();
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
		if(Search.ok){
			Search.ok=false;
			ReceiveDate.exit=true;
		}
	}

	protected void paint(Graphics g) {

		g.drawImage(TraficMain.imgbg, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(imgTop, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x00ffffff);

		g.drawImage(TraficMain.imgback, 0, getHeight() - TraficMain.imgback.getHeight(),
				Graphics.TOP | Graphics.LEFT);

		g.setFont(TraficMain.listfont);
		// Centres the text using the screen width and height stored in TraficMain.
		g.drawString(error, (TraficMain.wid - TraficMain.listfont.stringWidth(error)) / 2,
				(TraficMain.hei - TraficMain.listfont.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);

	}

	protected void keyPressed(int code) {

		switch (code) {
		// right soft key
		case -7:
			TraficMain.isSelect = false;
			TraficMain.dis.setCurrent(TraficMain.mc);
			break;
		default:
			break;
		}
	}

}
