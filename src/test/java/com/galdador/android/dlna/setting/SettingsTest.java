/*
 * Checks the settings screens against the running service. Ticking dlna_enable starts sharing,
 * with status file, notification and toast, and unticking reverses them. Name and share changes
 * reach the description and the service, even when made before the service connects. Wi-Fi loss
 * and a busy port stop serving without a crash, and a reconnect serves again; a media rescan
 * raises SystemUpdateID. Each test acts through the screens as a user would, then checks the
 * service, Android shadows or the HTTP server.
 */
package com.galdador.android.dlna.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.EditTextPreference;
import android.provider.Settings;

import com.galdador.android.dlna.AppTestCase;
import com.galdador.android.dlna.services.DLNAService;

import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

  private String status() throws Exception {
    // The app's private status file holds on or off.
    return read(phone.app.openFileInput("status"));
  }

  private int notifications() {
    // Counts the notifications the app has posted; while sharing there is exactly one.
    return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
  }

  @Test
  public void tickingShareStartsTheServiceAndUntickingStopsIt() throws Exception {
    // A fixed ANDROID_ID fixes the input of the name-based UUID compared below.
    Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a7b40");
    ActivityController<DLNASettingActivity> first = Robolectric.buildActivity(DLNASettingActivity.class).setup();
    phone.tap(first.get(), "dlna_enable");
    assertEquals("on", status());
    assertEquals(1, notifications());
    assertEquals("DLNA media sharing started", ShadowToast.getTextOfLatestToast());
    String uuid = phone.app.getSharedPreferences(Phone.PREFS_NAME, Context.MODE_PRIVATE).getString("uuid", "");
    // Named after this phone's Android ID, so that each phone has its own UDN.
    assertEquals(UUID.nameUUIDFromBytes("5f2b8c1d9e3a7b40".getBytes()).toString(), uuid);
    // The description served over HTTP carries the same uuid in its UDN.
    assertTrue(get("/description/fetch").contains("<UDN>uuid:" + uuid + "</UDN>"));

    // Closing the screen leaves the started service running; left ticked, a new screen binds again.
    first.pause().stop().destroy();
    // Destroying the screen leaves no bound connection, while the status below stays on.
    assertEquals(0, shadowOf(phone.app).getBoundServiceConnections().size());
    DLNASettingActivity second = Robolectric.buildActivity(DLNASettingActivity.class).setup().get();
    // Running the looper delivers the new screen's bind.
    phone.run();
    assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
    assertEquals("on", status());

    // Unticking on the second screen stops the service that the first one started.
    phone.tap(second, "dlna_enable");
    assertEquals("off", status());
    assertEquals(0, notifications());
    assertEquals("DLNA media sharing stopped", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void deviceNameReachesTheDescriptionAndFallsBackToTheModel() throws Exception {
    DLNASettingActivity activity = startSharing();
    // Typing a name sets the summary and changes the description without restarting sharing.
    phone.type(activity, "dlna_friendlyname", "Living Room");
    assertEquals("Living Room", activity.getPreferenceScreen().findPreference("dlna_friendlyname").getSummary());
    assertTrue(get("/description/fetch").contains("<friendlyName>Living Room</friendlyName>"));
    // An empty name falls back to Build.MODEL in both the summary and the description.
    phone.type(activity, "dlna_friendlyname", "");
    assertEquals(Build.MODEL, activity.getPreferenceScreen().findPreference("dlna_friendlyname").getSummary());
    assertTrue(get("/description/fetch").contains("<friendlyName>" + Build.MODEL + "</friendlyName>"));
  }

  @Test
  public void entriesOpenTheShareScreenAndWifiSettings() {
    DLNASettingActivity activity = Robolectric.buildActivity(DLNASettingActivity.class).setup().get();
    // getNextStartedActivity consumes each intent, so the second check sees only the Wi-Fi
    // settings one.
    phone.tap(activity, "dlna_share_setting");
    assertEquals(ShareContentSettingActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    phone.tap(activity, "dlna_network_setting");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void aboutItemShowsOnlyWithAHandlerAndStartsIt() {
    DLNASettingActivity activity = Robolectric.buildActivity(DLNASettingActivity.class).setup().get();
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Without an app that handles the about action, the menu item is left out.
    assertNull(menu.findItem(DLNASettingActivity.MENU_ABOUT));

    phone.installAboutApp();
    menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onOptionsItemSelected(menu.findItem(DLNASettingActivity.MENU_ABOUT));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The about intent names the action and carries the app's title, version and update date as
    // extras.
    assertEquals("com.galdador.action.ABOUT", intent.getAction());
    assertEquals("DLNA Media Server", intent.getStringExtra("title"));
    assertEquals("1.0", intent.getStringExtra("version"));
    assertEquals("2026-08-01", intent.getStringExtra("updated"));
  }

  @Test
  public void untickingVideoReachesTheRunningService() {
    startSharing();
    // Read before the tap, so the assertion measures the change made through the share screen.
    int updateId = DLNAService.get().getSystemUpdateId();
    ShareContentSettingActivity share = Robolectric.buildActivity(ShareContentSettingActivity.class).setup().get();
    phone.tap(share, "media_permission_video");
    assertFalse(DLNAService.get().getVideoEnable());
    // One share change raises SystemUpdateID by exactly one.
    assertEquals(updateId + 1, DLNAService.get().getSystemUpdateId());
  }

  @Test
  public void changesMadeBeforeTheServiceConnectsWaitInThePreferences() {
    // With the pool emptied, the screens' changes below are made while no service is connected.
    IDLNAServicePool.getInstance().set(null);
    DLNASettingActivity activity = Robolectric.buildActivity(DLNASettingActivity.class).setup().get();
    // The taps and the name's OK as the screens run them; the service connects when the looper runs.
    activity.getPreferenceScreen().findPreference("dlna_enable").performClick(activity.getPreferenceScreen());
    EditTextPreference name = (EditTextPreference) activity.getPreferenceScreen().findPreference("dlna_friendlyname");
    // Calls the listener as the dialog's OK would, and saves the text only if the listener accepts
    // it.
    if (name.getOnPreferenceChangeListener().onPreferenceChange(name, "Kitchen")) {
      name.setText("Kitchen");
    }
    ShareContentSettingActivity share = Robolectric.buildActivity(ShareContentSettingActivity.class).setup().get();
    share.getPreferenceScreen().findPreference("media_permission_video").performClick(share.getPreferenceScreen());
    // Once the looper runs, the service that connects has the name and the video flag from the
    // preferences.
    phone.run();
    assertTrue(DLNAService.get().getDevice().getDeviceXML().contains("<friendlyName>Kitchen</friendlyName>"));
    assertFalse(DLNAService.get().getVideoEnable());
    // Once connected, the share screen's next change reaches the service.
    phone.tap(share, "media_permission_music");
    assertFalse(DLNAService.get().getAudioEnable());
  }

  @Test
  public void wifiOffStopsServingAndConnectedStartsItAgain() throws Exception {
    DLNASettingActivity activity = startSharing();
    get("/description/fetch");
    WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
    // Serving holds a Wi-Fi lock and a multicast lock.
    assertEquals(2, shadowOf(wifi).getActiveLockCount());
    // Wi-Fi off releases both locks, and the server port no longer answers.
    phone.setWifi(false);
    phone.run();
    assertEquals(0, shadowOf(wifi).getActiveLockCount());
    // The short sleep gives the server thread time to close its socket before the knock.
    Thread.sleep(100);
    assertFalse(Phone.knock());
    phone.setWifi(true);
    phone.run();
    assertEquals(2, shadowOf(wifi).getActiveLockCount());
    assertTrue(get("/description/fetch").startsWith("HTTP/1.1 200 OK"));

    // Sharing off closes the port; on again, the new service's server serves on it.
    phone.tap(activity, "dlna_enable");
    Thread.sleep(100);
    assertFalse(Phone.knock());
    phone.tap(activity, "dlna_enable");
    assertTrue(get("/description/fetch").startsWith("HTTP/1.1 200 OK"));
  }

  @Test
  public void portInUseAtStartEndsTheServerWithoutACrashAndAReconnectServes() throws Exception {
    List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Collects uncaught exceptions from every thread, so a crash on the server thread shows up in
    // the list instead of ending the run.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    // Holding Phone.PORT makes the server's bind fail when sharing starts.
    try (ServerSocket taken = new ServerSocket(Phone.PORT)) {
      startSharing();
      Thread.sleep(500);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    // Comparing the list's string form shows any caught throwable in the failure message.
    assertEquals("[]", crashes.toString());
    // The port is free again here, so a Wi-Fi off-and-on cycle starts a server that can bind.
    phone.setWifi(false);
    phone.run();
    phone.setWifi(true);
    phone.run();
    assertTrue(get("/description/fetch").startsWith("HTTP/1.1 200 OK"));
  }

  @Test
  public void mediaStoreChangeRaisesSystemUpdateId() {
    startSharing();
    int updateId = DLNAService.get().getSystemUpdateId();
    phone.rescan();
    // Running the looper delivers the change notifications from the rescan before the id is read
    // again.
    phone.run();
    assertEquals(updateId + 3, DLNAService.get().getSystemUpdateId());
  }
}
