/*
 * Static helpers shared by the game code: integer min/max and random range, logging under the
 * "lost" tag, dialogs and toasts that go through the static IEGameActivity.__this, copying arrays
 * into collections, joining a set into a string, counting a character, wall-clock seconds, and
 * jsonWrap, which turns an arbitrary object into a value that JSONObject and JSONArray accept. The
 * UI helpers need IEGameActivity.__this to be set before they are called.
 */
package ru.meldato.experiment.ie2;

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
	static final public String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final Random sRandom = new Random();
	
	static public int IMinVal( int a , int b )	{ return ((a>=b) ? (b) : (a)); };
	static public int IMaxVal( int a , int b )	{ return ((a<=b) ? (b) : (a)); };

	static public native boolean nativeIsAdEnable();
	
	static public String getBlankHtml(){
		return 
			"<html><head><title>MyTitle</title></head><body><table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" BGCOLOR=\"#F5ECC6\"><td width=\"100%\"><h2 align=\"center\"><font color=\"#080808\">"+"Loading...."+"</font></h2></td></table></body> </html>";
	};
	
	static public void showMessageBox( String title , String msg ){
		log("==============================================="); log("Utils::showMessageBox  "+title+"  |  "+msg); log("===============================================");
		// Both message-box helpers rely on IEGameActivity.__this being non-null; only this one
		// also logs the title and text.
		IEGameActivity.__this.showDialog(title, msg);
	};
	
	static public void showMessageBoxError( String msg ){
		IEGameActivity.__this.showDialog("Error", msg);
	};
	
	static public void log( String o ) {Log.d( "lost" , o );};
	
	static public void allToList( Object[] arr , List ll )
	{
		// A null array leaves the list untouched; elements are appended in array order, nulls
		// included.
		if( arr==null )
			return;
		for( int i=0; i<arr.length; ++i )
			ll.add( arr[i] );
	};
	

	static public void all2Set( Object[] arr , Set s )
	{
		if( arr==null ) 
			return;
		for( int i=0; i<arr.length; ++i )
			s.add( arr[i] );
	};
	

	static public String set2String( Set set , char splitter ){
		if( set == null )
			return null;
		
		StringBuilder ret = new StringBuilder();
		Iterator it = set.iterator();
		
		// A separator is written only when another element follows, so {a, b} with ',' gives "a,b"
		// and an empty set gives ""; order is the set's iteration order.
		while( it.hasNext() ){
			String e = it.next().toString();
			ret.append( e );
			if( it.hasNext() )
				ret.append( splitter );
		};
		
		return ret.toString();
	};
	

	static public void showToast( final String msg ) 
	{ 
		if( msg==null )
			return;
		log( msg );
		// The toast is shown on the activity's UI thread, so this may be called from any thread;
		// msg is final so the Runnable can capture it.
		IEGameActivity.__this.runOnUiThread( new Runnable() { public void run() 
			{ Toast.makeText( IEGameActivity.__this,  msg, Toast.LENGTH_LONG).show(); } });		
	};
	

	static public int IRandom( int min , int max ) // value \in [min,max]
	{
		// nextInt(n) returns 0..n-1, so IRandom(3, 5) is nextInt(3)+3, one of 3, 4 or 5; max below
		// min makes the bound non-positive and nextInt throws.
		return sRandom.nextInt( max-min+1 ) + min;
	};
	

	/**
	 * Seconds since the epoch with a millisecond fraction, e.g. 1500 ms gives 1.5.
	 */
	static public double time(){ return System.currentTimeMillis()/1000.0; };
	
	static public int countOccurrences( String haystack, char needle )
	{
	    int count = 0;
	    for (int i=0; i < haystack.length(); i++)
	    {
	        if (haystack.charAt(i) == needle)
	        {
	             count++;
	        }
	    }
	    return count;
	};
	

	@SuppressLint("NewApi")
	//Converts an object to something suitable to pass to json-client, if needed
		static public Object jsonWrap( Object o ) 
	{
	    if( o == null ){
	    	o = null;
	    }else 
	    if( o instanceof JSONArray || o instanceof JSONObject || o.equals( null ) ){
	    	//no-op
	    }else 
	    {
	    	try {
	    		// Collections, arrays and maps become JSONArray or JSONObject; boxed primitives
	    		// and String pass through; other java.* types are reduced to toString(); anything
	    		// else, or any exception during conversion, gives null.
	    		if( o instanceof Collection ) {
	    			o = new JSONArray( (Collection) o );
	    		}else
	    		if( o.getClass().isArray() ) {
	    			o = new JSONArray( o );
	    		}else
	    		if( o instanceof Map ) {
	    			o = new JSONObject( (Map) o );
	    		}else
	    		if( o instanceof Boolean ||
	    			o instanceof Byte ||
	    			o instanceof Character ||
	    			o instanceof Double ||
	    			o instanceof Float ||
	    			o instanceof Integer ||
	    			o instanceof Long ||
	    			o instanceof Short ||
	    			o instanceof String )
	    		{ /* no-op */}  // Broadly accepted JSON value types
	    		else
	    		if( o.getClass().getPackage().getName().startsWith( "java." ) )
	    		{
	    			o = o.toString();
	    		}else
	    		{
	    			o = null;
	    		}
	    	} catch( Exception e ) { 
	    		o = null;  
	    	}
	    }
	    return o;
	}
}
