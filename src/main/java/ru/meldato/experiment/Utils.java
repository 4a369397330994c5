/*
 * Static helpers for min and max, logging under the "lost" tag, dialogs and toasts shown through
 * the ApplicationDemo.__this activity, copying arrays into collections, joining sets, random
 * ranges, wall-clock seconds, and converting Java values into org.json form. The dialog and toast
 * helpers require ApplicationDemo.__this to be set already.
 */
package ru.meldato.experiment;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Toast;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils
{
	// ===========================================================
	// Fields
	// ===========================================================

	final static Random sRandom = new Random();
	
	static final public String	GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";	

	// ===========================================================
	// Methods
	// ===========================================================
	
	public static int IMinVal(int a, int b) {return (a < b)?  a : b;}
	public static int IMaxVal(int a, int d) {return (a > d)?  a : d;}

	
	
	public static String getBlankHtml() {return "<html><head><title>MyTitle</title></head><body><table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" BGCOLOR=\"#F5ECC6\"><td width=\"100%\"><h2 align=\"center\"><font color=\"#080808\">Loading....</font></h2></td></table></body> </html>";}
	public static void showMessageBox (String title, String message)
	{
		log("===============================================");
		log("Utils::showMessageBox  " + title + "  |  " + message);
		log("===============================================");
		
    	ApplicationDemo.__this.showDialog(title, message);
	}
	public static void showMessageBoxError (String message)
	{
    	ApplicationDemo.__this.showDialog("Error", message);
	}
	public static void log(String str)
	{
		Log.d("lost", str);
	}
	
	/**
	 * A null array adds nothing; elements, including nulls, are appended in array order.
	 */
	static public void allToList(Object []arr, List ll)
	{
		if(arr!=null)
		{
			int i = 0;
			for(i = 0; i < arr.length; i++)
			{
				ll.add(arr[i]);
			}
		}
	}
	
	/**
	 * Duplicates collapse according to the set's own equality.
	 */
	static public void all2Set(Object []arr, Set s)
	{
		if(arr!=null)
		{
			int i = 0;
			for(i = 0; i < arr.length; i++)
			{
				s.add(arr[i]);
			}
		}
	}

	/**
	 * Joins the elements' toString results with the splitter, so {a, b, c} with ',' gives "a,b,c".
	 * An empty set gives "" and a null set gives null. Order follows the set's iterator, and a
	 * null element throws NullPointerException.
	 */
	static public String set2String(Set s, char splitter)
	{
		if (s == null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		String e;
		
		Iterator<Object> it = s.iterator();
		while (it.hasNext()) {
			e = it.next().toString();
			sb.append(e);
			if (it.hasNext()) {
				sb.append(splitter);	
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * A null message is ignored. The message is logged at once, but the toast is shown on the UI
	 * thread, so this may be called from any thread.
	 */
	public static void showToast(final String msg)
	{
		if(msg == null)return;
		log(msg);
		ApplicationDemo.__this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ApplicationDemo.__this, msg, Toast.LENGTH_LONG).show();
			}
		}	);
		


	}
	
	
	/**
	 * Both bounds are inclusive: with min 3 and max 5, nextInt(3) yields 0 to 2, and adding 3
	 * gives 3 to 5. A max below min makes nextInt throw IllegalArgumentException.
	 */
	public static int IRandom(int min, int max)
	{
		return sRandom.nextInt(max - min + 1) + min;
	} 
	
	public static double time()
	{
		// Wall-clock seconds with a fraction, so 1500 ms gives 1.5; Statistic subtracts two of
		// these to measure session length.
		return System.currentTimeMillis()/1000.0; 
	}
	

	public static int countOccurrences(String haystack, char needle)
	{
	    int count = 0;
	    // For "banana" and 'a' the count is 3; a null haystack throws NullPointerException.
	    for (int i=0; i < haystack.length(); i++)
	    {
	        if (haystack.charAt(i) == needle)
	        {
	             count++;
	        }
	    }
	    return count;
	}
	
	/**
	 * Converts a value into something JSONObject or JSONArray accepts. JSON containers, boxed
	 * primitives and strings pass through unchanged, collections and arrays become JSONArray, and
	 * maps become JSONObject. Other java.* types become their toString, and anything else, or any
	 * conversion that throws, gives null.
	 */
	@SuppressLint("NewApi")
	public static Object jsonWrap(Object o) {
	     if (o == null) {
	          return null;
	     }
	     if (o instanceof JSONArray || o instanceof JSONObject) {
	          return o;
	     }
	     // Catches null sentinels such as JSONObject.NULL, whose equals treats null as equal.
	     if (o.equals(null)) {
	          return null;
	     }
	     try {
	          if (o instanceof Collection) {
	               return new JSONArray((Collection) o);
	          } else if (o.getClass().isArray()) {
	               return new JSONArray(o);
	          }
	          if (o instanceof Map) {
	               return new JSONObject((Map) o);
	          }
	          if (o instanceof Boolean ||
	               o instanceof Byte ||
	               o instanceof Character ||
	               o instanceof Double ||
	               o instanceof Float ||
	               o instanceof Integer ||
	               o instanceof Long ||
	               o instanceof Short ||
	               o instanceof String) {
	               return o;
	          }
	          // getPackage can return null for some classes; the resulting NullPointerException is
	          // caught, and the value becomes null.
	          if (o.getClass().getPackage().getName().startsWith("java.")) {
	               return o.toString();
	          }
	     } catch (Exception ignored) {
	     }
	     return null;
	}
	
	
	static public native boolean nativeIsAdEnable();
}
