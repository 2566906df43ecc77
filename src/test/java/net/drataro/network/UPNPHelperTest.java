/*
 * Checks the SSDP side over the loopback interface. search sends an M-SEARCH to the multicast
 * group from an ephemeral port and collects the unicast replies. socket(true) joins the group on
 * port 1900 to overhear NOTIFY messages, and receive stops once a second passes with nothing.
 * Answers are expected in TARGETS order, five per round: root device, device UUID, MediaServer,
 * ContentDirectory, ConnectionManager. Slot 1 of TARGETS is null because that target is the bare
 * UUID, which usn(1) supplies.
 */
package net.drataro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdador.android.dlna.AppTestCase;
import com.galdador.android.dlna.services.DLNAService;
import com.galdador.android.dlna.setting.DLNASettingActivity;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UPNPHelperTest extends AppTestCase {
  private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);
  private static final String[] TARGETS = { "upnp:rootdevice", null, "urn:schemas-upnp-org:device:MediaServer:1",
      "urn:schemas-upnp-org:service:ContentDirectory:1", "urn:schemas-upnp-org:service:ConnectionManager:1" };

  /** A socket on lo: joined to the group on port 1900, or on any port to search from. */
  private static MulticastSocket socket(boolean joined) throws Exception {
    NetworkInterface lo = NetworkInterface.getByName("lo");
    // Only a socket bound to 1900 receives group traffic sent to that port. The search socket
    // takes any free port so that replies come back to it alone.
    MulticastSocket socket = joined ? new MulticastSocket(1900) : new MulticastSocket();
    socket.setNetworkInterface(lo);
    if (joined) {
      socket.joinGroup(GROUP, lo);
    }
    socket.setSoTimeout(1000);
    return socket;
  }

  /** What arrives until a second passes with nothing. */
  private static List<String> receive(MulticastSocket socket) throws Exception {
    List<String> messages = new ArrayList<String>();
    try {
      while (true) {
        // A datagram longer than 4096 bytes would be cut, and only getLength bytes are decoded.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        messages.add(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
      }
    } catch (SocketTimeoutException e) {
      return messages;
    }
  }

  private static List<String> search(String st) throws Exception {
    try (MulticastSocket socket = socket(false)) {
      // MX 1 lets responders spread their replies over up to a second, which the one-second
      // silence window in receive covers.
      byte[] data = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
          + st + "\r\n\r\n").getBytes("UTF-8");
      socket.send(new DatagramPacket(data, data.length, GROUP));
      return receive(socket);
    }
  }

  private static String usn(int target) {
    String uuid = DLNAService.get().getUSN();
    // usn(0) is the uuid + "::upnp:rootdevice", while usn(1) is the bare uuid.
    return target == 1 ? uuid : uuid + "::" + TARGETS[target];
  }

  @Test
  public void searchForAllIsAnsweredForEachTargetWithTheDescription() throws Exception {
    startSharing();
    List<String> replies = search("ssdp:all");
    // ssdp:all draws exactly one reply per target.
    assertEquals(5, replies.size());
    for (int i = 0; i < 5; i++) {
      String reply = replies.get(i);
      assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"));
      assertTrue(reply.contains("ST: " + (i == 1 ? usn(1) : TARGETS[i]) + "\r\nUSN: " + usn(i) + "\r\n"));
      assertTrue(reply.contains("LOCATION: http://127.0.0.1:5001/description/fetch\r\n"));
    }
  }

  @Test
  public void byeByeAndAliveGoToTheGroupAroundANewName() throws Exception {
    DLNASettingActivity activity = startSharing();
    try (MulticastSocket group = socket(true)) {
      // Renaming sends byebye for the five targets first, then alive for the five: ten messages in
      // that order.
      phone.type(activity, "dlna_friendlyname", "Kitchen");
      List<String> notifies = receive(group);
      assertEquals(10, notifies.size());
      for (int i = 0; i < 10; i++) {
        String notify = notifies.get(i);
        assertTrue(notify.startsWith("NOTIFY * HTTP/1.1\r\n"));
        assertTrue(notify.contains("NTS: " + (i < 5 ? "ssdp:byebye" : "ssdp:alive") + "\r\n"));
        // i % 5 maps both halves of the ten messages back onto TARGETS.
        assertTrue(notify.contains("NT: " + (i % 5 == 1 ? usn(1) : TARGETS[i % 5]) + "\r\n"));
        assertTrue(notify.contains("USN: " + usn(i % 5) + "\r\n"));
      }
    }
  }

  @Test
  public void otherSearchesAreIgnoredAndTheListenerRestarts() throws Exception {
    startSharing();
    // A target the server does not offer gets no reply.
    assertTrue(search("urn:schemas-upnp-org:device:MediaRenderer:1").isEmpty());
    UPNPHelper.shutDownListener();
    assertTrue(search("upnp:rootdevice").isEmpty());
    UPNPHelper.listen();
    // Two listen calls still yield a single reply, so the second call adds no second responder.
    UPNPHelper.listen();
    assertEquals(1, search("upnp:rootdevice").size());
  }
}
