/*
 * Registers this device's Firebase messaging token with a notification server, records the outcome
 * in a private SharedPreferences file named after the package, and mirrors the server-assigned id
 * to a community service. Work enters through start or the register and unregister overloads.
 * These store the application context and any pending id in static fields, then hand off to a
 * background Thread or an AsyncTask. Each path reads the shared appContext and sets it to null
 * when it finishes, so every new flow must set it again before starting. A stored token counts
 * only while its saved version code matches the current one, and a flag records whether the server
 * reported the token as found.
 */
package com.obvotra.components.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obvotra.components.R;
import com.obvotra.components.community.CommunityFragment;
import com.obvotra.components.hashing.HashUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.net.XmlLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para el registro y gestion de las notificaciones de GCM:
 * 
 *
 */
public class NotificationRegistrar  {

	/** Instancia de Firebase para obtener el token del dispositivo */
	static FirebaseInstanceId firebaseInstance;

	/** Id del proyecto asignado en Google Cloud Messaging */
	static String senderId = "YOUR_GCM_SENDER_ID";

	/** Hilo para peticion del  registrationId */
	private static Runnable tokenRequestRunnable = new Runnable() {
		// Posted by start through runOnUiThread, so the AsyncTask inside requestRegistrationId is
		// created and executed from the main thread.
		public void run() {
			requestRegistrationId();
		}
	};
	
	
	private static Runnable registerWithServerRunnable = new Runnable() {
		public void run() {
			// Resends the id that start loaded into the static registrationId; appContext has to
			// be set before this thread starts and is cleared when it ends.
			boolean correct = sendRegistrationToServer(appContext, registrationId);
			// Confirmation is written only when the is_registered lookup answered found; otherwise
			// the flag keeps its "no" and the next start resends the id.
			if(correct)
				markRegistrationConfirmed();
			appContext = null;		
		}
	};

	/** Hilo para enviar el registrationId al servidor */
	private static Runnable sendRegIdRunnable = new Runnable() {
		public void run() {
			// pendingRegId is set by register(Context, String). When it is null, the id stored for
			// the current version is used instead; that may be "", which makes registerWithServer
			// request a fresh token.
			if (pendingRegId == null)
				pendingRegId = getRegistrationId(appContext);

			Utils.logDebug("GCMNotifications", "regid_registrationsend: " + pendingRegId);

			registerWithServer(pendingRegId);
		}

	};

	/** Hilo para mandar el regid para una des-registracion */

	private static Runnable sendCommunityRegIdRunnable = new Runnable() {
		public void run() {
			// Falls back to the stored id, which is "" when none is saved or the app version
			// changed; unregisterFromServer then only releases the context.
			if (pendingCommunityRegId == null)
				pendingCommunityRegId = getRegistrationId(appContext);

			unregisterFromServer(pendingCommunityRegId);
		}

	};

	/**
	 * Asks the server whether it still knows the id, then clears the local id whatever the answer.
	 * The unregistration flag becomes "yes" only when the server says the id is not found.
	 * Afterwards the notification server address held by ServerManager is cleared and both shared
	 * fields are reset.
	 */
	private static void unregisterFromServer(String regid) {

		if (regid.equals("")) {
			Utils.logDebug("GCMNotifications", "4 mAppContext to null");
			appContext = null;
		}
		else {
			boolean correct = isMissingOnServer(NotificationRegistrar.appContext, regid);

			// clearRegistrationId writes IS_UNREGISTERED_CONFIRMATED "no", so
			// markUnregistrationConfirmed has to run after it, or its "yes" would be overwritten.
			clearRegistrationId(NotificationRegistrar.appContext);

			if(correct)
				markUnregistrationConfirmed();

			ServerManager.clearNotifServer(NotificationRegistrar.appContext);

			Utils.logDebug("GCMNotifications", "5 mAppContext to null");
			appContext = null;		
			pendingCommunityRegId = null;
		}
	}

	/**
	 * A non-empty id is sent, stored with the current version code, and marked confirmed if the
	 * server found it. A null or empty id starts a fresh token request instead, which clears
	 * appContext itself in onPostExecute.
	 */
	private static void registerWithServer(String regId) {
		if (regId != null && !regId.equals("")) {
			boolean correct = sendRegistrationToServer(appContext, regId);
			// saveRegistrationId resets the confirmation flag to "no", so
			// markRegistrationConfirmed must come after it; swapping them would lose a
			// confirmation.
			saveRegistrationId(appContext, regId);
			if(correct)
				markRegistrationConfirmed();
			Utils.logDebug("GCMNotifications", "3 mAppContext to null");
			appContext = null;		
			pendingRegId = null;
		} else {
			requestRegistrationId();
		}
	}

	/** Nombre para almacenar los datos en shared preferences*/
	private static String packageName;

	/** Punto de acceso a los datos almacenados en Shared preferences */
	static SharedPreferences getPreferences(Context context) {

		// Returns the private preferences file named after the package, or null for a null
		// context; each call also refreshes the static packageName.
		SharedPreferences result = null;
		if (context != null) {
			packageName = context.getPackageName();
			result = context.getSharedPreferences(
					packageName, Context.MODE_PRIVATE);
		}

		return result;
	}

	/** Registration Id del dispositivo */
	private static String registrationId;

	/** Contexto de la aplicacion usado durante el registro */
	private static Context appContext;

	/** Indica si las notificaciones se encuentran habilitadas en la applicación */
	private static boolean notificationsEnabled;

	/**
	 * Token handed in by register(Context, String) for sendRegIdRunnable; reset to null only after
	 * registerWithServer has used a non-empty id.
	 */
	private static String pendingRegId;

	/**
	 * Token handed in by unregister for sendCommunityRegIdRunnable; reset by unregisterFromServer
	 * once it has run with a non-empty id.
	 */
	private static String pendingCommunityRegId;

	/**
	 * Server-assigned id from the last create request as text, or "" when the reply held no
	 * positive number; the debug toast reads it from the UI thread.
	 */
	private static String serverAppInDeviceId;

	/**
	 * A null context yields 0 without asking GoogleApiAvailability.
	 */
	private static int getPlayServicesStatus(Context context) {
		int gps_status = 0;
		if (context != null) {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			gps_status = googleAPI.isGooglePlayServicesAvailable(context);
		}
		return gps_status;
	}

	public static boolean checkPlayServices(final Context context) {
		boolean result;
		Utils.logDebug("GCMNotifications", "Context to check play services availability " + context);
		// A null context gives status 0, the value of ConnectionResult.SUCCESS, so this method
		// then returns true.
		int resultCode = (context != null) ? getPlayServicesStatus(context) : 0;
		if (resultCode != ConnectionResult.SUCCESS) {
			result = false;
			// Only recoverable errors can show the dialog, and only for an out-of-date or disabled
			// service; other recoverable codes just log.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
						|| resultCode == ConnectionResult.SERVICE_DISABLED) {
					SharedPreferences hinter = context.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
					// "GPS_problem" is set by the dialog's dont-show-again button; once true, the
					// method returns false here without logging or showing anything.
					boolean dont_show = hinter.getBoolean("GPS_problem", false);
					if (dont_show) {
						return result;
					}
					
					// The dialog needs an Activity and is posted to its UI thread, so it is built
					// there whichever thread calls this.
					if (context instanceof Activity) {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								showPlayServicesErrorDialog(context, resultCode);
							}
						});
					}
				}
				Utils.logError("GCMNotifications", "This device is not supported, but is user recoverable.");
			} else {
				Utils.logError("GCMNotifications", "This device is not supported.");
			}
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Inicia el proceso de registrar las notificaciones
	 * 
	 * @param context contexto de la aplicción
	 */
	public static void start(Context context) {
		// A null context does nothing, leaving all shared state as it was.
		if (context != null) {
			appContext = context.getApplicationContext();
			packageName = context.getPackageName();

			// SettingsFragment stores the switch in the default preferences.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			if (preferences != null) {
				// If the default preferences are null, the static field keeps its previous value,
				// which starts as false.
				notificationsEnabled = preferences.getBoolean("notifications_enabled", true);
			}

			// With notifications switched off, an id stored for this version is unregistered on a
			// background thread; with none stored, the context is simply released.
			if (!notificationsEnabled) {
				String regid = getRegistrationId(appContext);
				if (!regid.equals("")) {
					// Make a server request

					unregister(appContext, regid);

					Utils.logError("GCMNotifications", "Notifications disabled and regid not empty");

					if (AppConfig.debugMode)
						Utils.logError("GCMNotifications", "delete regid: " + regid);
				} else {
					Utils.logDebug("GCMNotifications", "6 mAppContext to null");
					appContext = null;
				}
			} else {
				// Checked with the caller's context rather than appContext, so a recoverable error
				// can show the dialog when the caller is an Activity.
				if (checkPlayServices(context)) {

					// Get an instance the FirebaseInstance

					firebaseInstance = FirebaseInstanceId.getInstance();

					// Loaded into the shared field that registerWithServerRunnable resends. An
					// empty id leads to a token request, and an unconfirmed one to a resend. A
					// confirmed id needs no work, and in that case appContext stays set.
					registrationId = getRegistrationId(appContext);

					String appindeviceid = getAppInDeviceId(appContext);

					if (AppConfig.debugMode) {
						Utils.logError("GCMNotifications", "regid " + registrationId);
						Utils.logError("GCMNotifications", "aid " + appindeviceid);
						if (context instanceof Activity) {
							Toast.makeText(context, "Aid: " + appindeviceid, Toast.LENGTH_LONG).show();
						}
					}
					//Verifica registrationId
					if (registrationId.equals("")) {

						Utils.logError("GCMNotifications", "Notifications enabled and reg_id empty");


						// The token request needs an Activity because it is posted with
						// runOnUiThread; otherwise only a log line is written and appContext stays
						// set.
						if (context != null && context instanceof Activity ) {
							appContext = context.getApplicationContext();
							((Activity) context).runOnUiThread(tokenRequestRunnable);
						} else {
							Utils.logDebug("GCMNotifications", "PROBLEMS!! Notifications enabled, reg_id empty and activity null");
						}

					} else if (!isRegistrationConfirmed()) {
						Utils.logDebug("GCMNotifications", "Notifications enabled, reg_id not empty but server confirmation not found");

						appContext = context.getApplicationContext();
						// registerWithServerRunnable sends the registrationId loaded above, not a
						// fresh token.
						new Thread(registerWithServerRunnable).start();
					}
				} else {
					Utils.logError("GCMNotifications", "No valid Google Play Services found.");
				}
			}
		}
	}

	/**
	 * The OK button sends the Play services resolution intent for status_code, Cancel only closes,
	 * and dont-show-again stores "GPS_problem" so checkPlayServices stops offering the dialog. The
	 * title is set only when its resource is not empty.
	 */
	protected static void showPlayServicesErrorDialog(final Context context, final int status_code) {
		if (context != null) {
			AlertDialog.Builder bld = new AlertDialog.Builder(context);
			String title = context.getString(R.string.gps_error_title);
			String message = context.getString(R.string.gps_error_message);
			if (!title.equals("")) {
				bld.setTitle(title);
			}
			bld.setMessage(message);
			bld.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// If the resolution intent has been cancelled, the exception is ignored
						// and tapping OK just closes the dialog.
						GooglePlayServicesUtil.getErrorPendingIntent(status_code,
								context, 9000).send();
					} catch (PendingIntent.CanceledException e) {
						//Do nothing
					}
				}
			});
			bld.setNeutralButton(context.getString(R.string.cancel), null);
			bld.setNegativeButton(context.getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences hinter = context.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = hinter.edit();
					editor.putBoolean("GPS_problem", true);
					// commit writes synchronously, so the flag is in place before the next
					// checkPlayServices call reads it.
					editor.commit();
				}
			});
			Utils.logDebug("GCMNotifications", "Showing alert dialog: " + message);
			bld.show();
		}
	}

	/**
	 * Reads the server-assigned id written by saveAppInDeviceId; returns "" for a null context,
	 * missing preferences or no stored value.
	 */
	public static String getAppInDeviceId(Context context) {
		String appInDevice_id = "";
		if (context != null) {

			SharedPreferences prefs = getPreferences(context);
			appInDevice_id= "";
			if (prefs != null)
				appInDevice_id = prefs.getString("appindevice_id", "");
			if (appInDevice_id.equals("")) {
				Utils.logInfo("GCMNotifications",
						"AppInDeviceID not found.");
				appInDevice_id = "";
			} else Utils.logInfo("GCMNotifications", "AppInDeviceID " + appInDevice_id);
		}
		return appInDevice_id;
	}
	
	/**
	 * Same lookup for the id last sent to the community service; "" means no community entry is
	 * recorded.
	 */
	public static String getCommunityAppInDeviceId(Context context) {

		String appInDevice_id = "";
		if (context != null) {

			SharedPreferences prefs = getPreferences(context);
			appInDevice_id= "";
			if (prefs != null)
				appInDevice_id = prefs.getString("community_appindevice_id", "");
			if (appInDevice_id.equals("")) {
				Utils.logInfo("GCMNotifications",
						"Community AppInDeviceID not found.");
				appInDevice_id = "";
			} else Utils.logInfo("GCMNotifications", "Community AppInDeviceID " + appInDevice_id);
		}
		return appInDevice_id;
	}

	/**
	 * Runs only when the user switch in the default preferences and the device flag in the package
	 * file are both true (each defaults to true) and the user is authenticated. Example: aid "57"
	 * with community "" registers only; aid "57" with community "42" removes 42 and then adds 57;
	 * equal values do nothing.
	 */
	public static void checkCommunityRegister(Context context) {
		Utils.logDebug("GCMNotifications", "checkCommunityRegister");
		if (context != null) {
			SharedPreferences prefs = getPreferences(context);

			if (prefs != null) {
				boolean notif_enabled = PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean("notifications_enabled", true);
				boolean device_enable_notif = prefs
						.getBoolean("device_notification_enabled", true);//Por defecto en true


				if (notif_enabled && device_enable_notif
						&& CommunityFragment.isAuthenticated(context)) {
					String appInDeviceId = getAppInDeviceId(context);
					String communityAppInDeviceId = getCommunityAppInDeviceId(context);
					Utils.logDebug("GCMNotifications", "appInDeviceId: " + appInDeviceId);
					Utils.logDebug("GCMNotifications", "community AppInDeviceId: " + communityAppInDeviceId);

					// Si el appInDeviceId == community appInDeviceId estoy bien
					if (!communityAppInDeviceId
							.equals(appInDeviceId)) {

						// Si communityAppInDeviceId != null && !=""
						// DELETE_AND_REGISTER
						if (communityAppInDeviceId != null
								&& !communityAppInDeviceId.equals("")) {
							// If the aid is "" while an old community id exists, the old entry is
							// removed and registerCommunityAppInDevice then does nothing, leaving
							// no community entry.
							Utils.logDebug("GCMNotifications", "DELETE AND REGISTER");
							unregisterCommunityAppInDevice(context);
							registerCommunityAppInDevice(context);

							// Si communityAppInDeviceId == null || ==""
							// REGISTER_ONLY
						} else {
							Utils.logDebug("GCMNotifications", "REGISTER_ONLY");
							registerCommunityAppInDevice(context);
						}
					}
				}
			}
		}
	}

	/**
	 * Posts the aid as notif_id to the add-device URL and stores it as the community id right
	 * after postInBackground returns; nothing happens when the aid is "".
	 */
	public static void registerCommunityAppInDevice(Context context) {
		Utils.logDebug("GCMNotifications", "registerCommunityAppInDevice");
		String appInDevice = getAppInDeviceId(context);
		if (appInDevice != null && !appInDevice.equals("")) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			NameValuePair aid_parameter = new NameValuePair("notif_id", appInDevice);
			parameters.add(aid_parameter);
			CommunityFragment.postInBackground(context,
					CommunityFragment.addDeviceUrl(CommunityFragment.getServerUrl(context)),
					parameters);
			saveCommunityAppInDeviceId(context, appInDevice);
		}
	}

	public static void unregisterCommunityAppInDevice(Context context) {
		unregisterCommunityAndRun(context, null);
	}
	
	/**
	 * Acts only when a community id is stored and the user is authenticated; the local copy is
	 * removed right after postInBackground returns.
	 */
	public static void unregisterCommunityAndRun(Context context, Runnable run_ok) {
		Utils.logDebug("GCMNotifications", "removeRegisterCommunityAppInDevice");
		String communityAppInDeviceId = getCommunityAppInDeviceId(context);
		Utils.logDebug("GCMNotifications", "removeRegisterCommunityAppInDevice communityAppInDeviceId: " + communityAppInDeviceId);
		Utils.logDebug("GCMNotifications", "removeRegisterCommunityAppInDevice isAuthentication: " + CommunityFragment.isAuthenticated(context));
		if (communityAppInDeviceId != null && !communityAppInDeviceId.equals("") && CommunityFragment.isAuthenticated(context)) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			NameValuePair aid_parameter = new NameValuePair("notif_id", communityAppInDeviceId);
			parameters.add(aid_parameter);
			CommunityFragment.postInBackground(context,
					CommunityFragment.removeDeviceUrl(CommunityFragment.getServerUrl(context)),
					parameters);
			removeCommunityAppInDeviceId(context);
		}
	}
	/**
	 * Consulta el registration id almacenado 
	 * 
	 * si el id es local, pero cambio la version de la app, se descarta el id
	 * 
	 * @param context
	 * @return
	 */
	public static String getRegistrationId(Context context) {
		// A null context returns "" without reading preferences.
		String registrationId = "";
		if (context != null) {

			SharedPreferences prefs = getPreferences(context);
			registrationId= "";
			if (prefs != null)
				registrationId = prefs.getString("registration_id", "");
			if (registrationId.equals("")) {
				Utils.logInfo("GCMNotifications",
						"getRegistrationId - Registration not found.");
				return "";
			}

			// Check if app was updated; if so, it must clear the registration id
			int registeredVersion = Integer.MIN_VALUE;
			if (prefs != null)
				registeredVersion = prefs.getInt("appVersion",
						Integer.MIN_VALUE);
			int currentVersion = Utils.getVersionCode(context);
			Utils.logInfo("GCMNotifications",
					"getRegistrationId - registeredVersion: "
							+ registeredVersion);
			Utils.logInfo("GCMNotifications",
					"getRegistrationId - currentVersion: "
							+ currentVersion);
			// Example: stored version 41 with current version 42 returns "", which forces a new
			// token. A missing appVersion reads as Integer.MIN_VALUE and differs from any version
			// code other than that.
			if (registeredVersion != currentVersion) {
				Utils.logInfo("GCMNotifications",
						"getRegistrationId - App version changed.");
				return "";
			}
			Utils.logInfo("GCMNotifications",
					"getRegistrationId - Registration id: "
							+ registrationId);
			return registrationId;
		}
		return registrationId;
	}

	/**
	 * Obtains the token from Firebase, registers it with the notification server and stores it
	 */
	private static void requestRegistrationId() {
		// The background step obtains the token, sends it, stores it and marks confirmation in
		// that order, all through the static registrationId and appContext; onPostExecute then
		// releases the context.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";

				if (appContext == null){
					Utils.logError("GCMNotifications", "1 NULL mAppContext");

				}
				if (firebaseInstance == null) {
					firebaseInstance = FirebaseInstanceId.getInstance();
				}

				if (appContext == null){
					Utils.logError("GCMNotifications", "2 NULL mAppContext");

				}

				try {
					// Se procede a registar el servicio (dispositivo)
					// asignandole un registration id

					if (firebaseInstance != null) {
						// The token goes straight into the shared field; if no FirebaseInstanceId
						// is available, the previous value stays.
						registrationId = firebaseInstance.getToken();
					}

					Utils.logDebug("GCMNotifications","regid: " + registrationId);

					msg = "Device registered, registration ID=" + registrationId;

					Utils.logInfo("GCMNotifications",
							"Device registered, registration ID=" + registrationId);

					if (appContext == null){
						Utils.logError("GCMNotifications", "3 NULL mAppContext");

					}

				}  catch (SecurityException s) {


					Utils.logException(s);
					Utils.logErrorWithThrowable("GCMNotifications",
							"Security exception " + msg, s);

					Utils.logDebug("GCMNotifications", "7 mAppContext to null");
					// On a SecurityException nothing is sent or stored, and appContext is cleared
					// here and again in onPostExecute.
					appContext = null;
					return "";
				}
				try {
					// LLAMO LA CONECCION A SERVIDOR 
					boolean correct = sendRegistrationToServer(appContext, registrationId);


					if (appContext == null) {
						Utils.logError("GCMNotifications", "4 NULL mAppContext");

					}

					// Stored after the send and before marking, the same order as
					// registerWithServer, so the "no" written by saveRegistrationId is replaced by
					// the confirmation.
					saveRegistrationId(appContext, registrationId);
					if (appContext == null) {
						Utils.logError("GCMNotifications", "5 NULL mAppContext");
					}

					if(correct)
						markRegistrationConfirmed();
				} catch (Exception ex) {
					// A failure while sending or saving is reported only through the returned
					// message, which onPostExecute logs.
					msg = "Error :" + ex.getMessage();
					Utils.logErrorWithThrowable("GCMNotifications", "error: " + ex.getMessage(), ex);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

				Utils.logDebug("GCMNotifications", "MSG " + msg);

				Utils.logDebug("GCMNotifications", "9 mAppContext to null");
				// Runs on the main thread after every outcome, including the SecurityException
				// path.
				appContext = null;
			}

		}.execute(null, null, null);

	}


	/**
	 * After storing, the community entry is re-checked with the shared appContext rather than the
	 * context argument, so a null appContext skips that check.
	 */
	private static void saveAppInDeviceId(Context context, String appindeviceid) {
		if (context != null) {
			SharedPreferences prefs = getPreferences(context);

			if (prefs != null) {
				Utils.logInfo("GCMNotifications", "Saving appInDeviceId " + appindeviceid);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("appindevice_id", appindeviceid);
				editor.commit();
			}

			checkCommunityRegister(NotificationRegistrar.appContext);
		}
	}
	
	private static void saveCommunityAppInDeviceId(Context context, String appindeviceid) {
		if (context != null) {
			SharedPreferences prefs = getPreferences(context);

			if (prefs != null) {
				Utils.logInfo("GCMNotifications", "Saving community appInDeviceId "
						+ appindeviceid);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("community_appindevice_id", appindeviceid);
				editor.commit();
			}
		}
	}

	/**
	 * Removes the key outright, so getCommunityAppInDeviceId returns "" afterwards.
	 */
	private static void removeCommunityAppInDeviceId(Context context) {
		if (context != null) {
			SharedPreferences prefs = getPreferences(context);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("community_appindevice_id");
				editor.commit();
			}
		}
	}


	/**
	 * Registramos el regId en el servidor de notificaciones
	 * 
	 * @param context
	 * @param registrationId
	 */
	private static boolean sendRegistrationToServer(final Context context, String registrationId) {
		// Makes two requests: create_mobile with the device details as query parameters, whose
		// reply supplies the aid, then is_registered, whose JSON "found" value decides the result.
		// Returns false when no notification server is set, when the lookup reply is not valid
		// JSON, or when found is false.
		String notif_server = ServerManager.getNotifServer(context);
		Utils.logError("GCMNotifications", "notif_server: " + notif_server);

		if (notif_server == null) {
			Utils.logError("GCMNotifications", "Not registering to server, notification server not valid");
			return false;
		}

		String base_url =  notif_server +  "/devices/create_mobile/1";
		// Example: sdkVersion 9 with hash "ab12" gives "09_ab12", and 28 gives "28_ab12";
		// Locale.US keeps the digits ASCII.
		String device_token = String.format(Locale.US, "%02d", AppConfig.sdkVersion) + "_" + getDeviceId(appContext);
		// Spaces become hyphens: maker "Maker" and model "Model 5" give "Maker-Model-5".
		String device       = (Build.MANUFACTURER + "-" + Build.MODEL).replaceAll(" ", "-");
		String platform     = "android";
		String packageName = "";
		if (context != null) {
			packageName = context.getPackageName();}
		
		// Unknown or null package names map to "0".
		String app_id       = getAppIdForPackage(packageName);
		Utils.logDebug("GCMNotifications", "app_id: " + app_id);

		String lang         = Utils.getLanguageCode(context);
		int version =  Utils.getVersionCode(context);

		String uri = base_url +
				"?device_token=" + device_token +
				"&device=" + device +
				"&platform=" + platform +
				"&app_id=" + app_id +
				"&version=" + version +
				"&lang=" + lang +
				"&reg_id=" + registrationId;

		Utils.logInfo("GCMNotifications", "uri " + uri);

		// The aid is parsed from the characters after the first three: a reply "xyz57" gives 57,
		// and a reply of three characters or fewer leaves 0. A non-numeric tail throws
		// NumberFormatException, which is logged, and aid stays 0.
		int aid = 0;
		String response = null;
		try {
			response = new XmlLoader().requestUrl(uri);
			// A reply starting with "error" leaves aid at 0; the user sees it only when showErrors
			// is on and the context is an Activity.
			if (response.startsWith("error")) {
				final String error = response;
				Utils.logError("GCMNotifications", "Notification reg error: " + error);

				if (AppConfig.showErrors && (context != null && context instanceof Activity)) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, error,
									Toast.LENGTH_LONG).show();
						}
					});

				}
			} else if (response != null && response.length() > 3)
				aid =  Integer.parseInt(response.substring(3));
		} catch (NumberFormatException nfe) {
			Utils.logException(nfe);
			if (response != null)
				Utils.logErrorWithThrowable("GCMNotifications", "Invalid aid " + response.substring(3), nfe);
		}

		// Non-positive ids are stored as "", so a failed create also clears any saved
		// app-in-device id.
		if (aid > 0)
			serverAppInDeviceId = Integer.toString(aid);
		else
			serverAppInDeviceId = "";

		// Saved before the is_registered lookup, so the community sync runs even when confirmation
		// later fails.
		saveAppInDeviceId(context, serverAppInDeviceId);

		if (AppConfig.debugMode) {
			Utils.logDebug("GCMNotifications", "Registration device token " + device_token);
			Utils.logDebug("GCMNotifications", "Registration reg id " + registrationId);
			Utils.logDebug("GCMNotifications", "Registration aid " + serverAppInDeviceId);

			if (context != null && context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, "Registration aid " + serverAppInDeviceId, Toast.LENGTH_LONG).show();
					}
				});
			}
			serverAppInDeviceId = null;
		}

		//consultar si se registro correctamente
		//uri: <servidor>/devices/is_registered/<registration_id>/<device_token>

		String check_url =  ServerManager.getNotifServer(context) + "/devices/is_registered";
		// Built as server/devices/is_registered/token/device_token, with the same device_token
		// sent to create_mobile.
		String checkuri = check_url + '/' + registrationId + '/' + device_token;

		String check = new XmlLoader().requestUrl(checkuri);

		try {
			JSONObject json = new JSONObject(check);
			if(json!=null){
				// Only found true returns true; a missing key throws JSONException, which is
				// caught, and the method returns false.
				if (json.getBoolean("found") ){
					if (AppConfig.debugMode)
						Utils.logDebug("GCMNotifications", "Registration confirmed");
					Utils.logDebug("GCMNotifications", "1 mAppContext to null");
					return true;
				} else {
					if (AppConfig.debugMode)
						Utils.logDebug("GCMNotifications", "Server failed to confirm registration");
				}

			}
		} catch (JSONException e) {
			Utils.logException(e);
		}
		return false;
	}

	/**
	 * The inverse of the confirmation lookup: true only when the server returns JSON with found
	 * false. Any failure, including bad JSON or a request error, yields false, so the caller does
	 * not mark the unregistration. appContext is filled in first because getDeviceId needs it for
	 * the device token.
	 */
	private static boolean isMissingOnServer(Context context, String registrationId) {
		try {
			String check_url =  ServerManager.getNotifServer(context) + "/devices/is_registered";
			if (appContext == null && context != null) {
				appContext = context.getApplicationContext();
			}

			String device_token = String.format("%02d", AppConfig.sdkVersion) + "_" + getDeviceId(appContext);
			String checkuri = check_url + '/' + registrationId + '/' + device_token;

			String check = new XmlLoader(context).requestUrl(checkuri);
			JSONObject json = new JSONObject(check);
			if(json!=null){
				if (!json.getBoolean("found") ){
					return true;
				}

			}
		} catch (JSONException e) {
			Utils.logException(e);
		} catch (Exception ex) {
			Utils.logException(ex);
		}
		return false;
	}

	/**
	 * Entrada para solicitar el registro de las notificaciones  
	 * 
	 * @param context
	 */
	public static void register(Context context, String idDevice) {
		// A null context is ignored. Otherwise the context and token are stored in the shared
		// fields that sendRegIdRunnable reads on its new thread.
		if (context != null) {
			appContext = context.getApplicationContext();
			pendingRegId = idDevice;

			new Thread(sendRegIdRunnable).start();
		}
	}

	/**
	 * Entrada al arrancar la aplicacion: inicia el registro (ver start)
	 *
	 * @param context
	 */
	public static void register(Context context) {
		start(context);
	}

	/**
	 * Desregistra el dispositivo para dejar de recibir notificaciones 
	 * 
	 * @param context
	 */
	public static void unregister(Context context, String idDevice) {
		// A null context is ignored. Otherwise the fields are set for sendCommunityRegIdRunnable,
		// which unregisters on its own thread.
		if (context != null) {
			appContext = context.getApplicationContext();
			pendingCommunityRegId = idDevice;

			new Thread(sendCommunityRegIdRunnable).start();
		}
	}

	protected static void markRegistrationConfirmed() {

		// Uses the shared appContext, so nothing is written when it is null.
		SharedPreferences prefs = getPreferences(appContext);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("IS_REGISTERED_CONFIRMATED", "yes");

			Utils.logDebug("GCMNotifications", "registration confirmed");

			// apply writes asynchronously, unlike the commit used by the other preference writers
			// here.
			editor.apply();
		}	
	}

	protected static void markUnregistrationConfirmed() {

		SharedPreferences prefs = getPreferences(appContext);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("IS_UNREGISTERED_CONFIRMATED", "yes");

			Utils.logDebug("GCMNotifications", "unregistration confirmed");

			editor.commit();
		}	
	}


	/**
	 * Any value other than "yes", including no preferences when appContext is null, counts as
	 * unconfirmed.
	 */
	protected static boolean isRegistrationConfirmed() {
		SharedPreferences prefs = getPreferences(appContext);
		String confirming = "no";
		if (prefs != null)
			confirming = prefs.getString( "IS_REGISTERED_CONFIRMATED", "no");
		return confirming.equals("yes");
	}


	/**
	 * Hashes ANDROID_ID joined with the build serial, using a fixed fallback below SDK 9, so the
	 * same device and build always give the same suffix for device_token. A null context returns
	 * "".
	 */
	@SuppressLint("NewApi")
	public static String getDeviceId(Context app_context) {
		String result = "";
		if (app_context != null) {
			String deviceId = Settings.Secure.getString(app_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			final String fallbackSerial = "zz";
			String serial = (AppConfig.sdkVersion >= 9) ?
					android.os.Build.SERIAL : fallbackSerial;
			result = HashUtils.hash(deviceId + serial);
		}
		return result;
	}

	/**
	 * @param packageName  nombre del package
	 * @return id que identifica el package
	 */

	private static String getAppIdForPackage(String packageName){
		// A fixed table of package names. Two entries return a different id in debugMode, per the
		// inline comments for development servers. A null or unlisted name gives "0".
		String appId = null;
		Utils.logDebug("GCMNotifications", "notif package name " + packageName);

		if (packageName == null){
			appId = "0";
		}else if (packageName.equals("com.superbanner")){
			appId = "5";
		}else if (packageName.equals("com.superbannerfull")){
			appId = "6";
		}else if (packageName.equals("com.photomontager")){
			appId = "8";
		}else if (packageName.equals("com.photomontagerfull")){
			if (AppConfig.debugMode) {
				// id de la applicacion en los servidores de desarrollo 
				appId = "10";
				Utils.logDebug("GCMNotifications", "notif reg photomontager development ");

			} else {
				// id de la applicacion en los servidores de produccion 
				appId = "9";

			}

		} else if (packageName.equals("com.zalrotix")){
			appId = "11";
		} else if (packageName.equals("com.valrotro")){
			if (AppConfig.debugMode) {

				// id de la applicacion en los servidores de desarrollo 
				appId = "13";
				Utils.logDebug("GCMNotifications", "notif reg zalrotix development ");

			} else {
				// id de la applicacion en los servidores de produccion 
				appId = "12";
			}

		} else if (packageName.equals("com.obvotra.pixanimator")) {

				// id de la applicacion animator dev y prod
				appId = "14";
		}else if (packageName.equals("io.zentevan.pixslider")) {

			appId = "103";
		} else if (packageName.equals("com.photofacer")){
				appId = "16";

		} else if (packageName.equals("com.photofacerfull")){
			appId = "17";

		} else if (packageName.equals("com.paintle")){
			appId = "19";

		} else if (packageName.equals("com.paintlefull")){
			appId = "20";

		} else if (packageName.equals("io.zentevan.supervideo")){
			appId = "79";
		}
		else {
			appId = "0";
		}
		return appId;
	}

	/**
	 * Guarda  en shared preferences (Archivo de registro) el Registration Id. 
	 * 
	 * Adicionalmente se almacena tambien la version de la aplicacion para saber cuando se forzar el la re-agregacion
	 * por cambio de version de la aplicacion
	 * 
	 * 
	 * @param context
	 * @param regId
	 */
	static void saveRegistrationId(Context context, String regId) {
		// Storing a new id always resets the confirmation flag, so start keeps re-sending it to
		// the server until markRegistrationConfirmed runs.
		if (context != null && regId != null) {
			SharedPreferences prefs = getPreferences(context);
			// The version code is stored next to the id so getRegistrationId can reject this id
			// after an app update.
			int appVersion = Utils.getVersionCode(context);
			Utils.logInfo("GCMNotifications",
					"Saving regId " + regId + " on app version " + appVersion);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("registration_id", regId);
				editor.putInt("appVersion", appVersion);
				editor.putString("IS_REGISTERED_CONFIRMATED", "no");
				editor.commit();	
			}
		}
	}

	/**
	 * Se elimina el registration id en el SharedPreferences (archivo)  
	 *
	 * @param context
	 */
	static void clearRegistrationId(Context context) {
		// Writes "" instead of removing the key; getRegistrationId treats both as no id. The
		// unregistration flag is also reset to "no", so callers must mark confirmation afterwards.
		if (context != null) {
			SharedPreferences prefs = getPreferences(context);

			if (prefs != null) {
				Utils.logInfo("GCMNotifications",
						"Deleting regId");

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("registration_id", "");
				editor.putString("IS_UNREGISTERED_CONFIRMATED", "no");
				editor.commit();
			}
		}
	}
}
