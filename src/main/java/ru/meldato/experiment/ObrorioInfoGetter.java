/*
 * Stores and reads the fields of one offer (title, reward, links, availability flag and so on) in
 * a private SharedPreferences file. Every accessor is static and goes through loadStr, loadInt,
 * saveStr or saveInt, each of which fetches the file afresh through context(). IEApplication must
 * therefore already hold a context before any getter, setter or clear is called. The instance
 * returned by getInstance holds no state, and its constructor ignores the intent, so it adds
 * nothing to the static API.
 */
package ru.meldato.experiment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import ru.meldato.experiment.ie2.IEApplication;

public class ObrorioInfoGetter
{
	private static ObrorioInfoGetter sInstance = null;
		
	/**
	 * Lazily creates the single instance; the intent passed on any later call is ignored.
	 */
	public static ObrorioInfoGetter getInstance(Intent intent)
	{
		if(sInstance == null)
		{
			sInstance = new ObrorioInfoGetter(intent);
		}
		return sInstance;
	}
	
	
	private ObrorioInfoGetter(Intent intent)
	{
	}
	
	public static final String sTitleKey = "title";
	public static final String sRewardNameKey = "rewardName";
	public static final String sVCRewardKey = "vcReward";
	public static final String sDescriptionKey = "description";
	public static final String sImageUrlKey = "imageUrl";
	public static final String sButtonLabelKey = "buttonLabel";
	/**
	 * The availability flag is stored under "isInited", not a name matching the constant, so
	 * anything reading this preference file directly must use that key.
	 */
	public static final String sIsOfferAvailableKey = "isInited";
	public static final String sInstructionsKey = "Instructions";
	public static final String sLinkKey = "link";
	public static final String sHelpLinkKey = "helpLink";
	public static final String sImpressionUrlKey = "impressionUrl";
	
	public static String getObrorioOfferTitle() { return loadStr(sTitleKey); }
	public static String getObrorioOfferRewardName() { return loadStr(sRewardNameKey); }
	public static int  getObrorioOfferVCReward() { return loadInt(sVCRewardKey); }
	public static String getObrorioOfferDescription() { return loadStr(sDescriptionKey); }
	public static String getObrorioOfferImageUrl() { return loadStr(sImageUrlKey); }
	public static String getObrorioOfferButtonLabel() { return loadStr(sButtonLabelKey); }
	/**
	 * Returns 0 when the flag was never set, the same value loadInt gives for any missing int.
	 */
	public static int  getIsObrorioOfferAvailable()  { return loadInt(sIsOfferAvailableKey); }
	public static String getObrorioOfferInstructions()  { return loadStr(sInstructionsKey); }
	public static String getObrorioOfferLink()  { return loadStr(sLinkKey); }
	public static String getObrorioOfferHelpLink()   { return loadStr(sHelpLinkKey); }	
	public static String getObrorioOfferImpressionUrl()   { return loadStr(sImpressionUrlKey); }	
	
	public static void setObrorioOfferTitle(String value) { saveStr(sTitleKey, value); }
	public static void setObrorioOfferRewardName(String value) { saveStr(sRewardNameKey, value); }
	public static void setObrorioOfferVCReward(int vcReward) { saveInt(sVCRewardKey, vcReward); }
	public static void setObrorioOfferDescription(String value) { saveStr(sDescriptionKey, value);}
	public static void setObrorioOfferImageUrl(String value) { saveStr(sImageUrlKey, value); }
	public static void setObrorioOfferButtonLabel(String value) { saveStr(sButtonLabelKey, value); }
	public static void setIsObrorioOfferAvailable(int available) { saveInt(sIsOfferAvailableKey, available); }
	public static void setObrorioOfferInstructions(String value) { saveStr(sInstructionsKey, value); }
	public static void setObrorioOfferLink(String value) { saveStr(sLinkKey, value); }	
	public static void setObrorioOfferHelpLink(String value) { saveStr(sHelpLinkKey, value); }	
	public static void setObrorioImpressionUrl(String value) { saveStr(sImpressionUrlKey, value); }	

	/**
	 * Name of the preferences file that every accessor and clear share.
	 */
	public static final String sPrefFileName  = "ObrorioInfoGetterPref";
	
	/**
	 * Removes every key in the file at once, so afterwards string getters return "" and int
	 * getters return 0.
	 */
	public static void clear()
	{
		SharedPreferences storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.clear();
		editor.commit();
	}
	
	static String loadStr(String key)
	{
		SharedPreferences storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		// A missing key yields the empty string rather than null, and a key holding a non-string
		// value makes getString throw ClassCastException.
		return storage.getString(key, "");
	}
	
	static int loadInt(String key)
	{
		SharedPreferences storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		// Defaults to 0 when the key is absent; a key last written by saveStr makes getInt throw
		// ClassCastException, so each key must keep one type.
		return storage.getInt(key, 0);
	}

	
	static void saveStr(String key, String val)
	{
		SharedPreferences storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(key, val);
		// commit writes synchronously on the calling thread, and its success result is dropped.
		editor.commit();			
	}

	static void saveInt(String key, int val)
	{
		SharedPreferences storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putInt(key, val);
		editor.commit();			
	}
	
	static Context context()
	{
		return IEApplication.getContext();
	}
};
