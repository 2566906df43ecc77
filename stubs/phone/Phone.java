/*
 * Stand-in for the phone that hosts the app, under Robolectric: Wi-Fi connected at 127.0.0.1, the
 * app's settings holding network_interface "lo" so that SSDP stays on this machine, the media store
 * over one folder (MediaFolderProvider), and the system's part of services: bindService hands out the
 * real DLNAService's binder, and the app's startService and stopService reach that service.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import com.galdador.android.dlna.services.DLNAService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class Phone {
  public static final String PREFS_NAME = "com.galdador.android.dlna.services_preferences";
  public static final int PORT = 5001;

  public final Application app = RuntimeEnvironment.getApplication();
  public final MediaFolderProvider media;
  private final ComponentName mComponent = new ComponentName(app, DLNAService.class);
  /** The service that bindService hands out; a new one once it is stopped. */
  private ServiceController<DLNAService> mService;
  private boolean mStarted = false;

  public Phone(File mediaFolder) throws IOException {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    setNetwork(true);
    app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("network_interface", "lo").commit();
    media = Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
    media.setFolder(mediaFolder);
    newService();
  }

  private void newService() {
    mService = Robolectric.buildService(DLNAService.class).create();
    // The binder comes from a single onBind(null) call; Android passes the binding Intent to
    // onBind, which this class never does.
    shadowOf(app).setComponentNameAndServiceForBindService(mComponent, mService.get().onBind(null));
  }

  /** Runs the main looper and hands the app's startService and stopService calls to the service. */
  public void run() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    // bindService records its intent here too; starting an already started service changes nothing.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (mComponent.equals(intent.getComponent())) {
        // Every start gets flags 0 and startId 0, whereas Android gives each start request a new
        // startId. Starts reach the service only when run is called.
        mService.withIntent(intent).startCommand(0, 0);
        mStarted = true;
      }
    }
    while ((intent = shadowOf(app).getNextStoppedService()) != null) {
      if (mComponent.equals(intent.getComponent()) && mStarted) {
        mService.destroy();
        mStarted = false;
        newService();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks a preference of a screen, as a user's tap does. */
  public void tap(PreferenceActivity screen, String key) {
    screen.getPreferenceScreen().findPreference(key).performClick(screen.getPreferenceScreen());
    run();
  }

  /** Enters a text in an edit text preference's dialog and presses OK. */
  public void type(PreferenceActivity screen, String key, String text) {
    EditTextPreference preference = (EditTextPreference) screen.getPreferenceScreen().findPreference(key);
    preference.performClick(screen.getPreferenceScreen());
    preference.getEditText().setText(text);
    ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    run();
  }

  /** Installs an app that handles com.galdador.action.ABOUT. */
  public void installAboutApp() {
    ResolveInfo about = new ResolveInfo();
    about.activityInfo = new ActivityInfo();
    about.activityInfo.packageName = "com.galdador.about";
    about.activityInfo.name = "com.galdador.about.AboutActivity";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.galdador.action.ABOUT"), about);
  }

  /** Wi-Fi turned off, or on and connected, with the broadcasts that the service listens for. */
  public void setWifi(boolean on) {
    NetworkInfo network = setNetwork(on);
    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
        on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
  }

  private NetworkInfo setNetwork(boolean connected) {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    return network;
  }

  /** The media store's change notice for the three media URIs. */
  public void rescan() {
    app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
  }

  /**
   * Stops a started service once its server listens: one stopped just before it binds can still
   * bind, and hold the port.
   */
  public void shutDown() throws InterruptedException {
    if (mStarted) {
      for (int i = 0; i < 50 && !knock(); i++) {
        Thread.sleep(100);
      }
      mService.destroy();
      mStarted = false;
    }
  }

  /** Connects to the HTTP port and closes; false when nothing listens there. */
  public static boolean knock() {
    try {
      new Socket("127.0.0.1", PORT).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
