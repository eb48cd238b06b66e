/*
 * A full-screen canvas that lists a fixed set of US city names seven per page and, on select,
 * switches to a detail view of that city's traffic alerts. The alerts come from a GetDetail thread
 * that fetches an RSS feed over HTTP and SAX-parses it into the shared handler bh; paint then
 * reads the static arrays tit, des, date and jam. The detail view shows alerts four per page,
 * marks each by its jam value, and expands the selected one. Descriptions longer than NUMN
 * characters are paged through with start/end offsets that the left and right keys move. The back
 * key returns from detail to the list, or from the list to the main canvas.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TraficReport extends Canvas {

	/**
	 * Entries are indexed as button + page * NUM; spaces are stripped before a name goes into the
	 * feed URL.
	 */
	String[] city = { "Albany", "Atlanta", "Austin", "Baltimore", "Birmingham", "Boston", "Charlotte", "Chicago",
			"Cincinnati", "Cleveland", "Columbus", "Dallas", "Denver", "Detroit", "Greensboro", "Hartford", "Houston",
			"Indianapolis", "Jacksonville", "Kansas City", "Las Vegas", "Los Angeles", "Louisville", "Miami",
			"Milwaukee", "Minneapolis", "Nashville", "New Orleans", "New York", "Norfolk", "Oklahoma City", "Orlando",
			"Philadelphia", "Phoenix", "Pittsburgh", "Portland", "Providence", "Raleigh Durham", "Richmond",
			"SanFrancisco", "Sacramento", "Salt Lake City", "San Antonio", "San Diego", "Seattle", "St Louis", "Tampa",
			"Tucson", "Tulsa", "Washington" };
	/**
	 * isDetail picks which view paint draws; isFull marks that the selected alert's description is
	 * paged; isError replaces the detail view with the error text.
	 */
	private boolean isError, isFull, isDetail;
	private String pre_city;
	TraficMain.MainCanvas can;
	private static Image imgIn1, imgback1, imgTop, imgr, imgy, imgg;
	/**
	 * button is the highlighted row within a page and page is the page index; the 50 cities at 7
	 * per page fill pages 0 to 7, and the last page holds only index 49.
	 */
	private int page, button, NUM = 7, button_d, page_d;
	private int NUMD = 4;
	private static final String load = "Load...";
	static String error = "Error";
	static final int H = 25;
	/**
	 * Nominal length of one description chunk in characters.
	 */
	static final int NUMN = 110;

	BasicHandler bh = new BasicHandler();

	/**
	 * Images go into static fields and load only while still null, so later instances reuse them;
	 * imgIn1 is a strip of the screen's width and H high cut from TraficMain.imgIn, used as the
	 * row highlight.
	 */
	public TraficReport(TraficMain.MainCanvas c) {
		can = c;
		try {
			if (imgTop == null)
				imgTop = Image.createImage("/forth/report_t.png");
			if (imgback1 == null)
				imgback1 = Image.createImage("/forth/mback.png");
			if (TraficNow.imgback2 == null)
				TraficNow.imgback2 = Image.createImage("/forth/back.png");
			if (imgr == null)
				imgr = Image.createImage("/forth/red.png");
			if (imgy == null)
				imgy = Image.createImage("/forth/yellow.png");
			if (imgg == null)
				imgg = Image.createImage("/forth/green.png");
			if (TraficNow.imgr == null)
				TraficNow.imgr = Image.createImage("/first/right.png");
			if (TraficNow.imgl == null)
				TraficNow.imgl = Image.createImage("/first/left.png");
			if (TraficNow.imgd == null)
				TraficNow.imgd = Image.createImage("/first/down.png");
			if (imgIn1 == null)
				imgIn1 = Image.createImage(TraficMain.imgIn, 0, 0, getWidth(), H, Sprite.TRANS_NONE);
		} catch (IOException e) {
			System.out.println("Image erro");
		}
		// Clearing the shared results makes the first selection on this instance fetch again.
		tit = null;
		des = null;
		date = null;
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);

	}

	protected void paint(Graphics g) {
		g.drawImage(TraficMain.imgbg, 0, 0, 20);
		g.drawImage(imgTop, 0, 0, 20);
		g.setColor(0xf5d0d4);
		int i = 20;
		if (!isDetail) {
			g.setFont(TraficMain.listfont);
			// Rows begin at y = 20 and are H tall, so button * H + 21 puts the highlight under the
			// chosen row.
			g.drawImage(imgIn1, 0, button * H + 21, 20);
			int j = 0;
			for (; j + page * NUM < city.length && j < NUM; j++) {
				g.setColor(0xf5d0d4);
				g.drawImage(TraficMain.imgspot, 2, i + 6, 20);
				g.drawString(city[j + page * NUM], 25, i + 5, 20);
				i += H;
				g.setColor(0xad6f87);
				g.drawLine(0, i, getWidth(), i);
			}
			// A down arrow means more cities follow this page.
			if (j + page * NUM < city.length) {
				g.drawImage(TraficNow.imgd, getWidth() - 20,
						getHeight() - imgback1.getHeight() - TraficNow.imgd.getHeight() - 3, 20);
			}
			g.drawImage(imgback1, 0, getHeight() - imgback1.getHeight(), 20);
		} else {
			if (isError) {
				g.setFont(TraficMain.listfont);
				g.drawString(error, (getWidth() - TraficMain.listfont.stringWidth(error)) / 2, getHeight() / 2 - 10,
						20);
				// The custom message is shown by this paint only; later repaints fall back to
				// "Error".
				error = "Error";
			} else if (tit == null) {
				g.setFont(TraficMain.boldfont);
				g.drawString(load, (getWidth() - TraficMain.boldfont.stringWidth(load)) / 2, getHeight() / 2 - 10, 20);
			} else {
				g.setFont(TraficMain.listfont);
				int h = 20;
				int j = 0;
				i = button_d + page_d * NUMD;
				for (; j + page_d * NUMD < tit.length && j < NUMD; j++) {
					g.setFont(TraficMain.listfont);
					int in = j + page_d * NUMD;
					// Green for values up to 4, red from 8, yellow between, so a jam of 6 shows
					// yellow.
					if (jam[in] <= 4)
						g.drawImage(imgg, 2, h + 5, 20);
					else if (jam[in] >= 8)
						g.drawImage(imgr, 2, h + 5, 20);
					else
						g.drawImage(imgy, 2, h + 6, 20);
					g.setColor(0xad6f87);
					g.drawLine(0, h, getWidth(), h);
					// Only the selected alert is expanded with wrapped title, date and
					// description; the rest take one H-high line, cut to 40 characters.
					if (i == j + page_d * NUMD) {
						g.setColor(0xf5d0d4);
						int hi = TraficMain.disTextAuto(TraficMain.listfont, tit[i], g, -1, h + 3, 18, 1, getWidth());
						hi += 2;
						g.setFont(TraficMain.plainfont);
						g.drawString(date[i], 18, hi, 20);
						hi += TraficMain.plainfont.getHeight();
						if (!isFull)
							hi = TraficMain.disTextAuto(TraficMain.plainfont, des[i], g, -1, hi, 18, 3, getWidth());
						else {
							if (end == desc_t.length())
								hi = TraficMain.disTextAuto(TraficMain.plainfont, desc_t.substring(start, end), g, -1, hi,
										18, 3, getWidth());
							else
								hi = TraficMain.disTextAuto(TraficMain.plainfont, desc_t.substring(start, end) + " ...", g,
										-1, hi, 18, 3, getWidth());
							// The code reads a negative return as a character count: with hi =
							// -80, end becomes start + 80, so the next right key resumes from
							// there.
							if (hi < 0) {
								end = start;
								end += 0 - hi;
								hi = TraficMain.H;
							}
						}
						hi += 2;
						h = hi;
						g.setColor(0xad6f87);
						g.drawLine(0, h, getWidth(), h);
					} else {
						g.setColor(0xc07878);
						if (tit[j + page_d * NUMD].length() > 40)
							g.drawString(tit[j + page_d * NUMD].substring(0, 40) + "...", 18, h + 5, 20);
						else
							g.drawString(tit[j + page_d * NUMD], 18, h + 5, 20);
						h += H;
					}
				}
				// The arrow is drawn only when more alerts follow and there is room above the back
				// bar.
				if (j + page_d * NUMD < tit.length && h < getHeight() - TraficNow.imgback2.getHeight() - 10) {
					g.drawImage(TraficNow.imgd, getWidth() - 20, h + 2, 20);
				}
				g.setColor(0xad6f87);
				g.drawLine(0, h, getWidth(), h);
				h = 21;
			}
			g.drawImage(TraficNow.imgback2, 0, getHeight() - TraficNow.imgback2.getHeight(), 20);
			// The left and right arrows show whether earlier or later chunks of the description
			// exist.
			if (isFull) {
				if (start != 0)
					g.drawImage(TraficNow.imgl, 10, 222, 20);
				if (end != desc_t.length())
					g.drawImage(TraficNow.imgr, 30, 222, 20);
			}

		}
	}

	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		case -7: // right soft key: back
			if (!isDetail) {
				button = 0;
				page = 0;
				TraficMain.isSelect = false;
				TraficMain.dis.setCurrent(can);
			} else {
				isError = false;
				isDetail = false;
				button_d = 0;
				page_d = 0;
				repaint();
			}
			break;
		case -5: // select
			selectDetail();
			break;
		case -4: // right: next part of a long description
			// Paging applies only to a loaded, paged description in the detail view.
			if (tit == null || !isDetail || !isFull)
				break;
			if (end == desc_t.length())
				break;
			start = end;
			// A chunk ends at the last space at or before end + NUMN, or at the text's end when
			// fewer than NUMN characters remain; e.g. length 300 and end 105 give lastIndexOf(' ',
			// 215).
			if (end + NUMN > desc_t.length())
				end = desc_t.length();
			else {
				end = desc_t.lastIndexOf(' ', NUMN + end);
				if (end == -1)
					end = start + NUMN;
			}
			repaint();
			break;
		case -3: // left: previous part of a long description
			if (tit == null || !isDetail || !isFull)
				break;
			if (start == 0)
				break;
			end = start;
			// Going back steps NUMN characters and then forward to the next space, or to 0 when
			// that would go negative.
			start -= NUMN;
			if (start < 0)
				start = 0;
			else {
				start = desc_t.indexOf(' ', start);
				if (start == -1)
					start = end - NUMN;
			}
			repaint();
			break;
		case -2: // down
			if (!isDetail) {
				int len = city.length;
				int i = button + page * NUM;
				// Stops at the last city, index 49.
				if (i == len - 1)
					break;
				button++;
				if (button >= NUM) {
					button = 0;
					page++;
				}
				repaint();

			} else if (tit != null) {
				int len = tit.length;
				int i = button_d + page_d * NUMD;
				if (i == len - 1)
					break;
				button_d++;
				if (button_d >= NUMD) {
					button_d = 0;
					page_d++;
				}
				i = button_d + page_d * NUMD;
				// Moving the selection onto another alert re-prepares paging for that alert's
				// description.
				selectDescription(i);
				repaint();
			}
			break;
		case -1: // up
			if (!isDetail) {
				// Nothing lies above the first row of the first page.
				if (button == 0 && page == 0)
					break;
				button--;
				if (button < 0) {
					button = NUM - 1;
					page--;
				}
				repaint();

			} else if (tit != null) {
				if (button_d == 0 && page_d == 0)
					break;
				button_d--;
				if (button_d < 0) {
					button_d = NUMD - 1;
					page_d--;
				}
				int i = button_d + page_d * NUMD;
				selectDescription(i);
				repaint();
			}
			break;
		case KEY_NUM1: // previous page of cities
			if (!isDetail) {
				if (page == 0)
					break;
				button = 0;
				page--;
				repaint();
			}
			break;
		case KEY_NUM2: // next page of cities
			if (!isDetail) {
				// Page 7 is the last page for the 50 cities.
				if (page == 7)
					break;
				button = 0;
				page++;
				repaint();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Enters the detail view for the highlighted city. It starts a fetch only when the city
	 * differs from pre_city or no results are held; otherwise it reuses the static arrays and
	 * prepares alert 0's paging.
	 */
	private void selectDetail() {
		int i = button + page * NUM;
		if (!isDetail) {
			isDetail = true;
			if (pre_city == null || !pre_city.equals(city[i]) || tit == null) {
				tit = null;
				des = null;
				date = null;
				jam = null;
				repaint();
				new GetDetail(this).start();
			} else {
				// The first alert is selected again, so its description paging is prepared again.
				selectDescription(0);
				repaint();
			}
		}
	}

	/**
	 * Prepares the paging of alert i's description: a long one shows its first page, which ends at
	 * the last space at or before character NUMN, or at NUMN if there is none.
	 */
	private void selectDescription(int i) {
		if (des[i].length() > NUMN) {
			isFull = true;
			start = 0;
			end = des[i].lastIndexOf(' ', NUMN);
			if (end == -1)
				end = NUMN;
			desc_t = des[i];
		} else
			isFull = false;
	}

	/**
	 * Background fetch for the city highlighted when run starts. It records that city in pre_city,
	 * so a newer selection can tell this thread its results are stale. Parsing is serialized on bh
	 * because every fetch writes into the same handler and static arrays.
	 */
	static class GetDetail extends Thread {
		final TraficReport report;

		GetDetail(TraficReport rep) {
			report = rep;
		}

		public void run() {
			int i = report.button + report.page * report.NUM;
			report.pre_city = report.city[i];
			// Spaces are removed from the name, so "Kansas City" becomes "KansasCity".
			String url = "http://cityrss.traffic.com/feeds/rss_" + report.replaceString(report.city[i], " ", "");
			System.out.println(url);
			// One fetch at a time parses into the shared handler and result arrays.
			synchronized (report.bh) {
				HttpConnection hc = null;
				InputStream is = null;
				try {
					hc = (HttpConnection) Connector.open(url);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser saxParser = factory.newSAXParser();
					is = hc.openInputStream();
					if (is != null)
						saxParser.parse(is, report.bh);
					else
						System.out.println("null");

					hc.close();
					// A later fetch for another city is waiting: these results are not shown.
					if (!report.city[i].equals(report.pre_city)) {
						tit = null;
						return;
					}
					// No titles after a successful parse is shown as the no-alerts message, not as
					// a failure.
					if (tit == null) {
						report.isError = true;
						error = "There is no traffic alert now!";
					} else {
						report.selectDescription(0);
					}
					report.repaint();
				} catch (Exception e) {
					error = "Error!";
					report.isError = true;
					report.repaint();
					System.out.println("address to la lo error");
				} finally {
					TraficMain.close(is, hc);
				}
			}
		}
	}

	/**
	 * Parallel arrays by alert index, static so every instance shares the last fetched results.
	 */
	static String[] tit, des, date;
	static double[] jam;

	/**
	 * Character range of desc_t that the expanded alert currently shows.
	 */
	private int start, end;
	String desc_t;

	/**
	 * Replaces the first occurrence of sub with sub1, then recurses on the result until indexOf
	 * finds none; this takes one call per replacement plus a final call that returns the string.
	 */
	private String replaceString(String str, String sub, String sub1) {
		StringBuffer mixBuffer;
		int m = 0;
		if ((m = str.indexOf(sub)) != -1) {
			mixBuffer = new StringBuffer(str);
			mixBuffer.delete(m, m + sub.length());
			mixBuffer.insert(m, sub1);
			str = mixBuffer.toString();
			return replaceString(str, sub, sub1);
		} else {
			return str;
		}
	}
}
