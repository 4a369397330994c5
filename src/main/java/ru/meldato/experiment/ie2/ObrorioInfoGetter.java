/*
 * Stores the fields of one offer in a private SharedPreferences file, with one key per field, read
 * and written through static getters and setters. getInstance must be called once with a Context
 * before any of them. Every load and save reaches storage through context(), which yields null
 * until then, so the preference lookup would throw NullPointerException. Setters write
 * synchronously with commit, getters fall back to fixed defaults when a key is absent, and clear
 * wipes the whole file.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;
import android.content.SharedPreferences;

public class ObrorioInfoGetter 
{
	/**
	 * Name of the preferences file shared by every getter, setter and clear; data written under
	 * another name is not seen by these methods.
	 */
	public final static String sPrefFileName = "ObrorioInfoGetterPref";	

	public final static String sTitleKey = "title";
	public final static String sRewardNameKey = "rewardName";
	public final static String sVCRewardKey  = "vcReward";
	public final static String sDescriptionKey   = "description";
	public final static String sImageUrlKey  = "imageUrl";
	public final static String sButtonLabelKey  = "buttonLabel";
	/**
	 * The availability flag is kept as an int under the key "isInited", not under a name matching
	 * the method.
	 */
	public final static String sIsOfferAvailableKey   = "isInited";
	public final static String sInstructionsKey  = "Instructions";
	public final static String sLinkKey  = "link";
	public final static String sHelpLinkKey  = "helpLink";
	public final static String sImpressionUrlKey = "impressionUrl";

	
	/**
	 * Single shared instance; its only state is the Context that the static storage helpers reach
	 * through context().
	 */
	private static ObrorioInfoGetter instance = null;

	Context mApplicationContext = null;
	
	private ObrorioInfoGetter(Context appContext)
	{
		mApplicationContext = appContext;
	}
	
	/**
	 * The first call fixes the Context; later calls return that same instance and ignore their
	 * argument.
	 */
	static public  ObrorioInfoGetter getInstance(Context appContext)
	{
		if (instance == null)
		{
			instance = new ObrorioInfoGetter(appContext);
		}
		return instance;
	} 

	public static  String getObrorioOfferTitle( )
	{
		return loadStr(sTitleKey); 
	}

	public static  String getObrorioOfferRewardName( )
	{
		return loadStr(sRewardNameKey); 
	}

	public static  int getObrorioOfferVCReward( )
	{
		return loadInt(sVCRewardKey); 
	}

	public static  String getObrorioOfferDescription( )
	{
		return loadStr(sDescriptionKey); 
	}

	public static  String getObrorioOfferImageUrl( )
	{
		return loadStr(sImageUrlKey); 
	}

	public static  String getObrorioOfferButtonLabel( )
	{
		return loadStr(sButtonLabelKey); 
	}

	/**
	 * Returns 0 both when nothing has been stored and when 0 was stored explicitly.
	 */
	public static  int getIsObrorioOfferAvailable( )
	{
		return loadInt(sIsOfferAvailableKey); 
	}

	public static  String getObrorioOfferInstructions( )
	{
		return loadStr(sInstructionsKey); 
	}

	public static  String getObrorioOfferLink( )
	{
		return loadStr(sLinkKey); 
	}

	public static  String getObrorioOfferHelpLink( )
	{
		return loadStr(sHelpLinkKey); 
	}
	
	public static  String getObrorioOfferImpressionUrl( )
	{
		return loadStr(sImpressionUrlKey); 
	}
	
	
	public static  void setObrorioOfferTitle(String val)
	{
		saveStr(sTitleKey, val);
	}

	public static  void setObrorioOfferRewardName(String val)
	{
		saveStr(sRewardNameKey, val);
	}

	public static  void setObrorioOfferVCReward(int val)
	{
		saveInt(sVCRewardKey, val); 
	}

	public static  void setObrorioOfferDescription(String val)
	{

		saveStr(sDescriptionKey, val);
	}

	public static  void setObrorioOfferImageUrl(String val)
	{
		saveStr(sImageUrlKey, val);
	}

	public static  void setObrorioOfferButtonLabel(String val)
	{
		saveStr(sButtonLabelKey, val);
	}

	public static  void setIsObrorioOfferAvailable(int  val)
	{
		saveInt(sIsOfferAvailableKey, val);
	}

	
	public static  void setObrorioOfferInstructions(String val)
	{
		saveStr(sInstructionsKey, val);
	}

	public static  void setObrorioOfferLink(String val)
	{
		saveStr(sLinkKey, val);
	}

	public static  void setObrorioOfferHelpLink(String val)
	{
		saveStr(sHelpLinkKey, val);
	}

	public static  void setObrorioImpressionUrl(String val)
	{
		saveStr(sImpressionUrlKey, val);
	}
	
	
	/**
	 * Removes every key in the file, after which the string getters return "" and the int getters
	 * 0.
	 */
	public static void clear()
	{
	    SharedPreferences  storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.clear();
		editor.commit();
	}

	
	/**
	 * A missing key yields "" rather than null, so callers cannot tell an unset field from one
	 * saved as "".
	 */
	static String loadStr(String key)
	{
		SharedPreferences  storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		return storage.getString(key, "");
	}

	/**
	 * A missing key yields 0.
	 */
	static int loadInt(String key)
	{
		SharedPreferences  storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		return storage.getInt(key, 0);
	}
	
	/**
	 * commit writes before returning; its boolean result is not checked here.
	 */
	static void saveStr(String key, String val)
	{
		SharedPreferences  storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(key, val);
		editor.commit();
	}

	static void saveInt(String key, int val)
	{
		SharedPreferences  storage = context().getSharedPreferences(sPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putInt(key, val);
		editor.commit();
	}
	
	
	
	/**
	 * Returns null before getInstance has run, and every storage helper calls getSharedPreferences
	 * on this result.
	 */
	static Context context()
	{
		return instance != null ? instance.mApplicationContext : null ;
	}
}
