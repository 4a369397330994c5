/*
 * Resolves an ad URL to an app package id. It fetches the page, extracts every URL from the body
 * and looks for a "details?id=" parameter among them. If none has it, the first extracted URL is
 * fetched next, for at most two fetches in all.
 */
package ru.meldato.experiment.ie2.adHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.meldato.experiment.ie2.HttpRequest;
import ru.meldato.experiment.ie2.Utils;

public class UrlAppNameGetter 
{
	public static String tryGetAppName(String url)
	{
		String ret = null;
		List<String> urlList;
		
		final int MAX_DEEP_LEVEL = 2; 
		// The first round fetches the given URL and the second fetches its first extracted link.
		// An empty link list ends the loop early with ret still null.
		for (int i =  MAX_DEEP_LEVEL; i > 0; --i)
		{
			String content = HttpRequest.post(url);
			Utils.log("http content: " + content + "\n");
			urlList = parseLink(content); 
			if (urlList.size() == 0)
			{
				break;
			}
			ret = trySearchNameInList(urlList);
			if (ret != null)
			{
				break;
			}
			url = urlList.get(0);
		}
		return ret;
	}
	
	static List<String> parseLink(String pageContent)
	{
		List<String> items = new ArrayList<String>();
		   Pattern urlPattern = Pattern.compile(
	                "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)");
	        Matcher urlMatcher = urlPattern.matcher(pageContent);

	        while (urlMatcher.find())
	        {
	            String str = urlMatcher.group();
		        // Only matches longer than one character are kept as candidates.
		        if ( str != null && str.length() > 1)
		        {
					items.add(str);
					Utils.log("add Url to check list:" + str);
		        }
	        }
	        return items;
	}
	
	 static String trySearchNameInList(List<String> urlList)
	 {
			for (String test : urlList)
			{
				String appName = parseAppName(test);
				if (appName != null)
					return appName;
			}
			return null;
	 }
	 
	 
	 /**
	  * Returns the id from the first match. For example, "…details?id=com.a.b&hl=en" gives
	  * "com.a.b", since '&' is outside the character class.
	  */
	 public static String parseAppName(String test)
	 {
			String pref =  "details\\?id=";
			Pattern pat = Pattern.compile(pref + "[_a-zA-Z0-9\\.]+");
			Matcher mat = pat.matcher(test);
			if (mat.find())
			{
				// the escaping backslash is in the pattern only, not in the matched text
				return mat.group().substring(pref.length() -1);
			}
			return null;
		}
}
