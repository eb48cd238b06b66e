/*
 * Finds nearby Bluetooth devices and opens a data link to one chosen by friendly name. The
 * constructor's thread starts an inquiry; the stack then calls deviceDiscovered per device and
 * inquiryCompleted once, which fills deviceName and sets done. searchServices starts a service
 * search on the named device, and serviceSearchCompleted turns the kept record into a URL for
 * ReceiveDate. The static flags and deviceName are shared with the display screen, which polls and
 * resets them.
 */
package cn.talrafen.www.wx.gpstrafic;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

class Search implements Runnable, DiscoveryListener {
	static boolean done, exit, ok, isSetting;
	private String url;
	static String[] deviceName;
	static boolean isSearching;
	static String devicename;
	private ServiceRecord svRecord;
	/**
	 * Keyed by friendly name, so two devices with the same name keep only the one reported last.
	 */
	private static Hashtable hs_device = new Hashtable();
	static DiscoveryAgent disagent;

	public Search() {
		exit = false;
		done = false;
		ok = false;
		Thread thread = new Thread(this);
		thread.start();
	}

	void startThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

	private void searchDevice() {
		isSearching = true;
		try {
			LocalDevice device = LocalDevice.getLocalDevice();
			disagent = device.getDiscoveryAgent();
			hs_device.clear();
			// Returns at once; results arrive through the listener callbacks, so isSearching stays
			// true until inquiryCompleted.
			disagent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception erro) {
			SearchGPSDisplay.text = "Bluetooth connection exception!";
			exit = true;
			isSearching = false;
			System.out.println("SearchDevice erro");
		}
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		try {
			System.out.println(btDevice.getFriendlyName(false));
			hs_device.put(btDevice.getFriendlyName(false), btDevice);
		} catch (Exception erro) {
			SearchGPSDisplay.text = "Bluetooth connection exception!";
			exit = true;
			System.out.println("deviceDiscovered.......");
		}

	}

	public void inquiryCompleted(int discType) {
		System.out.println("inquiryCompleted...."+discType);
		Enumeration names = hs_device.keys();
		int num = hs_device.size();
		deviceName = new String[num];
		// num counts down while i counts up, so exactly size() keys are copied in the Hashtable's
		// key order; an empty table gives an empty array and done is still set.
		for (int i = 0; num > 0; num--, i++) {
			deviceName[i] = (String) names.nextElement();
		}
		done = true;
		isSearching = false;
	}

	void searchServices(String name) {
		System.out.println("searchServices:" + name);
		devicename = name;
		UUID[] uuidSet = {
				  new UUID(0x1101), new UUID(0x100), new UUID(0x0003) };
		Enumeration e = hs_device.elements();
		while (e.hasMoreElements()) {
			try {
				RemoteDevice device = (RemoteDevice) e.nextElement();
				System.out.println(device.getFriendlyName(false));
				// Only the first matching device is searched; failing to read one device's name
				// sets exit but moves on to the next.
				if (device.getFriendlyName(false).equals(name)) {
					disagent.searchServices(null, uuidSet, device, this);
					break;
				}
			} catch (Exception ex) {
				SearchGPSDisplay.text = "Bluetooth connection exception!";
				exit = true;
				continue;
			}
		}
	}

	private void receiveServices() {
	}

	public void run() {
		searchDevice();
		System.out.println("after SearchDevice..... ");
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		if (servRecord == null || servRecord.length == 0)
			return;
		svRecord = servRecord[0];
		return;
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		 System.out.println("serviceSearchCompleted");
		 // Failure codes only set the on-screen text, then fall to the check below, which sets
		 // exit unless ok is already true.
		 if(respCode==2) {
		 System.out.println("Service search terminated");
		 SearchGPSDisplay.text = "Device is not reachable.";
		 }
		 else
		 if(respCode==3) {
		 System.out.println("Service search error");
		 SearchGPSDisplay.text = "Service search error.";
		 }
		 else
		 if(respCode==4) {
		 System.out.println("Service is not available");
		 SearchGPSDisplay.text = "Service is not available";
		 }
		 else
		 if(respCode==6) {
		 System.out.println("Device not reachable");
		 SearchGPSDisplay.text = "Device is not reachable.";
		
		 }
		 else if(respCode==1){
		 System.out.println("Service search completed");
		 if(svRecord!=null && !exit){
		 url = svRecord.getConnectionURL(0, false);
		 System.out.println(url);
		
		 if (url != null) {
		
		 if (isSetting) {
		 DataBase.setDevice(devicename,url);
		 SearchGPSDisplay.isHaveGPS=true;
		
		 }
		
		 new ReceiveDate(url).start();
		 // Returning here skips that check, so the waiting screen keeps polling.
		 return;
		 } }}
		if (!ok) {
			exit = true;
		}
		 System.out.println("search over");
	}
}
