/*
 * Registers the device for push messages with Google Cloud Messaging, reports the registration id
 * to an HTTP backend and passes the outcome to the listener. doRegister checks Play services and
 * connectivity, then either gets a new id in an AsyncTask or resends the cached one. Both paths
 * send through sendRegistrationIdToBackendImpl and report through handlerRegisterResult on the
 * main thread. Registration state sits in one private SharedPreferences file: the cached id and
 * its app version, what was last sent and when, the failure flag, the server-given resend interval
 * and whether the app is still valid. The device UUID is kept in the default preferences instead.
 */
package com.welvemex.applibs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RegistrationManager {

	/**
	 * The async paths call these from onPostExecute, while Play services and connectivity failures
	 * are reported directly on the calling thread.
	 */
	public interface WelveMexRegistrationListener {
		void welveMexRegisterFinished();
		void welveMexRegisterFailed(Exception e);
		void welveMexRegisterSkipped();
		void welveMexUnregisterFinished();
		void welveMexUnregisterFailed(Exception e);
	}

	/**
	 * Keys in the private preferences file, except KEY_PM_UUID, which getUUID stores in the
	 * default shared preferences.
	 */
	private static final String KEY_PM_UUID = "welvemexKeyUUID";
	private static final String KEY_PM_REGISTER_INTERVAL = "welvemexKeyRegisterInterval";
	private static final String KEY_PM_LAST_REGISTRATION_ID = "welvemexKeyLastRegistrationId";
	private static final String KEY_PM_LAST_REGISTRATION_TYPE = "welvemexKeyLastRegistrationType";
	private static final String KEY_PM_LAST_TERMINAL_ID = "welvemexKeyLastTerminalId";
	private static final String KEY_PM_LAST_REGISTERED_TIME = "welvemexKeyLastRegisteredTime";
	private static final String KEY_PM_LAST_REGISTRATION_FAILED = "welvemexKeyLastRegistrationFailed";
	private static final String KEY_PM_TERMINAL_ID = "welvemexKeyTerminalId";
	private static final String KEY_PM_IS_NOTIFICATION_ENABLED = "welvemexKeyIsNotificationEnabled";
	private static final String KEY_PM_IS_APP_VALID = "welvemexKeyIsAppValid";

	private static final String PRIVATE_PREF_NAME = "com.welvemex.pushmakercore2";
	private static final String KEY_GCM_REG_ID = "registration_id";
	private static final String KEY_GCM_APP_VERSION = "appVersion";
	/**
	 * Sent as RegistType: "1" while notifications are enabled and "2" when disabled, so toggling
	 * the setting changes the sent type and gets past the unchanged-data skip.
	 */
	private static final String SEND_TYPE_REGISTER = "1";
	private static final String SEND_TYPE_UNREGISTER = "2";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Activity activity;
	private Context context;
	private String senderID;
	/**
	 * May be null; every callback site checks for it.
	 */
	WelveMexRegistrationListener listener;

	/**
	 * Marks a send that was deliberately not made; handlerRegisterResult routes it to
	 * welveMexRegisterSkipped and leaves the failure flag as it was.
	 */
	protected static class WelveMexRegisterSkippedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public RegistrationManager(Activity activity, String senderID, WelveMexRegistrationListener listener) {
		this.activity = activity;
		// Preferences and system services use the application context; the activity is used only
		// for the Play services error dialog and finish().
		this.context = activity.getApplicationContext();
		this.senderID = senderID;
		this.listener = listener;
	}

	/**
	 * Removing the id and its app version makes getRegistrationId return an empty string, so the
	 * next doRegister asks GCM for a new id.
	 */
	private void clearRegistrationId(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		SharedPreferences.Editor keyValueEditor = keyValueStore.edit();
		keyValueEditor.remove(KEY_GCM_REG_ID);
		keyValueEditor.remove(KEY_GCM_APP_VERSION);
		keyValueEditor.commit();
	}

	@SuppressWarnings("deprecation")
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private long getLastRegisteredTime(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		// Zero when nothing is recorded, which lets the interval check pass unless the interval
		// exceeds the current epoch time.
		return keyValueStore.getLong(KEY_PM_LAST_REGISTERED_TIME, 0);
	}

	private boolean getLastRegistrationFailed(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		return keyValueStore.getBoolean(KEY_PM_LAST_REGISTRATION_FAILED, false);
	}

	private String getLastRegistrationId(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		String lastRegType = keyValueStore.getString(KEY_PM_LAST_REGISTRATION_ID, "");
		return lastRegType == null ? "" : lastRegType;
	}

	private String getLastRegistrationType(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		String lastRegType = keyValueStore.getString(KEY_PM_LAST_REGISTRATION_TYPE, "");
		return lastRegType == null ? "" : lastRegType;
	}

	private String getLastTerminalId(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		String lastTerminalId = keyValueStore.getString(KEY_PM_LAST_TERMINAL_ID, "");
		// The stored terminal id can be null because saveLastRegisterState writes getTerminalId()
		// as is; mapping null to "" keeps the equals calls in sendRegistrationIdToBackendImpl from
		// failing.
		return lastTerminalId == null ? "" : lastTerminalId;
	}

	private long getPermittedRegisterInterval(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		// Minimum gap between sends, in milliseconds. Until processResponse stores a server value
		// it defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		return keyValueStore.getLong(KEY_PM_REGISTER_INTERVAL, 24 * 60 * 60 * 1000);
	}

	private SharedPreferences getPrivateSharedPreference(Context context) {
		return context.getSharedPreferences(PRIVATE_PREF_NAME, android.content.Context.MODE_PRIVATE);
	}

	private String getRegistrationType() {
		return isNotificationEnabled() ? SEND_TYPE_REGISTER : SEND_TYPE_UNREGISTER;
	}

	/**
	 * Runs on the main thread from onPostExecute. Null means success and clears the failure flag.
	 * Any exception other than a skip sets the flag, so the next send waits out the interval even
	 * if nothing changed.
	 */
	private void handlerRegisterResult(Exception e) {
		if (e == null) {
			setLastRegisterFailed(false);
			if (listener != null) {
				listener.welveMexRegisterFinished();
			}
		} else if (e instanceof WelveMexRegisterSkippedException) {
			if (listener != null) {
				listener.welveMexRegisterSkipped();
			}
		} else {
			setLastRegisterFailed(true);
			if (listener != null) {
				listener.welveMexRegisterFailed(e);
			}
		}
	}

	private void logd(String s) {
	}

	private void logi(String s) {
	}

	private void processResponse(HttpResponse response, String registrationId, String sendType, String terminalId) throws Exception {
		// Records the time and the current id, type and terminal before the status is checked, so
		// a failed response still counts as an attempt for the interval check.
		saveLastRegisterState(context);
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		SharedPreferences.Editor keyValueEditor = keyValueStore.edit();
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				RegistrationResultParser parser = new RegistrationResultParser();
				parser.parse(EntityUtils.toString(response.getEntity()));
				if (parser.isParseFinished()) {
					// Stored whenever the XML parsed, even when the result below is a failure.
					keyValueEditor.putLong(KEY_PM_REGISTER_INTERVAL, parser.getRegisterInterval());
					if (parser.getResult()) {
						// Once false is stored, sendRegistrationIdToBackendImpl skips every later
						// send before any network access.
						keyValueEditor.putBoolean(KEY_PM_IS_APP_VALID, parser.isAppValid());
						if (!parser.isAppValid()) {
							throw new WelveMexRegisterSkippedException();
						}
					} else {
						throw new Exception("Welvemex register failed.");
					}
				} else {
					throw new Exception("Welvemex returns malformed XML.");
				}
			} else {
				throw new Exception("WelveMex returns http error.");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Committed in finally, so values put before an exception still persist.
			keyValueEditor.commit();
		}
	}

	/**
	 * Gets a fresh GCM id off the main thread and caches it with the current app version. It then
	 * forces a send by clearing the last-sent time. Any exception, including a skip, goes to
	 * handlerRegisterResult.
	 */
	private void registerInBackground() {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				Exception e = null;
				try {
					String regid = gcm.register(senderID);
					storeRegistrationId(context, regid);
					sendRegistrationIdToBackend(regid, isNotificationEnabled(), true);
				} catch (Exception _e) {
					e = _e;
				}
				return e;
			}

			@Override
			protected void onPostExecute(Exception e) {
				super.onPostExecute(e);
				handlerRegisterResult(e);
			}
		}.execute();
	}

	/**
	 * Snapshot of what a send carries; the change check on the next call reads it back.
	 */
	private void saveLastRegisterState(Context context) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		SharedPreferences.Editor keyValueEditor = keyValueStore.edit();
		keyValueEditor.putLong(KEY_PM_LAST_REGISTERED_TIME, System.currentTimeMillis());
		keyValueEditor.putString(KEY_PM_LAST_REGISTRATION_ID, getRegistrationId());
		keyValueEditor.putString(KEY_PM_LAST_REGISTRATION_TYPE, getRegistrationType());
		keyValueEditor.putString(KEY_PM_LAST_TERMINAL_ID, getTerminalId());
		keyValueEditor.commit();
	}

	private void sendRegistrationIdToBackend(String regid, boolean isEnabled, boolean isForce) throws Exception {
		logd("REGID: " + regid);
		if (isForce) {
			// Without the last-sent time, getLastRegisteredTime returns 0, so even after a failure
			// the interval check does not block a newly obtained id.
			getPrivateSharedPreference(context).edit().remove(KEY_PM_LAST_REGISTERED_TIME).commit();
		}
		sendRegistrationIdToBackendImpl(context, regid, getRegistrationType(), getTerminalId());
	}

	/**
	 * Resends the cached id without forcing, so the skip rules in sendRegistrationIdToBackendImpl
	 * apply.
	 */
	private void sendRegistrationIdToBackendAsync(final String registrationId, final boolean isNotificationEnabled) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				Exception e = null;
				try {
					sendRegistrationIdToBackend(registrationId, isNotificationEnabled, false);
				} catch (Exception _e) {
					e = _e;
				}
				return e;
			}

			@Override
			protected void onPostExecute(Exception e) {
				super.onPostExecute(e);
				handlerRegisterResult(e);
			}
		}.execute();
	}

	private void sendRegistrationIdToBackendImpl(Context context, String registrationId, String sendType, String terminalId) throws Exception {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		// Defaults to true, so an app never told otherwise may send.
		if (!keyValueStore.getBoolean(KEY_PM_IS_APP_VALID, true)) {
			throw new WelveMexRegisterSkippedException();
		}
		String lastRegId = getLastRegistrationId(context);
		String lastRegType = getLastRegistrationType(context);
		String lastTerminalId = getLastTerminalId(context);
		// Skip within the permitted interval after a failure or when nothing has changed
		if (getLastRegistrationFailed(context) ||
				lastRegId.equals(registrationId == null ? "" : registrationId) &&
				lastRegType.equals(sendType) &&
				lastTerminalId.equals(terminalId == null ? "" : terminalId)) {
			long lastRegisteredTime = getLastRegisteredTime(context);
			long nowTime = System.currentTimeMillis();
			long permittedRegisterInterval = getPermittedRegisterInterval(context);
			// Example with the default interval of 86,400,000 ms: a failed send an hour ago gives
			// 3,600,000 < 86,400,000, so this send is skipped. The same holds for unchanged data.
			// A changed id, type or terminal with no earlier failure bypasses this block.
			if (nowTime - lastRegisteredTime < permittedRegisterInterval) {
				throw new WelveMexRegisterSkippedException();
			}
		}

		HttpClient client = new DefaultHttpClient();
		// The package name goes both in the query string and in the form body.
		HttpPost httpPost = new HttpPost(context.getString(com.lansatro.animation2.R.string.store_welvemex_api_url) + "?PackageName=" + context.getPackageName());

		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("RegistrationId", registrationId));
		paramList.add(new BasicNameValuePair("PackageName", context.getPackageName()));
		paramList.add(new BasicNameValuePair("UUID", getUUID(context)));
		paramList.add(new BasicNameValuePair("RegistType", sendType));
		// TerminalId is left out when null or empty rather than sent blank.
		if (terminalId != null && terminalId.length() > 0) {
			paramList.add(new BasicNameValuePair("TerminalId", terminalId));
		}
		httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		// Saved before the request, so an exception from execute still starts the interval.
		saveLastRegisterState(context);
		HttpResponse response = client.execute(httpPost);
		processResponse(response, registrationId, sendType, terminalId);
	}

	private void setLastRegisterFailed(boolean isLastRegisterFailed) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		SharedPreferences.Editor keyValueEditor = keyValueStore.edit();
		keyValueEditor.putBoolean(KEY_PM_LAST_REGISTRATION_FAILED, isLastRegisterFailed);
		keyValueEditor.commit();
	}

	/**
	 * The app version stored with the id lets getRegistrationId discard the id after an app
	 * update.
	 */
	private void storeRegistrationId(Context context, String regid) {
		SharedPreferences prefs = getPrivateSharedPreference(context);
		int appVersion = getAppVersion(context);
		logi("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_GCM_REG_ID, regid);
		editor.putInt(KEY_GCM_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns false whenever Play services are unavailable. A recoverable error shows the
	 * resolution dialog; otherwise the hosting activity is finished.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				logi("This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * If Play services or a connected network are missing, failure is reported at once. Otherwise
	 * an empty cached id leads to a new GCM registration and a non-empty one to a plain resend.
	 */
	public void doRegister() {
		if (checkPlayServices()) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				if (listener != null) {
					listener.welveMexRegisterFailed(new IOException("Network connectivity disabled."));
				}
			} else {
				String regid = getRegistrationId();
				if (regid == null || regid.length() == 0) {
					registerInBackground();
				} else {
					sendRegistrationIdToBackendAsync(regid, isNotificationEnabled());
				}
			}
		} else {
			if (listener != null) {
				listener.welveMexRegisterFailed(new NoGooglePlayServiceException());
			}
		}
	}

	public void doUnregister() {
		if (checkPlayServices()) {
			// Unregisters from GCM in the background and clears the cached id only if that call
			// returns. The outcome goes to the unregister callbacks, not to handlerRegisterResult.
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			new AsyncTask<Void, Void, Exception>() {
				@Override
				protected Exception doInBackground(Void... params) {
					Exception e = null;
					try {
						gcm.unregister();
						clearRegistrationId(context);
					} catch (IOException _e) {
						e = _e;
					}
					return e;
				}

				@Override
				protected void onPostExecute(Exception e) {
					super.onPostExecute(e);
					if (e != null) {
						if (listener != null) {
							listener.welveMexUnregisterFailed(e);
						}
					} else {
						if (listener != null) {
							listener.welveMexUnregisterFinished();
						}
					}
				}
			}.execute();
		} else {
			if (listener != null) {
				listener.welveMexUnregisterFailed(new NoGooglePlayServiceException());
			}
		}
	}

	public String getRegistrationId() {
		SharedPreferences prefs = getPrivateSharedPreference(context);
		String registrationId = prefs.getString(KEY_GCM_REG_ID, "");
		if (registrationId == null || registrationId.length() == 0) {
			logi("Registration not found.");
			return "";
		}

		// With Integer.MIN_VALUE as the default, an id saved without a version counts as stale.
		// Example: an id stored at versionCode 3 with the app now at 4 returns "", and doRegister
		// registers again.
		int registeredVersion = prefs.getInt(KEY_GCM_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			logi("App version changed.");
			return "";
		}
		return registrationId;
	}

	public String getTerminalId() {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		// Null when never set; the send path treats null and empty alike as no terminal id.
		String terminalId = keyValueStore.getString(KEY_PM_TERMINAL_ID, null);
		return terminalId;
	}

	/**
	 * Generated on first use and persisted, so later calls return the same UUID.
	 */
	public String getUUID(Context context) {
		SharedPreferences keyValueStore = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = keyValueStore.getString(KEY_PM_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor keyValueEditor = keyValueStore.edit();
			keyValueEditor.putString(KEY_PM_UUID, uuid);
			keyValueEditor.commit();
		}
		return uuid;
	}

	public boolean isNotificationEnabled() {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		// Defaults to enabled, so the register type is "1" until setNotificationEnabled(false) is
		// called.
		return keyValueStore.getBoolean(KEY_PM_IS_NOTIFICATION_ENABLED, true);
	}

	/**
	 * Only stores the flag; the backend sees the new type at the next doRegister.
	 */
	public void setNotificationEnabled(boolean flag) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		keyValueStore.edit().putBoolean(KEY_PM_IS_NOTIFICATION_ENABLED, flag).commit();
	}

	public void setTerminalId(String terminalId) {
		SharedPreferences keyValueStore = getPrivateSharedPreference(context);
		keyValueStore.edit().putString(KEY_PM_TERMINAL_ID, terminalId).commit();
	}
}
