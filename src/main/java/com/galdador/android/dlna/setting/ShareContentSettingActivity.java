/*
 * Settings screen with video, photo and music checkboxes. Each change is saved by the preference
 * framework and, when sharing is enabled and a binder is available from IDLNAServicePool, also
 * sent to the service as a boolean preference.
 */
package com.galdador.android.dlna.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.galdador.android.dlna.services.IDLNAService;
import com.galdador.android.dlna.services.R;

public class ShareContentSettingActivity extends PreferenceActivity implements
    OnPreferenceChangeListener{

  static final String TAG = "ShareContentSettingActivity";

  /**
   * Each key names a checkbox in the share_content_setting resource and is also the key sent to
   * the service.
   */
  private static final String  VIDEO = "media_permission_video";
  private static final String  PHOTO = "media_permission_pictures";
  private static final String  MUSIC = "media_permission_music";
  
  private CheckBoxPreference mVideoPref;
  private CheckBoxPreference mPhotoPref;
  private CheckBoxPreference mMusicPref;
  
  private IDLNAService mService;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.share_content_setting);
    
    PreferenceScreen prefSet = getPreferenceScreen();

    mVideoPref = (CheckBoxPreference) prefSet.findPreference(VIDEO);
    mVideoPref.setOnPreferenceChangeListener(this);
    
    mPhotoPref = (CheckBoxPreference) prefSet.findPreference(PHOTO);
    mPhotoPref.setOnPreferenceChangeListener(this);
    
    mMusicPref = (CheckBoxPreference) prefSet.findPreference(MUSIC);
    mMusicPref.setOnPreferenceChangeListener(this);
    
    // The binder is taken from the pool at creation, and again at a change while it is null, as
    // DLNASettingActivity may not have connected yet.
    mService = IDLNAServicePool.getInstance().get();
  }

  @Override
  public boolean onPreferenceChange(Preference preference,Object objValue) {
    
    // All three listened preferences are checkboxes, so the new value is always a Boolean.
    boolean value = (Boolean)objValue;
    
    if(preference == mVideoPref){
        update(VIDEO,value);
    }else if(preference == mPhotoPref){
      update(PHOTO, value);
    }else if(preference == mMusicPref){
      update(MUSIC, value);
    }
    return true;
  }
  
  private void update(String key,boolean value){
    
    SharedPreferences settings = getSharedPreferences(DLNASettingActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
    // Read fresh on every change instead of cached, so it reflects the checkbox last set on the
    // other screen.
    boolean enable = settings.getBoolean(DLNASettingActivity.DLNA_ENABLE, false);
    if (mService == null) {
      mService = IDLNAServicePool.getInstance().get();
    }
    
    // When this is skipped the change is not lost; returning true in onPreferenceChange still
    // stores it.
    if(enable && mService != null){ 
      try {
        mService.updatePreferenceBool(key, value);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Nothing to release here; the binding belongs to DLNASettingActivity.
    super.onDestroy();
  }
}
