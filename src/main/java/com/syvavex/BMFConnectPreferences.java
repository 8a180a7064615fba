/*
 * Wraps the app's default SharedPreferences as a process-wide singleton, storing the sign-in
 * username and password plus five dates kept as plain strings. init must run once with a Context
 * before getInstance returns anything but null. Every setter writes through commit, and each
 * getter returns null when its key is absent.
 */
package com.syvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvavex.util.Lang;

public class BMFConnectPreferences {
    /**
     * Keys under which the values are stored; renaming one leaves values saved under the old key
     * unread.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DELIVERYCHARGEDATE = "deliverChargeDate";
    private static final String KEY_COMPANYOVERALLDATE = "companyOverallDate";
    private static final String KEY_COMPANYQTRDATE = "companyQtrDate";
    private static final String KEY_STOREOVERALLDATE = "storeOverallDate";
    private static final String KEY_STOREQTRDATE = "storeQtrDate";

    private static BMFConnectPreferences _instance;

    /**
     * Only the first call builds the instance; later calls return that same instance and ignore
     * their context.
     */
    public static BMFConnectPreferences init(Context context) {
        if (_instance == null) {
            _instance = new BMFConnectPreferences(context);
        }
        return _instance;
    }
    
    /**
     * Returns null until init has been called at least once.
     */
    public static BMFConnectPreferences getInstance() {
        return _instance;
    } 

    private SharedPreferences _prefs;

    private BMFConnectPreferences(Context context) {
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getUsername() {
        return _prefs.getString(KEY_USERNAME, null);
    }

    public void setUsername(String username) {
        // commit writes synchronously on the calling thread before returning; passing null removes
        // the key, so the getter then returns null.
        _prefs.edit().putString(KEY_USERNAME, username).commit();
    }

    public String getPassword() {
        return _prefs.getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        _prefs.edit().putString(KEY_PASSWORD, password).commit();
    }

    public String getLastDeliveryChargeDate() {
        return _prefs.getString(KEY_DELIVERYCHARGEDATE, null);
    }

    public void setLastDeliveryChargeDate(String date) {
        // An empty date removes the key instead of storing it, so the getter returns null rather
        // than an empty string; the other date setters below follow the same rule.
        if (Lang.isEmpty(date)) {
            _prefs.edit().remove(KEY_DELIVERYCHARGEDATE).commit();
        }
        else {
            _prefs.edit().putString(KEY_DELIVERYCHARGEDATE, date).commit();
        }
    }

    public String getLastCompanyOverallDate() {
        return _prefs.getString(KEY_COMPANYOVERALLDATE, null);
    }

    public void setLastCompanyOverallDate(String date) {
        if (Lang.isEmpty(date)) {
            _prefs.edit().remove(KEY_COMPANYOVERALLDATE).commit();
        }
        else {
            _prefs.edit().putString(KEY_COMPANYOVERALLDATE, date).commit();
        }
    }

    public String getLastCompanyQtrDate() {
        return _prefs.getString(KEY_COMPANYQTRDATE, null);
    }

    public void setLastCompanyQtrDate(String date) {
        if (Lang.isEmpty(date)) {
            _prefs.edit().remove(KEY_COMPANYQTRDATE).commit();
        }
        else {
            _prefs.edit().putString(KEY_COMPANYQTRDATE, date).commit();
        }
    }

    public String getLastStoreOverallDate() {
        return _prefs.getString(KEY_STOREOVERALLDATE, null);
    }

    public void setLastStoreOverallDate(String date) {
        if (Lang.isEmpty(date)) {
            _prefs.edit().remove(KEY_STOREOVERALLDATE).commit();
        }
        else {
            _prefs.edit().putString(KEY_STOREOVERALLDATE, date).commit();
        }
    }

    public String getLastStoreQtrDate() {
        return _prefs.getString(KEY_STOREQTRDATE, null);
    }

    public void setLastStoreQtrDate(String date) {
        if (Lang.isEmpty(date)) {
            _prefs.edit().remove(KEY_STOREQTRDATE).commit();
        }
        else {
            _prefs.edit().putString(KEY_STOREQTRDATE, date).commit();
        }
    }
}
