/*
 * Resolves an ad URL to an app package id by fetching pages and scanning their links for the form
 * details?id=<package>. At most two pages are fetched. If no link on the first page carries an id,
 * the first link found becomes the next URL. The search stops early when a page has no links. The
 * requests block, so the method belongs off the UI thread.
 */
package ru.meldato.experiment.ie1.adHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.meldato.experiment.ie1.HttpRequest;
import ru.meldato.experiment.ie1.Utils;

public class UrlAppNameGetter {	

	public static String tryGetAppName(String adUrl) {		
		String appName = null;
		
		// deep takes the values 2 and 1, which caps the search at two POST requests.
		for (int deep = 2; deep > 0; deep--) {				
			String htmlPage = HttpRequest.post(adUrl);
			
			Utils.log("http content: "+htmlPage+"\n");
			
			List<String> urlList = parseLink(htmlPage);
			
			if (urlList.size() == 0)
				break;
			
			appName = trySearchNameInList(urlList);
			
			if (appName != null)
				break;
			
			adUrl = urlList.get(0);
		}		
		return appName;		
	}
		
	
	static List<String> parseLink(String content) {
		List<String> links = new ArrayList<String>();
		
		// Matches a scheme, then slashes or backslashes, then a run of URL characters; a match
		// ends at the first character outside the class, such as a quote.
		Pattern p = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)");            
		Matcher m = p.matcher(content);
		    
		while (m.find()) {
			String newUrl = m.group();
		    
		    if (newUrl != null && newUrl.length() > 1) {		    	
		    	links.add(newUrl);
		    	Utils.log("add Url to check list:" + newUrl);			    	
			}
		}
		
		return links;
	}
	                                	
	
	static String trySearchNameInList(List<String> urlList) {
		 String appName = null;	
		 
		 for (String url : urlList) {
			 appName = parseAppName(url);
			 if (appName != null)
			 	break;
		 }	
		 
		 return appName;
	}
	
     public static String parseAppName(String html){        
         String marketID_tag = "details\\?id=";
         String appName = null;
         
         Pattern p = Pattern.compile(marketID_tag+"[_a-zA-Z0-9\\.]+");

         Matcher m = p.matcher(html);
         
         if (m.find()) {
        	 // The tag string holds a regex escape, so it is one character longer than the matched
        	 // 'details?id=' text; subtracting 1 cuts exactly that prefix, so
        	 // 'details?id=com.foo.bar' yields 'com.foo.bar'.
        	 appName = m.group().substring(marketID_tag.length() - 1);
         }         
         
         return appName;  
     }		
}
