/*
 * Holds the storage folder path, the preference store and the static slot list that the gallery
 * reads. Each saved GIF occupies a numbered slot. The preference "TotalCount_gif" holds how many
 * slots exist, and "save_gif<i>" is above zero while slot i is present. A present slot's files are
 * mygif<i>.gif and thumb<i>.jpg under OUT_FOLDER_PATH.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

public class Utils {

	public static final String OUT_FOLDER_PATH = "/sdcard/video_to_gif";	
	public static String GIF_NAME = "mygif";
	public static String MY_PREFS_NAME = "MickeyGIF";
	
	/**
	 * Filled in place by getVideoList and returned by reference, so every holder of this list sees
	 * each refill.
	 */
	static ArrayList<Integer> m_VideoList = new ArrayList<Integer>();

	public static void initWorkspace() {
		
		File dumpFolder = new File(OUT_FOLDER_PATH);
		if (!dumpFolder.exists()) {
			dumpFolder.mkdirs();
		}
	}


	public static void putIntValue(Activity act, String strKey, int nValue) {
		SharedPreferences.Editor editor = act.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(strKey, nValue);
		editor.commit();
	}
	
	public static void putStringValue(Activity act, String strKey, String strValue) {
		SharedPreferences.Editor editor = act.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(strKey, strValue);
		editor.commit();
	}
	
	/**
	 * A missing key reads as 0, which getVideoList treats as an absent slot.
	 */
	public static int getIntValue(Activity act, String strKey) {		
		SharedPreferences prefs = act.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(strKey, 0);
	}
	
	public static String getStringValue(Activity act, String strKey) {		
		SharedPreferences prefs = act.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(strKey, "");
	}
	
	public static ArrayList<Integer> getVideoList(Activity act)
	{
		m_VideoList.clear();
		int nCount = getIntValue(act, "TotalCount_gif");
		
		// Adds the slot number i, not the stored value. With a count of 3 and stored values 1, 0
		// and 2, the list becomes [0, 2].
		for (int i=0; i<nCount; i++)
		{
			int nIndex = getIntValue(act, "save_gif"+String.valueOf(i));
			if(nIndex > 0)
				m_VideoList.add(i);
		}
		return m_VideoList;
	}

	public static void removeVideo(Activity act, int nIndex)
	{
		// The flag is cleared first, so the next getVideoList hides the slot even if deleting a
		// file fails.
		putIntValue(act, "save_gif"+nIndex, 0);		
		String strVideoNewName = OUT_FOLDER_PATH + String.format("/%s%d.gif", GIF_NAME, nIndex);
		String strThumb = OUT_FOLDER_PATH + String.format("/thumb%d.jpg", nIndex);
		
		File removeFile = new File(strVideoNewName);
		if(removeFile.exists())
		{
			removeFile.delete();			
		}
		removeFile = new File(strThumb);
		if(removeFile.exists())
		{
			removeFile.delete();			
		}
	}
	
}
