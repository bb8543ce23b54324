// DAW stand-in for trying the app's MIDI channels: joins a channel of the network MIDI library
// stand-in (raw MIDI bytes in UDP datagrams) and works as a hex console. No protocol logic.
package dawpeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Usage: DawPeer host port [localPort]
 * Sends each hex line typed on stdin (e.g. "90 3C 7F") as one datagram to host:port and prints
 * every datagram received on localPort (default: any free port) as a hex line.
 */
public class DawPeer {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DawPeer host port [localPort]");
			System.exit(2);
		}
		final InetSocketAddress target = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
		final DatagramSocket socket = new DatagramSocket(args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.err.println("sending to " + target + ", receiving on port " + socket.getLocalPort());

		Thread rx = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				while (!socket.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(p);
					} catch (Exception e) {
						return;
					}
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < p.getLength(); i++) {
						if (i > 0) sb.append(' ');
						sb.append(String.format("%02X", buf[p.getOffset() + i] & 0xFF));
					}
					System.out.println(sb);
					System.out.flush();
				}
			}
		});
		rx.setDaemon(true);
		rx.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String hex = line.replaceAll("[^0-9A-Fa-f]", "");
			if (hex.isEmpty()) continue;
			if (hex.length() % 2 != 0) {
				System.err.println("odd number of hex digits: " + line);
				continue;
			}
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			socket.send(new DatagramPacket(data, data.length, target));
		}
		socket.close();
	}
}
