/*
 * Callbacks a download thread invokes for progress, byte counts, speed, update need and final
 * success or error.
 */
package ru.meldato.experiment.downloader;

public interface DownloaderThreadDelegate {
	// downloader async interfase
	public void onUpdateProgressPercent(int val);
	public void onUpdateSpeed(long kSec);
	public void onUpdateBytesGot(long loaded);
	public void onUpdateBytesTotal(long total);
	
	public void onDownloadComplete();
	public void onNeedUpdate(boolean yes);
	
	public void onDownloadError();

}
