package com.quasatec.help_me.utils;

import android.content.Context;
import android.os.Environment;

/**
 * Constants and small helpers. The log files CHelpMeLog.txt and BackupRecord.txt live in these
 * folders on external storage.
 */
public class C
{
	public static final String EXT_STORAGE_DIR = Environment.getExternalStorageDirectory() + "/HelpMe";
	public static final String EXT_BACKUP_DIR = EXT_STORAGE_DIR + "/Backup";
	
	public int dpToPx(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
