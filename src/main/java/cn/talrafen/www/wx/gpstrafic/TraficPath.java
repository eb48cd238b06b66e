/*
 * Shows a route map on a full-screen canvas. A background thread fetches a page from a map print
 * service and takes the route image URL out of the HTML, and a screen-sized window cut from that
 * image goes into imgMap for paint. Arrow keys scroll the window 10 px at a time. When the window
 * is already at an edge of the main map, they move the centre lat_t/lon_t and fetch a new page
 * instead. Other keys change the zoom, toggle the map type or switch to the A and B detail maps.
 * Images, coordinates, zoom and query strings are static and shared with the worker threads, which
 * publish results by assigning them and calling repaint.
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

public class TraficPath extends Canvas{
	TraficMain.MainCanvas mc;
	static Image imgTop,imgMap,imgPath,imgPath1,imgPath2;
	static Image imgback,imgback1;
	static Image imgB;
	/**
	 * q1 is the start query, either "lat,lon" or converted address text, and q2 is the
	 * destination. lat/lon is the route origin, while lat_t/lon_t is the current map centre that
	 * panning moves.
	 */
	private static String q2,q1,lat,lon,lat_t,lon_t;
	/**
	 * iserror makes paint show text instead of a map. When isMap is false, isA picks the A detail
	 * map (imgPath2) over B (imgPath1).
	 */
	private boolean iserror,isOk,isuse,isA;
	private boolean isMap=true;
	static boolean exit;
	private String load="Load...";
	private String body;
	/**
	 * Sent as the mag parameter. Keys 1 and 2 keep it within 1..15, and edge panning only
	 * refetches while it is below 14.
	 */
	private static int zoom=8;
	/**
	 * Top-left corner of the visible window inside the full image, in pixels.
	 */
	private int x,y;
	/**
	 * Map type letter put into the page URL; key 3 toggles it between "m" and "s".
	 */
	private static String SorM="m";
	private String UrlA,UrlB;
	/**
	 * Degrees per edge-panning step, from TraficMain.compute_T(zoom). Longitude moves by twice
	 * this value and latitude by once.
	 */
	private double la_lo;
	/**
	 * Minutes counted by UpdateDate since the last reload; updateDate and each reload reset it.
	 */
	private int time;
	private String text;
	/**
	 * Filled by GetLoLa's XML parse; its la field equal to "no" is treated as an unknown address.
	 */
	BasicHandler bh = new BasicHandler();
	static{
		try{
			if(TraficNow.imgback2==null)
				TraficNow.imgback2=Image.createImage("/forth/back.png");
			if(imgTop==null)
				imgTop=Image.createImage("/goto/go_top.png");
			if(imgback1==null)
				imgback1=Image.createImage("/goto/amap.png");
			if(imgB==null)
				imgB=Image.createImage("/goto/B.png");	
			if(imgback==null)
				imgback=Image.createImage("/goto/mback.png");
		}catch(IOException e){
			System.out.println("Image erro");
		}
	}
	
	/**
	 * Create a object
	 * @param canvas Main Canvas
	 * @param la Latitude
	 * @param lo Longitude
	 */
	public TraficPath(TraficMain.MainCanvas canvas,String la,String lo){
		// Start coordinates are already known here, so q1 is built as "lat,lon" and no geocoding
		// runs. Only the destination text goes through parseUrl.
		mc=canvas;
		lat=la;
		lon=lo;
		lat_t=la;
		lon_t=lo;
		q2=mc.getDesText();
		q1=la+","+lo;
		
		q2=TraficMain.parseUrl(q2);
		
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
		la_lo=TraficMain.compute_T(zoom);
		// The first load in this mode is left to CheckGps with ReceiveDate.isUpdate set; GetPath
		// is not started here.
		ReceiveDate.isUpdate=true;
		// The refresh thread runs only when an interval is set; 0 means off.
		if(TraficMain.time_up>0)
			new UpdateDate(this).start();
		new CheckGps().start();
		
	}
	
	/**
	 * Create a object.
	 * @param canvas Main Canvas.
	 */
	public TraficPath(TraficMain.MainCanvas canvas){
		mc=canvas;
		
		q2=mc.getDesText();
		q1=mc.getText();
		
		q2=TraficMain.parseUrl(q2);
		q1=TraficMain.parseUrl(q1);
		// Start and destination are both text, so GetLoLa geocodes the start first and then starts
		// GetPath itself.
		new GetLoLa(this).start();
		
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
		la_lo=TraficMain.compute_T(zoom);
		if(TraficMain.time_up>0)
				new UpdateDate(this).start();
	}
	
	static UpdateDate update;
	static class UpdateDate extends Thread{
		final TraficPath outer;
		UpdateDate (TraficPath g){
			outer=g;
		}
		public void run(){
			// exit is static and shared. Starting a new thread clears it, and an older thread ends
			// when it wakes, since update then names the new one. A stop request is only seen
			// after the current 60 s sleep ends.
			exit=false;
			update=this;
			
			while(!exit&&update==this){
				// With time_up 3, the checks at time 0 to 3 fail and the fifth pass reloads. time
				// is then reset and incremented to 1, so reloads come every four sleeps of 60 s.
				if(TraficMain.time_up<outer.time){
					imgMap=null;
					outer.repaint();
					outer.time=0;
					outer.isMap=true;
					// Search.ok selects GPS mode, where CheckGps does the reload; otherwise the
					// page is refetched around the current centre.
					if(Search.ok){
						ReceiveDate.isUpdate=true;
						new CheckGps().start();
					}else{
						new GetPath(outer,lat_t,lon_t).start();
					}
				}
				outer.time++;
				try{
					sleep(60*1000);
				}catch(Exception e){}
			}
		}
	}
	static class GetLoLa extends Thread{
		final TraficPath outer;
		GetLoLa(TraficPath g){
			outer=g;
		}
		public void run(){
			// Geocodes the start text q1; the XML reply is parsed into bh.
			String url="http://local.yahooapis.com/MapsService/V1/geocode?appid=YOUR_APP_ID&location="+
				q1;
			System.out.println(url);
			synchronized(this) {
				HttpConnection hc=null;
				InputStream is=null;
				try{
				    	hc = (HttpConnection) Connector.open(url);
				    	SAXParserFactory factory = SAXParserFactory.newInstance();
				    	SAXParser saxParser = factory.newSAXParser();
				    	is = hc.openInputStream();
				    	if(is!=null)
				    		saxParser.parse(is,outer.bh);
				    	hc.close();
				    	// The origin, centre and q1 must be set before GetPath starts, because its
				    	// one-argument constructor reads these statics.
				    	if(!outer.bh.la.equals("no")){
				    		q1=outer.bh.la+","+outer.bh.lo;
				    		lat=outer.bh.la;
				    		lon=outer.bh.lo;
				    		lat_t=lat;
				    		lon_t=lon;
				    		new GetPath(outer).start();
				    	}else{
				   		outer.text="Please check the address.";
				   		outer.iserror=true;
				   		outer.repaint();
				   	}
				}catch(Exception e){
					System.out.println("address to la lo error");
					outer.text="Error!";
					outer.iserror=true;
					outer.repaint();
				}finally{
					TraficMain.close(is,hc);
				}
				notifyAll();
			}	
		}
	}
	static class GetPath extends Thread{
		String Url;
		final TraficPath outer;
		public GetPath(TraficPath g) {
			outer=g;
			// The URL is built at construction from the current statics, so a later change of zoom
			// or SorM needs a new GetPath.
			Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt=";
			Url+=SorM+"&q2="+q2+"&q1="+q1+"&clon="+lon+"&clat="+lat+"&trf=1&mag="+zoom;			//yahoo
		}
		/**
		 * Create a URL with La_T and Lo_T
		 * @param g TraficPath Canvas.
		 * @param la Latitude of the map centre.
		 * @param lo Longitude of the map centre.
		 */
		public GetPath(TraficPath g,String la,String lo){
			outer=g;
			Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt=";
			Url+=SorM+"&q2="+q2+"&q1="+q1+"&clon="+lo+"&clat="+la+"&trf=1&mag="+zoom;		
		}
		public void run()
		{  
			synchronized(this) {	
				StringBuffer dBuffer = new StringBuffer();
				HttpConnection hcD=null;
				InputStream dis=null;
				try{
					System.out.println(Url);
					hcD=(HttpConnection) Connector.open(Url);
					int i,j,len=0;
					dis=hcD.openInputStream();
					byte[] data = new byte[1024];  
					dBuffer.delete(0, dBuffer.length());
					// Reads the whole page in 1 KB chunks. Each chunk is decoded on its own with
					// the platform default charset.
					while (-1 != (len = dis.read(data))) {
						dBuffer.append(new String(data, 0, len));
					}
					dis.close();
					hcD.close();
					String temp=dBuffer.toString();
					// Without this marker the page counts as not found, and the thread returns
					// before imgPath is touched; finally still closes the streams.
					i=temp.indexOf("<div id='ymap_m' class='ymapimgcont'><div id='ymap_f'>");
					if(i==-1){
						outer.text="Location could not be found. Please check the spelling or enter another address.";
						outer.iserror=true;
						outer.repaint();
						return;
					}
					// Adding 10 skips the ten characters of <img src=' so i is the URL's first
					// character and j its closing quote.
					i=temp.indexOf("<img src='",i)+10;
					j=temp.indexOf("'",i);
					Url=temp.substring(i,j);
					hcD=(HttpConnection) Connector.open(Url);
					dis=hcD.openInputStream();
					imgPath=Image.createImage(dis);
					hcD.close();
					// Centres the window, e.g. a 600 px image on a 240 px screen gives x = 180. A
					// narrower image gives 0, and y is pushed 10 px lower.
					outer.x=(imgPath.getWidth()-outer.getWidth())/2;
					if(outer.x<0) outer.x=0;
					outer.y=(imgPath.getHeight()-outer.getHeight())/2+10;
					if(outer.y<0) outer.y=0;
					imgMap=Image.createImage(imgPath,outer.x,outer.y,outer.getWidth(),
							outer.getHeight()-20,Sprite.TRANS_NONE);
					outer.repaint();
					
					i=temp.indexOf("YAHOO.Maps.Print.Controls.imgs = {");
					if(i==-1){
						outer.UrlA=null;
						outer.UrlB=null;
						hcD.close();
						return;
					}
					i=temp.indexOf("http://",i);
					j=temp.indexOf("'",i);
					outer.UrlA=temp.substring(i,j);
					i=temp.indexOf("http://",j);
					j=temp.indexOf("'",i);
					outer.UrlB=temp.substring(i,j);
						
					hcD.close();
				}catch(Exception  e){
					outer.text="Error!";
					outer.iserror=true;
					outer.repaint();
					System.out.println( "load img error");
				}finally{
					TraficMain.close(dis,hcD);
				}
				notifyAll();
			}
		 }
	}
	/**
	 * Downloads one detail map. isA decides whether it is stored in imgPath2 (A) or imgPath1 (B)
	 * before changeMap shows it.
	 */
	static class GetABMap extends Thread{
		String url;
		final TraficPath outer;
		public GetABMap(TraficPath g,String u) {
			outer=g;
			url=u;
		}
		public void run()
		{  
			synchronized(this) {	
				StringBuffer dBuffer = new StringBuffer();
				HttpConnection hcD=null;
				InputStream dis=null;
				try{
					System.out.println(url);
					
					if(outer.isA){
						hcD=(HttpConnection) Connector.open(url);
						dis=hcD.openInputStream();
						imgPath2=Image.createImage(dis);
						hcD.close();
						outer.changeMap(imgPath2);
					}else{
						hcD=(HttpConnection) Connector.open(url);
						dis=hcD.openInputStream();
						imgPath1=Image.createImage(dis);
						hcD.close();
						outer.changeMap(imgPath1);
					}
					notifyAll();
				}catch(Exception  e){
					outer.text="Error!";
					outer.iserror=true;
					System.out.println( "load img error");
				}finally{
					TraficMain.close(dis,hcD);
				}
			}
		 }
	}
	/**
	 * Draws one of three states: error text, a loading message while imgMap is null, or the
	 * cut-out map. The bottom bar image depends on isMap, and imgB is drawn over it while isA is
	 * set.
	 */
	protected void paint(Graphics g) 
	{
		g.drawImage(TraficMain.imgbg,0,imgTop.getHeight(),20);
		g.drawImage(imgTop,0,0,20);
		g.setColor(0xf5d0d4);
		if(iserror){
			g.setFont(TraficMain.listfont);
			int w=TraficMain.listfont.stringWidth(text);
			// Centres the text block vertically, counting one line per full screen width of text,
			// e.g. 500 px of text on a 240 px screen counts 3 lines.
			int h=(getHeight()-(TraficMain.listfont.getHeight()*(w/this.getWidth()+1)))/2;
			if(w<this.getWidth()-10)
				g.drawString(text,(getWidth()-w)/2,h,20);
			else
				TraficMain.disTextAuto(TraficMain.listfont,text,g,0xf5d0d4,h,5,5,this.getWidth());
			g.drawImage(TraficMain.imgback,0,this.getHeight()-TraficMain.imgback.getHeight(),20);
		}else if(imgMap==null){
			g.drawString(load,(getWidth()-TraficMain.boldfont.stringWidth(load))/2,getHeight()/2-10,20);
			if(isMap)
				g.drawImage(TraficMain.imgback,0,this.getHeight()-TraficMain.imgback.getHeight(),20);
			else
				g.drawImage(TraficNow.imgback2,0,this.getHeight()-TraficNow.imgback2.getHeight(),20);
		}else{
			g.drawImage(imgMap,0,0,20);
			if(isMap)
				g.drawImage(imgback,0,this.getHeight()-imgback.getHeight(),20);
			else{
				g.drawImage(imgback1,0,this.getHeight()-imgback.getHeight(),20);
				if(isA)
					g.drawImage(imgB,0,this.getHeight()-imgback.getHeight(),20);
			}
		}	
			
	}

	protected void keyPressed(int keyCode) { 
		int w=getWidth();
		Image imgTemp;
		switch(keyCode){ 
		// From the main map, key -7 returns to the main canvas. It sets exit so UpdateDate stops
		// after its current sleep, and resets zoom and the shared images so the next TraficPath
		// starts fresh. From a detail map it goes back to the main map instead.
		case -7:
			if(isMap){
				exit=true;
				zoom=8;
				imgMap=null;
				imgPath=null;
				imgPath1=null;
				imgPath2=null;
				iserror=false;
				x=0;
				y=0;
				TraficMain.isSelect=false;
				TraficMain.dis.setCurrent(mc);
			}else{
				iserror=false;
				isMap=true;
				changeMap(imgPath);
			}
		break;
		case -6://left soft
			if(imgMap==null){	
				break;
			}else{
				selectedMap();
			}
		break;
		// Fire reloads the detail map currently chosen by isA.
		case -5://fire
			if(!isMap){
				imgMap=null;
				repaint();
				if(isA){
					new GetABMap(this,UrlA).start();
				}else{
					new GetABMap(this,UrlB).start();
				}
			}
		break;
		case -4://Right
			if(imgMap==null)
				break;
			int h=this.getHeight()-imgback.getHeight();
			
			if(isMap){
				imgTemp=imgPath;
			}else{
				if(isA)
					imgTemp=imgPath2;
				else
					imgTemp=imgPath1;
			}
			// At the right edge of the main map with zoom below 14, lon_t grows by 2*la_lo and the
			// page is refetched. Otherwise x steps 10 px and is clamped, e.g. image 600, screen
			// 240, x 355 becomes 360.
			if(x>=imgTemp.getWidth()-w){
				if(isMap&&zoom<14){
					imgMap=null;
					repaint();
					double lon_d=Double.parseDouble(lon_t)+la_lo*2;
					lon_t=String.valueOf(lon_d);
					new GetPath(this,lat_t,lon_t).start();
				}
				break;
			}else{
				x+=10;
				if(x+w>imgTemp.getWidth())
					x=imgTemp.getWidth()-w;
			}
			
			imgMap=Image.createImage(imgTemp,x,y,this.getWidth(),h,Sprite.TRANS_NONE);
			repaint();
		break;	
		case -3://Left
			if(imgMap==null)
				break;
			h=this.getHeight()-imgback.getHeight();
			
			// At the left edge, lon_t shrinks by 2*la_lo and the page is refetched; otherwise x
			// steps back 10 px, not below 0.
			if(x==0){
				if(isMap&&zoom<14){
					imgMap=null;
					repaint();
					double lon_d=Double.parseDouble(lon_t)-la_lo*2;
					lon_t=String.valueOf(lon_d);
					new GetPath(this,lat_t,lon_t).start();
				}
				break;
			}else{
				x-=10;
				if(x<0)
					x=0;
			}
			if(isMap){
				imgTemp=imgPath;
			}else{
				if(isA)
					imgTemp=imgPath2;
				else
					imgTemp=imgPath1;
			}
			
			imgMap=Image.createImage(imgTemp,x,y,this.getWidth(),h,Sprite.TRANS_NONE);
			repaint();
		break;
		case -2://Down
			if(imgMap==null)
				break;
			h=this.getHeight()-imgback.getHeight();
			if(isMap){
				imgTemp=imgPath;
			}else{
				if(isA)
					imgTemp=imgPath2;
				else
					imgTemp=imgPath1;
			}
			// At the bottom edge, lat_t drops by la_lo and the page is refetched; otherwise y
			// steps 10 px and is clamped to the image.
			if(y>=imgTemp.getHeight()-h){
				if(isMap&&zoom<14){
					imgMap=null;
					repaint();
					double lat_d=Double.parseDouble(lat_t)-la_lo;
					lat_t=String.valueOf(lat_d);
					new GetPath(this,lat_t,lon_t).start();
				}
				break;
			}else{
				y+=10;
				if(y+h>imgTemp.getHeight())
					y=imgTemp.getHeight()-h;
			}
			imgMap=Image.createImage(imgTemp,x,y,this.getWidth(),h,Sprite.TRANS_NONE);
			repaint();
		break;
		case -1://Up
			if(imgMap==null)
				break;
			h=this.getHeight()-imgback.getHeight();
			
			// At the top edge, lat_t rises by la_lo and the page is refetched; otherwise y steps
			// back 10 px, not below 0.
			if(y==0){
				if(isMap&&zoom<14){
					imgMap=null;
					repaint();
					double lat_d=Double.parseDouble(lat_t)+la_lo;
					lat_t=String.valueOf(lat_d);
					new GetPath(this,lat_t,lon_t).start();
				}
				break;
			}else{
				y-=10;
				if(y<0)
					y=0;
			}
			if(isMap){
				imgTemp=imgPath;
			}else{
				if(isA)
					imgTemp=imgPath2;
				else
					imgTemp=imgPath1;
			}
			imgMap=Image.createImage(imgTemp,x,y,this.getWidth(),h,Sprite.TRANS_NONE);
			repaint();
		break;
		// Zoom keys act only on a loaded main map. la_lo is recomputed before the refetch so later
		// panning steps match the new zoom.
		case KEY_NUM1://map smal
			if(isMap&&zoom!=1&&imgMap!=null){
				zoom-=1;
				la_lo=TraficMain.compute_T(zoom);
				imgMap=null;
				repaint();
				
				if(Search.ok){
					ReceiveDate.isUpdate=true;
					new CheckGps().start();
				}else{
					new GetPath(this,lat_t,lon_t).start();
				}
			}
		break;
		case KEY_NUM2://map large
			if(isMap&&zoom!=15&&imgMap!=null){
				zoom+=1;
				la_lo=TraficMain.compute_T(zoom);
				System.out.println("GetPath:"+zoom);
				imgMap=null;
				repaint();
				if(Search.ok){
					ReceiveDate.isUpdate=true;
					new CheckGps().start();
				}else{
					new GetPath(this,lat_t,lon_t).start();
				}
			}
		break;
		// The cached detail images are dropped so selectedMap downloads them again for the new map
		// type.
		case KEY_NUM3://Switch Map
			if(isMap&&imgMap!=null){
				imgMap=null;
				repaint();
				if(SorM.equals("m"))
					SorM="s";
				else
					SorM="m";
				System.out.println("!!!!!!!!!!:"+SorM);
				imgPath1=null;
				imgPath2=null;
				if(Search.ok){
					ReceiveDate.isUpdate=true;
					new CheckGps().start();
				}else{
					new GetPath(this,lat_t,lon_t).start();
				}
			}
		break;
		// Refetches the same view without changing zoom or centre.
		case KEY_NUM5://Flush Button
			if(isMap&&imgMap!=null){
				imgMap=null;
				repaint();
				if(Search.ok){
					ReceiveDate.isUpdate=true;
					new CheckGps().start();
				}else{
					new GetPath(this,lat_t,lon_t).start();
				}
			}
		break;
		default:
		break;
	}
	}
	/**
	 * From the main map this enters detail mode showing A, cached or downloaded; in detail mode it
	 * toggles between A and B. Missing URLs give an error screen with isMap false, so key -7 then
	 * returns to the main map.
	 */
	private void selectedMap(){
		if(UrlA==null||UrlB==null){
			isMap=false;
			text="Sorry, the map could not be found.";
			iserror=true;
			repaint();

		}else{
		imgMap=null;
		repaint();
		if(isMap){
			isMap=false;
			isA=true;
			if(imgPath2!=null)
				changeMap(imgPath2);
			else
				new GetABMap(this,UrlA).start();
		}else{
			isA=!isA;
			if(isA){
				changeMap(imgPath2);
			}else{
				if(imgPath1==null){
					new GetABMap(this,UrlB).start();
				}else{
					changeMap(imgPath1);
				}
			}
		}
		}
	}
	/**
	 * Centres a window on the given image, e.g. 400 px wide on a 240 px screen gives x = 80;
	 * smaller images start at 0. The window height leaves room for the bottom bar.
	 */
	private void changeMap(Image imgM){
		int h=this.getHeight()-imgback.getHeight();
		int w=this.getWidth();
		x=(imgM.getWidth()-this.getWidth());
		if(x<0)
			x=0;
		else
			x/=2;
		
		y=(imgM.getHeight()-this.getHeight());
		if(y<0)
			y=0;
		else
			y/=2;
		imgMap=Image.createImage(imgM,x,y,w,h,Sprite.TRANS_NONE);
		repaint();
	}
	/**
	 * Updates the position and reloads the map.
	 * @param la Latitude
	 * @param lo Longitude
	 */
	public void updateDate(String la,String lo){
		// Null coordinates keep the previous origin and only reload. The page is centred on
		// lat/lon, the refresh counter restarts and cached detail maps are dropped.
		if(la!=null&&lo!=null){
			q1=la+","+lo;
			lat=la;
			lon=lo;
			lat_t=lat;
			lon_t=lon;
		}
		time=0;
		imgPath1=null;
		imgPath2=null;
		new GetPath(this).start();
	}
}
