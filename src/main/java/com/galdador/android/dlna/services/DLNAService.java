/*
 * Runs a DLNA media server as an Android service. On start it reads saved settings, loads the
 * device and service description XML from raw resources into a DLNADevice, creates the HTTPServer,
 * shows an ongoing notification and listens for Wi-Fi broadcasts. Serving (Wi-Fi locks, HTTP
 * server, SSDP announcements and listener) runs only while the service is started and Wi-Fi is
 * connected, and stops when Wi-Fi leaves the enabled state or the service is destroyed. Event
 * subscriptions are kept in two lists. Media store changes and category toggles raise
 * SystemUpdateID and push NOTIFY messages to subscribers that have not expired.
 */
package com.galdador.android.dlna.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.galdador.android.dlna.setting.DLNASettingActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.UUID;

import net.drataro.network.HTTPServer;
import net.drataro.network.UPNPHelper;

public class DLNAService extends Service {
	// debug related
    private final static String TAG = "DLNAService";
    /**
     * When false, debug logging is off; the only log call shown, in generateUUID, writes a warning
     * whatever this flag holds.
     */
    private final static boolean DBG = false;

    public static final long TRANS_SIZE = 100000000000L;
    /**
     * Process-wide instance, set in onStart and returned by get(); other classes such as the
     * shutdown hook reach the live service through it.
     */
    private static DLNAService sService = null;
    /**
     * Lock object shared by all instances; it guards the start and stop decisions taken in
     * onStart, onDestroy and the network-connected branch of the Wi-Fi receiver.
     */
    private static byte[] sLock = new byte[0];
    /**
     * Static, so at most one shutdown hook is registered per process, however many times
     * startService runs.
     */
    private static boolean sShutdownHookAdded = false;
    private WifiManager mWifiManager = null;

    // Objects used to manage UPnP services
    private DLNADevice mDevice = null;

    /**
     * Built once in onStart from the port setting, so a later setServerPort call does not change
     * the port of this server object.
     */
    private HTTPServer mServer = null;
    private String mServerName = null;
    private String mAndroidId = null;
    /**
     * Bare UUID text without the "uuid:" prefix; empty until getUSN generates and saves one.
     */
    private String mUuid = null;

    private WifiManager.WifiLock mWifiLock;
    private WifiManager.MulticastLock mMulticastLock;

    /** The id for the notification */
    private static final int NOTIFICATION_ID = 0;

    /**
     * These fields are loaded from shared preferences in onStart, and each setter writes the
     * preference first and then the field.
     */
    private String mNetworkInterface = null;
    private int mServerPort = DEFAULT_SERVER_PORT;
    private String mServerHostname = null;
    private boolean mEnableAudio = true;
    private boolean mEnableImage = true;
    private boolean mEnableVideo = true;
    private String mFriendlyName = null;

    /**
     * Starts at 1 for every new process and goes up by one on each media change or category
     * toggle; sendNotify sends it as the SystemUpdateID value.
     */
    private int mSystemUpdateId = 1;

    private static final int DEFAULT_SERVER_PORT = 5001;
    private static final String PREFS_NAME = "com.galdador.android.dlna.services_preferences";
    private static final String KEY_NETWORK_INTERFACE = "network_interface";
    private static final String KEY_SERVER_HOSTNAME = "hostname";
    private static final String KEY_SERVER_PORT = "port";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_MEDIA_AUDIO = "media_permission_music";
    private static final String KEY_MEDIA_IMAGES = "media_permission_pictures";
    private static final String KEY_MEDIA_VIDEO = "media_permission_video";
    private static final String KEY_FRIENDLY_NAME = "dlna_friendlyname";

    /**
     * mStart means the service was asked to run, mStatus means the server and announcements are
     * running, and mConnection records whether Wi-Fi was connected when last checked.
     */
    private boolean mStart = false;
    private boolean mStatus = false;
    private boolean mConnection = false;
    private IntentFilter mWifiStateFilter;

    /**
     * Created when the field is initialised, so the observer callbacks run on the thread that
     * constructs the service.
     */
    private Handler mHandler = new Handler();
    private ContentObserver mContentObserver = new MediaChangeObserver();

    /**
     * Subscriptions to the content directory and connection manager events; both stay null until
     * onStart, so every method that touches them checks for null.
     */
    private ArrayList<DLNAEvent> mCDSubscribe = null;
    private ArrayList<DLNAEvent> mCMSubscribe = null;

    /**
     * Stops serving when Wi-Fi becomes anything other than enabled (disabling, disabled, unknown),
     * and starts it when the network reports connected while the service is started but not yet
     * serving.
     */
    private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                    if (mStatus) {
                        stopService();
                    }
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // The network-state extra can be missing, so a null NetworkInfo is treated as not
                // connected and ignored.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isConnected()) {
                    // The check of mStart and mStatus and the call to startService happen under
                    // the same lock, so a concurrent onDestroy cannot clear mStart between them.
                    synchronized(sLock) {
                        mConnection = true;
                        if (mStart && !mStatus) {
                            startService();
                        }
                    }
                }
            }
        }
    };

    /**
     * Binder for the settings screen: it pushes changed preference values into the running service
     * without restarting it.
     */
    private final IDLNAService.Stub mBinder = new IDLNAService.Stub() {
        // A name change is wrapped in byebye and alive announcements, so control points drop the
        // old advertisement and fetch the description again with the new friendly name. Both
        // announcements are sent only while serving, and a failed announcement is printed and does
        // not stop the update.
        public void updatePreferenceString(String key, String content) throws RemoteException {
        	try {
	        	if (mStatus) {
					UPNPHelper.sendByeBye();
				}
        	} catch(IOException e) {
				e.printStackTrace();
			}

            // Only the friendly-name key has an effect here; any other string key is ignored.
            if (key.equals(KEY_FRIENDLY_NAME)) {
                mDevice.setFriendlyName(content);
            }

            try {
	            if (mStatus) {
					UPNPHelper.sendAlive();
				}
        	} catch(IOException e) {
				e.printStackTrace();
			}
        }
        // Each media-category key goes to its setter, which also raises SystemUpdateID and
        // notifies content-directory subscribers; unknown keys are ignored.
        public void updatePreferenceBool(String key, boolean value) throws RemoteException {
            if (key.equals(KEY_MEDIA_AUDIO)) {
                setAudioEnable(value);
            } else if (key.equals(KEY_MEDIA_IMAGES)) {
                setImageEnable(value);
            } else if (key.equals(KEY_MEDIA_VIDEO)) {
                setVideoEnable(value);
            }
        }
        // Reports whether the service was started, not whether Wi-Fi is connected and the server
        // is actually serving.
        public boolean isStart() throws RemoteException {
            return mStart;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Android may call onStart again for an instance that is already running, and this check
        // keeps the set-up below from running twice: observers, receiver, notification and server
        // would otherwise be registered or created again.
        if (sService != this) {
            // The true argument also matches descendant URIs, so a change to a single media item
            // triggers the observer.
            getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
            getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);

			// Writes "on" to the private "status" file, and onDestroy writes "off" to the same
			// file; write failures are printed and start-up continues.
			String content = "on";
			try
			{
				FileOutputStream fos = openFileOutput("status", MODE_WORLD_READABLE);
				fos.write(content.getBytes());
				fos.flush();
				fos.close();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

            sService = this;
            // Read here so generateUUID can derive a stable UUID from it; it may be null, in which
            // case a random UUID is used.
            mAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            mCDSubscribe = new ArrayList<DLNAEvent>();
            mCMSubscribe = new ArrayList<DLNAEvent>();

            // The model property gives the default friendly name, with a fixed fallback string; a
            // saved friendly name preference, read below, overrides both.
            mFriendlyName = SystemProperties.get("ro.product.model", "Acer Liquid");

			// Empty-string defaults mean "not set": getServerHostname turns an empty hostname into
			// null, and getUSN treats an empty UUID as a request to generate one.
			SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            mNetworkInterface = setting.getString(KEY_NETWORK_INTERFACE, "");
            mServerHostname = setting.getString(KEY_SERVER_HOSTNAME, "");
            mServerPort = setting.getInt(KEY_SERVER_PORT, DEFAULT_SERVER_PORT);
            mUuid = setting.getString(KEY_UUID, "");
            mEnableAudio = setting.getBoolean(KEY_MEDIA_AUDIO, true);
            mEnableImage = setting.getBoolean(KEY_MEDIA_IMAGES, true);
            mEnableVideo = setting.getBoolean(KEY_MEDIA_VIDEO, true);
            mFriendlyName = setting.getString(KEY_FRIENDLY_NAME, mFriendlyName);

            // Ongoing notification with the app name as title; FLAG_NO_CLEAR keeps the user from
            // clearing it, and tapping it opens the DLNA settings activity.
            String contentTitle = getString(R.string.app_name);
            String tickerText = getString(R.string.dlna_notification_message);
            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(R.drawable.stat_media_server,
                    contentTitle, System.currentTimeMillis());
            // Go to the DLNA settings screen
            Context context = getApplicationContext();
            // ACTION_MAIN with CATEGORY_LAUNCHER makes the intent look like a launcher start of
            // the settings activity.
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null, context, DLNASettingActivity.class);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.setLatestEventInfo(context, contentTitle, tickerText, contentIntent);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);

            // Every description and canned response below is read whole from a raw resource and
            // handed to the device as a string, in the platform default charset.
            mDevice = new DLNADevice();
            InputStream iStream = getResources().openRawResource(R.raw.dms);
            byte[] buf = null;
            try {
                // The buffer is sized from available() and filled by one read call.
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xml = new String(buf);
            mDevice.setDeviceXML(xml);

            iStream = getResources().openRawResource(R.raw.contentdirectory);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlContentDirectory = new String(buf);
            mDevice.setContentDirectoryXML(xmlContentDirectory);

            iStream = getResources().openRawResource(R.raw.connectionmanager);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlConnectionManager = new String(buf);
            mDevice.setConnectionManagerXML(xmlConnectionManager);

            iStream = getResources().openRawResource(R.raw.getcurrentconnectionids);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlCurrentConnectionIds = new String(buf);
            mDevice.setCurrentConnectionIds(xmlCurrentConnectionIds);

            iStream = getResources().openRawResource(R.raw.getcurrentconnectioninfo);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlCurrentConnectionInfo = new String(buf);
            mDevice.setCurrentConnectionInfo(xmlCurrentConnectionInfo);

            iStream = getResources().openRawResource(R.raw.getprotocolinfo);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlProtocolInfo = new String(buf);
            mDevice.setProtocolInfo(xmlProtocolInfo);

            iStream = getResources().openRawResource(R.raw.getsearchcapabilities);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlSearchCapabilities = new String(buf);
            mDevice.setSearchCapabilities(xmlSearchCapabilities);

            iStream = getResources().openRawResource(R.raw.getsortcapabilities);
            try {
                buf = new byte[iStream.available()];
                iStream.read(buf);
                iStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            String xmlSortCapabilities = new String(buf);
            mDevice.setSortCapabilities(xmlSortCapabilities);

            // The unique device name is "uuid:" followed by the saved or newly generated UUID, so
            // it stays the same across restarts.
            mDevice.setUniqueDeviceName(getUSN());
            mDevice.setFriendlyName(mFriendlyName);
            // Set runtime variables
            mServer = new HTTPServer(getServerPort());

            // One filter catches both Wi-Fi enable changes and network connection changes for the
            // receiver above.
            mWifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mWifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            registerReceiver(mWifiStateReceiver, mWifiStateFilter);

            mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Checks the current connection once at start-up; later changes arrive through the
            // receiver.
            mConnection = info.isConnected();
            // mStart is set under the lock before the connection check, so a connected broadcast
            // arriving afterwards finds mStart true and starts serving if this call did not.
            synchronized(sLock) {
                mStart = true;
	            if (mConnection) {
	                startService();
	            }
            }
            Toast.makeText(this, R.string.service_start, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unregisters everything that onStart registered, then stops serving if it is running and
     * clears mStart so later connected broadcasts do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // sService is not cleared here, so this guard only skips clean-up for an instance on which
        // onStart never ran.
        if (sService != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);

			String content = "off";
			try
			{
				FileOutputStream fos = openFileOutput("status", MODE_WORLD_READABLE);
				fos.write(content.getBytes());
				fos.flush();
				fos.close();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

            unregisterReceiver(mWifiStateReceiver);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            synchronized(sLock) {
                if (mStatus) {
                    stopService();
                }
                mStart = false;
            }
            Toast.makeText(this, R.string.service_destory, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callers check mStatus first: the receiver and onStart call this only while not serving, and
     * mStatus is set at the end.
     */
    private void startService() {
        // The Wi-Fi lock keeps the radio on while the device sleeps, so the server stays
        // reachable.
        mWifiLock = mWifiManager.createWifiLock("DLNAService");
        if (mWifiLock != null)
            mWifiLock.acquire();

        // Create and acquire the multicast lock
        mMulticastLock = mWifiManager.createMulticastLock("DLNAService");
        // Android drops incoming multicast packets unless a multicast lock is held, and SSDP
        // discovery requests arrive by multicast.
        if (mMulticastLock != null && !mMulticastLock.isHeld())
            mMulticastLock.acquire();

        // Build the dotted host address from the Wi-Fi IP for the HTTPServer
        int ip = mWifiManager.getConnectionInfo().getIpAddress();
        // An address of 0 means Wi-Fi has no address yet; the server host is then left as it was.
        if (ip != 0) {
            StringBuffer hostBuffer = new StringBuffer();
            hostBuffer.append(ip & 0xFF).append('.');
            ip >>>= 8;
            hostBuffer.append(ip & 0xFF).append('.');
            ip >>>= 8;
            hostBuffer.append(ip & 0xFF).append('.');
            ip >>>= 8;
            hostBuffer.append(ip & 0xFF);

            mServer.setHost(hostBuffer.toString());
        }

        // Start the HTTP server
        mServer.start();
        // One hook for the process: it stops whichever service DLNAService.get() holds.
        if (!sShutdownHookAdded) {
            // The hook runs at process exit; it announces byebye, stops the server held by the
            // instance that get() returns, shuts the listener down and waits 500 ms.
            sShutdownHookAdded = true;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        UPNPHelper.sendByeBye();
                        DLNAService.get().getServer().stop();
                        UPNPHelper.shutDownListener();
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        try {
            // A byebye is sent before the first alive so control points forget any earlier
            // advertisement of this device. The 250 ms pause comes before the listener starts, and
            // any failure is printed while mStatus is still set to true.
            UPNPHelper.sendByeBye();
            UPNPHelper.sendAlive();
            Thread.sleep(250);
            UPNPHelper.listen();
       } catch (Exception e) {
           e.printStackTrace();
       }
       mStatus = true;
    }

    /**
     * Undoes startService: it forgets all subscriptions, announces byebye, stops the HTTP server
     * and SSDP listener, and releases the Wi-Fi locks.
     */
    private void stopService() {
        // Subscriptions are dropped because subscribers must subscribe again after the device
        // comes back.
        mCDSubscribe.clear();
        mCMSubscribe.clear();
        try {
            UPNPHelper.sendByeBye();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mServer.stop();
        UPNPHelper.shutDownListener();

        // Each Wi-Fi lock is released only when this instance created it; the multicast lock is
        // also checked with isHeld.
        if (mWifiLock != null)
            mWifiLock.release();

        if (mMulticastLock != null && mMulticastLock.isHeld())
            mMulticastLock.release();

        mStatus = false;
    }

    /**
     * Returns the instance set by onStart; if none has been set, it creates one under sLock with
     * double-checked locking.
     */
    public static DLNAService get() {
        if (sService == null) {
        	synchronized(sLock) {
        		if (sService == null) {
        			sService = new DLNAService();
        		}
        	}
        }
        return sService;
    }

    public HTTPServer getServer() {
        return mServer;
    }

    public DLNADevice getDevice() {
        return mDevice;
    }

    public String getNetworkInterface() {
        return mNetworkInterface;
    }

    /**
     * commit() writes the preference at once, before the field changes; the same pattern is used
     * for the hostname and port setters.
     */
    public void setNetworkInterface(String inf) {
        SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.putString(KEY_NETWORK_INTERFACE, inf);
        settingEditor.commit();
        mNetworkInterface = inf;
    }

    /**
     * A null or empty saved hostname gives null, so callers only need to test for null.
     */
    public String getServerHostname() {
        if (mServerHostname != null && !mServerHostname.equals(""))
            return mServerHostname;
        else
            return null;
    }

    public void setServerHostname(String host) {
        SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.putString(KEY_SERVER_HOSTNAME, host);
        settingEditor.commit();
        mServerHostname = host;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int port) {
        SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.putInt(KEY_SERVER_PORT, port);
        settingEditor.commit();
        mServerPort = port;
    }

    /**
     * Built once and cached; the result is always "Android UPnP/1.0, DMS".
     */
    public String getServerName() {
        if (mServerName == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Android UPnP/1.0");
            sb.append(", ").append("DMS");
            mServerName = sb.toString();
        }
        return mServerName;
    }

    /**
     * With an Android ID, nameUUIDFromBytes gives a name-based UUID, so the same ID always gives
     * the same UUID. Without one, a random UUID is returned, which getUSN then saves so it stays
     * fixed.
     */
    public String generateUUID() {
        String uuid = "";
        boolean uuidBasedOnID = false;

        // If we have Android ID, we use it, if not, we'll use a random one
        if (mAndroidId != null) {
            // Create UUID based on android id
            uuid = UUID.nameUUIDFromBytes(mAndroidId.getBytes()).toString();
            uuidBasedOnID = true;
        } else {
        	// Creating random UUID
            Log.w(TAG, "Unable to retrieve MAC address for UUID creation: using a random one...");
        }

		// If previous creation failed, we create a random UUID
        if (!uuidBasedOnID) {
            UUID u = UUID.randomUUID();
            uuid = u.toString();
        }
        return uuid;
    }

    /**
     * Generates and saves a UUID the first time, then returns it with the "uuid:" prefix, for
     * example "uuid:" followed by the 36-character UUID text.
     */
    public String getUSN() {
        // If UUID not generated
        if (mUuid == null || mUuid.equals("")) {
            mUuid = generateUUID();
            SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor settingEditor = setting.edit();
            settingEditor.putString(KEY_UUID, mUuid);
            settingEditor.commit();
        }

        return "uuid:" + mUuid;
    }

    /**
     * Matches by case-insensitive substring, so "/icons/a1_png_sm.png" becomes upper case,
     * contains "A1_PNG_SM" and opens that raw resource. Returns null when no icon name matches.
     */
    public InputStream getIcon(String filename) {
        InputStream iStream = null;
        if (filename.toUpperCase().indexOf("A1_JPEG_LRG") != -1) {
            iStream = getResources().openRawResource(R.raw.a1_jpeg_lrg);
        } else if (filename.toUpperCase().indexOf("A1_JPEG_SM") != -1) {
            iStream = getResources().openRawResource(R.raw.a1_jpeg_sm);
        } else if (filename.toUpperCase().indexOf("A1_PNG_LRG") != -1) {
            iStream = getResources().openRawResource(R.raw.a1_png_lrg);
        } else if (filename.toUpperCase().indexOf("A1_PNG_SM") != -1) {
            iStream = getResources().openRawResource(R.raw.a1_png_sm);
        }
        return iStream;
    }

    /**
     * Looks for the subscription ID in the content-directory list first and then in the
     * connection-manager list, and returns the first match or null.
     */
    public DLNAEvent getEvent(String sid) {
        DLNAEvent event = null;
        int count = 0;
        if (mCDSubscribe != null) {
            count = mCDSubscribe.size();
        }
        for(int i = 0; i < count; i++) {
            if (mCDSubscribe != null) {
                event = mCDSubscribe.get(i);
            }
            if (event != null && event.sid != null && event.sid.equals(sid)) {
                return event;
            } else {
                event = null;
            }
        }
        if (event == null) {
            count = 0;
            if (mCMSubscribe != null) {
                count = mCMSubscribe.size();
            }
            for(int i = 0; i < count; i++) {
                if (mCMSubscribe != null) {
                    event = mCMSubscribe.get(i);
                }
                if (event != null && event.sid != null && event.sid.equals(sid)) {
                    return event;
                } else {
                    event = null;
                }
            }
            return event;
        } else {
            return event;
        }
    }

    /**
     * Events with a null key are ignored. Only the two known keys are stored, but any non-null key
     * still reaches sendNotify, which sends no body for an unknown key.
     */
    public void addEvent(DLNAEvent event) {
        // Nothing is stored if onStart has not created the lists yet.
        if (event.key != null) {
            if (event.key.equals("upnp/event/content_directory")) {
                if (mCDSubscribe == null) {
                    return;
                }
                mCDSubscribe.add(event);
            } else if (event.key.equals("upnp/event/connection_manager")) {
                if (mCMSubscribe == null) {
                    return;
                }
                mCMSubscribe.add(event);
            }
            // A new subscriber gets an initial event at once, carrying its current seq value.
            sendNotify(event);
        }
    }

    /**
     * Matches by ArrayList.remove, which uses DLNAEvent.equals, and removes only the first match.
     */
    public void removeEvent(DLNAEvent event) {
        if (event.key != null) {
            if (event.key.equals("upnp/event/content_directory")) {
                if (mCDSubscribe != null) {
                   mCDSubscribe.remove(event);
                }
            } else if (event.key.equals("upnp/event/connection_manager")) {
                if (mCMSubscribe != null) {
                    mCMSubscribe.remove(event);
                }
            }
        }
    }

    /**
     * Sends a content-directory event to each live subscriber and raises its seq first, so each
     * subscriber sees its own increasing sequence.
     */
    public void updateContentDirectory() {
        int count = 0;
        int i;
        DLNAEvent event = null;

        if (mCDSubscribe != null) {
            count = mCDSubscribe.size();
        }
        for(i = 0; i < count; i++) {
            event = mCDSubscribe.get(i);
            if (event != null) {
                // A timeout of -1 never expires. Otherwise event.time is compared in milliseconds:
                // with timeout 1800 and a subscription 10 minutes old, 600000 < 1800000, so it is
                // notified. Expired entries are skipped but stay in the list.
                if (event.timeout == -1) {
                    event.seq ++;
                    sendNotify(event);
                } else {
                    // Only notify subscriptions that have not expired
                    long diff = System.currentTimeMillis() - event.time;
                    if (diff < event.timeout * 1000) {
                        event.seq ++;
                        sendNotify(event);
                    }
                }
            }
        }
    }

    /**
     * Works like updateContentDirectory but for connection-manager subscribers; nothing in the
     * code shown calls it.
     */
    public void updateConnectionManager() {
        int count = 0;
        int i;
        DLNAEvent event = null;
        if (mCMSubscribe != null) {
            count = mCMSubscribe.size();
        }
        for(i = 0; i < count; i++) {
            event = mCMSubscribe.get(i);
            if (event != null) {
                if (event.timeout == -1) {
                    event.seq ++;
                    sendNotify(event);
                } else {
                    // Only notify subscriptions that have not expired
                    long diff = System.currentTimeMillis() - event.time;
                    if(diff < event.timeout * 1000) {
                        event.seq ++;
                        sendNotify(event);
                    }
                }
            }
        }
    }

    /**
     * Parses the callback URL and sends one NOTIFY request over a new socket, then closes it
     * without reading a response. Every failure is printed and nothing is returned to the caller.
     */
    private void sendNotify(DLNAEvent event) {
        Socket socket = null;
        if (event != null && event.callback != null) {
            // Split the callback "http://host:port/path" into its parts
            String tmp = "";
            if(event.callback != null) {
                tmp = event.callback.substring(7);
            }
            if (tmp.indexOf(":") < 0) {
                return;
            }
            String addr = tmp.substring(0, tmp.indexOf(":"));
            tmp = tmp.substring(addr.length() + 1);
            if (tmp.indexOf("/") < 0) {
                return;
            }
            String port = tmp.substring(0, tmp.indexOf("/"));
            // port is "8080" and path keeps its leading slash, "/evt"; a callback without a port
            // or without a path returns before any connection is made.
            String path = tmp.substring(port.length());
            // Values with CR or LF are refused, because they are copied into the request line and
            // headers; the port needs no check since parseInt rejects such characters.
            if (hasLineBreak(addr) || hasLineBreak(path) || hasLineBreak(event.sid)) {
                return;
            }

            StringBuffer msgHeader = new StringBuffer();
            StringBuffer msgBody = new StringBuffer();

            // The body depends on the subscription type. Content-directory events carry the
            // current SystemUpdateID, and connection-manager events carry a fixed protocol list
            // and connection ID 0.
            if(event.key != null && event.key.equals("upnp/event/content_directory")) {
                msgBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><SystemUpdateID>"+ mSystemUpdateId +"</SystemUpdateID></e:property><e:property><ContainerUpdateIDs></ContainerUpdateIDs></e:property><e:property><TransferIDs></TransferIDs></e:property></e:propertyset>");
            } else if(event.key != null && event.key.equals("upnp/event/connection_manager")) {
                msgBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><SourceProtocolInfo>http-get:*:image/jpeg,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01,http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01,http-get:*:audio/3gpp:*,http-get:*:image/jpeg:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:*:*</SourceProtocolInfo></e:property><e:property><SinkProtocolInfo></SinkProtocolInfo></e:property><e:property><CurrentConnectionIDs>0</CurrentConnectionIDs></e:property></e:propertyset>");
            }
            try {
                socket = new Socket(addr, Integer.parseInt(port));

                try {
                    // The body is encoded before the header is built, so Content-Length counts
                    // UTF-8 bytes, not characters.
                    byte b[] = msgBody.toString().getBytes("UTF-8");
                    OutputStream o = socket.getOutputStream();
                    msgHeader.append("NOTIFY " + path + " HTTP/1.1");
                    msgHeader.append("\r\n");
                    // HOST is filled with this side's local address and port from the connected
                    // socket.
                    msgHeader.append("HOST: " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
                    msgHeader.append("\r\n");
                    msgHeader.append("Content-Type: text/xml; charset=\"utf-8\"");
                    msgHeader.append("\r\n");
                    msgHeader.append("NT: upnp:event");
                    msgHeader.append("\r\n");
                    msgHeader.append("NTS: upnp:propchange");
                    msgHeader.append("\r\n");
                    // The stored sid has no prefix, so "uuid:" is added here.
                    msgHeader.append("SID: uuid:" + event.sid);
                    msgHeader.append("\r\n");
                    msgHeader.append("SEQ: " + event.seq);
                    msgHeader.append("\r\n");
                    msgHeader.append("Connection: Close");
                    msgHeader.append("\r\n");
                    msgHeader.append("Content-Length: " + b.length);
                    msgHeader.append("\r\n");
                    msgHeader.append("\r\n");

                    o.write(msgHeader.toString().getBytes("UTF-8"));
                    o.write(b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The socket is closed whatever happened, including when the port could not be
                // parsed and no socket was created.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null string containing CR or LF, so a null sid or path passes the check.
     */
    private static boolean hasLineBreak(String s) {
        return s != null && (s.indexOf('\r') != -1 || s.indexOf('\n') != -1);
    }

    /**
     * Each category toggle counts as a content change: the update ID goes up by one and
     * content-directory subscribers are notified. The category getters return the flag as set.
     */
    public void setAudioEnable(boolean value) {
        mEnableAudio = value;
        mSystemUpdateId ++;
        updateContentDirectory();
    }

    public boolean getAudioEnable() {
        return mEnableAudio;
    }

    public void setImageEnable(boolean value) {
        mEnableImage = value;
        mSystemUpdateId ++;
        updateContentDirectory();
    }

    public boolean getImageEnable() {
        return mEnableImage;
    }

    public void setVideoEnable(boolean value) {
        mEnableVideo = value;
        mSystemUpdateId ++;
        updateContentDirectory();
    }

    public boolean getVideoEnable() {
        return mEnableVideo;
    }

    public int getSystemUpdateId() {
        return mSystemUpdateId;
    }

    /**
     * Bumps the update ID and notifies subscribers on every change to the observed media URIs,
     * with no batching, so a bulk media scan can send many notifications.
     */
    private class MediaChangeObserver extends ContentObserver {
        public MediaChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mSystemUpdateId ++;
            updateContentDirectory();
        }
    }
}
