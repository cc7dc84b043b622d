package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class vidUtils {
	private static final long[] EMPTY_IDS = {};
	/**
	 * ONE_MINUTE is 60000 and ONE_HOUR is 3600000.
	 */
	public class MilliSeconds {
		
		public static final int ONE_SECOND = 1000;
		public static final int ONE_MINUTE = 60 * ONE_SECOND;
		public static final int ONE_HOUR = 60 * ONE_MINUTE;
	}
	
    /**
     * Returns the ids of videos whose bucket id equals any of dirs, newest first. Null or empty
     * dirs, or a null cursor, give an empty array.
     */
    public static long[] getAllVideosUnderSelectedDir(Context context, long[] dirs)
    {
        if(dirs==null)return EMPTY_IDS;
        if(dirs.length<=0)return EMPTY_IDS;

        // one "bucket = ?" clause per directory, joined with OR
        StringBuilder sb = new StringBuilder();
        String[] selectionArgs = new String[dirs.length];
        // For dirs {1,2} the selection is "bucket_id = ? OR bucket_id = ?" with args {"1","2"}.
        // No OR follows the last clause.
        for (int i = 0; i < dirs.length; i++) {
            sb.append(MediaStore.Video.Media.BUCKET_ID + " = ?");
            selectionArgs[i] = String.valueOf(dirs[i]);
            if (dirs.length > 1 && i < dirs.length - 1) {
                sb.append(" OR ");
            }
        }
        ContentResolver resolver=context.getContentResolver();
        Cursor cursor=resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media._ID}, sb.toString(), selectionArgs, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if(cursor==null) return EMPTY_IDS;
        // The array is sized from the row count, so the loop reads exactly that many rows.
        long[] ids=new long[cursor.getCount()];
        cursor.moveToFirst();
        int idCol=cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        for (int i = 0; i < ids.length; i++) {
            ids[i] = cursor.getLong(idCol);
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }
    /**
     * 3723000 ms gives "01:02:03". 65000 ms gives "01:05", with the hours field left out. Leftover
     * milliseconds are dropped.
     */
    public static String toFormattedTime(int totalMillis) {
    	String formatted="";
    	try {
            int hours = totalMillis / MilliSeconds.ONE_HOUR;
            totalMillis -= hours * MilliSeconds.ONE_HOUR;
            int minutes = totalMillis / MilliSeconds.ONE_MINUTE;
            totalMillis -= minutes * MilliSeconds.ONE_MINUTE;
            int seconds = totalMillis / MilliSeconds.ONE_SECOND;
            if (hours > 0) {
                formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                formatted = String.format("%02d:%02d", minutes, seconds);
            }
        }catch(Exception e){e.printStackTrace();}
        return formatted;
    }
}
