/*
 * Collects a traffic feed, parsed with SAX, into the static arrays of TraficReport. startElement
 * sets index to choose which field the next text fills. characters stores Latitude and Longitude
 * text in la and lo, and inside an item pushes title, description and pubDate onto three stacks.
 * endElement pads the stacks to equal length at each item's end. endDocument pops the stacks into
 * the arrays and splits a jam factor off each title.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BasicHandler extends DefaultHandler {

	boolean isItem;
	String la = null, lo = null;
	private Stack titStack = new Stack(), desStack = new Stack(), dateStack = new Stack();
	/**
	 * -1 means no field is awaited. characters resets it to -1 after one chunk, so only the first
	 * text chunk after an opening tag is kept.
	 */
	private int index = -1;

	public void startDocument() throws SAXException {

		System.out.println("startDocument......\n\n");
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {

		if (qName.equals("item")) {
			isItem = true;
		} else if (qName.equals("Latitude")) {
			index = 0;
		} else if (qName.equals("Longitude")) {
			index = 1;
		} else if (qName.equals("title")) {
			index = 2;
		} else if (qName.equals("description")) {
			index = 3;
		} else if (qName.equals("pubDate")) {
			index = 4;
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		if (index != -1) {
			String chars = new String(ch, start, length).trim();
			if (index == 0) {
				la = chars;

				System.out.println(la);
			} else if (index == 1) {
				lo = chars;

				System.out.println(lo);
			} else if (isItem) {
				// Titles, descriptions and dates outside any item, such as the feed's own title,
				// are dropped.
				if (index == 2) {
					titStack.push(chars);
				} else if (index == 3) {
					desStack.push(chars);
				} else if (index == 4) {
					dateStack.push(chars);
				}

			}
			index = -1;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (qName.equals("item")) {
			isItem = false;
			// An item without a description or pubDate gets an empty one, so the stacks stay equal.
			while (desStack.size() < titStack.size())
				desStack.push("");
			while (dateStack.size() < titStack.size())
				dateStack.push("");
		}
	}

	public void endDocument() throws SAXException {

		System.out.println("endDocument......\n\n");

		// "no" marks a feed that had no Latitude element.
		if (la == null) {
			la = "no";
		}
		int j = titStack.size();	
		String s;
		if (j > 0) {
			TraficReport.tit = new String[j];
			TraficReport.des = new String[j];
			TraficReport.date = new String[j];
			TraficReport.jam = new double[j];
			int i = 0;
			int n;
			// Popping reverses the order, so index 0 of each array holds the last item in the
			// feed.
			while (i < j) {
				s = (String) titStack.pop();
				// "Main St: JAMFACTOR 3.5" gives title "Main St" and jam 3.5. A title without the
				// marker keeps its full text and gets jam 0. A factor that is not a number throws
				// NumberFormatException out of endDocument.
				if ((n = s.indexOf(": JAMFACTOR ")) != -1) {
					TraficReport.tit[i] = s.substring(0, n);
					TraficReport.jam[i] = Double.parseDouble(s.substring(n
							+ ": JAMFACTOR ".length()));
				} else {
					TraficReport.tit[i] = s;
					TraficReport.jam[i] = 0;
				}
				TraficReport.des[i] = (String) desStack.pop();
				TraficReport.date[i] = (String) dateStack.pop();
				i++;
			}
		}
	}
}
