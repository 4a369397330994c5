/*
 * Runs on its own thread to keep a native library, libhelloworld.so, in the app's files directory
 * in step with a remote server, and reports progress through a delegate. run opens the stored
 * version record and calls tryUpdate. tryUpdate wipes files/assets when the installed app version
 * has changed, then asks isUpdateRequired whether the remote assets version or library md5
 * differs. If one does, it downloads the zipped library, checks its size and md5, and unpacks it.
 * Server addresses, the assets version and the chosen asset entry are fetched over HTTP once and
 * cached in fields, so later steps depend on earlier calls having filled them. setContext and
 * setDelegate must be called before start, since nearly every step uses both.
 */
package ru.meldato.experiment.downloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.meldato.experiment.ie2.HttpRequest;

public class DownloaderThread extends Thread {

	// JSON keys
	private static final String sSizeKey = "size";
	private static final String sHashKey = "md5";
	private static final String sVersionKey = "version";
	/**
	 * Picks the entry in the release config's statics array whose source equals this value; that
	 * entry's address becomes the static server.
	 */
	private static final String sServerUrlKey = "EU";
	private static final String sStatisticKey = "statics";

	/**
	 * Percent added per updateProgress call; on a full update path the counter reaches 25 or 35
	 * before the download starts, depending on which check asked for the update.
	 */
	private static final int sProgressStep = 5;
	/**
	 * Name of the unpacked library; tryUpdate counts the update as successful only if a file of
	 * this name exists in the files directory afterwards.
	 */
	private static final String sSoAssetName = "libhelloworld.so";
	/**
	 * Used both to pick the entry in the asset list by its url field and as the file name in the
	 * download URL.
	 */
	private static final String sSoZipAssetName = "libhelloworld.so.zip";

	private static final String sUpdateInfoFileName = "updateinfo.json";
	/**
	 * Asset list fetched from the static server, under the directory of the current assets
	 * version.
	 */
	private static final String sAssetsCacheName = "cache.json"; 
	/**
	 * Config on the config host that maps the app's versionName to an assets version.
	 */
	private static final String sGameVersionConfig = "mobile_versions.json";
	/**
	 * Connection timeout in seconds; loadFile multiplies it by 1000 for milliseconds.
	 */
	private static final int sHttpRequestTimeout = 5;
	
	/**
	 * Both fields must be set before the thread starts, because run uses them without checks.
	 */
	private Context mContext;
	private DownloaderThreadDelegate mDelegate;
	
	private String mStaticUrl = null;
	/**
	 * Filled by getRemoteAssetsVersion and read by getAssetsCacheUrl, so the version lookup must
	 * come before the asset list fetch; tryUpdate stores it as checked after success.
	 */
	private String mAssetsVersion = null;
	
	/**
	 * The asset list entry for the zipped library, cached after the first successful lookup.
	 */
	private JSONObject mAssetInfo = null;
	
	/**
	 * Counter moved only by updateProgress; the fixed percentages that loadFile and updateSo
	 * report do not change it.
	 */
	private int mCurrentProgress = 0;
	
	/**
	 * Adds sProgressStep and clamps the result to 0..100, so after twenty calls it stays at 100;
	 * callers pass the returned value to the delegate.
	 */
	private int updateProgress()
	{	
		mCurrentProgress += sProgressStep;
		
		if (mCurrentProgress > 100)
			mCurrentProgress = 100;
		
		if (mCurrentProgress < 0)
		    mCurrentProgress = 0;
		
		return mCurrentProgress;
	}
	
	public void setContext(Context con) {
		mContext = con;
	}
	
	public void setDelegate(DownloaderThreadDelegate d) {
		mDelegate = d;
	}
	
	public void run() {
		try {
		// The record loads at construction; a missing file leaves empty values, which the version
		// comparisons treat as a mismatch.
		VersionStorage vs = new VersionStorage(mContext.getFilesDir().getPath() + "/"+sUpdateInfoFileName); 
		
		mDelegate.onUpdateProgressPercent(0);
		
		// True both when nothing needed updating and when the update succeeded.
		boolean updateSuccessful = tryUpdate(vs);
		if (updateSuccessful)
		{
			mDelegate.onUpdateProgressPercent(100);
			mDelegate.onDownloadComplete();
		}
		else
			mDelegate.onDownloadError();
		}
		catch (Exception e)
        {
			// Any exception thrown from tryUpdate, JSON errors included, ends here as
			// onDownloadError.
			e.printStackTrace();
			mDelegate.onDownloadError();
        }
	}
	

    // condition to remove all assets
	private void tryRemoveAllAssets(VersionStorage vs) {
		// Compares the app's versionName with the one recorded on the last run. When they differ,
		// for example on first launch when the stored value is empty, everything under
		// files/assets is deleted and the new version is stored, so the wipe happens once per app
		// version.
		String chechedGameVerion = vs.getChechedGameVerion();
		String currentGameVersion = getGameVersion();

		boolean needRemoveAllAssets = !currentGameVersion.equals(chechedGameVerion);
		if (needRemoveAllAssets) {
			System.out.println("removing all assets");
			removeAllAssets();
			vs.setChechedGameVerion(currentGameVersion);
		}
		
	}
	
	/**
	 * Deletes children before their parent because File.delete removes only empty directories; a
	 * missing path is not a directory, so only its delete is attempted.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		
	    fileOrDirectory.delete();
	}
	
	private void removeAllAssets() {
		File assetsDir = new File(mContext.getFilesDir().getPath() + "/assets/"); 
		deleteRecursive(assetsDir);
		// Recreated after the wipe so the assets directory exists, now empty.
		assetsDir.mkdirs();
	}
	
	/**
	 * Returns the cached entry if there is one. Otherwise it builds the cache.json URL, fetches
	 * the JSON array and keeps the element whose url field equals the zipped library name. Returns
	 * null when no server URL is found or the response is not a JSON array, and throws
	 * JSONException when no element matches.
	 */
	private JSONObject getRemoteAssetInfo() throws  JSONException {

		if (mAssetInfo != null)
			return mAssetInfo;

		String assetsCacheUrl = getAssetsCacheUrl();

		if (assetsCacheUrl==null) {
			System.out.println("Can't detect assetsCacheUrl");
			return null;
		}

		mDelegate.onUpdateProgressPercent(updateProgress());

		JSONArray assets;
		try {
				String url = "http://" + assetsCacheUrl;
				assets = new JSONArray(HttpRequest.get(url));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			 System.out.println("Can't get assets from: " + assetsCacheUrl);
			return null;

		}

		// An entry without a url key makes get throw JSONException, which ends the search.
		for (int i=0; i<assets.length(); i++) {
			JSONObject asset = assets.getJSONObject(i);
			String url = (String)asset.get("url");
			System.out.println("Checking asset " + url);

			if (sSoZipAssetName.equals(url)) {
				mAssetInfo = asset;
				return mAssetInfo;
			}
		}

		throw new JSONException("Can't find asset");

	}
	
	// main update checks here
	private boolean isUpdateRequired(VersionStorage vs) throws  JSONException{
		// Decides in two stages: a differing assets version forces an update at once; otherwise
		// the stored library hash is compared with the remote entry's md5, and a missing entry or
		// md5 field counts as up to date. getRemoteAssetsVersion must run before
		// getRemoteAssetInfo because the latter's URL uses mAssetsVersion.
		boolean needUpdate = false;

		boolean skipUpdateNeedConfigSave = true;
        String update_type = null;
        if (skipUpdateNeedConfigSave) {
            update_type = "validate";
        }

		if ("standalone".equals(update_type)) {
			return false;
		}

		String chechedAssetsVerion = vs.getCheckedAssetsVersion();
		String remoteAssetsVersion = getRemoteAssetsVersion();

		mDelegate.onUpdateProgressPercent(updateProgress());

		// An empty stored version, as on a first run, differs from any non-empty remote one, so
		// that run goes straight to the download.
		if (!chechedAssetsVerion.equals(remoteAssetsVersion)) {
			needUpdate = true;
			return true;
		}

		String currentLibraryHash = vs.getLibraryHash();

		mDelegate.onUpdateProgressPercent(updateProgress());

		JSONObject assetInfo = getRemoteAssetInfo();
		if (null == assetInfo || !assetInfo.has(sHashKey))	needUpdate =  false;
		else {
			String remoteHash = assetInfo.getString(sHashKey);

			mDelegate.onUpdateProgressPercent(updateProgress());

			needUpdate =  !remoteHash.equals(currentLibraryHash);
		}
		return needUpdate;
	}
	
	/**
	 * The asset wipe runs first, the delegate hears onNeedUpdate before the download, and the
	 * assets version is recorded only after the unpacked library is found. A failed run therefore
	 * leaves the old version stored, and the next run checks again.
	 */
	private boolean tryUpdate(VersionStorage vs) throws JSONException {
		
		tryRemoveAllAssets(vs);
		
		mDelegate.onUpdateProgressPercent(updateProgress());
		
		boolean isUpdateRequired = isUpdateRequired(vs);
		if (!isUpdateRequired) {
			return true;
		}
		
		mDelegate.onUpdateProgressPercent(updateProgress());
			
		mDelegate.onNeedUpdate(true);
		
		JSONObject assetInfo = getRemoteAssetInfo();
		boolean soUpdateSuccessful = updateSo(assetInfo, vs);
		if(!soUpdateSuccessful)	return false;
				    
		File so_file = new File(mContext.getFilesDir(), sSoAssetName);
                // unpackZip returns true for any readable archive, so the expected library file is
                // checked separately here.
                if (!so_file.exists()) return false;
		
		vs.setChechedAssetsVerion(mAssetsVersion);

		return true;
	}
	
	/**
	 * Downloads files/library.zip and accepts it only if its length matches the size field and its
	 * md5 matches. It then unpacks the zip into the files directory and records the new hash. On
	 * every false return the zip is deleted.
	 */
	private boolean updateSo(JSONObject assetInfo, VersionStorage vs) throws JSONException {
		
		if (null == assetInfo) return false;    
	    if (!assetInfo.has(sVersionKey)) return false;

		// mStaticUrl is set here because assetInfo only comes from getRemoteAssetInfo after
		// getStaticUrl found a server; no separator is added before the version, so one must
		// already end the address.
		String soUrl = mStaticUrl + assetInfo.getString(sVersionKey) + "/"+sSoZipAssetName;
		System.out.println("updateSo: soUrl " + soUrl);
		
		File so_file = new File( mContext.getFilesDir().getPath() + "/library.zip");
		// getInt throws JSONException if the size field is missing, which aborts the whole update.
		int assetSize = assetInfo.getInt(sSizeKey);
		
		// The download reports progress from the next counter step up to 80; 90 and 95 follow
		// after unpacking.
		int loadedLen = loadFile(soUrl, so_file.getPath(), updateProgress(), 80);
		
		// A size of 0 turns off the length check, and -1 from loadFile means the request or write
		// failed; for example, size 1000 with 998 bytes loaded is rejected.
		boolean isFileValid = (loadedLen >= 0) && ((assetSize == 0) || (assetSize == loadedLen));
		if (!isFileValid) {
			System.out.println("remote library has different size " + loadedLen + " " + assetSize);
			so_file.delete();
			return false;
		}
		
		System.out.println("remote library size OK " + loadedLen);
		
		String newHash = assetInfo.getString(sHashKey);
		// fileMd5 gives null on read errors and equalsIgnoreCase(null) is false, so an unreadable
		// file is rejected; ignoring case lets an uppercase remote hash match the lowercase local
		// one.
		if (!newHash.equalsIgnoreCase(fileMd5(so_file))) {
			System.out.println("remote library has different md5 " + newHash);
			so_file.delete();
			return false;
		}
		
		    // decompress
		if (!unpackZip(so_file.getPath())) {
			so_file.delete();
			return false;
		}
		    
		mDelegate.onUpdateProgressPercent(90);
		    
		// Recorded only after unpacking, so the stored hash describes the library actually on
		// disk.
		vs.setLibraryHash(newHash);
		    
		mDelegate.onUpdateProgressPercent(95);
		
		so_file.delete();
		
		return true;
	}
	
	// the md5 of the file as lowercase hex, or null when it can't be read
	private String fileMd5(File file) {
		// Streams the file through MD5 in 1 KB chunks. %032x pads with leading zeros, which
		// BigInteger drops, so a digest starting with a zero byte still gives 32 hex digits, not
		// 30.
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1)
				md.update(buffer, 0, length);
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// the first lookup returns the bare address, the cached value keeps the "http://" prefix
	private String getStaticUrl() {
		
		// Fetches release.json from the config host, walks its statics array and takes the first
		// entry whose source is "EU" and that has an address. Entries without a source or with
		// another source are skipped. No match, a missing statics key, or any request or parse
		// error gives null.
		if (mStaticUrl!=null && (!mStaticUrl.isEmpty())) 
			return mStaticUrl;
		
	     try {
	    	 
	    	 String configServer = "config.game.example";
	    	 String configFileName = "release.json";
	    	 
	    	 // File joins host and file name with '/', the separator on Android, giving
	    	 // host/release.json.
	    	 String configFullPath = new File(configServer, configFileName).getPath();
	         String serverUrlStr = "http://" + configFullPath;
	         System.out.println("Request to " + serverUrlStr);
	         
	         String content = HttpRequest.get(serverUrlStr);
	         System.out.println("GOT CONTENT");
	         JSONObject jsonObject = new JSONObject(content);
	         
	         if (!jsonObject.has(sStatisticKey))  throw new Exception("Undefined server url");
	         
	         JSONArray statistic = (JSONArray) jsonObject.get(sStatisticKey);
	         JSONObject obj;
	         String source;
	         
	         for (int i = 0; i < statistic.length(); i++) {
	        	 obj = (JSONObject) statistic.get(i);
	             
	             if (!obj.has("source")) continue;
	             
	             source = obj.getString("source");
	             System.out.println(source);
	             
	             if (!source.equals(sServerUrlKey) || !obj.has("address")) continue;
	             
	             String address = obj.getString("address");
	             System.out.println(address);
	             mStaticUrl = "http://" + address;
	             return address;
	         }
	         
	         return null;
	     } 
	     catch (Exception e) {
	            System.out.println("Can't get static url");
	            e.printStackTrace();
	      } 
	     
	     return null;
	}
	
	/**
	 * Reads the versionName of this app's own package; null only when the package manager cannot
	 * find it.
	 */
	private String getGameVersion() {
		String gameVersion;
	    try {
		  String package_name = mContext.getPackageName();
		  PackageInfo package_info = mContext.getPackageManager().getPackageInfo(package_name, 0);
		  gameVersion= package_info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			  e.printStackTrace();
			  return null;
		}
	    
	    System.out.println("Game version: "+gameVersion);
		return gameVersion;
	}
	
	/**
	 * Looks up the app's versionName as a key in mobile_versions.json and caches the value; for
	 * example, {"1.2.0":"45"} with versionName 1.2.0 gives "45". An unknown version is only
	 * logged, then getString throws JSONException.
	 */
	private String getRemoteAssetsVersion() throws JSONException {
		
		if (mAssetsVersion!=null && (!mAssetsVersion.isEmpty()))
			return mAssetsVersion;
		
		String gameVersion = getGameVersion();
		JSONObject config = getVersionsConfig();
		System.out.println("Game config: "+config);
		
		if (!config.has(gameVersion))  System.out.println("Unknown gameVersion: "+gameVersion);
		
		mAssetsVersion = config.getString(gameVersion); 
		return mAssetsVersion;
	}
	
	/**
	 * Null when no static server is found; otherwise it appends the assets version directory and
	 * cache.json, relying on mAssetsVersion already being set.
	 */
	private String getAssetsCacheUrl() throws JSONException {
		
		String serverUrl = getStaticUrl();
		if (serverUrl == null) return null;
		return serverUrl + mAssetsVersion + "/" + sAssetsCacheName;
	}
	
	private JSONObject getVersionsConfig() throws JSONException {
		
		String configServer = "config.game.example";
		String url = "http://"+new File(configServer, sGameVersionConfig).getPath();
		
		String versionsConfig = HttpRequest.get(url);
		return new JSONObject(versionsConfig);
	}
	
    /**
     * Streams a GET response into outFileName and returns the number of bytes written, or -1 on a
     * non-200 status or any exception. After an exception the partial file is removed. Progress
     * moves from minLoadPercent to maxLoadPercent in proportion to the bytes received.
     */
    private int loadFile(String urlStr, String outFileName, int minLoadPercent, int maxLoadPercent) {
    	
    	int total = -1;
    	int percentageDelta = maxLoadPercent - minLoadPercent;
    	
    	try {	    		
    		
    		mDelegate.onUpdateProgressPercent(minLoadPercent);
    		
    		System.out.println("STEP0");
    		
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = sHttpRequestTimeout*1000;
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	
        	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        	HttpGet request = new HttpGet(urlStr);
        	HttpResponse response = httpClient.execute(request);
        	
        	int status = response.getStatusLine().getStatusCode();
        	System.out.println("RESPONSE STATUS:");
        	System.out.println(status);
        	
            if (status != HttpStatus.SC_OK)	{
            	return total;
            }
            
            mDelegate.onUpdateProgressPercent(minLoadPercent + sProgressStep);
        	
        	// get last modified
            Header lastModifiedHeader = response.getFirstHeader("last-modified");
            System.out.println(lastModifiedHeader == null ? "no last-modified" : lastModifiedHeader.getValue());
            
            // Content-Length is required: without it getFirstHeader returns null, and the
            // resulting exception makes the method return -1.
            String contentLenStr = response.getFirstHeader("content-Length").getValue();
            long totalLong = Long.parseLong(contentLenStr, 10);
        	
            mDelegate.onUpdateBytesTotal(totalLong);
            System.out.println(totalLong);
            
        	HttpEntity entity = response.getEntity();
        	InputStream inputStream = new BufferedInputStream( entity.getContent());
        
        	OutputStream fileStream = new BufferedOutputStream( new FileOutputStream(outFileName));
        	total = 0;
        	int bufferSize = 1024;
        	mDelegate.onUpdateBytesGot(0);
        	
        	System.out.println("GETTING FILE");
        	
        	byte[] buffer = new byte[bufferSize];
        	
        	long timeStart = System.nanoTime();
        	long speedBytesPerSec = 0;
        	
        	int length=0;
        	while((length = inputStream.read(buffer)) != -1) {
        		fileStream.write(buffer, 0, length);	        	
        		total += length;

        		// The extra nanosecond keeps the divisor above zero; for example, 2,000,000 bytes
        		// after 0.5 s gives 4,000,000 bytes per second.
        		long deltaTime = System.nanoTime() - timeStart + 1;
        		speedBytesPerSec = total*1000000000L / deltaTime;
        	
	        	mDelegate.onUpdateBytesGot(total);
	        	mDelegate.onUpdateSpeed(speedBytesPerSec);
	        
	        	// Example: with min 25 and max 80, 500 of 1000 bytes gives 0.5 × 55 = 27, so 52
	        	// percent is reported.
	        	int currentPercentage  = (int)(((float)total / totalLong) * percentageDelta) + minLoadPercent;
        		mDelegate.onUpdateProgressPercent(currentPercentage);
        	}
        	// Resets the reported speed once the stream ends.
        	mDelegate.onUpdateSpeed(0);

        	inputStream.close();
        	fileStream.close();
        	
        	System.out.println("SAVING FILE DONE : "+total);
        	mDelegate.onUpdateProgressPercent(maxLoadPercent);
        	return total;
    	}
    	catch(Exception e)  {
    		e.printStackTrace();
    		removeFile(outFileName);
    		total = -1;
        }
    	
    	return total;
    }
    
	private void removeFile(String fileName) {
		
       try {
    	   File file = new File(fileName);
    	   if (file.exists())
		   file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	@SuppressWarnings("unused")
	private void unzip(String path, String fileName) {
		
        try  {
        	System.out.println("TRYING UNZIP FILE");
        	
            ZipFile zipFile = new ZipFile(path+ "/" + fileName);
            Enumeration<?> enu = zipFile.entries();
            System.out.println("PROCESSING ZIP ENTRIES");
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                String name = path+ "/" + zipEntry.getName();
                long size = zipEntry.getSize();
                long compressedSize = zipEntry.getCompressedSize();
                System.out.printf("name: %-20s | size: %6d | compressed size: %6d\n", name, size, compressedSize);

                File file = new File(name);
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }
                
                File parent = file.getParentFile();
                if (parent != null)
                    parent.mkdirs();

                InputStream is = zipFile.getInputStream(zipEntry);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] bytes = new byte[1024];
                
                int length;
                while ((length = is.read(bytes)) >= 0) {
                    fos.write(bytes, 0, length);
                }
                is.close();
                fos.close();

            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Extracts each file entry into the app's private files directory under the entry's own name,
	 * replacing any existing file. Returns false on any exception and true otherwise, even for an
	 * empty archive; the byte total is only logged.
	 */
	private boolean unpackZip(String zipFileName)
	{       
	    System.out.println("STARTING UNZIP");
	   
	    InputStream is;
	    ZipInputStream zis;
	    
	    int bytesWritten=0;
	    
	    try
	    {
	        is = new FileInputStream(zipFileName);
	        
	        zis = new ZipInputStream(new BufferedInputStream(is));          
	        System.out.println(is.available());
	        System.out.println(zis.available());
	        
	        ZipEntry ze;
	        byte[] buffer = new byte[1024];
	        int count;
	        
	        while ((ze = zis.getNextEntry()) != null) 
	        {
	        	 System.out.println("PROCESSING ZIP ENTRY");

	            // zapis do souboru
	            String filename = ze.getName();
	           
	            // Need to create directories if not exists, or it will generate an Exception...
	            if (ze.isDirectory()) { 
	                File fmd = new File(filename);
	                fmd.mkdirs();
	                continue;
	            }
	           
	            // openFileOutput accepts bare names only, so an entry name containing a path
	            // separator throws and the method returns false.
	            FileOutputStream fout = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
	            
	            while ((count = zis.read(buffer)) != -1) 
	            {
	                fout.write(buffer, 0, count);
	                bytesWritten += count;
	            }

	            fout.close(); 

	            zis.closeEntry();
	        }
	       
	        zis.close();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        return false;
	    }       
	    
	    System.out.println("UNZIP DONE, BYTES WRITTEN:");
	    System.out.println(bytesWritten);
	    return true;
	}
	
	@SuppressWarnings("unused")
	public void compress(String inFilePath, String inFileName, String outZipFileName){

        byte[] buffer = new byte[1024];
        
        try
        {
        	System.out.println("STARTING ARCHIVE");
         
    	    FileOutputStream fos = new FileOutputStream(outZipFileName);
    	    ZipOutputStream zos = new ZipOutputStream(fos);
    	    ZipEntry ze= new ZipEntry(inFileName);
    	    
    	    zos.putNextEntry(ze);
    	   
    	    FileInputStream in = new FileInputStream(inFilePath+"/"+inFileName);
    	   
    	    int len;
    	    while ((len = in.read(buffer)) > 0) {
    	        zos.write(buffer, 0, len);
    	    }

    	    in.close();
    	    zos.closeEntry();
    	    zos.close();
    	    System.out.println("ARCHIVE DONE");
        }
        catch(Exception ex){
           ex.printStackTrace();
        }
   }

}
