package cn.talrafen.www.wx.gpstrafic;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Test helper: starts TraficMain in a headless MicroEmulator (320x240 resizable device, system
 * class loader, records in memory), the stand-ins of stubs/ as processes, and presses the phone's
 * keys on the current screen. Each test class runs in its own JVM (see the pom), so one phone a class.
 */
class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final List<Process> processes = new ArrayList<>();
	static String bluecoveClassPath;
	static int btPort;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroyForcibly)));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a JVM from the project's root and returns the line that says it is ready (null: none awaited). */
	static String java(String ready, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		while (ready != null && (line = out.readLine()) != null && !line.contains(ready))
			;
		assertTrue("no '" + ready + "' from " + cmd, ready == null || line != null);
		new Thread(() -> {
			try {
				while (out.readLine() != null)
					;
			} catch (Exception e) {
			}
		}).start();
		return line;
	}

	static void webServices() throws Exception {
		int port = freePort();
		java("listening", "stubs/WebStub.java", String.valueOf(port));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static String jar(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	static void bluetooth() throws Exception {
		btPort = freePort();
		bluecoveClassPath = jar(javax.bluetooth.LocalDevice.class) + File.pathSeparator
				+ jar(Class.forName("com.intel.bluetooth.emu.EmuServer"));
		java(null, "-cp", bluecoveClassPath, "com.intel.bluetooth.emu.EmuServer", "--port", String.valueOf(btPort));
		Thread.sleep(1500);
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(btPort));
	}

	/** Starts a GPS receiver stand-in sending the given track; returns its device's name. */
	static String gps(List<String> lines, long intervalMs) throws Exception {
		File track = File.createTempFile("track", ".nmea");
		track.deleteOnExit();
		java.nio.file.Files.write(track.toPath(), lines);
		return java("ready", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + btPort, "-cp", bluecoveClassPath, "stubs/GpsReceiver.java",
				track.getPath(), String.valueOf(intervalMs)).split(" ")[2];
	}

	/** Sends a signal (STOP, CONT, KILL) to the GPS receiver stand-in started last. */
	static void signalGps(String signal) throws Exception {
		long pid = processes.get(processes.size() - 1).pid();
		new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start().waitFor();
	}

	/** Waits for the inquiry's list, moves the selection to the named device and returns the list. */
	static SearchGPSDisplay select(String device) throws Exception {
		waitFor(() -> Search.done && Search.deviceName != null, 30000);
		int i = java.util.Arrays.asList(Search.deviceName).indexOf(device);
		assertTrue(device + " not found", i >= 0);
		while (i-- > 0)
			press(DOWN);
		return (SearchGPSDisplay) screen();
	}

	/** Answers the "default device?" question with SearchGPSDisplay's command yescmd or nocmd. */
	static void answer(SearchGPSDisplay list, String command) throws Exception {
		waitFor(() -> screen() instanceof javax.microedition.lcdui.Alert);
		list.commandAction((javax.microedition.lcdui.Command) get(list, command), screen());
	}

	static void start() throws Exception {
		if (TraficMain.mc != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240",
				"--appclassloader", "system", TraficMain.class.getName() });
		waitFor(() -> TraficMain.mc != null && TraficMain.dis.getCurrent() == TraficMain.mc);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 15000);
	}

	static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!Boolean.TRUE.equals(condition.call())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static Displayable screen() {
		return TraficMain.dis.getCurrent();
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			waitFor(() -> screen() instanceof Canvas);
			java.lang.reflect.Method m = screen().getClass().getDeclaredMethod("keyPressed", int.class);
			m.setAccessible(true);
			m.invoke(screen(), key);
			Thread.sleep(100);
		}
	}

	/** Fills the current form's three fields and answers it with TraficMain's command of that name. */
	static void fill(String command, String address, String city, String zip) throws Exception {
		String title = command.equals("okcmd") ? "My Current Location" : "My Destination";
		waitFor(() -> screen() instanceof Form && title.equals(screen().getTitle()));
		Form form = (Form) screen();
		((TextField) form.get(0)).setString(address);
		((TextField) form.get(1)).setString(city);
		((TextField) form.get(2)).setString(zip);
		TraficMain.mc.commandAction((javax.microedition.lcdui.Command) get(TraficMain.mc.main, command), form);
	}

	/** Paints the current screen into a 320x240 picture and returns its pixels, row by row. */
	static int[] render() throws Exception {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(320, 240);
		java.lang.reflect.Method m = screen().getClass().getDeclaredMethod("paint",
				javax.microedition.lcdui.Graphics.class);
		m.setAccessible(true);
		m.invoke(screen(), img.getGraphics());
		int[] rgb = new int[320 * 240];
		img.getRGB(rgb, 0, 320, 0, 0, 320, 240);
		return rgb;
	}

	/** Wakes every thread of the class from its sleep and counts those still running a moment later. */
	static long wake(Class<?> c) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (c.isInstance(t))
				t.interrupt();
		Thread.sleep(500);
		return Thread.getAllStackTraces().keySet().stream().filter(c::isInstance).count();
	}

	/** Reads a field, static when o is a Class. */
	static Object get(Object o, String name) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}
}
