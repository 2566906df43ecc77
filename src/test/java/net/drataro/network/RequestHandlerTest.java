/*
 * Exercises the app's HTTP server over loopback: each test starts sharing, then sends raw requests
 * through the inherited get, soap and http helpers and checks exact status lines, headers and XML
 * bodies. browse wraps the ContentDirectory Browse action and unescapes its Result, so DIDL items
 * can be matched as plain text. song drops a file into the media folder and recovers its URL from
 * that listing, which ties what Browse lists to what GET serves. Sharing is changed only by
 * tapping preferences on a freshly built ShareContentSettingActivity. After each change the tests
 * check that Browse, media URLs and event notifications follow it.
 */
package net.drataro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.galdador.android.dlna.AppTestCase;
import com.galdador.android.dlna.services.DLNAService;
import com.galdador.android.dlna.services.R;
import com.galdador.android.dlna.setting.ShareContentSettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest extends AppTestCase {
  /**
   * Event subscription URL of the content directory; every SUBSCRIBE and UNSUBSCRIBE here goes to
   * it.
   */
  private static final String CD_EVENT = "/upnp/event/content_directory";

  private ShareContentSettingActivity shareScreen() {
    // Builds the screen through its whole setup on each call, so a tap acts on the settings as
    // they stand at that moment.
    return Robolectric.buildActivity(ShareContentSettingActivity.class).setup().get();
  }

  /** The Browse response with its Result unescaped. */
  private static String browse(String objectId, String flag, int start, int count) throws Exception {
    // &amp; is replaced last so an escaped ampersand is undone only once: "&amp;lt;" becomes
    // "&lt;", whereas replacing it first would turn it on into "<". A RequestedCount of 0 returns
    // every child, as the root test shows with three.
    return soap("content_directory", "Browse", "<ObjectID>" + objectId + "</ObjectID><BrowseFlag>" + flag
        + "</BrowseFlag><Filter>*</Filter><StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count
        + "</RequestedCount><SortCriteria></SortCriteria>")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
  }

  /** Writes song.mp3 in the media folder and returns the path of its URL that Browse lists. */
  private String song(byte[] data) throws Exception {
    // The stream is closed before Browse runs, so the listed size is the full data length.
    try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "song.mp3"))) {
      out.write(data);
    }
    // Backslashes keep the dots and asterisks literal. The id digits are left open because they
    // follow the file's place in the folder, while size must equal data.length exactly.
    Matcher url = Pattern.compile("<item id=\"1/\\d+\" parentID=\"1\" restricted=\"1\"><dc:title>song</dc:title>"
        + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:\\*:audio/mpeg:\\*\""
        + " size=\"" + data.length + "\">http://127\\.0\\.0\\.1:5001(/media/1/\\d+)</res></item>")
        .matcher(browse("1", "BrowseDirectChildren", 0, 0));
    // Fails when the song is missing from container 1 or when any listed field differs.
    assertTrue(url.find());
    // The captured path has the form "/media/1/N", whose last two parts are the item's object id.
    return url.group(1);
  }

  @Test
  public void servesTheDescriptionsAndIcons() throws Exception {
    startSharing();
    String description = get("/description/fetch");
    assertTrue(description.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/xml"));
    // Nothing has renamed the device in this test, so the friendly name is expected to be
    // Build.MODEL.
    assertTrue(description.contains("<UDN>" + DLNAService.get().getUSN() + "</UDN>"));
    assertTrue(description.contains("<friendlyName>" + Build.MODEL + "</friendlyName>"));
    assertTrue(get("/upnp/service/content_directory").contains("<name>GetSystemUpdateID</name>"));
    assertTrue(get("/upnp/service/connection_manager").contains("<name>GetCurrentConnectionInfo</name>"));
    String icon = get("/icon/a1_png_sm.png");
    assertTrue(icon.contains("Content-Type: image/png\r\n"));
    // The body must end with the raw resource, read through the same read helper as the response.
    assertTrue(icon.endsWith(read(phone.app.getResources().openRawResource(R.raw.a1_png_sm))));
  }

  @Test
  public void answersControlActions() throws Exception {
    startSharing();
    assertTrue(soap("connection_manager", "GetProtocolInfo", "").contains("<Source>http-get:*:image/jpeg,"));
    assertTrue(soap("connection_manager", "GetCurrentConnectionInfo", "<ConnectionID>0</ConnectionID>")
        .contains("<PeerConnectionID>-1</PeerConnectionID><Direction>Output</Direction><Status>OK</Status>"));
    // The reported id must equal the service's current counter, which Browse and event
    // notifications also carry.
    assertTrue(soap("content_directory", "GetSystemUpdateID", "")
        .contains("<Id>" + DLNAService.get().getSystemUpdateId() + "</Id>"));
  }

  @Test
  public void refusesUnknownActionsSubscriptionsAndIcons() throws Exception {
    startSharing();
    String fault = soap("content_directory", "Search", "");
    // An unsupported action comes back as a SOAP fault: status 500, with UPnP error 401 in the
    // body.
    assertTrue(fault.startsWith("HTTP/1.1 500 "));
    assertTrue(fault.contains("<errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription>"));
    // A renewal that names an unknown SID gets 412, and so does a new subscription sent without
    // CALLBACK.
    assertTrue(http("SUBSCRIBE", CD_EVENT, "SID: uuid:unknown\r\n", "").startsWith("HTTP/1.1 412 "));
    assertTrue(http("SUBSCRIBE", CD_EVENT, "NT: upnp:event\r\n", "").startsWith("HTTP/1.1 412 "));
    assertTrue(get("/icon/unknown.png").startsWith("HTTP/1.1 404 "));
  }

  @Test
  public void subscriberIsNotifiedUntilItUnsubscribes() throws Exception {
    startSharing();
    // The server socket plays the subscriber's callback. It is bound to loopback on a port the
    // system picks.
    try (ServerSocket callback = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      // Three seconds bound each accept, so a missing NOTIFY fails the test instead of hanging it.
      callback.setSoTimeout(3000);
      String response = http("SUBSCRIBE", CD_EVENT, "CALLBACK: <http://127.0.0.1:" + callback.getLocalPort()
          + "/events>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", "");
      assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
      assertTrue(response.contains("TIMEOUT: Second-300\r\n"));
      Matcher sid = Pattern.compile("SID: (uuid:[0-9a-f-]+)\r\n").matcher(response);
      assertTrue(sid.find());
      // The first event follows the subscription unprompted and carries the new SID with SEQ 0.
      String notify = read(callback.accept().getInputStream());
      assertTrue(notify.startsWith("NOTIFY /events HTTP/1.1\r\n"));
      assertTrue(notify.contains("SID: " + sid.group(1) + "\r\nSEQ: 0\r\n"));

      ShareContentSettingActivity share = shareScreen();
      // Toggling music sharing changes the content, so a second event with SEQ 1 carries the new
      // SystemUpdateID.
      phone.tap(share, "media_permission_music");
      notify = read(callback.accept().getInputStream());
      assertTrue(notify.contains("SEQ: 1\r\n"));
      assertTrue(notify.contains("<SystemUpdateID>" + DLNAService.get().getSystemUpdateId() + "</SystemUpdateID>"));

      // A renewal sends only the SID and a new timeout, which the answer echoes.
      assertTrue(http("SUBSCRIBE", CD_EVENT, "SID: " + sid.group(1) + "\r\nTIMEOUT: Second-600\r\n", "")
          .contains("TIMEOUT: Second-600\r\n"));
      assertTrue(http("UNSUBSCRIBE", CD_EVENT, "SID: " + sid.group(1) + "\r\n", "").startsWith("HTTP/1.1 200 OK"));
      // This second tap changes the content again, but the subscription is gone, so no NOTIFY may
      // arrive.
      phone.tap(share, "media_permission_music");
      // Half a second is enough here; a SocketTimeoutException from accept is the passing outcome.
      callback.setSoTimeout(500);
      try (Socket late = callback.accept()) {
        fail("NOTIFY after UNSUBSCRIBE");
      } catch (SocketTimeoutException expected) {
      }
    }
  }

  @Test
  public void browseListsTheFilesThatItsUrlsServe() throws Exception {
    startSharing();
    // The root lists three containers, Music as 1 followed by 2 and 3, and its UpdateID is the
    // current system update id.
    String root = browse("0", "BrowseDirectChildren", 0, 0);
    assertTrue(root.contains("<container id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Music</dc:title>"));
    assertTrue(root.contains("<container id=\"3\""));
    assertTrue(root.contains("<NumberReturned>3</NumberReturned><TotalMatches>3</TotalMatches><UpdateID>"
        + DLNAService.get().getSystemUpdateId() + "</UpdateID>"));
    // Start 1 with count 1 returns only the second container, while TotalMatches still counts all
    // three.
    String page = browse("0", "BrowseDirectChildren", 1, 1);
    assertTrue(page.contains("<container id=\"2\"") && !page.contains("<container id=\"3\""));
    assertTrue(page.contains("<NumberReturned>1</NumberReturned><TotalMatches>3</TotalMatches>"));

    byte[] data = new byte[1000];
    // Seed 1 makes the 1000 bytes the same on every run.
    new Random(1).nextBytes(data);
    String path = song(data);
    // Cutting "/media/" (7 characters) from "/media/1/N" leaves the object id "1/N".
    assertTrue(browse(path.substring(7), "BrowseMetadata", 0, 0).contains("<dc:title>song</dc:title>"));
    String whole = get(path);
    assertTrue(whole.startsWith("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000\r\n"));
    // ISO-8859-1 maps each byte to exactly one character, so the binary body can be compared as a
    // string.
    assertTrue(whole.endsWith("\r\n\r\n" + new String(data, "ISO-8859-1")));
    // The range is inclusive: bytes 100 through 199 are 100 bytes, hence the offset and length 100
    // below.
    String part = http("GET", path, "Range: bytes=100-199\r\n", "");
    assertTrue(part.startsWith("HTTP/1.1 206 Partial Content\r\n"));
    assertTrue(part.contains("Content-Range: bytes 100-199/1000\r\n"));
    assertTrue(part.endsWith("\r\n\r\n" + new String(data, 100, 100, "ISO-8859-1")));
    // HEAD answers with the GET headers and ends right after the blank line, with no body.
    assertTrue(http("HEAD", path, "", "").endsWith("Content-Length: 1000\r\nAccept-Ranges: bytes\r\n"
        + "SERVER: " + DLNAService.get().getServerName() + "\r\nConnection: close\r\n\r\n"));
    // The last byte is 999, so a range starting at 1000 cannot be satisfied, which gives 416.
    assertTrue(http("GET", path, "Range: bytes=1000-\r\n", "").startsWith("HTTP/1.1 416 "));
  }

  @Test
  public void untickedMusicLeavesBrowseAndItsMedia() throws Exception {
    startSharing();
    String path = song(new byte[10]);
    // After startSharing music is shared, so this tap unshares it.
    phone.tap(shareScreen(), "media_permission_music");
    String root = browse("0", "BrowseDirectChildren", 0, 0);
    assertFalse(root.contains("<container id=\"1\""));
    assertTrue(root.contains("<container id=\"2\""));
    // Once music is unshared, container 1 is an unknown object (701), and the URL listed before
    // now gets 404.
    assertTrue(browse("1", "BrowseDirectChildren", 0, 0).contains("<errorCode>701</errorCode>"));
    assertTrue(get(path).startsWith("HTTP/1.1 404 "));
  }

  @Test
  public void unknownObjectsAndMediaAreRefused() throws Exception {
    startSharing();
    assertTrue(browse("9", "BrowseDirectChildren", 0, 0)
        .contains("<errorCode>701</errorCode><errorDescription>No such object</errorDescription>"));
    // A well-formed item id under Music with no such file is refused like an unknown container,
    // and so is its media URL.
    assertTrue(browse("1/99", "BrowseMetadata", 0, 0).contains("<errorCode>701</errorCode>"));
    assertTrue(get("/media/1/99").startsWith("HTTP/1.1 404 "));
  }
}
