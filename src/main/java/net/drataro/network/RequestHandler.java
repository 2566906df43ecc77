/*
 * Serves one HTTP/1.1 request per connection. run reads the request line, upper-cases header names
 * into mHeaders, reads a body of Content-Length bytes, strips the query string and passes method,
 * path and body to handle, which dispatches by method and path. Descriptions and SOAP replies go
 * out through sendText, fault and send, which all build their status line through writeHeaders.
 * Browse answers are DIDL-Lite built from MediaStore queries, and media files stream with Range
 * support through sendMedia. Every response carries Connection: close and run always closes the
 * socket, so one handler object serves exactly one request.
 */
package net.drataro.network;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.android.dlna.services.DLNADevice;
import com.galdador.android.dlna.services.DLNAEvent;
import com.galdador.android.dlna.services.DLNAService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers one HTTP request on a connection that HTTPServer accepted, then closes it: the device and
 * service descriptions, icons, SOAP control, event subscriptions and the media that Browse lists.
 */
public class RequestHandler implements Runnable {
  static final String TAG = "RequestHandler";

  /**
   * Package-visible because UPNPHelper builds the SSDP LOCATION header from it, so the path
   * announced and the path served stay the same.
   */
  static final String DESCRIPTION = "/description/fetch";
  private static final String CD_SERVICE = "/upnp/service/content_directory";
  private static final String CM_SERVICE = "/upnp/service/connection_manager";
  private static final String CD_CONTROL = "/upnp/control/content_directory";
  private static final String CM_CONTROL = "/upnp/control/connection_manager";
  private static final String CD_EVENT = "/upnp/event/content_directory";
  private static final String CM_EVENT = "/upnp/event/connection_manager";
  private static final String ICON = "/icon/";
  private static final String MEDIA = "/media/";
  private static final String TEXT_XML = "text/xml; charset=\"utf-8\"";
  /**
   * Opening of every SOAP response up to s:Body; envelope and fault each append their own body and
   * the closing tags.
   */
  private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
      + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
      + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";

  // The containers under the root "0", one per media type; an item's ObjectID is "<container>/<_id>".
  private static final String[] CONTAINER_IDS = { "1", "2", "3" };
  private static final String[] CONTAINER_TITLES = { "Music", "Photos", "Videos" };
  private static final String[] ITEM_CLASSES = { "object.item.audioItem.musicTrack",
      "object.item.imageItem.photo", "object.item.videoItem" };
  /**
   * Indexed in step with CONTAINER_IDS, CONTAINER_TITLES and ITEM_CLASSES: index 0 is audio, 1
   * images, 2 video, the same order mediaType uses for its enabled flags.
   */
  private static final Uri[] CONTENT_URIS = { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
  /**
   * Column order matters because item and sendMedia read by position: 0 _id, 1 file path, 2 title,
   * 3 MIME type, 4 size.
   */
  private static final String[] COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
      MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE };

  private final Socket mSocket;
  /**
   * Set in run before handle; every response path writes to it, and run flushes it once at the
   * end.
   */
  private OutputStream mOut;
  /** Request headers, names in upper case. */
  private final Map<String, String> mHeaders = new HashMap<String, String>();

  public RequestHandler(Socket socket) {
    this.mSocket = socket;
  }

  @Override
  public void run() {
    try {
      InputStream in = new BufferedInputStream(mSocket.getInputStream());
      mOut = new BufferedOutputStream(mSocket.getOutputStream());
      String line = readLine(in);
      String[] request = line == null ? new String[0] : line.split(" ");
      // A missing request line, or one with fewer than two space-separated parts, closes the
      // connection with no response at all.
      if (request.length < 2) {
        return;
      }
      // Headers end at the first empty line or at end of stream; lines with no colon, or starting
      // with one, are dropped, and a repeated header keeps its last value.
      while ((line = readLine(in)) != null && line.length() > 0) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          mHeaders.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
        }
      }
      // A missing or non-numeric Content-Length gives an empty body.
      byte[] body = new byte[parseInt(mHeaders.get("CONTENT-LENGTH"), 0)];
      // The loop has no body: read fills the array from offset n until it is full or the stream
      // ends early, in which case the tail stays zero bytes.
      for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
      }
      // Example: GET /media/1/42?x=1 gives the path /media/1/42; the query is never looked at.
      String path = request[1].split("\\?")[0];
      handle(request[0], path, new String(body, "UTF-8"));
      mOut.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        mSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Descriptions and control URLs match exactly, icons and media by prefix; HEAD takes every GET
   * route and send then skips the body. Any other method or path, including a POST elsewhere, gets
   * an empty 404.
   */
  private void handle(String method, String path, String body) throws IOException {
    DLNAService service = DLNAService.get();
    DLNADevice device = service.getDevice();
    boolean head = method.equals("HEAD");
    boolean get = head || method.equals("GET");
    boolean subscribe = method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE");

    if (get && path.equals(DESCRIPTION)) {
      sendText(device.getDeviceXML(), head);
    } else if (get && path.equals(CD_SERVICE)) {
      sendText(device.getContentDirectoryXML(), head);
    } else if (get && path.equals(CM_SERVICE)) {
      sendText(device.getConnectionManagerXML(), head);
    } else if (get && path.startsWith(ICON)) {
      String file = path.substring(ICON.length());
      InputStream icon = service.getIcon(file);
      if (icon == null) {
        send(404, null, null, "", head);
      } else {
        // The content type comes from the file name alone: a name containing PNG in any case is
        // image/png, everything else image/jpeg.
        send(200, file.toUpperCase(Locale.US).indexOf("PNG") != -1 ? "image/png" : "image/jpeg",
            readAll(icon), "", head);
      }
    } else if (get && path.startsWith(MEDIA)) {
      sendMedia(service, path.substring(MEDIA.length()), head);
    } else if (method.equals("POST") && (path.equals(CD_CONTROL) || path.equals(CM_CONTROL))) {
      String action = mHeaders.containsKey("SOAPACTION") ? mHeaders.get("SOAPACTION") : "";
      // A value such as "urn:schemas-upnp-org:service:ContentDirectory:1#Browse" keeps what
      // follows '#' and drops the quotes, giving Browse; with no '#', indexOf gives -1 and the
      // whole value is kept.
      action = action.substring(action.indexOf('#') + 1).replace("\"", "").trim();
      String xml = null;
      // Connection manager actions are matched only on CM_CONTROL and content directory ones only
      // on CD_CONTROL, so an action sent to the other URL falls through to the fault.
      if (path.equals(CM_CONTROL)) {
        if (action.equals("GetProtocolInfo")) {
          xml = device.getProtocolInfo();
        } else if (action.equals("GetCurrentConnectionIDs")) {
          xml = device.getCurrentConnectionIds();
        } else if (action.equals("GetCurrentConnectionInfo")) {
          xml = device.getCurrentConnectionInfo();
        }
      } else if (action.equals("GetSearchCapabilities")) {
        xml = device.getSearchCapabilities();
      } else if (action.equals("GetSortCapabilities")) {
        xml = device.getSortCapabilities();
      } else if (action.equals("GetSystemUpdateID")) {
        xml = envelope(action, "<Id>" + service.getSystemUpdateId() + "</Id>");
      } else if (action.equals("Browse")) {
        // Browse writes its own response, success or fault, so the method returns before the null
        // check below.
        browse(service, body);
        return;
      }
      if (xml == null) {
        fault(401, "Invalid Action");
      } else {
        sendText(xml, false);
      }
    } else if (subscribe && (path.equals(CD_EVENT) || path.equals(CM_EVENT))) {
      subscribe(service, method.equals("UNSUBSCRIBE"), path);
    } else {
      send(404, null, null, "", head);
    }
  }

  /**
   * SUBSCRIBE with CALLBACK makes a subscription, with SID renews one; UNSUBSCRIBE with SID ends
   * one. The initial NOTIFY, which addEvent sends, follows the response.
   */
  private void subscribe(DLNAService service, boolean unsubscribe, String path) throws IOException {
    String sid = mHeaders.get("SID");
    String callback = mHeaders.get("CALLBACK");
    DLNAEvent event;
    if (sid != null) {
      // The SID may arrive with or without the uuid: prefix; stored sids are bare UUID strings, as
      // made below.
      event = service.getEvent(sid.startsWith("uuid:") ? sid.substring(5) : sid);
      if (event == null) {
        // An unknown SID gets 412, for renewal and unsubscribe alike.
        send(412, null, null, "", false);
        return;
      }
      if (unsubscribe) {
        service.removeEvent(event);
        send(200, null, null, "", false);
        return;
      }
    } else if (unsubscribe || callback == null || callback.indexOf('<') < 0 || callback.indexOf('>') < 0
        || !"upnp:event".equals(mHeaders.get("NT"))) {
      // A new subscription needs a CALLBACK holding a URL in angle brackets and NT: upnp:event; an
      // UNSUBSCRIBE without SID also ends here.
      send(412, null, null, "", false);
      return;
    } else {
      event = new DLNAEvent();
      // The event path without its leading slash, e.g. upnp/event/content_directory.
      event.key = path.substring(1);
      event.callback = callback.substring(callback.indexOf('<') + 1, callback.indexOf('>'));
      event.sid = UUID.randomUUID().toString();
      event.seq = 0;
    }
    String timeout = mHeaders.containsKey("TIMEOUT") ? mHeaders.get("TIMEOUT") : "Second-1800";
    timeout = timeout.substring(timeout.indexOf('-') + 1);
    // TIMEOUT Second-300 gives 300 and Second-infinite gives -1; with no header the default gives
    // 1800, and an unparsable number also falls back to 1800.
    event.timeout = timeout.equalsIgnoreCase("infinite") ? -1 : parseInt(timeout, 1800);
    // The start time resets on every renewal as well as on a new subscription.
    event.time = System.currentTimeMillis();
    send(200, null, null, "SID: uuid:" + event.sid + "\r\nTIMEOUT: Second-"
        + (event.timeout == -1 ? "infinite" : String.valueOf(event.timeout)) + "\r\n", false);
    // Only a new subscription flushes and registers; flushing first puts the 200 carrying the SID
    // on the wire before addEvent sends the initial NOTIFY. A renewal only updates timeout and
    // time on the existing event.
    if (sid == null) {
      mOut.flush();
      service.addEvent(event);
    }
  }

  /**
   * Collects every matching DIDL entry as a string, then slices by StartingIndex and
   * RequestedCount; TotalMatches is the count before slicing. ObjectID 0 is the root, 1 to 3 the
   * media containers, and "<container>/<_id>" an item.
   */
  private void browse(DLNAService service, String body) throws IOException {
    List<String> entries = new ArrayList<String>();
    String objectId = argument(body, "ObjectID");
    boolean children = "BrowseDirectChildren".equals(argument(body, "BrowseFlag"));
    if ("0".equals(objectId)) {
      if (!children) {
        entries.add(container("0", "-1", "Root"));
      }
      for (int i = 0; children && i < CONTAINER_IDS.length; i++) {
        // mediaType returns -1 for a disabled type, so the root lists only the containers whose
        // media is shared.
        if (mediaType(service, CONTAINER_IDS[i]) == i) {
          entries.add(container(CONTAINER_IDS[i], "0", CONTAINER_TITLES[i]));
        }
      }
    } else {
      // A missing ObjectID, a disabled type or an unknown prefix leaves type -1 and ends in fault
      // 701.
      int type = objectId == null ? -1 : mediaType(service, objectId);
      // Only an exact match is the container itself; anything else with that prefix, such as 2/17,
      // is treated as an item.
      boolean container = type >= 0 && objectId.equals(CONTAINER_IDS[type]);
      if (container && !children) {
        entries.add(container(objectId, "0", CONTAINER_TITLES[type]));
      } else if (type >= 0) {
        // substring(2) drops the leading "<digit>/", so 2/17 queries _id 17; a container's
        // children come from a query over every row of its type.
        Cursor cursor = query(service, type, container ? null : objectId.substring(2));
        while (cursor != null && cursor.moveToNext()) {
          entries.add(item(service, type, cursor));
        }
        if (cursor != null) {
          cursor.close();
        }
      }
      // An item id that no row matches is also 701. This check runs before the clear below, so
      // BrowseDirectChildren on a real item gets an empty list rather than a fault.
      if (type < 0 || (!container && entries.isEmpty())) {
        fault(701, "No such object");
        return;
      }
      if (!container && children) {
        // An item has no children.
        entries.clear();
      }
    }

    // The start is clamped into 0..size, and a RequestedCount of 0 or less means all. Example: 5
    // entries, StartingIndex 3 and RequestedCount 10 give start 3, end 5, NumberReturned 2 and
    // TotalMatches 5.
    int start = Math.max(0, Math.min(parseInt(argument(body, "StartingIndex"), 0), entries.size()));
    int count = parseInt(argument(body, "RequestedCount"), 0);
    int end = count <= 0 ? entries.size() : Math.min(entries.size(), start + count);
    StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
        + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
    for (String entry : entries.subList(start, end)) {
      didl.append(entry);
    }
    didl.append("</DIDL-Lite>");
    // The DIDL travels as text inside Result, so it is escaped as a whole; a client unescapes
    // Result once and gets DIDL whose titles are still escaped once.
    sendText(envelope("Browse", "<Result>" + escape(didl.toString()) + "</Result><NumberReturned>" + (end - start)
        + "</NumberReturned><TotalMatches>" + entries.size() + "</TotalMatches><UpdateID>"
        + service.getSystemUpdateId() + "</UpdateID>"), false);
  }

  /**
   * Builds a read-only storage folder entry; callers pass only the fixed ids and titles, which are
   * inserted unescaped.
   */
  private static String container(String id, String parent, String title) {
    return "<container id=\"" + id + "\" parentID=\"" + parent + "\" restricted=\"1\"><dc:title>" + title
        + "</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>";
  }

  /**
   * The res URL is the server URL, then /media/, then the same ObjectID, so sendMedia can look the
   * row up again by that id: id 1/42 becomes <server URL>/media/1/42. protocolInfo carries the
   * row's MIME type.
   */
  private static String item(DLNAService service, int type, Cursor cursor) {
    String id = CONTAINER_IDS[type] + "/" + cursor.getLong(0);
    return "<item id=\"" + id + "\" parentID=\"" + CONTAINER_IDS[type] + "\" restricted=\"1\"><dc:title>"
        + escape(cursor.getString(2)) + "</dc:title><upnp:class>" + ITEM_CLASSES[type]
        + "</upnp:class><res protocolInfo=\"http-get:*:" + cursor.getString(3) + ":*\" size=\"" + cursor.getLong(4)
        + "\">" + service.getServer().getURL() + MEDIA + id + "</res></item>";
  }

  /** The shared media type whose container an ObjectID names or holds, or -1. */
  private static int mediaType(DLNAService service, String objectId) {
    // The order must match CONTAINER_IDS: audio, image, video.
    boolean[] enabled = { service.getAudioEnable(), service.getImageEnable(), service.getVideoEnable() };
    // Takes the part before the first '/', so 3 and 3/8 both map to video when video is shared.
    String container = objectId.split("/")[0];
    for (int i = 0; i < CONTAINER_IDS.length; i++) {
      if (enabled[i] && CONTAINER_IDS[i].equals(container)) {
        return i;
      }
    }
    return -1;
  }

  /** All items of a media type, or only the one with the given _id. */
  private static Cursor query(DLNAService service, int type, String id) {
    // Selects by _id with a bound argument; with a null id, the selection is null and every row
    // under the type's external content URI comes back.
    return service.getContentResolver().query(CONTENT_URIS[type], COLUMNS,
        id == null ? null : MediaStore.MediaColumns._ID + "=?", id == null ? null : new String[] { id }, null);
  }

  /** An item's file, whole or the part that Range asks for, at most TRANS_SIZE bytes. */
  private void sendMedia(DLNAService service, String objectId, boolean head) throws IOException {
    int type = mediaType(service, objectId);
    // At least three characters are needed before substring(2), so 1 or 1/ gets no cursor and a
    // 404.
    Cursor cursor = type < 0 || objectId.length() < 3 ? null : query(service, type, objectId.substring(2));
    File file = null;
    String mimeType = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // Column 1 is the file path on disk; a row whose file no longer exists also ends in 404.
        file = new File(cursor.getString(1));
        mimeType = cursor.getString(3);
      }
      cursor.close();
    }
    if (file == null || !file.isFile()) {
      send(404, null, null, "", head);
      return;
    }
    long length = file.length();
    long start = 0;
    // For an empty file end is -1; with no Range this gives a 200 with Content-Length 0, and any
    // Range gives 416 because start >= length.
    long end = length - 1;
    String range = mHeaders.get("RANGE");
    // Only a single bytes=start- or bytes=start-end range is recognised; other forms, such as
    // bytes=-500 or a list, don't match and are served as if no Range were sent.
    Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
    boolean partial = matcher.matches();
    if (partial) {
      start = Long.parseLong(matcher.group(1));
      if (matcher.group(2).length() > 0) {
        // An end past the last byte is cut to the last byte.
        end = Math.min(end, Long.parseLong(matcher.group(2)));
      }
      if (start >= length || start > end) {
        send(416, null, null, "Content-Range: bytes */" + length + "\r\n", head);
        return;
      }
    }
    // One response carries at most TRANS_SIZE bytes; anything past that is left for later Range
    // requests.
    end = Math.min(end, start + DLNAService.TRANS_SIZE - 1);
    // A capped body is sent as 206 even without Range, so its Content-Range still gives the full
    // length: no Range on a file longer than TRANS_SIZE yields bytes 0-(TRANS_SIZE-1)/length.
    partial |= end < length - 1;
    writeHeaders(partial ? 206 : 200, mimeType, end - start + 1, "Accept-Ranges: bytes\r\n"
        + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : ""));
    if (head) {
      return;
    }
    RandomAccessFile in = new RandomAccessFile(file, "r");
    try {
      in.seek(start);
      byte[] buf = new byte[65536];
      // Reads up to 64 KiB at a time and stops after exactly end - start + 1 bytes, or earlier if
      // the file runs short.
      for (long left = end - start + 1, r; left > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0;
          left -= r) {
        mOut.write(buf, 0, (int) r);
      }
    } finally {
      in.close();
    }
  }

  /**
   * Used only for content directory actions, hence the fixed ContentDirectory service type; the
   * element name is the action name plus Response.
   */
  private static String envelope(String action, String content) {
    return ENVELOPE + "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
        + content + "</u:" + action + "Response></s:Body></s:Envelope>";
  }

  /**
   * Sends a UPnP error as HTTP 500, with the code and description in the SOAP Fault's detail.
   */
  private void fault(int code, String description) throws IOException {
    send(500, TEXT_XML, (ENVELOPE + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
        + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
        + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body>"
        + "</s:Envelope>").getBytes("UTF-8"), "", false);
  }

  private void sendText(String xml, boolean head) throws IOException {
    send(200, TEXT_XML, xml.getBytes("UTF-8"), "", head);
  }

  private void send(int status, String contentType, byte[] body, String headers, boolean head) throws IOException {
    // Content-Length is the full body length even for HEAD, so a HEAD reports what a GET would
    // send.
    writeHeaders(status, contentType, body == null ? 0 : body.length, headers);
    if (body != null && !head) {
      mOut.write(body);
    }
  }

  private void writeHeaders(int status, String contentType, long length, String headers) throws IOException {
    // headers must be empty or whole lines ending in CR LF; they go between Content-Length and
    // SERVER. Any status not listed here, such as the 500 from fault, gets Internal Server Error.
    String reason = status == 200 ? "OK" : status == 206 ? "Partial Content" : status == 404 ? "Not Found"
        : status == 412 ? "Precondition Failed" : status == 416 ? "Requested Range Not Satisfiable"
        : "Internal Server Error";
    StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
    if (contentType != null) {
      sb.append("Content-Type: ").append(contentType).append("\r\n");
    }
    sb.append("Content-Length: ").append(length).append("\r\n").append(headers);
    // The server name is read from the running DLNAService on every response.
    sb.append("SERVER: ").append(DLNAService.get().getServerName()).append("\r\n");
    sb.append("Connection: close\r\n\r\n");
    mOut.write(sb.toString().getBytes("UTF-8"));
  }

  /** A SOAP argument's text, or null. */
  private static String argument(String body, String name) {
    // Finds the first element with exactly that tag, attributes allowed, whose text contains no
    // '<'. A prefixed tag such as <u:ObjectID> doesn't match. Example: <ObjectID>1/42</ObjectID>
    // gives 1/42.
    Matcher matcher = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(body);
    return matcher.find() ? matcher.group(1).trim() : null;
  }

  private static String escape(String text) {
    // null becomes empty; & is replaced first so the entities added after it aren't escaped again.
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  private static int parseInt(String value, int fallback) {
    try {
      // A null, blank or non-numeric value, or one outside int range, gives fallback.
      return value == null ? fallback : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int r; (r = in.read(buf)) > 0;) {
      out.write(buf, 0, r);
    }
    // The stream it was given is closed once drained.
    in.close();
    return out.toByteArray();
  }

  /** One header line without its CR LF, or null at the end of the stream. */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    // Each byte becomes one char, so header bytes above 127 turn into Latin-1 characters. A bare
    // LF also ends a line, and text pending at end of stream is still returned; only an empty read
    // at the end gives null.
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return c == -1 && sb.length() == 0 ? null : sb.toString();
  }
}
