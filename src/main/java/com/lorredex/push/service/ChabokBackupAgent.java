/*
 * Backup agent built on BackupAgentHelper that logs every lifecycle callback and hands it to the
 * superclass. Each delegating call is wrapped in a catch of Exception, so a failure there is
 * printed and logged rather than thrown; Errors are not caught. Once a restore finishes, two
 * SharedPreferences files are emptied: the one from InstallationCallback.getSharedPrefs and the
 * one named after NoBackupPreferences. The emptying runs even when the superclass restore step
 * failed.
 */
package com.lorredex.push.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.brasavel.data.NoBackupPreferences;
import com.lorredex.push.InstallationCallback;

import java.io.File;
import java.io.IOException;

public class ChabokBackupAgent extends BackupAgentHelper {

  /**
   * The simple class name is used as the log tag for every message here.
   */
  private static final String LOG_TAG = ChabokBackupAgent.class.getSimpleName();

  private static final String NO_BACKUP_PREFS_NAME = NoBackupPreferences.class.getCanonicalName();

  @Override
  public void onCreate() {
    Log.d(LOG_TAG, "onCreate() invoked.");
    super.onCreate();
  }

  @Override
  public void onFullBackup(FullBackupDataOutput data) throws IOException {
    // IOException is itself an Exception, so the catch below takes it too, and nothing is rethrown
    // despite the throws clause.
    Log.d(LOG_TAG, "onFullBackup() invoked.");
    try {
      super.onFullBackup(data);
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.d(LOG_TAG, "super.onFullBackup() failed.");
    }
  }

  @Override
  public void onBackup(
      final ParcelFileDescriptor oldState, final BackupDataOutput data,
      final ParcelFileDescriptor newState)
      throws IOException {
    Log.d(LOG_TAG, "onBackup() invoked.");
    try {
      super.onBackup(oldState, data, newState);
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.d(LOG_TAG, "super.onBackup() failed.");
    }
  }

  @Override
  public void onRestore(
      final BackupDataInput data, final int appVersionCode,
      final ParcelFileDescriptor newState)
      throws IOException {
    Log.d(LOG_TAG, "onRestore() invoked.");
    // Logs the version code of the app that produced the backup being restored.
    Log.d(LOG_TAG, "version ~> " + appVersionCode);
    try {
      super.onRestore(data, appVersionCode, newState);
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.d(LOG_TAG, "super.onRestore() failed.");
    }
  }

  @Override
  public void onRestoreFile(
      final ParcelFileDescriptor data, final long size,
      final File destination, final int type, final long mode, final long mtime)
          throws IOException
  {
    Log.d(LOG_TAG, "onRestoreFile() invoked.");
    // destination is read before the try block, so only the superclass call is guarded.
    Log.d(LOG_TAG, "destination ~> " + destination.getAbsolutePath());
    try {
      super.onRestoreFile(data, size, destination, type, mode, mtime);
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.d(LOG_TAG, "super.onRestoreFile() failed.");
    }
  }

  @Override
  public void onRestoreFinished() {
    Log.d(LOG_TAG, "onRestoreFinished() invoked.");
    try {
      super.onRestoreFinished();
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.d(LOG_TAG, "super.onRestoreFinished() failed.");
    }
    // This point is reached whether or not super.onRestoreFinished threw, so the preferences are
    // cleared after every finished restore.
    final Context context = getApplicationContext();
    Log.d(LOG_TAG, "doRestore() invoked.");
    clearNoBackupPreferences(context);
  }

  @Override
  public void onQuotaExceeded(final long backupDataBytes, final long quotaBytes) {
    Log.d(LOG_TAG, "onQuotaExceeded() invoked.");
    Log.d(LOG_TAG,
        new StringBuilder().append('(').append(quotaBytes).append(") ")
            .append("Bytes out of (").append(backupDataBytes).append(") Bytes").toString());
    try {
      super.onQuotaExceeded(backupDataBytes, quotaBytes);
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.d(LOG_TAG, "super.onQuotaExceeded() failed.");
    }
  }

  @Override
  public void onDestroy() {
    Log.d(LOG_TAG, "onDestroy() invoked.");
    super.onDestroy();
  }

  /**
   * clear().apply() empties the in-memory preferences at once and writes the file asynchronously.
   * One try block covers both files, so a failure on the first leaves the second uncleared.
   */
  private static void clearNoBackupPreferences(final Context context) {
    Log.d(LOG_TAG, "removeChabokNoBackupPreferences() invoked.");
    try {
      SharedPreferences.Editor editor;
      // The library's own file, then the access-token file, named after NoBackupPreferences'
      // canonical class name (moving that class changes which file gets cleared).
      editor = InstallationCallback.getSharedPrefs(context).edit();
      if (editor != null) {
        editor.clear().apply();
      }
      // The file is opened in MODE_PRIVATE; if no file by that name exists, clearing it has no
      // effect.
      editor = context.getSharedPreferences(NO_BACKUP_PREFS_NAME, Context.MODE_PRIVATE).edit();
      if (editor != null) {
        editor.clear().apply();
      }
    }
    catch (final Exception failure) {
      failure.printStackTrace();
      Log.e(LOG_TAG, "removeChabokNoBackupPreferences failed!");
    }
  }

}
