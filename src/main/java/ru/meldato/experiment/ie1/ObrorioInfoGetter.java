/*
 * Stores offer fields as single keys in one SharedPreferences file. Each setter commits one key
 * synchronously, and each getter reads it back, returning "" or 0 when the key is absent.
 * IEObroRio writes the fields when an offer passes its checks and calls clear whenever the offer
 * resets, so between offers every getter returns its default.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the current offer in the private preferences file "ObrorioInfoGetterPref" so it can be
 * read through static getters. getInstance must run before any load or save, because context() is
 * null until then.
 */
public class ObrorioInfoGetter {

    /**
     * Created by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static ObrorioInfoGetter __this = null;
    public static final String sPrefFileName = "ObrorioInfoGetterPref";
    /**
     * Availability is stored under "isInited". It reads 1 after IEObroRio stores a complete offer
     * and 0 after clear.
     */
    public static final String sIsOfferAvailableKey = "isInited";

    Context mApplicationContext;

    public static ObrorioInfoGetter getInstance(Context appContext) {
        if( __this == null )
            __this = new ObrorioInfoGetter(appContext);
        return __this;
    }

    private ObrorioInfoGetter(Context appContext) {
        mApplicationContext = appContext;
    }

    public static final String sTitleKey = "title";
    public static final String sRewardNameKey = "rewardName";
    public static final String sVCRewardKey = "vcReward";
    public static final String sDescriptionKey = "description";
    /**
     * Stored with a capital I. Changing any key string means values saved under the old key are no
     * longer read.
     */
    public static final String sInstructionsKey = "Instructions";
    public static final String sImageUrlKey = "imageUrl";
    public static final String sImpressionUrlKey = "impressionUrl";
    public static final String sButtonLabelKey = "buttonLabel";
    public static final String sLinkKey = "link";
    public static final String sHelpLinkKey = "helpLink";

    public static String getObrorioOfferTitle() {
        return loadStr(sTitleKey);
    }

    public static String getObrorioOfferRewardName() {
        return loadStr(sRewardNameKey);
    }

    public static int getObrorioOfferVCReward() {
        return loadInt(sVCRewardKey);
    }

    public static String getObrorioOfferDescription() {
        return loadStr(sDescriptionKey);
    }

    public static String getObrorioOfferImageUrl() {
        return loadStr(sImageUrlKey);
    }

    public static String getObrorioOfferButtonLabel() {
        return loadStr(sButtonLabelKey);
    }

    public static int getIsObrorioOfferAvailable() {
        return loadInt(sIsOfferAvailableKey);
    }

    public static String getObrorioOfferInstructions() {
        return loadStr(sInstructionsKey);
    }

    public static String getObrorioOfferLink() {
        return loadStr(sLinkKey);
    }

    public static String getObrorioOfferHelpLink() {
        return loadStr(sHelpLinkKey);
    }

    public static String getObrorioOfferImpressionUrl() {
        return loadStr(sImpressionUrlKey);
    }

    public static void setObrorioOfferTitle(String value) {
        saveStr(sTitleKey, value);
    }

    public static void setObrorioOfferRewardName(String value) {
        saveStr(sRewardNameKey, value);
    }

    public static void setObrorioOfferVCReward(int value) {
        saveInt(sVCRewardKey, value);
    }

    public static void setObrorioOfferDescription(String value) {
        saveStr(sDescriptionKey, value);
    }

    public static void setObrorioOfferImageUrl(String value) {
        saveStr(sImageUrlKey, value);
    }

    public static void setObrorioOfferButtonLabel(String value) {
        saveStr(sButtonLabelKey, value);
    }

    public static void setIsObrorioOfferAvailable(int value) {
        saveInt(sIsOfferAvailableKey, value);
    }

    public static void setObrorioOfferInstructions(String value) {
        saveStr(sInstructionsKey, value);
    }

    public static void setObrorioOfferLink(String value) {
        saveStr(sLinkKey, value);
    }

    public static void setObrorioOfferHelpLink(String value) {
        saveStr(sHelpLinkKey, value);
    }

    public static void setObrorioImpressionUrl(String value) {
        saveStr(sImpressionUrlKey, value);
    }

    /**
     * Removes every key, including availability, and commits synchronously before returning.
     */
    public static void clear() {
        final SharedPreferences pref = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns "" for a missing key. Under SharedPreferences rules, a key that holds a different
     * type throws ClassCastException.
     */
    static String loadStr(String key) {
        SharedPreferences pref = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * Returns 0 for a missing key, which is also how an absent availability or reward reads.
     */
    static int loadInt(String key) {
        final SharedPreferences pref = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    /**
     * commit writes on the calling thread. Each setter is its own write, so storing one offer
     * makes several separate commits.
     */
    static void saveStr(String key, String val) {
        final SharedPreferences pref = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        editor.commit();
    }

    static void saveInt(String key, int val) {
        final SharedPreferences pref = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    static Context context() {
        // Null until getInstance runs. Every load, save and clear then calls getSharedPreferences
        // on it, which throws NullPointerException in that case.
        return __this != null ? __this.mApplicationContext : null;
    }

}
