package de.weltavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Application-Object within Android. Contains a data store and methods for data
 * persistence and messaging.
 * 
 * 
 */
public class Application extends android.app.Application {

	/**
	 * Cached by App.onCreate. Its versionName and versionCode feed userAgent.
	 */
	public static PackageInfo appInfo;
	/**
	 * Built in App.onCreate from C.USER_AGENT_FORMAT.
	 */
	public static String userAgent;

	@Override
	public void onTerminate() {
		super.onTerminate();

		// Kill the Java VM
		System.exit(0);
	}

	/**
	 * Application-wide data store.
	 */
	public static HashMap<String, Object> dataStore;

	/**
	 * Basic function to open an external URL
	 * 
	 * @param url
	 */
	public static void openURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		App.instance.startActivity(i);
	}

	/**
	 * Persistent storage of an int to a file
	 */
	public static void setInt(String name, int value) {
		SharedPreferences prefs;

		prefs = App.instance.getApplicationContext().getSharedPreferences("x",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putInt(name, value);
		prefedit.commit();
	}

	/**
	 * Persistent storage of a boolean to a file
	 */
	public static void setBool(String name, boolean value) {
		SharedPreferences prefs;

		prefs = App.instance.getApplicationContext().getSharedPreferences("x",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(name, value);
		prefedit.commit();
	}

	/**
	 * Persistent storage of a String to a file
	 */
	public static void setString(String name, String value) {
		SharedPreferences prefs;

		prefs = App.instance.getApplicationContext().getSharedPreferences("x",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putString(name, value);
		prefedit.commit();
	}

	/**
	 * Persistent storage of an int from a file
	 */
	public static int getInt(String name) {
		SharedPreferences prefs;

		prefs = App.instance.getApplicationContext().getSharedPreferences("x",
				Activity.MODE_PRIVATE);

		return prefs.getInt(name, 0);
	}

	/**
	 * Persistent storage of a boolean from a file
	 */
	public static boolean getBool(String name) {
		SharedPreferences prefs;

		prefs = App.instance.getApplicationContext().getSharedPreferences("x",
				Activity.MODE_PRIVATE);

		return prefs.getBoolean(name, false);
	}

	/**
	 * Persistent storage of a string from a file
	 */
	public static String getString(String name) {
		SharedPreferences prefs;

		prefs = App.instance.getApplicationContext().getSharedPreferences("x",
				Activity.MODE_PRIVATE);

		return prefs.getString(name, "");
	}

	/**
	 * Application-wide message handling
	 * 
	 * @param dest
	 *            Message destination
	 * @param cmd
	 *            Message command
	 * @param obj
	 *            Object argument
	 * @param x
	 *            Integer argument
	 * @param y
	 *            Integer argument
	 * @param msec
	 *            delay before sending message (0 = send now)
	 */
	public static void sendMessage(Handler dest, int cmd, Object obj, int x,
			int y, int msec) {
		Message message = new Message();
		message.what = cmd;
		message.obj = obj;
		message.arg1 = x;
		message.arg2 = y;
		if (dest != null) {
			if (msec == 0) {
				dest.sendMessage(message);
			} else {
				dest.sendMessageDelayed(message, msec);
			}
		}
	}

	/**
	 * Unlike sendMessage, this does no null check on handler.
	 */
	public static void sendMessageDelayed(Handler handler, int command,
			int milliseconds) {
		Message msg = new Message();
		msg.what = command;
		handler.sendMessageDelayed(msg, milliseconds);
	}

	/**
	 * Application-wide message handling
	 * 
	 * @param dest
	 *            Message destination
	 * @param cmd
	 *            Message command
	 * @param obj
	 *            Object argument
	 */
	public static void sendMessage(Handler dest, int cmd, Object obj) {
		sendMessage(dest, cmd, obj, 0, 0, 0);
	}

	/**
	 * Application-wide message handling
	 * 
	 * @param dest
	 *            Message destination
	 * @param cmd
	 *            Message command
	 * @param obj
	 *            Object argument
	 * @param x
	 *            Integer argument
	 * @param y
	 *            Integer argument
	 */
	public static void sendMessage(Handler dest, int cmd, Object obj, int x,
			int y) {
		sendMessage(dest, cmd, obj, x, y, 0);
	}

	public static void showErrorDialog(Context context, int textId) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.DialogErrorTitle)
				.setMessage(textId)
				.setPositiveButton(R.string.AlertButtonOk, null).show();
	}
	
	/**
	 * The dialog is indeterminate and has no title.
	 */
	public static ProgressDialog showWaitingDialog(Context context, CharSequence message) {
		return ProgressDialog.show(context, null,
				message, true);
	}
}
