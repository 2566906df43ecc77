package net.drataro.network;

import com.galdador.android.dlna.services.DLNAService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Locale;

/**
 * SSDP for the running DLNAService: alive and byebye NOTIFYs to the multicast group, and a listener
 * that answers M-SEARCH with a unicast 200 OK.
 */
public class UPNPHelper {
  static final String TAG = "UPNPHelper";
  private static final String GROUP = "239.255.255.250";
  private static final int PORT = 1900;
  /** The listener's socket, null while nothing listens. */
  private static MulticastSocket sListenSocket = null;

  /**
   * Root device, the device's own USN, the device type and both service types, so each
   * announcement or ssdp:all reply is five messages.
   */
  private static String[] targets() {
    return new String[] { "upnp:rootdevice", DLNAService.get().getUSN(),
        "urn:schemas-upnp-org:device:MediaServer:1",
        "urn:schemas-upnp-org:service:ContentDirectory:1",
        "urn:schemas-upnp-org:service:ConnectionManager:1" };
  }

  /** The headers that a NOTIFY and a search response share for one target. */
  private static String headers(String target) {
    DLNAService service = DLNAService.get();
    String uuid = service.getUSN();
    // The USN is the bare value for its own target and value::target for the others, e.g.
    // <usn>::upnp:rootdevice.
    return "USN: " + (target.equals(uuid) ? uuid : uuid + "::" + target) + "\r\n"
        + "LOCATION: " + service.getServer().getURL() + RequestHandler.DESCRIPTION + "\r\n"
        + "SERVER: " + service.getServerName() + "\r\n"
        + "CACHE-CONTROL: max-age=1800\r\n";
  }

  /** The interface that the network_interface setting names, or null for the system's choice. */
  private static NetworkInterface networkInterface() throws IOException {
    String name = DLNAService.get().getNetworkInterface();
    // An absent or empty name sets no interface; an unknown name makes getByName return null,
    // which also leaves the choice to the system.
    return name == null || name.equals("") ? null : NetworkInterface.getByName(name);
  }

  public static void sendAlive() throws IOException {
    sendNotify("ssdp:alive");
  }

  public static void sendByeBye() throws IOException {
    sendNotify("ssdp:byebye");
  }

  private static void sendNotify(String nts) throws IOException {
    MulticastSocket socket = new MulticastSocket();
    try {
      NetworkInterface networkInterface = networkInterface();
      if (networkInterface != null) {
        socket.setNetworkInterface(networkInterface);
      }
      for (String target : targets()) {
        send(socket, "NOTIFY * HTTP/1.1\r\nHOST: " + GROUP + ":" + PORT + "\r\nNT: " + target
            + "\r\nNTS: " + nts + "\r\n" + headers(target) + "\r\n", new InetSocketAddress(GROUP, PORT));
      }
    } finally {
      socket.close();
    }
  }

  /**
   * Synchronized with shutDownListener so the check and the set of sListenSocket can't interleave;
   * a second call while listening does nothing.
   */
  public static synchronized void listen() throws IOException {
    if (sListenSocket != null) {
      return;
    }
    final MulticastSocket socket = new MulticastSocket(PORT);
    socket.joinGroup(new InetSocketAddress(GROUP, PORT), networkInterface());
    sListenSocket = socket;
    new Thread(TAG) {
      public void run() {
        // One buffer is reused for each datagram; anything past 4096 bytes is cut off.
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
          DatagramPacket packet = new DatagramPacket(buf, buf.length);
          try {
            socket.receive(packet);
            answer(socket, packet);
          } catch (IOException e) {
            // receive throws once shutDownListener closes the socket; that exception goes
            // unprinted and the loop condition then ends the thread.
            if (!socket.isClosed()) {
              e.printStackTrace();
            }
          }
        }
      }
    }.start();
  }

  /** Answers an M-SEARCH for ssdp:all or one of the targets; other datagrams are ignored. */
  private static void answer(DatagramSocket socket, DatagramPacket packet) throws IOException {
    // Accepts CR LF or bare LF line ends; the ST header is matched case-insensitively, and the
    // last one wins.
    String[] lines = new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\r?\n");
    if (!lines[0].startsWith("M-SEARCH")) {
      return;
    }
    String st = null;
    for (String line : lines) {
      if (line.toUpperCase(Locale.US).startsWith("ST:")) {
        st = line.substring(3).trim();
      }
    }
    for (String target : targets()) {
      // ssdp:all gets one reply per target, a specific ST gets at most one, and an ST matching no
      // target gets nothing.
      if (target.equals(st) || "ssdp:all".equals(st)) {
        // Sent from the listening socket back to the sender's address and port.
        send(socket, "HTTP/1.1 200 OK\r\nST: " + target + "\r\n" + headers(target) + "EXT:\r\n\r\n",
            packet.getSocketAddress());
      }
    }
  }

  private static void send(DatagramSocket socket, String message, SocketAddress address) throws IOException {
    byte[] data = message.getBytes("UTF-8");
    socket.send(new DatagramPacket(data, data.length, address));
  }

  /** Closing the socket ends the listener's thread. */
  public static synchronized void shutDownListener() {
    if (sListenSocket != null) {
      // Clearing the field lets a later listen call start a new listener.
      sListenSocket.close();
      sListenSocket = null;
    }
  }
}
