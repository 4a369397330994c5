/*
 * Backs up and restores one shared-preferences file through the platform backup helper, then
 * notifies native code after each pass. The file name comes from the GameServerName string
 * resource. The native hooks fire only when IEGameActivity reports that its library loaded.
 */
package ru.meldato.experiment.ie1;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import ru.meldato.experiment.R;

public class SharedPrefBackupAgent extends BackupAgentHelper {

	static final String PREFS_BACKUP_KEY = "prefs";

    
    static private native void nativeOnBackup();
    static private native void nativeOnRestore();

	@Override
	public void onCreate() {
		super.onCreate();
		
		String serverName = getString(R.string.GameServerName);
		Log.d("SharedPrefBackupAgent", "onCreate " + serverName);
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, serverName);
		// The helper is registered under the key "prefs", so restore data must carry that same key
		// to reach this file.
		addHelper(PREFS_BACKUP_KEY, helper);
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState,
			BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		super.onBackup(oldState, data, newState);
		Log.d("SharedPrefBackupAgent", "onBackup");
		if (IEGameActivity.sLibLoadOk)
			nativeOnBackup();
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// The superclass restores the preferences before native code is notified, so native code
		// can read the restored values.
		super.onRestore(data, appVersionCode, newState);
		Log.d("SharedPrefBackupAgent", "onRestore");
		if (IEGameActivity.sLibLoadOk)
			nativeOnRestore();
	}
}
