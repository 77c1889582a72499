/*
 * Wraps the default SharedPreferences behind static methods that take string resource ids as keys
 * and resolve each id to its text on every call. initDefaults must run before anything else,
 * because it alone fills the two static fields that every other method dereferences; until then
 * any call throws NullPointerException. Getters fall back to false, 0 or an empty string for
 * absent keys. Each setter compares the new value with the current one and writes only on a
 * change, committing synchronously.
 */
package fr.belrebex.jimi.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public abstract class PreferenceStore {
	private static SharedPreferences prefs;
	private static Resources resources;
	
	/**
	 * commit() writes to storage before returning, and its success flag is ignored.
	 */
	private static void commit(SharedPreferences.Editor editor) {
		editor.commit();
	}
	
	public static boolean getBoolean(int keyResourceId) {
		return prefs.getBoolean(resources.getString(keyResourceId), false);
	}
	
	/**
	 * The float is kept as a string, so a missing key reads "0" and yields 0.0f, while stored text
	 * that is not a number makes parseFloat throw NumberFormatException.
	 */
	public static float getFloat(int keyResourceId) {
		return Float.parseFloat(prefs.getString(resources.getString(keyResourceId), "0"));
	}
	
	public static int getInt(int keyResourceId) {
		return prefs.getInt(resources.getString(keyResourceId), 0);
	}
	
	public static String getKeyName(int keyResourceId) {
		return resources.getString(keyResourceId);
	}
	
	public static String getString(int keyResourceId) {
		return prefs.getString(resources.getString(keyResourceId), "");
	}
	
	public static String getResourceText(int stringResourceId) {
		return resources.getString(stringResourceId);
	}
	
	/**
	 * Applies each preference XML's defaults only to keys not already set; readAgain is true, so
	 * the XML is read even if its defaults were applied before. An empty array just captures the
	 * preferences and resources.
	 */
	public static void initDefaults(Context context, int[] prefIds) {
		for (int i = 0; i < prefIds.length; i++) {
			PreferenceManager.setDefaultValues(context, prefIds[i], true);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		resources = context.getResources();
	}
	
	public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Because the read falls back to 0, setInt(key, 0) on an absent key writes nothing and the key
	 * stays absent, while reads still give 0; setBoolean with false and setString with "" behave
	 * the same way.
	 */
	public static void setInt(int keyResourceId, int value) {
		if (getInt(keyResourceId) == value) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(resources.getString(keyResourceId), value);
		commit(editor);
	}
	
	public static void setString(int keyResourceId, String value) {
		if (getString(keyResourceId).equals(value)) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(resources.getString(keyResourceId), value);
		commit(editor);
	}
	
	public static void setBoolean(int keyResourceId, boolean value) {
		if (getBoolean(keyResourceId) == value) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(resources.getString(keyResourceId), value);
		commit(editor);
	}
	
	public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
