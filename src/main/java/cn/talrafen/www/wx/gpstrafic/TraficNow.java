/*
 * Shows a live traffic map for a place on a full-screen canvas, plus a paged list of traffic
 * alerts near it. A place typed on the main canvas is geocoded by GetLoLa into bh. GetImgMap then
 * fetches a map print page, pulls the picture address out of it, downloads the picture into
 * imgLoad and crops a screen-sized window of it into imgMap; a place given as coordinates skips
 * the geocoding. ConnectAlertThread fetches an RSS feed of alerts and splits it into parallel
 * arrays by plain string search. keyPressed drives zoom, map type, panning, list paging and the
 * switches between map, alert list and alert map, saving and restoring map state around each
 * switch, while UpdateImg re-fetches the view every time_P minutes.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TraficNow extends Canvas {
	TraficMain.MainCanvas can;
	/**
	 * Shared by every instance and by the worker threads: imgLoad is the whole downloaded picture,
	 * imgMap the window of it on screen, and the _t copies hold the traffic map while the alert
	 * list is open.
	 */
	private static Image imgMap = null,imgLoad,imgMap_t,imgLoad_t,imgmback,imgaback,imgtopa,imgback;
	private
	String MorS="m",MorS_t;
	private static String  location;
	/**
	 * iserror makes paint show the error text; isAlert is alert mode, isMap an alert's own map
	 * inside that mode, and isFull means the selected description is longer than NUMN and is shown
	 * one window at a time.
	 */
	private boolean iserror,isAlert,isMap,isFull;
	static boolean isOk;
	private final static String load="Load...";
	/**
	 * paint draws this once and then sets it back to "Address Error", so a message set by a worker
	 * thread lasts for a single repaint.
	 */
	private static String error="Address Error";
	/**
	 * Per-alert arrays, all indexed by the same item number, which is button+page*NUM.
	 */
	private String[] title,time,desc,item,date,lat,lon;
	final static int H=120,NUM=4,NUMN=110;
	/**
	 * x and y are the top-left of the visible window inside imgLoad; time_U counts minutes for
	 * UpdateImg; the map is drawn at mapt, and mapH is taken off the screen height for the window;
	 * zoom_t, xt and yt save the view while an alert map is shown.
	 */
	private int x,y,time_U,mapH=56,mapt=40,zoom_t,xt,yt;
	 BasicHandler bh=new BasicHandler();
     /**
      * la_l and lo_l are offsets added to the centre coordinates when panning past the picture
      * edge, t_la_lo is the step TraficMain.compute_T gives for the current zoom, and la_t and
      * lo_t save the offsets.
      */
     private double la_l,lo_l,t_la_lo,la_t,lo_t;
     /**
      * Query fragment that marks the point on the map; it is reused by the panning constructor of
      * GetImgMap.
      */
     String q1,q1_t;
     static Image imgback2,imgr,imgl,imgd;
     String desc_t;
     /**
      * Window [start,end) into desc_t that is drawn when isFull is set.
      */
     private int start,end;
     static{
	try{
		if(imgtopa==null) imgtopa=Image.createImage("/first/alert_top.png");
		if(imgmback==null) imgmback=Image.createImage("/first/mback.png");
		if(imgaback==null) imgaback=Image.createImage("/first/aback.png");
		if(imgback==null) imgback=Image.createImage(imgaback,0,0,103,imgaback.getHeight(),Sprite.TRANS_NONE);
		if(imgr==null) imgr=Image.createImage("/first/right.png");
		if(imgl==null) imgl=Image.createImage("/first/left.png");
		if(imgd==null) imgd=Image.createImage("/first/down.png");
		if(imgback2==null) imgback2=Image.createImage("/forth/back.png");
	}
	catch(Exception e){System.out.println("Image erro0");
	}
     }
	public TraficNow(TraficMain.MainCanvas c) {
	can=c;
	// The typed text goes through TraficMain.parseUrl before it is put into the geocoding query.
	location=can.getText();
	location=TraficMain.parseUrl(location);
	 // Which branch runs depends on bh.la and bh.lo: GetLoLa starts the download once the address
	 // is geocoded, and the "no" and coordinate branches start it themselves.
	 new GetImgMap(this,false);
	 System.out.println(location);
	 setFullScreenMode(true);
	 TraficMain.dis.setCurrent(this);
     // Field initialisers run before the constructor body, so zoom is already 6 here even though
     // it is declared below.
     t_la_lo=TraficMain.compute_T(zoom);
     startUpThread();
	}
	private int zoom=6;
	/**
	 * Unlike the other constructor, this one creates no GetImgMap: it stores the coordinates in
	 * bh, sets ReceiveDate.isUpdate and starts CheckGps, as the refresh paths in this class do.
	 */
	public TraficNow(String la,String lo){
		ReceiveDate.isUpdate=true;
		location=la+","+lo;
		bh.la=la;
	     bh.lo=lo;
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
	     t_la_lo=TraficMain.compute_T(zoom);
	     startUpThread();
		new CheckGps().start();
	}
	 /**
	  * Copied once at construction; a value of 0 leaves isOk false, and no refresh thread is
	  * started.
	  */
	 int time_P=TraficMain.time_up;
	public void startUpThread(){
		if(time_P!=0){
			isOk=true;
			new UpdateImg(this).start();
		}
		else isOk=false;
	}
	
	 /**
	  * The loop that ran last; an older one ends when it wakes, so a closed screen is not refreshed.
	  */
	 static UpdateImg update;
	 // Refreshes the map once time_P minutes have passed.
     static class UpdateImg extends Thread{
		final TraficNow owner;
		UpdateImg(TraficNow now){
			owner=now;
		}
		public void run(){
			update=this;
			// The loop also ends once isOk is cleared, which the back key does when leaving this
			// screen.
			while (isOk && update==this) {
			 try{ 
				 // A refresh happens once time_U reaches time_P; updateDate and the zoom keys
				 // reset time_U to 0, which restarts the count.
				 if(owner.time_P<=owner.time_U){
					 System.out.println("UpdateImg");
					if(Search.ok==true){
						 ReceiveDate.isUpdate=true;
						 new CheckGps().start();
					 }
					else  owner.updateDate(null,null);
				 }
				 owner.time_U++;
				 sleep(60000);
			 } catch (Exception e) {
				  owner.time_U=0;
          }
	  }
		}
	}
     
     /**
      * Fetches the alert feed for the current centre plus the pan offsets, fills the owner's item,
      * title, date, desc, lat and lon arrays, and repaints.
      */
     static class ConnectAlertThread extends Thread{
	  HttpConnection hc;
	  String url;
    final TraficNow owner;
	  public ConnectAlertThread(TraficNow now){
		  owner=now;
		  url="http://local.yahooapis.com/MapsService/rss/trafficData.xml?appid=YOUR_APP_ID&location=";
		  // Without geocoded coordinates no request is made; run then reports "There is nothing to
		  // report".
		  if(now.bh.la==null || now.bh.la.equals("no")) url=null;
		  else{
		  String la=String.valueOf(Double.parseDouble(now.bh.la)+now.la_l),
		  lo=String.valueOf(Double.parseDouble(now.bh.lo)+now.lo_l);
		   url+=la+","+lo;
	      }
	  }
      public void run() {
	        synchronized (this) {
		 StringBuffer dBuffer = new StringBuffer();
		 InputStream is = null;
		     try {
		     	 if(url==null){
		     		 error="There is nothing to report";
		     		 owner.iserror=true;
		      		 owner.repaint();
		     		 return;
		     	 }
		    	 System.out.println(url);
	    			hc = (HttpConnection) Connector.open(url);
		    		if (hc != null) {
		    			is = hc.openInputStream();
		    			System.out.println("not null!");
	           	        byte data[] = new byte[1024];
		    			int len = 0;
		    				while ((-1 != (len= is.read(data)) )) {
		    					dBuffer.append(new String(data, 0, len));
		    				} 
		    			 hc.close();
		    			 // A feed with no <item> element gives null, which is shown as the
		    			 // nothing-to-report message.
		    			 owner.item=partItem(dBuffer.toString());
		    			 if(owner.item==null){
		    				 owner.iserror=true;
		    				 error="There is nothing to report";
		    	    		 owner.repaint();
		    	    		 return;
		    	    	 }
		    			 owner.title=getTitle(owner.item);
		    			 owner.date=getDate(owner.item);
		    			 owner.desc=getDescr(owner.item);
		    			 getImgLatLon(owner.item);
		    			 // The first alert is the one selected after a load, so its description
		    			 // windowing is prepared here: for a 150-character text with spaces at 100
		    			 // and 112, lastIndexOf(' ',110) gives end=100, and paint shows characters
		    			 // 0 to 99 followed by " ...".
		    			 if(owner.desc[0].length()>NUMN){
		    				 owner.isFull=true;
		    				 owner.start=0;
		    				 owner.end=owner.desc[0].lastIndexOf(' ',NUMN);
		    				 if(owner.end==-1) owner.end=NUMN;
		    				 owner.desc_t=owner.desc[0];
		    			 }
		    			 else{
		    				 owner.isFull=false;
		    			 }
		    			owner.repaint();
		    			}
		     }
		     catch (Exception e) {
		    	 owner.iserror=true;
		    	  owner.repaint();
		    	 e.printStackTrace();
		     }
		     finally {
		    	 TraficMain.close(is, hc);
		     }notifyAll();
	        }
	}
	   
		 	// Splits the feed into the bodies of its <item> elements.
		 	private String[] partItem(String data){
	   		int i=0,titNu=0,titEnd;
	   		while((i=data.indexOf("<item>",i))!=-1){
	   			titNu++;
	   			i++;
	   		} System.out.println(titNu);
	   		if(titNu==0) return null;
	   		String[] record=new String[titNu];
	   		i=0;int j=0;titEnd=0;
	   		// titEnd is searched for from just past the previous closing tag, and i++ moves past
	   		// the current opening tag, so each pair is taken in order.
	   		while((i=data.indexOf("<item>",i))!=-1){
	   			titEnd=data.indexOf("</item>",titEnd);
	   			record[j]=data.substring(i+6,titEnd);
	   			i++;j++;titEnd++;
	   		}
	   		return record;
	   }
		    /**
		     * Each item must hold a <title> element; otherwise substring throws, and run's catch
		     * sets iserror.
		     */
		    private String[] getTitle(String[] array){
		        int len=array.length;
		        String[] t=new String[len];
		        for(int i=0;i<len;i++){
		           int j=array[i].indexOf("<title>");
		            t[i]=array[i].substring(j+7,array[i].indexOf("</title>"));
		            t[i]=parseStr(t[i]);
		        }
		        return t;
		    }
		    private String[] getDescr(String[] array){
		        int len=array.length;
		        String[] de=new String[len];
		        for(int i=0;i<len;i++){
		           int j=array[i].indexOf("<description>");
		            de[i]=array[i].substring(j+13,array[i].indexOf("</description>"));
		            de[i]=parseStr(de[i]);
		          }
		        return de;
		    }
		    /**
		     * Keeps whatever follows the last '>' in each string, or the whole string when there
		     * is no '>'.
		     */
		    private String[] getDescrDetail(String[] array){
		        int len=array.length;
		        String[] ded=new String[len];
		        for(int i=0;i<len;i++){
		            int j=array[i].lastIndexOf('>');
		           if(j!=-1){
		            ded[i]=array[i].substring(j+1);
		           }
		           else ded[i]=array[i];
		        }
		        return ded;
		    }
		    private String[] getDate(String[] array){
		        int len=array.length;
		        String[] d=new String[len];
		        for(int i=0;i<len;i++){
			           int j=array[i].indexOf("<pubDate>");
			            // The date runs from after "<pubDate>" (9 characters) up to the first " -"
			            // after it.
			            d[i]=array[i].substring(j+9,array[i].indexOf(" -",j));
			        }
		        return d;
		    }
		    /**
		     * An item without both geo tags makes substring throw, which ends the load as an
		     * error.
		     */
		    private void getImgLatLon(String[] array){
		        int len=array.length,i,m,j;
		        String[] l=new String[len];
		        owner.lat=new String[len];
		        owner.lon=new String[len];
		        for(i=0;i<len;i++){
		           // 9 and 10 are the lengths of "<geo:lat>" and "<geo:long>"; lat and lon stay
		           // index-aligned with item.
		           j=array[i].indexOf("<geo:lat>")+9;
		           m=array[i].indexOf("</geo:lat>",j);
		           owner.lat[i]=array[i].substring(j,m);
		           j=array[i].indexOf("<geo:long>")+10;
			       m=array[i].indexOf("</geo:long>",j);
			       owner.lon[i]=array[i].substring(j,m);
		        }
		    }
		    /**
		     * The replacements run in this order, and "&amp;" comes first, so "&amp;lt;" becomes
		     * "&lt;" and then "<". Newlines are removed.
		     */
		    private String parseStr(String str) {
		    	 str=TraficMain.replaceString(str,"&amp;","&");
		    	   str=TraficMain.replaceString(str,"&#39;","'");
		     	   str=TraficMain.replaceString(str,"&#039;","'");
		     	   str=TraficMain.replaceString(str,"&#151;","-");
		           str=TraficMain.replaceString(str,"&#36;","$");
		           str=TraficMain.replaceString(str,"&#036;","$");
		           str=TraficMain.replaceString(str,"&quot;","\"");
		           str=TraficMain.replaceString(str,"&#16D;","+D");
		           str=TraficMain.replaceString(str,"\n","");
		           str=TraficMain.replaceString(str,"&#60;","<");
		           str=TraficMain.replaceString(str,"&#060;","<");
		           str=TraficMain.replaceString(str,"&lt;","<");
		           str=TraficMain.replaceString(str,"&gt;",">");
		        return str;
		    }
	 }
	 
     
     private int button,page;
     /**
      * Geocodes the static location by parsing the response into owner.bh with SAX, then builds
      * imgth's URL and starts imgth; the URL has to be set before that start.
      */
     static class GetLoLa extends Thread{
    	 GetImgMap imgth;
    	final TraficNow owner;
    	 public  GetLoLa(TraficNow now,GetImgMap th){
    		 owner=now;
              imgth=th;
    	 }
    	public void run(){
    		String url="http://local.yahooapis.com/MapsService/V1/geocode?appid=YOUR_APP_ID&location="+location;
    		System.out.println(url);
    		synchronized(this){
    	 InputStream is=null;
    	 HttpConnection hc=null;
		try {
			hc = (HttpConnection) Connector.open(url);  
		  	SAXParserFactory factory = SAXParserFactory.newInstance();  
		  	SAXParser saxParser= factory.newSAXParser();  
		  	is=hc.openInputStream();
		  	if(is!=null) saxParser.parse(is,owner.bh);
		  	hc.close();
		  	// The code treats a latitude of "no" as "no coordinates found": the map is then
		  	// centred by the location text in q1, with no clon or clat.
		  	if(!owner.bh.la.equals("no")){
		  		owner.q1="&q1="+owner.bh.la+","+owner.bh.lo;
			  	imgth.Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt="+owner.MorS+"&trf=1"+owner.q1+"&clon=";
			  	imgth.Url+=owner.bh.lo;
			  	imgth.Url+="&clat="+owner.bh.la+"&mag="+owner.zoom;
			}
			else{
				owner.q1="&q1="+location;
				imgth.Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt="+owner.MorS+"&trf=1";
				imgth.Url+=owner.q1+"&mag="+owner.zoom;
			}
		  	imgth.start();
		} catch (Exception e) {System.out.println("address to la lo error");
			owner.iserror=true;
			owner.repaint();
		}
		finally {
			TraficMain.close(is, hc);
		}
		notifyAll();  
    	}
    	}
     }
     /**
      * Downloads and crops the map picture. The alert constructor only sets Url and leaves start
      * to its caller, the other branches start the thread themselves, and the null-coordinate
      * branch hands the thread to GetLoLa, which starts it after geocoding.
      */
     static class GetImgMap extends Thread{
       	 String Url;
    	final TraficNow owner;
    	public GetImgMap(TraficNow now,boolean alert){
    		owner=now;
    		if(alert==true){
	    	int i=owner.button+owner.page*NUM;
	    	owner.q1="&q1="+owner.lat[i]+","+owner.lon[i];
	      Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt="+owner.MorS+"&trf=1"+owner.q1+"&clon=";
         Url+=owner.lon[i];
         Url+="&clat="+owner.lat[i]+"&mag="+owner.zoom;
    		}
    		else if(owner.bh.la==null || owner.bh.lo==null){
    			new GetLoLa(now,this).start();
    		}
    		else if(owner.bh.la.equals("no")){
    			owner.q1="&q1="+location;
    			Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt="+owner.MorS+"&trf=1";
    			Url+=owner.q1+"&mag="+owner.zoom;
    			this.start();
    		}
    		else{
        		owner.q1="&q1="+owner.bh.la+","+owner.bh.lo;
    	      Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt="+owner.MorS+"&trf=1"+owner.q1+"&clon=";
    	      Url+=owner.bh.lo;
    	      Url+="&clat="+owner.bh.la+"&mag="+owner.zoom;
    	      this.start();
    		}
    	}
    	/**
    	 * Redraw for zoom, type or pan: it keeps the current q1 marker and centres on the selected
    	 * alert's point in alert mode, or on bh's point otherwise, plus la_l and lo_l. The chosen
    	 * coordinates must parse as numbers.
    	 */
    	public GetImgMap(TraficNow now){
    		owner=now;
    		String la,lo;
    		if(owner.isAlert==true) {
	    	int i=owner.button+owner.page*NUM;
	    	  la=String.valueOf(Double.parseDouble(owner.lat[i])+owner.la_l);
	    	  lo=String.valueOf(Double.parseDouble(owner.lon[i])+owner.lo_l);
    		}
	    	else {
	    		 la=String.valueOf(Double.parseDouble(owner.bh.la)+owner.la_l);
	     		 lo=String.valueOf(Double.parseDouble(owner.bh.lo)+owner.lo_l);
	    		   }
	    	Url="http://xml1.maps.yahoo.com/prnt.php?v3=0&mvt="+owner.MorS+"&trf=1"+owner.q1+"&clon=";
	       Url+=lo;
	        Url+="&clat="+la+"&mag="+owner.zoom;
	 	this.start();
    	}
    	public void run(){
    		synchronized(this){
    		  StringBuffer dBuffer = new StringBuffer();
    		  HttpConnection hcD = null;
    		  InputStream dis = null;
    	       try {
    	    	   System.out.println(Url);
    	    		   hcD = (HttpConnection) Connector.open(Url);
   		        dis= hcD.openInputStream();
   	            int i,j,len = 0;
   				byte[] data = new byte[1024];
   				dBuffer.delete(0,dBuffer.length());
   				while (-1 != (len = dis.read(data))) {
   					dBuffer.append(new String(data, 0, len));
   				} dis.close(); hcD.close();
   				 String temp =dBuffer.toString();
   				 // The print page embeds the map picture; pull out its address.
   				 i = temp.indexOf("<img id='map' name='map'");
   			        if (i == -1) {
   			        	hcD.close();owner.iserror=true; owner.repaint(); return;}
   			        i = temp.indexOf("src='", i) + 5;
   			        i = temp.indexOf("http://", i);
   			        j = temp.indexOf("'", i);
   			        Url = temp.substring(i, j);
   			        hcD = (HttpConnection) Connector.open(Url);
   			        dis= hcD.openInputStream();
   			        imgLoad= Image.createImage(dis);
   			        hcD.close();
   			     // Centres the window on the picture, 10 pixels lower. For a 500x500 picture on a
   			     // 240x320 screen: x=130, y=100, and the window is 240 by 264. A picture smaller
   			     // than the window makes createImage throw, which is reported as an error.
   			     owner.x=(imgLoad.getWidth()-owner.getWidth())/2; if(owner.x<0) owner.x=0;
   			      owner.y=(imgLoad.getHeight()-owner.getHeight())/2+10; if(owner.y<0) owner.y=0;
   			      imgMap=Image.createImage(imgLoad,owner.x,owner.y,owner.getWidth(),owner.getHeight()-owner.mapH,Sprite.TRANS_NONE);
   			      owner.repaint();
            } catch (Exception e) {
		    	 owner.iserror=true;
		    	  owner.repaint();
            	System.out.println("load img error");
            }
            finally {
            	TraficMain.close(dis, hcD);
            }notifyAll();
    		}
    	}
     }
	 
		
	/**
	 * There are three states: the error text; the traffic map or "Load..."; and alert mode, which
	 * shows either an alert's map or the alert list.
	 */
	protected void paint(Graphics g) {
		g.drawImage(TraficMain.imgbg, 0, 0, g.TOP|g.LEFT);
		g.setColor(0xF5D0D4);
		if(iserror){
			g.drawImage(imgtopa,0,0,g.TOP|g.LEFT);
			g.setFont(TraficMain.listfont);
			g.drawString(error,(getWidth()-TraficMain.listfont.stringWidth(error))/2,getHeight()/2-10,g.TOP|g.LEFT);
			g.drawImage(TraficMain.imgback,0,getHeight()-TraficMain.imgback.getHeight(),g.LEFT|g.TOP);
			if(isAlert && error.equals("There is nothing to report")) g.drawImage(imgback,0,getHeight()-imgback.getHeight(),g.LEFT|g.TOP);
			error="Address Error";
		}
		else{
			if(!isAlert){
		if(imgMap==null){
		g.setFont(TraficMain.boldfont);
		g.drawString(load,(getWidth()-TraficMain.boldfont.stringWidth(load))/2,getHeight()/2-10,g.TOP|g.LEFT);
		 g.drawImage(TraficMain.imgback,0,getHeight()-TraficMain.imgback.getHeight(),g.LEFT|g.TOP);
		}
		else {
			g.drawImage(imgMap,0,mapt,g.LEFT|g.TOP);
			g.drawImage(imgmback,0,getHeight()-imgmback.getHeight(),g.LEFT|g.TOP);
			g.drawImage(TraficMain.imgMapTop,0,0,g.LEFT|g.TOP);
			}
			}
			else {
	     g.drawImage(imgtopa,0,0,g.TOP|g.LEFT);
          if(isMap){
        	  if(imgMap==null){
        			g.setFont(TraficMain.boldfont);
        			g.drawString(load,(getWidth()-TraficMain.boldfont.stringWidth(load))/2,getHeight()/2-10,g.TOP|g.LEFT);
        			 g.drawImage(imgback2,0,getHeight()-imgback2.getHeight(),g.LEFT|g.TOP);
                }
        			else {
        				g.drawImage(imgMap,0,mapt,g.LEFT|g.TOP);
        				g.drawImage(TraficMain.imgmback,0,getHeight()-TraficMain.imgmback.getHeight(),g.LEFT|g.TOP);
        				g.drawImage(TraficMain.imgMapTop,0,0,g.LEFT|g.TOP);    				
        			} 
          }
          else if(title!=null){
        	  g.setFont(TraficMain.listfont);
        	  // h is the running y position; the selected row is drawn in full, and other rows
        	  // take a single line.
        	  int h=imgtopa.getHeight(),i,j;
        	  i=button+page*NUM;
           for(j=0;j+page*NUM<title.length && j<NUM;j++){
           	g.setFont(TraficMain.listfont);
           	    g.drawImage(TraficMain.imgspot,2,h+6,g.LEFT|g.TOP);
        	     g.setColor(0xAD6F87);
        	     g.drawLine(0,h,getWidth(),h);
           	  if(i==j+page*NUM){
               		 g.setColor(0xF5D0D4);
               		// The value returned by disTextAuto is used as the next y. In the windowed
               		// case a negative result is taken as the length that fitted: end becomes start
               		// minus hi, and hi resets to TraficMain.H.
               		int hi=TraficMain.disTextAuto(TraficMain.listfont,title[i],g,-1,h+3,18,1,getWidth());
               		 g.setFont(TraficMain.plainfont);
            	     g.drawString(date[i],18,hi,g.LEFT|g.TOP);
            	     hi+=TraficMain.plainfont.getHeight()+3;
            	     if(!isFull) {
                  		hi=TraficMain.disTextAuto(TraficMain.plainfont,desc[i],g,-1,hi,18,3,getWidth());
            	     }
            	     else{
            	    	 if(end==desc_t.length()) hi=TraficMain.disTextAuto(TraficMain.plainfont,desc_t.substring(start,end),g,-1,hi,18,3,getWidth());
            	    	 else 
            	    	  hi=TraficMain.disTextAuto(TraficMain.plainfont,desc_t.substring(start,end)+" ...",g,-1,hi,18,3,getWidth());
            	    	 if(hi<0) {
            	    		end=start;
            	    	    end+=0-hi;
            	    	    hi=TraficMain.H;
            	     }
            	     }
            	     hi+=3;
            	     h=hi;
            		g.setColor(0xAD6F87);
             	     g.drawLine(0,h,getWidth(),h);
           	} 
           else{
           	g.setColor(0xC07878);
           	// Rows that are not selected are cut to 36 characters plus "..." and take 25 pixels
           	// each.
           	if(title[j+page*NUM].length()>36) g.drawString(title[j+page*NUM].substring(0,36)+"...",18,h+5,g.LEFT|g.TOP);
           	else g.drawString(title[j+page*NUM],18,h+5,g.LEFT|g.TOP);
           	h+=25;
              }
           
             }
           // The down arrow is drawn only when items remain beyond this page and there is room
           // above the back bar.
           if(j+page*NUM<title.length && h<getHeight()-imgaback.getHeight()-10) g.drawImage(imgd,getWidth()-20,h+2,g.TOP|g.LEFT);
           g.setColor(0xAD6F87);
     	     g.drawLine(0,h,getWidth(),h);
           h=21;
           g.drawImage(imgaback,0,getHeight()-imgaback.getHeight(),g.LEFT|g.TOP);
           // The left and right arrows, at fixed positions, show whether earlier or later windows
           // of the description exist.
           if(isFull){
        	   if(start!=0) g.drawImage(imgl,116,222,g.LEFT|g.TOP);
        	   if(end!=desc_t.length()) g.drawImage(imgr,188,222,g.LEFT|g.TOP);
           }
          }
          else{
          	g.setFont(TraficMain.boldfont);
           	g.drawString(load,(getWidth()-TraficMain.boldfont.stringWidth(load))/2,getHeight()/2-10,g.TOP|g.LEFT);
   		   g.drawImage(TraficMain.imgback,0,getHeight()-TraficMain.imgback.getHeight(),g.LEFT|g.TOP);
          }
			}
		}
	}
	/**
	 * Codes -1 to -4 move the map window up, down, left and right, or page the alert list and its
	 * description. -5 opens the selected alert's map, -6 toggles the alert list, and -7 goes back.
	 */
	protected void keyPressed(int key) {
		switch(key){
		// The '1', '2' and '3' keys zoom out, zoom in, and switch map type;
		// zoom stays within 1..12.
		case Canvas.KEY_NUM1:
			// The map keys do nothing while a picture is loading, or while the alert list is
			// shown, since imgMap is null then.
			if(imgMap==null) return;
			time_U=0;
			if(zoom==1) return;
			imgMap=null;
			repaint();
			zoom--;
            t_la_lo=TraficMain.compute_T(zoom);
            if(isMap) new GetImgMap(this);
           else if(Search.ok==true){
			 ReceiveDate.isUpdate=true;
			 new CheckGps().start();
		 }
           else  updateDate(null,null);
            break;
		case Canvas.KEY_NUM2: 
			if(imgMap==null) return;
			time_U=0;
			if(zoom==12) return;
            imgMap=null;
            repaint();
             zoom++;
            t_la_lo=TraficMain.compute_T(zoom); 
            System.out.println(t_la_lo);
            if(isMap) new GetImgMap(this);
            else if(Search.ok==true){
   			 ReceiveDate.isUpdate=true;
   			 new CheckGps().start();
   		 }
              else  updateDate(null,null);
			break;
		case Canvas.KEY_NUM3: if(imgMap==null) return;
		imgMap=null;
		repaint();
			if(MorS.equals("m")) MorS="s";
			else MorS="m";
			 if(isMap) new GetImgMap(this);
			 else if(Search.ok==true){
	   			 ReceiveDate.isUpdate=true;
	   			 new CheckGps().start();
	   		 }
	              else  updateDate(null,null);
			break;
		case -1:
			if(imgMap!=null){
			int h=getHeight()-mapH;
			// At the top edge of the picture the view moves north by one t_la_lo step and a new
			// picture is fetched. This happens only below zoom 9, and only with real coordinates
			// or in alert mode.
			if(y==0){
				// At the edge of the picture: fetch the neighbouring map.
				if((bh.la==null || bh.la.equals("no")) && !isAlert) return;
				else {
			 if(zoom<9){
		    la_l+=t_la_lo;
	         imgMap=null;
	         repaint();
	          new GetImgMap(this);
			 }
				}
				break;
			   }
			else{
			// Scrolls 10 pixels and clamps at 0; the window is cut again from the kept imgLoad,
			// with no new download.
			y-=10; if(y<0) y=0;
		 	 imgMap=Image.createImage(imgLoad,x,y,getWidth(),h,Sprite.TRANS_NONE);
			 }
			}
			else if(title!=null && !isMap && isAlert){
				// The list moves up one row, wrapping to the last row of the previous page: with
				// NUM=4, button 0 on page 1 becomes button 3 on page 0.
				if(button==0 && page==0) return;
				button--; if(button<0){ button=NUM-1;page--;}
				int i=page*NUM+button;
				if(desc[i].length()>NUMN){
					isFull=true;start=0;
					end=desc[i].lastIndexOf(' ',NUMN);
					if(end==-1) end=NUMN;
					desc_t=desc[i];
				}
				else{
					isFull=false;
				}
			}
			repaint();
			break;
		case -2: 
			if(imgMap!=null){
			int h=getHeight()-mapH;
			// Bottom edge: the latitude offset goes down one step instead of scrolling.
			if(y>=imgLoad.getHeight()-h){
				if((bh.la==null || bh.la.equals("no"))&& !isAlert) return;
				else {
			 if(zoom<9){
		    la_l-=t_la_lo;
	         imgMap=null;
	         repaint();
	          new GetImgMap(this);
			 }
				}
			   }
			else{
			y+=10; if(y+h>imgLoad.getHeight()) y=imgLoad.getHeight()-h;
			imgMap=Image.createImage(imgLoad,x,y,getWidth(),h,Sprite.TRANS_NONE);
			repaint();
			}
			}
			else if(title!=null && !isMap && isAlert){
				// The selection moves only if a next item exists, and it wraps to row 0 of the
				// next page.
				if(button+page*NUM+1<item.length){
				button++; if(button>=NUM){ button=0;page++;}
				int i=page*NUM+button;
				if(desc[i].length()>NUMN){
					isFull=true;start=0;
					end=desc[i].lastIndexOf(' ',NUMN);
					if(end==-1) end=NUMN;
					desc_t=desc[i];
				}
				else{
					isFull=false;
				}
				repaint();
				}
			}
			break;
		case -3: 
			if(imgMap!=null){
			int h=getHeight()-mapH;
			if(x==0){
				if((bh.la==null || bh.la.equals("no"))&& !isAlert) return;
				else {
					if(zoom<9){
	            // Horizontal panning moves twice the latitude step.
	            lo_l-=t_la_lo*2; 
	            imgMap=null;
	            repaint();
	            new GetImgMap(this);
					}
		     }
			}
			else {
			x-=10; if(x<0) x=0;
			imgMap=Image.createImage(imgLoad,x,y,getWidth(),h,Sprite.TRANS_NONE);
			repaint();
			}
			}
			else if(title!=null && !isMap && isAlert && isFull){
				// The window steps back NUMN characters and then forward to the next space. With
				// start=250, end becomes 250 and start becomes the first space at or after 140;
				// with start=100, start goes to 0.
				if(start==0) return;
				end=start;
				start-=NUMN; if(start<0){ start=0;}
				else{
					start=desc_t.indexOf(' ',start);
					if(start==-1) start=end-NUMN;
			    }
				repaint();
			}
			break;
		case -4: 
			if(imgMap!=null){
			int h=getHeight()-mapH,w=getWidth();
		    if(x>=imgLoad.getWidth()-w){
			if((bh.la==null || bh.la.equals("no"))&& !isAlert) return;
			else{
				if(zoom<9){
			 lo_l+=t_la_lo*2;
				 imgMap=null;
				 repaint();
				 new GetImgMap(this);
				}
			  }
			}
		    else{
		    	x+=10; if(x+w>imgLoad.getWidth()) x=imgLoad.getWidth()-w;
			imgMap=Image.createImage(imgLoad,x,y,getWidth(),h,Sprite.TRANS_NONE);
			repaint();
		    }
		    }
			else if(title!=null && !isMap && isAlert && isFull){
				// The next window starts at the old end and runs to the last space within NUMN
				// characters, or to the end of the text.
				if(end==desc_t.length()) return;
				start=end;
				if(end+NUMN>desc_t.length()){
					end=desc_t.length();
				}
				else{
					end=desc_t.lastIndexOf(' ',end+NUMN);
					if(end==-1) end=start+NUMN;
			}
				repaint();
			}
			break;
		case -5:
			if(isMap) break;
			if(title==null) break;
			selectedKey();
			break;
		// Key 5 refreshes the current view through CheckGps when Search.ok is set, or else through
		// updateDate.
		case Canvas.KEY_NUM5:
			if(imgMap==null && title==null) break;
			if(isMap) break;
			if(Search.ok==true){
				 ReceiveDate.isUpdate=true;
				 new CheckGps().start();
			 }
            else  updateDate(null,null);
			break;
		case -7:
			// Leaving an alert map restores the zoom, offsets, window, type and marker saved by
			// selectedKey.
			if(isMap){
				isMap=false;
				imgMap=null;
                zoom=zoom_t;
				t_la_lo=TraficMain.compute_T(zoom);
				la_l=la_t;lo_l=lo_t;x=xt;y=yt;
				MorS=MorS_t;
	            q1=q1_t;
				iserror=false;
				repaint();
			}
			else{
			q1=null;
			lo_l=la_l=0.0;
			 // Clearing isOk ends the refresh loop when it next wakes, before the main canvas is
			 // shown again.
			 isOk=false;
			imgMap=null;
			zoom=6;
			time_U=0;
			t_la_lo=TraficMain.compute_T(zoom);
			iserror=false;
			TraficMain.isSelect=false;
			TraficMain.dis.setCurrent(TraficMain.mc);
			}
			break;
		case -6:
			// From the map this opens the alert list; from the alert list it brings back the saved
			// traffic map.
			if(imgMap!=null && !isAlert) selectMap();
			else if(imgMap_t!=null && isAlert){
				iserror=false;
				isAlert=false;
				imgMap=imgMap_t;
				imgLoad=imgLoad_t;
				repaint();
			}
			break;
		}
	}
	
	/**
	 * Saves the traffic-map state, opens the selected alert's map at zoom 6 as type "m", and
	 * starts the thread itself, since the alert constructor of GetImgMap does not.
	 */
	private void selectedKey() {
		if(isMap || title==null) return;
		imgMap=null;
		// Remember the traffic map so it can be restored when leaving the alert map.
		zoom_t=zoom;MorS_t=MorS;
		la_t=la_l;lo_t=lo_l;la_l=lo_l=0.0;
		xt=x;yt=y;zoom=6;q1_t=q1;
		 t_la_lo=TraficMain.compute_T(zoom);
		isMap=true;
		repaint();
		MorS="m";zoom=6;
		 t_la_lo=TraficMain.compute_T(zoom);
          new GetImgMap(this,true).start();
	}
	private void selectMap() {
		if(!isAlert && !isMap){
			isAlert=true;
			// The traffic map is kept in the _t fields, so it can be shown again without a new
			// download.
			imgMap_t=imgMap;
			imgLoad_t=imgLoad;
			imgMap=null;
	    	isMap=false;
	    	button=0;page=0;
	    	title=null;
	    	repaint();
	    	 new ConnectAlertThread(this).start();
		}
		else if(!isMap){
			 isAlert=false;
			imgMap=imgMap_t;
			imgLoad=imgLoad_t;
			imgMap_t=null;imgLoad_t=null;
			repaint();
		}
	}
	/**
	 * Refreshes the current mode. New coordinates, when given, replace location and bh. The pan
	 * offsets and the minute count start again from zero, and either the alert feed or the map is
	 * fetched again.
	 */
	public void updateDate(String la,String lo){
		if(la!=null && lo!=null){
			location=la+","+lo;
		     bh.la=la;
		     bh.lo=lo;
		}
		imgMap=null;
		repaint();
		time_U=0;
    	lo_l=0.0;la_l=0.0;
    	t_la_lo=TraficMain.compute_T(zoom);
		if(isAlert){
    		title=null;isMap=false;
    		button=0;page=0;
	    	new ConnectAlertThread(this).start();
		}
		else new GetImgMap(this,false);
	}
	
	
}
