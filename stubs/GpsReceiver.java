/*
 * Stand-in for a Bluetooth GPS receiver (a device, not rebuilt): a plain program on BlueCove's
 * emulator stack. It makes its device discoverable, offers a serial-port service (UUID 0x1101),
 * and sends each connection the lines of a track file, one every INTERVAL_MS (default 1000), over
 * and over until the connection closes; then it waits for the next connection.
 *
 * Run from the project's root, with BlueCove's jars on the class path and the same emulator
 * settings as the app (-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 * -Dbluecove.emu.rmiRegistryPort=N):
 *   java -cp BLUECOVE_JARS stubs/GpsReceiver.java [TRACK_FILE [INTERVAL_MS]]
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver {

	public static void main(String[] args) throws Exception {
		List<String> track = Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/track.nmea"),
				StandardCharsets.US_ASCII);
		long interval = args.length > 1 ? Long.parseLong(args[1]) : 1000;
		LocalDevice device = LocalDevice.getLocalDevice();
		device.setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier service = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
		System.out.println("GPS receiver " + device.getFriendlyName() + " ready");
		while (true) {
			StreamConnection conn = service.acceptAndOpen();
			System.out.println("connected");
			try (OutputStream out = conn.openOutputStream()) {
				while (true)
					for (String line : track) {
						out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
						Thread.sleep(interval);
					}
			} catch (IOException e) {
				System.out.println("connection closed");
			} finally {
				conn.close();
			}
		}
	}
}
