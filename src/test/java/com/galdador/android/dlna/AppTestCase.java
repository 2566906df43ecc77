/*
 * Base class for app tests: each test gets a Phone rooted in a fresh temporary folder and shut
 * down afterwards, plus helpers that drive the settings screen and speak raw HTTP/1.1 to the app's
 * server on loopback at Phone.PORT. http writes one request with a computed Content-Length and
 * reads until the server closes, which RequestHandler does after every response.
 */
package com.galdador.android.dlna;

import com.galdador.android.dlna.setting.DLNASettingActivity;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import phone.Phone;

/** The app on the stand-in phone, with a media folder of the test's own; HTTP goes to loopback. */
public abstract class AppTestCase {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  protected Phone phone;

  @Before
  public void setUpPhone() throws Exception {
    phone = new Phone(folder.getRoot());
  }

  @After
  public void shutDownPhone() throws Exception {
    phone.shutDown();
  }

  /** Opens the settings screen and ticks dlna_enable, as a user starts sharing. */
  protected DLNASettingActivity startSharing() {
    DLNASettingActivity activity = Robolectric.buildActivity(DLNASettingActivity.class).setup().get();
    phone.tap(activity, "dlna_enable");
    return activity;
  }

  /** Sends one request, waiting for the server to listen; returns the whole response. */
  protected static String http(String method, String path, String headers, String body) throws Exception {
    // Retries refused connections every 100 ms while the server may still be starting, rethrowing
    // at the 52nd refusal, after about five seconds.
    for (int tries = 0;; tries++) {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress("127.0.0.1", Phone.PORT), 5000);
        socket.setSoTimeout(5000);
        // Content-Length counts UTF-8 bytes, the unit RequestHandler uses to size its body buffer.
        socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHOST: 127.0.0.1\r\n" + headers
            + "Content-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body).getBytes("UTF-8"));
        return read(socket.getInputStream());
      } catch (ConnectException e) {
        if (tries > 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  protected static String get(String path) throws Exception {
    return http("GET", path, "", "");
  }

  /**
   * Builds a SOAPACTION that the handler splits at '#', and a body whose arguments the handler
   * finds by their tag names.
   */
  protected static String soap(String service, String action, String arguments) throws Exception {
    return http("POST", "/upnp/control/" + service, "SOAPACTION: \"urn:schemas-upnp-org:service:"
        + (service.equals("content_directory") ? "ContentDirectory" : "ConnectionManager") + ":1#" + action + "\"\r\n",
        "<s:Envelope><s:Body><u:" + action + ">" + arguments + "</u:" + action + "></s:Body></s:Envelope>");
  }

  protected static String read(InputStream in) throws Exception {
    // ISO-8859-1 maps each byte to one char, so binary media bodies keep their exact length in the
    // string.
    return new String(in.readAllBytes(), "ISO-8859-1");
  }
}
