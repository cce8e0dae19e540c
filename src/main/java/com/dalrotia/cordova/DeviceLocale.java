/*
 * Answers Cordova calls from the web layer with facts about the locale in the Android activity's
 * current resource configuration. execute routes an action name to one of four helpers. Each
 * helper reads the configuration locale afresh and reports exactly once through the callback
 * context, with either a success value or an error message. Three helpers return a single string.
 * The details helper gathers language, country, currency, measurement system and number separators
 * into one JSON object. No state is kept between calls.
 */
package com.dalrotia.cordova;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLocale extends CordovaPlugin {

	/**
	 * Returns true for a recognized action and false otherwise, which lets Cordova report an
	 * unknown action. The helpers deliver the actual result through callbackContext.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(action.equals("getDeviceLocale")) {
			getPhoneLocale(callbackContext);
			return true;
		}
		else if(action.equals("getDeviceCountryCode")) {
			getDeviceCountryCode(callbackContext);
			return true;
		} 
		else if(action.equals("getDeviceCurrencyCode")) {
			getDeviceCurrencyCode(callbackContext);
			return true;
		} 
		else if(action.equals("getDeviceLocaleDetails")) {
			getDeviceLocaleDetails(callbackContext);
			return true;
		}
		else {
			return false; 
		}
	}
	
	/**
	 * Retrieve the identifier of the device locale set by user, e.g. "de_DE"
	 * @param callbackContext
	 */
	private void getPhoneLocale(CallbackContext callbackContext) {
		
		// Locale.toString joins language and country with an underscore, so a language-only locale
		// yields e.g. "de". An empty locale yields "", which takes the error branch.
		String locale = cordova.getActivity().getResources().getConfiguration().locale.toString();
		if (locale != null && locale.length() > 0) {
			callbackContext.success(locale);
		} else {
			callbackContext.error("Locale not found");
		}
		return;
	}
	

	/**
	 * Retrieve device country sets by user
	 * @param callbackContext
	 */
	private void getDeviceCountryCode(CallbackContext callbackContext) {
		
		// getCountry returns "" when the locale has no region, e.g. a plain "en" locale, so the
		// error reply is sent then.
		String countryCode = cordova.getActivity().getResources().getConfiguration().locale.getCountry();
		if (countryCode != null && countryCode.length() > 0) {
			callbackContext.success(countryCode);
		} else {
			callbackContext.error("Country code not found");
		}
		return;
	}

	/**
	 * Retrieve device currency code sets by user
	 * @param callbackContext
	 */
	private void getDeviceCurrencyCode(CallbackContext callbackContext) {
		
		Locale locale = cordova.getActivity().getResources().getConfiguration().locale;
		// The country check comes first because Currency.getInstance needs a region. For a
		// language-only locale the currency stays null and the error reply follows.
		Currency currency = locale.getCountry().length() > 0 ? Currency.getInstance(locale) : null;
		String currencyCode = currency != null ? currency.getCurrencyCode() : null;
		if (currencyCode != null && currencyCode.length() > 0) {
			callbackContext.success(currencyCode);
		} else {
			callbackContext.error("Currency code not found");
		}
		return;	
	}
	 
	/**
	 * Retrieve device locale details sets by user
	 * @param callbackContext
	 */
	private void getDeviceLocaleDetails(CallbackContext callbackContext) {

		Locale currentLocale = cordova.getActivity().getResources().getConfiguration().locale;
		// This uses the same country guard as the currency lookup, but here a missing currency
		// becomes empty strings in the JSON rather than an error.
		Currency currency = currentLocale.getCountry().length() > 0 ? Currency.getInstance(currentLocale) : null;
		String languageCode = currentLocale.getLanguage();
		String countryCode = currentLocale.getCountry();
		String currencyCode = currency != null ? currency.getCurrencyCode() : "";
		String currencySymbol = currency != null ? currency.getSymbol() : "";
		
		boolean usesMetricSystem = true; // default to Metric System
		String measurementSystem = null;
		// Country codes are compared ignoring case. Only these three clear the flag, so any other
		// country, including an empty one, reports "Metric".
		if (countryCode.equalsIgnoreCase("US") || countryCode.equalsIgnoreCase("LR") || countryCode.equalsIgnoreCase("MM")) {
			usesMetricSystem = false;
		}
		measurementSystem = usesMetricSystem ? "Metric" : "U.S.";
		
		// The separators come from the locale's number formatting, e.g. '.' and ',' for en_US, and
		// ',' and '.' for de_DE.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(currentLocale);
		String decimalSeparator = String.valueOf(symbols.getDecimalSeparator());
		String groupingSeparator = String.valueOf(symbols.getGroupingSeparator());
				
		// The object is created before the first put, so a failing put leaves a partly filled
		// object that is still sent on success.
		JSONObject response = null;
		try {
			response = new JSONObject();
			response.put("languageCode",     languageCode);
			response.put("countryCode",      countryCode);
			response.put("currencyCode",     currencyCode);
			response.put("currencySymbol",   currencySymbol);
			response.put("usesMetricSystem",  usesMetricSystem);
			response.put("measurementSystem", measurementSystem);
			response.put("decimalSeparator",  decimalSeparator);
			response.put("groupingSeparator", groupingSeparator);
		} catch (JSONException e) {
		       e.printStackTrace();
		}
	    
		if(response != null) {
			callbackContext.success(response);
		} else {
			callbackContext.error("Device Locale details could not be fetched");
		}
		return;
		
	}

}
