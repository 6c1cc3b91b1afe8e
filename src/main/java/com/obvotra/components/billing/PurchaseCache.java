/*
 * Answers whether a purchase with a given effid is recorded, using a JSON list kept in the default
 * shared preferences under "purchases_JSON". hasPurchase asks getPurchasesArray for the list. The
 * first successful read goes through getPurchasesJson and getPurchasesDict and stores the "data"
 * array in a static cache, and later calls return that cached array.
 */
package com.obvotra.components.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PURCHASE CACHE
 * retrieves purchases from cache and checks if they exist or not
 */
public class PurchaseCache {

    /**
     * Filled on the first successful read and never reset by this class, so later changes to the
     * stored JSON are not seen by hasPurchase.
     */
    private static JSONArray purchasesCache = null;
    private static Object lock = new Object();

    public static boolean hasPurchase(Context context, String effid) {
        JSONArray json_array = getPurchasesArray(context);
        // An empty list, or a list that could not be read, gives false.
        if (json_array != null && json_array.length()>0) {
            for (int i = 0; i < json_array.length(); i++) {
                try {
                    // A row without an "effid" key, or a null effid, throws here; the error is
                    // logged and the loop moves on to the next row.
                    if (effid.equals(json_array.getJSONObject(i).getString("effid")))
                        return true;
                } catch (Exception e) {
                    Utils.logError("BuyItem", "error parsing json array " + json_array);
                    Utils.logException(e);
                }
            }
        }
        return false;
    }

    //get the purchases array
    private static JSONArray getPurchasesArray(Context c) {
        Utils.logVerbose("BuyItem", "getPurchasesArray");
        JSONArray array = null;
        if (purchasesCache!=null) {
            Utils.logVerbose("BuyItem", "cache PurchasesArray");
            array = purchasesCache;
        } else {
            // Without a usable context nothing is read, null is returned and the cache stays
            // empty, so the next call tries again.
            if (c!=null && c.getApplicationContext() != null) {
                JSONObject json = getPurchasesDict(c);
                try {
                    array = json.getJSONArray("data");
                    purchasesCache = array;
                } catch (JSONException je) {
                    Utils.logError("BuyItem", "Error in getting JSON "+json.toString());
                    Utils.logException(je);
                }
            }
        }
        return array;
    }

    //get the purchases json dictionary
    private static JSONObject getPurchasesDict(Context c) {
        Utils.logVerbose("BuyItem", "getPurchasesDict");
        JSONObject array = Utils.parseJsonResponse(getPurchasesJson(c));
        return array;
    }

    //get the purchases json
    public static String getPurchasesJson(Context c) {
        Utils.logVerbose("BuyItem", "getPurchasesJSON");
        synchronized(lock) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
            // The default is a document with an empty "data" array, so with nothing stored the
            // lookup finds an empty list and hasPurchase returns false.
            return pref.getString("purchases_JSON", "{ \"data\":[ ] }");
        }
    }
}
