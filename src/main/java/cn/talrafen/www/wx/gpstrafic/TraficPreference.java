/*
 * Lets the user pick the map auto-refresh interval from five rows: off, 3, 5, 10 or 30 minutes. Up
 * and down move the cursor row (button), and select stores that row's interval through DataBase
 * and TraficMain.time_up. A spot marks the stored row (value).
 */
package cn.talrafen.www.wx.gpstrafic;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TraficPreference extends Canvas{
	private Image imgbg;
	private Image imgspot,imgtran;
	TraficMain.MainCanvas can;
	private static final int w=120,h=145;
	private int value,button;
	private int x=122,y=55;
	public TraficPreference(TraficMain.MainCanvas canvas){
		can=canvas;
		try{
			imgbg=Image.createImage("/forth/bg_4.png");
			imgspot=Image.createImage("/forth/spot1.png");
			imgtran=Image.createImage("/forth/tran1.png");
		}catch(Exception e){
			System.out.println("Img error");
		}
		// Maps the stored interval to its row; rows are 30 px apart from y 55. Any other interval
		// leaves row 0.
		int time=TraficMain.time_up;
		if(time==3)
			value=1;
		else if(time==5)
			value=2;
		else if(time==10)
			value=3;
		else if(time==30)
			value=4;
		else if(time==0)
			value=0;
		button=0;
		setFullScreenMode(true);
		TraficMain.dis.setCurrent(this);
	}
	protected void paint(Graphics g){
		g.drawImage(imgbg,0,0,20);
		g.drawImage(imgtran,122,55+button*30,20);
		g.drawImage(imgspot,123,55+value*30,20);
	}
	protected void keyPressed(int keyCode){
		switch(keyCode){
			case -7:	//back
				TraficMain.isSelect=false;
				TraficMain.dis.setCurrent(can);
			break;
			case -6:	//select
				selectPressed();
			break;
			case -2:	//down
				if(button==4)
					return;
				button++;
				// Only the list area is repainted.
				repaint(x,y,w,h);
			break;
			case -1:	//up
				if(button==0)
					return;
				button--;
				repaint(x,y,w,h);
			break;
		}
	}
	private void selectPressed(){
		// Selecting the row already stored writes nothing.
		if(value==button)
			return;
		else{
			value=button;
			if(value==0){
				DataBase.setRecordTime("0");
				TraficMain.time_up=0;
			}else if(value==1){
				DataBase.setRecordTime("3");
				TraficMain.time_up=3;
			}else if(value==2){
				DataBase.setRecordTime("5");
				TraficMain.time_up=5;
			}else if(value==3){
				DataBase.setRecordTime("10");
				TraficMain.time_up=10;
			}else if(value==4){
				DataBase.setRecordTime("30");
				TraficMain.time_up=30;
			}
			repaint(x,y,w,h);
		}
	}
	
}
