/*
 * Full-screen canvas for choosing a GPS device: it either shows the stored default device or
 * starts a Search and a ShowAndCheck thread, then paints one of three states from the shared
 * Search flags. Exit shows a message with back and retry, done shows a paged list of names, and
 * otherwise an alternating waiting animation is shown. Confirming a newly found device raises a
 * yes/no alert whose answer, in commandAction, sets Search.isSetting and starts the service
 * search. ShowAndCheck repaints once a second until done, exit or ok, and on ok opens MyGpsGet.
 */
package cn.talrafen.www.wx.gpstrafic;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SearchGPSDisplay extends Canvas implements CommandListener {

	TraficMain.MainCanvas mc;
	static boolean showImg1, isHaveGPS, istext;
	private Image img1, img2,  imgTopg;
	private Image imgtran,imgcon;
	int page, button;
	final static int NUM = 6;
	static Search search;
	static String text;
	private Command yescmd, nocmd;
	String[] device;
	static int time;

	public SearchGPSDisplay(TraficMain.MainCanvas mc) {
		this.mc = mc;
		time = -1;
		device = DataBase.getDevice();
		// A stored entry whose second element is "0" counts as no default device; otherwise that
		// element is later used as the connection URL.
		if (device!=null&&!device[1].equals("0")) {
			isHaveGPS = true;
		}
		try {
			img1 = Image.createImage("/first/1.png");
			img2 = Image.createImage("/first/2.png");
			imgTopg = Image.createImage("/gps/devices_top.png");
			imgcon = Image.createImage("/connect.png");
			imgtran= Image.createImage(TraficMain.imgIn,0,0,getWidth(), 25,
					Sprite.TRANS_NONE);
		} catch (Exception e) {
		}
		if (!isHaveGPS) {
			text = "Search devices";
			search = new Search();
			new ShowAndCheck(this).start();
		} else {
			// a stored default device is shown as the only entry
			Search.done = true;
			Search.deviceName = new String[1];
			Search.deviceName[0] = device[0];

		}
		
		this.setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
	}

	protected void paint(Graphics g) {

		g.setFont(TraficMain.listfont);
		g.drawImage(TraficMain.imgbg, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(imgTopg, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xf5d0d4);

		if (Search.exit) {
			g.drawString(text, (getWidth() - TraficMain.listfont
					.stringWidth(text)) / 2,
					(getHeight() - imgTopg.getHeight()) / 2, Graphics.TOP
							| Graphics.LEFT);
			g.drawImage(TraficMain.imgback, 0, getHeight()
					- TraficMain.imgback.getHeight(), Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(TraficMain.imgretry, 0, getHeight()
					- TraficMain.imgretry.getHeight(), Graphics.TOP
					| Graphics.LEFT);

		} else {
			if (Search.done) {
				int y = imgTopg.getHeight();
				// b is the absolute index of the selection; with page 1 and button 2 it is 8, and
				// this page draws indices 6 to 11 as far as the array reaches.
				int b = page * NUM + button;
				for (int i = 0; i + page * NUM < Search.deviceName.length
						&& i < NUM; i++) {
					
					g.setColor(0xf5d0d4);
				
						
						if (b == i + page * NUM) {
							g.drawImage(imgtran, 0, y, Graphics.TOP
									| Graphics.LEFT);
						}
						g.drawImage(TraficMain.imgspot, 2,
								y + 6, Graphics.TOP
										| Graphics.LEFT);
						 
						g.drawString(Search.deviceName[i + page * NUM], 18,
								y + 5, Graphics.TOP | Graphics.LEFT);

						// Each row is 25 pixels high, the same height as the highlight strip
						// imgtran.
						y+=25;
						g.setColor(0xad6f87);
						g.drawLine(0, y, getWidth(), y);

					}
			
				
			
				g.drawImage(TraficMain.imgback, 0, getHeight()
						- TraficMain.imgback.getHeight(), Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(TraficMain.imgretry, 0, getHeight()
						- TraficMain.imgretry.getHeight(), Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(imgcon, 134,220, Graphics.TOP
						| Graphics.LEFT);
			}

			else {
				g.setFont(TraficMain.boldfont);
				g.setColor(0xffffff);	
				int y = (getHeight() - imgTopg.getHeight() - 30) / 2;
				if (showImg1) {
					g.drawImage(img1, (getWidth() - img1.getWidth()) / 2, y,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(img2, (getWidth() - img2.getWidth()) / 2, y,
							Graphics.TOP | Graphics.LEFT);
				}
				g.drawString(text, (getWidth() - TraficMain.boldfont
						.stringWidth(text)) / 2, y + 10 + img1.getHeight(),
						Graphics.TOP | Graphics.LEFT);
				// The back image appears only once no inquiry runs, matching key -7, which does
				// nothing during an inquiry.
				if (!Search.isSearching) {
					g.drawImage(TraficMain.imgback, 0, getHeight()
							- TraficMain.imgback.getHeight(), Graphics.TOP
							| Graphics.LEFT);
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		case -6:
			// Retry works only from the error or list state: it clears the shared flags and
			// selection, deletes the stored default device and reuses the existing Search for a
			// new inquiry.
			if (Search.exit || Search.done) {
				button = 0;
				page = 0;
				time = -1;
				isHaveGPS = false;
				Search.exit = false;
				text = "Search devices";
				Search.done = false;
				Search.deviceName = null;
				
			DataBase.deleteDevice();
			
			if (SearchGPSDisplay.search != null) {
				SearchGPSDisplay.search.startThread();
				} 
				else {
					 SearchGPSDisplay.search = new Search();
				}	
			new ShowAndCheck(SearchGPSDisplay.this).start();
				this.repaint();
			}
			break;
		case -5:
			// For newly found devices, confirming first asks whether to save the selection; the
			// break skips the stored-device branch.
			if (Search.deviceName != null
					&& Search.deviceName.length != 0
					&& !Search.exit && !isHaveGPS) {
				Alert alert;
				alert = new Alert("e-Mobile GPS Traffic",
						"Set this GPS device as the default device?",
						null, AlertType.INFO);
				if (yescmd == null) {
					yescmd = new Command("Yes", Command.OK, 1);
				}
				if (nocmd == null) {
					nocmd = new Command("No", Command.BACK, 1);
				}
				alert.addCommand(yescmd);
				alert.addCommand(nocmd);
				alert.setCommandListener(this);
				alert.setTimeout(Alert.FOREVER);
				TraficMain.dis.setCurrent(alert, this);
				break;
			}
			// A stored default device needs no service search: its saved URL goes straight to
			// ReceiveDate.
			if (!Search.exit && isHaveGPS) {
				text = "Search location";
				Search.done = false;
				Search.exit = false;
				Search.ok = false;
				new ReceiveDate(device[1]).start();
				new ShowAndCheck(SearchGPSDisplay.this).start();
			}
			break;
		case -2:
			// Moves down only if a next device exists; with 9 devices at page 0, button 5, the
			// index becomes 6 and the selection wraps to button 0 of page 1.
			if (Search.deviceName != null
					&& !isHaveGPS
					&& Search.done
					&& button + page * NUM + 1 < Search.deviceName.length) {

				button++;
				if (button + 1 > NUM) {
					button = 0;
					page++;
				}
				repaint();

			}
			break;
		case -1:
			if (Search.deviceName != null && !isHaveGPS && Search.done) {
				// The first entry stays selected; from button 0 of page 1 the selection goes to
				// button 5 of page 0, index 5.
				if (button == 0 && page == 0)
					break;
				button--;
				if (button < 0) {
					button = NUM - 1;
					page--;
				}
				repaint();

			}

			break;
		case -7:
			
			// Leaving is refused during an inquiry; otherwise ReceiveDate.exit is raised and the
			// flags reset so the next visit starts clean.
			if (!Search.isSearching) {
				ReceiveDate.exit = true;
				Search.done = false;
				Search.exit = false;
				Search.ok = false;
				TraficMain.isSelect = false;
				TraficMain.dis.setCurrent(mc);
			}
			break;

		}

	}

	public void commandAction(Command c, Displayable d) {
		if (d instanceof Alert) {
			if (c == yescmd) {
				Search.isSetting = true;

			} else if (c == nocmd) {

				Search.isSetting = false;
			}
			int b = page * NUM + button;
			// Both answers start the service search; isSetting only decides whether
			// serviceSearchCompleted saves the device. Clearing done switches paint back to the
			// waiting animation.
			search.searchServices(Search.deviceName[b]);
			Search.done = false;
			text = "Search Location";
			new ShowAndCheck(SearchGPSDisplay.this).start();
			TraficMain.dis.setCurrent(this);
		}

	}

	// animates the waiting screen and gives up after 40 ticks once a timeout is armed
	static class ShowAndCheck extends Thread {

		final SearchGPSDisplay display;

		ShowAndCheck(SearchGPSDisplay display) {
			this.display = display;
		}

		public void run() {

			// The loop ends once Search, a key or another thread sets any of the three flags.
			while (!Search.done && !Search.exit && !Search.ok) {
				// A time of -1 means no timeout is armed; on expiry ReceiveDate.exit is also
				// raised and the error text replaces the status.
				if (time != -1) {
					if (time == 40) {
						Search.exit = true;
						ReceiveDate.exit=true;
						time = -1;
						text = "GPS is not connected.";
						break;
					}

					time++;
				}
				showImg1 = !showImg1;
				display.repaint();
				try {
					sleep(1000);
				} catch (Exception e) {
				}
			}
			// Only ok opens the next screen; after done, exit or the timeout, a last repaint shows
			// the list or the error state.
			if (Search.ok) {
				new MyGpsGet(display.mc);
			} else
				display.repaint();

		}
	}
}
