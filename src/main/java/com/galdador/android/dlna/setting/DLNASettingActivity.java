/*
 * Settings screen with a sharing checkbox and a device-name field. When sharing is on, it binds to
 * DLNAService, starts the service if it reports it is not running, and publishes the binder to
 * IDLNAServicePool for ShareContentSettingActivity. Unticking the checkbox unbinds and then stops
 * the service. Device-name edits are forwarded to the service only while sharing is enabled and
 * connected.
 */
package com.galdador.android.dlna.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.galdador.android.dlna.services.DLNAService;
import com.galdador.android.dlna.services.IDLNAService;
import com.galdador.android.dlna.services.R;

import java.util.List;

public class DLNASettingActivity extends PreferenceActivity implements
   OnPreferenceChangeListener{

  static final String TAG = "DLNASettingActivity";

  /**
   * Shared-preferences file that both setting screens read the DLNA_ENABLE flag from.
   */
  public static final String PREFERENCE_NAME = "com.galdador.android.dlna.services_preferences";
  public static final String DLNA_ENABLE = "dlna_enable";
  private static final String DEVICE_NAME = "dlna_friendlyname";
  
  private CheckBoxPreference mShareContentPref;
  private EditTextPreference mDeviceNamePref;
  
  protected static final int MENU_ABOUT = Menu.FIRST;
  private MenuItem mAboutMenuItem;
  
  private IDLNAService mService;
  private boolean mBound = false;
  
  private boolean enable = false;
  private Intent intent;
  
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {

      mService = IDLNAService.Stub.asInterface(service);
      try {
        // Binding with BIND_AUTO_CREATE alone would let the service end once this activity
        // unbinds; startService makes it a started service so it keeps running.
        boolean isStart = mService.isStart();
        if (!isStart) {
          startService(intent);
        }
      } catch (RemoteException e) {

        e.printStackTrace();
      }
      // The binder is published even when the isStart call threw, so the other screen can still
      // use it.
      IDLNAServicePool.getInstance().set(mService);
    }

    public void onServiceDisconnected(ComponentName className) {

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.dlna_setting);

    PreferenceScreen prefSet = getPreferenceScreen();
    // Share Content
    mShareContentPref = (CheckBoxPreference) prefSet.findPreference(DLNA_ENABLE);
    mShareContentPref.setOnPreferenceChangeListener(this);

    // Device Name
    mDeviceNamePref = (EditTextPreference) prefSet.findPreference(DEVICE_NAME);
    mDeviceNamePref.setOnPreferenceChangeListener(this);
    SharedPreferences prefs = mDeviceNamePref.getSharedPreferences();
    // An unset or empty stored name falls back to the device's ro.product.model system property,
    // or to the literal default when that property is absent.
    String summary = prefs.getString(DEVICE_NAME, null);
    
    if(TextUtils.isEmpty(summary)){
      summary = SystemProperties.get("ro.product.model", "Example Phone");
    }
    mDeviceNamePref.setSummary(summary);
    // Start Service
    SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME,Context.MODE_PRIVATE);
    
    enable = settings.getBoolean(DLNA_ENABLE, false);
    // Built before any bind because the connection callback uses this field to start the service.
    intent = new Intent(this, DLNAService.class);
    
    if (enable) {
      
      // Binds only when sharing was left on. Otherwise mService stays null until the checkbox is
      // ticked and the service connects.
      mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
      
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    PackageManager packageManager = getPackageManager();

    // about
    Intent aboutAppIntent = new Intent("com.galdador.action.ABOUT");
    // The About item is added only when some activity answers the action; otherwise startActivity
    // in onOptionsItemSelected would throw ActivityNotFoundException.
    List<ResolveInfo> aboutApp = packageManager.queryIntentActivities(aboutAppIntent,
        PackageManager.MATCH_DEFAULT_ONLY); 

    if (aboutApp.size() > 0) {
      mAboutMenuItem = menu.add(0, MENU_ABOUT,0,R.string.about);
      mAboutMenuItem.setIcon(android.R.drawable.ic_menu_info_details);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {

    case MENU_ABOUT: 
    {
      
      String title = getString(R.string.app_name);
      String version = getString(R.string.version);
      String updated = getString(R.string.buildid); 
      // Passes the app name, version and build id string resources as the extras title, version
      // and updated.
      Intent intent = new Intent("com.galdador.action.ABOUT");
      intent.putExtra("title", title);
      intent.putExtra("version", version);
      intent.putExtra("updated", updated);
      startActivity(intent);
    }
      break;

    default:
      break;
    }

    return true;
  }

  @Override
  public boolean onPreferenceChange(Preference preference,Object objValue) {
    
    if(preference == mShareContentPref){
      // objValue is the checkbox's new state; returning true below lets the framework persist it
      // to preferences.
      enable = (Boolean)objValue;
        if(enable){
          mBound = bindService(intent,  mConnection, Context.BIND_AUTO_CREATE);
        }else{
          // Unbinding comes first because a service still bound with BIND_AUTO_CREATE does not
          // stop on stopService.
          release();
          stopService(intent);
        }

    }else if(preference == mDeviceNamePref){

      String  summary = (String) objValue;
      if(TextUtils.isEmpty(summary)){
        summary = SystemProperties.get("ro.product.model", "Example Phone");
      }
      mDeviceNamePref.setSummary(summary);
      // The framework still saves the raw, possibly empty, text, while the service is sent the
      // fallback name.
      update(DEVICE_NAME, summary);
    }
    return true;
  }

  /**
   * Forwarded only while sharing is enabled and the service is connected; otherwise the change just
   * sits in the preferences, which the service reads when it starts.
   */
  private void update(String key, String value){
    
    // enable mirrors the checkbox, so edits made while sharing is off reach only the preferences.
    if(enable && mService != null){
      
      try {
        mService.updatePreferenceString(key, value);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only unbinds; a started service keeps running after this screen closes.
    release();
  }
  
  private void release() {
  // The mBound guard prevents a second unbindService call, which would throw
  // IllegalArgumentException.
  if (mBound) {
    unbindService(mConnection);
      mBound = false;
      mService = null;
    }  
  }
}
