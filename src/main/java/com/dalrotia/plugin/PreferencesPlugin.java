/*
 * Cordova entry point that reads and writes encrypted values in the app's default
 * SharedPreferences. Each get or set fetches the salt from DatabaseHandler and derives the key
 * through ObscuredSharedPreferences. It then walks a JSON array of option objects, each carrying a
 * name, a type and, for set, a value. set creates and stores a salt on first use. get answers
 * empty strings when no salt can be read. reset deletes the salt, so gets answer empty strings
 * until the next set creates a new one.
 */
package com.dalrotia.plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesPlugin extends CordovaPlugin{

	public static final String GET = "get";
	public static final String SET = "set";
	public static final String RESET = "reset";

	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_INT = "int";
	public static final String TYPE_FLOAT = "float";
	public static final String TYPE_LONG = "long";
	public static final String TYPE_STRING = "string";
	public DatabaseHandler db;
	public Activity me = null;

	/**
	 * Unknown actions and any exception escaping a helper become an error callback with a false
	 * return. get and set catch their own JSONException, so only other failures reach this catch.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		try {
			if (RESET.equals(action)) {
				this.reset(args, callbackContext);
			}
			else if (GET.equals(action)) {
				this.get(args, callbackContext);
			}
			else if (SET.equals(action)) {
				this.set(args, callbackContext);
			}
			else{
				callbackContext.error("Invalid action");
				return false;
			}
		} catch(Exception e) {
			System.err.println("Exception: " + e.getMessage());
			callbackContext.error(e.getMessage());
			return false;
		}

		return true;
	}



	private void get(JSONArray options,CallbackContext callbackContext) {
		Activity me = this.cordova.getActivity();
		db = DatabaseHandler.getInstance(me);
		try {
			SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(me);
			ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(me, sprefs);
			JSONArray r= new JSONArray();
			try{

				// If no salt row exists getSalt throws and control jumps to the catch below. Any
				// other exception in this block also lands there.
				Salt salt = db.getSalt();
				int len = options.length();
				System.out.println("Length:"+len);
				String name, type;

				System.out.println(salt.getValue().getBytes());
				// derives the key from the stored salt
				sharedPreferences.generateKeyBytes(salt);

				for (int i = 0; i < len; i++) {
					// Each element is read as a string and reparsed as an object, so elements may
					// be JSON objects or JSON text. A non-object makes the constructor throw.
					JSONObject option = new JSONObject(options.optString(i));
					name = option.optString("name", "");
					// The type defaults to string and is lowercased, so "INT" matches. Entries
					// with an empty or "null" name are skipped and add nothing, so output
					// positions can shift. For example,
					// [{name:"a"},{name:""},{name:"b",type:"int"}] yields two entries.
					type = option.optString("type", TYPE_STRING).toLowerCase();
					System.out.println(name+type);
					if("".equals(name) || "null".equals(name) || "null".equals(type) ){
						continue;
					}
					if(type.equals(TYPE_BOOLEAN)){
						// Missing keys get per-type defaults of false, -1 or "", so a missing key
						// looks the same as a stored default. An unrecognized type adds no entry.
						r.put(sharedPreferences.getBoolean(name, false));
					}
					if(type.equals(TYPE_FLOAT)){
						r.put(sharedPreferences.getFloat(name, -1));
					}
					if(type.equals(TYPE_INT)){
						r.put(sharedPreferences.getInt(name, -1));
					}
					if(type.equals(TYPE_LONG)){
						r.put(sharedPreferences.getLong(name, -1));
					}
					if(type.equals(TYPE_STRING)){
						r.put(sharedPreferences.getString(name, ""));
					}
				}
			}catch (Exception e){
				// no salt stored yet: answer an empty value for each valid option
				r = new JSONArray();
				int len = options.length();
				String name, type;
				for (int i = 0; i < len; i++) {
					JSONObject option = new JSONObject(options.optString(i));
					name = option.optString("name", "");
					type = option.optString("type", TYPE_STRING).toLowerCase();
					System.out.println(name+type);
					if("".equals(name) || "null".equals(name) || "null".equals(type) ){
						continue;
					}
					// Puts "" for every valid option whatever its type, keeping the same count as
					// the normal path.
					r.put("");
				}
				System.out.println("New login: " + e.getMessage());
			}

			callbackContext.success(r);

		} catch(JSONException e) {
			System.err.println("Locale: " + e.getMessage());
			callbackContext.error(e.getMessage());
		}
	}

	private void set(JSONArray options,CallbackContext callbackContext) {

		Activity me = this.cordova.getActivity();
		try {
			SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(me);
			ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(me, sprefs);
			db = DatabaseHandler.getInstance(me);
			Salt salt;
			// A failing getSalt is taken as first use: a new salt is generated and inserted before
			// the key is derived, so the next get finds it.
			try {
				salt = db.getSalt();
			} catch (Exception e) {
				salt = sharedPreferences.generateSalt();
				db.addSalt(salt);
				System.out.println("New login: " + e.getMessage());
			}
			// The key must be derived before any put, because encrypt reads the static key.
			sharedPreferences.generateKeyBytes(salt);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			int len = options.length();
			System.out.println("Length:"+len);
			String name, type;
			for (int i = 0; i < len; i++) {
				JSONObject option = new JSONObject(options.optString(i,""));
				name = option.optString("name", "");
				type = option.optString("type", TYPE_STRING).toLowerCase();
				if("".equals(name) || "null".equals(name) || "null".equals(type) ){
					continue;
				}
				if(type.equals(TYPE_BOOLEAN)){
					// Missing or mistyped values fall back to false, -1 or "". A float value is
					// read as a double and then narrowed.
					editor.putBoolean(name,option.optBoolean("value", false)) ;
				}
				if(type.equals(TYPE_FLOAT)){
					editor.putFloat(name, (float) option.optDouble("value", -1)) ;
				}
				if(type.equals(TYPE_INT)){
					editor.putInt(name,option.optInt("value", -1));
				}
				if(type.equals(TYPE_LONG)){
					editor.putLong(name,option.optLong("value", -1)) ;
				}
				if(type.equals(TYPE_STRING)){
					editor.putString(name,option.optString("value", "")) ;
				}

			}
			// All puts are staged on one editor and written together by this commit.
			editor.commit();
			callbackContext.success();
		} catch(JSONException e) {
			System.err.println("Locale: " + e.getMessage());
			callbackContext.error(e.getMessage());
		}
	}


	/**
	 * Only the salt row is removed and the options are not read. Encrypted values stay in
	 * SharedPreferences, but later gets take the no-salt path and answer empty strings.
	 */
	private void reset(JSONArray options,CallbackContext callbackContext) {
		Activity me = this.cordova.getActivity();
		db = DatabaseHandler.getInstance(me);
		try {
			db.deleteSalt();
			callbackContext.success();
		} catch (Exception e) {
			System.out.println("Unable to delete salt: " + e.getMessage());
			callbackContext.error("Error : ");
		}
	}
}
