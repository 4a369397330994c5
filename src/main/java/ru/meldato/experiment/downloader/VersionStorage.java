/*
 * Keeps three strings in a small JSON file: the library hash, the checked game version and the
 * checked assets version. It loads them at construction and rewrites the whole file from every
 * setter. Values default to empty strings, so a missing or unreadable file reads as nothing
 * checked yet, and the downloader's comparisons then see a mismatch.
 */
package ru.meldato.experiment.downloader;

import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONObject;

class VersionStorage {
	
	private static final String sLibraryHashKey = "LIBRARY_HASH";
	private static final String sCheckedVersionKey = "CHECKED_GAME_VERSION";
	private static final String sCheckedAssetsVersionKey =  "CHECKED_ASSETS_VERSION";
	
	private String mFileName = "";
	private String mLibraryHash = "";
	private String mChechedGameVerion = "";
	private String mChechedAssetsVerion = "";
	
	/**
	 * Remembers fileName while loading, so the setters later save back to the same file.
	 */
	public VersionStorage(String fileName) {
		load(fileName);
	}
	
	// JSON saver
	public void save(String fileName) {
		
		// Writes all three values together and replaces the file's contents; failures are only
		// logged, so callers cannot tell whether the write succeeded.
		mFileName = fileName;
		try {
			
			JSONObject obj = new JSONObject();
            obj.put(sLibraryHashKey, mLibraryHash);
            obj.put(sCheckedVersionKey, mChechedGameVerion);
            obj.put(sCheckedAssetsVersionKey, mChechedAssetsVerion);
            
			System.out.println("JSON SAVING TO FILE: \"" + mFileName + "\"");
            FileWriter file = new FileWriter(mFileName);      
            file.write(obj.toString());
              
            System.out.println("Successfully Copied JSON Object to File...");
            System.out.println("\nJSON Object: " + obj);
             
            if (null != file)
            	file.close();
             
		} catch (Exception e) {
			e.printStackTrace();
		}
   }

	
   // JSON loader
   public void load(String fileName) {
	   
	   // Keys absent from the file keep their current values, and any read or parse error is
	   // logged and leaves every value unchanged.
	   mFileName = fileName;
       System.out.println("JSON LOAD FROM FILE: \"" + mFileName + "\"");
       try {
    	   FileInputStream fis = new FileInputStream(mFileName);
   
    	   String jsonStr = "";
    	   int bytesRead;
    	   byte[] buffer = new byte[1024];
    	   
    	   while((bytesRead = fis.read(buffer)) != -1) {
    		   jsonStr += new String(buffer, 0, bytesRead);
    	   } 
    	   fis.close();
    	   
    	   JSONObject jsonObject = new JSONObject(jsonStr);
    	   
    	   if (jsonObject.has(sLibraryHashKey)) {
    		   mLibraryHash = jsonObject.getString(sLibraryHashKey);
    		   System.out.println("JSON got library hash: " + mLibraryHash);
    	   }
    	   
    	   if (jsonObject.has(sCheckedVersionKey)) {
    		   mChechedGameVerion = jsonObject.getString(sCheckedVersionKey);
    		   System.out.println("JSON got mChechedGameVerion: " + mChechedGameVerion);
    	   }
    	   
    	   if (jsonObject.has(sCheckedAssetsVersionKey)) {
    		   mChechedAssetsVerion = jsonObject.getString(sCheckedAssetsVersionKey);
    		   System.out.println("JSON got mChechedAssetsVerion: " + mChechedAssetsVerion);
    	   }
    	   
       } catch (Exception e) {
         e.printStackTrace();
       }
   }
   
   // getters
   String getChechedGameVerion() {
	   return mChechedGameVerion;
   }
   
   public String getLibraryHash() {
	   return mLibraryHash;
   }

   public String getCheckedAssetsVersion() {
	   return mChechedAssetsVerion;
   }
   
   
   
   // setters
   void setChechedGameVerion(String chechedGameVerion) {
	   // Each setter writes the file at once, so a value set before a later failure in the update
	   // still persists.
	   mChechedGameVerion = chechedGameVerion;
	   save(mFileName);
   }
	
   public void setLibraryHash(String hash)
   {
	   mLibraryHash = hash;
	   save(mFileName);
   }

   public void setChechedAssetsVerion(String version)
   {
	   mChechedAssetsVerion = version;
	   save(mFileName);
   }
   
}
