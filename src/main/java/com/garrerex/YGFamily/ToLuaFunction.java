package com.garrerex.YGFamily;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.Locale;

import org.cocos2dx.lua.AppActivity;

/**
 * Static bridge reached from the Lua side; every member is static, so the constructor only records
 * the activity that saveToGallery uses.
 */
public class ToLuaFunction {

	private static AppActivity context;
	
	public ToLuaFunction(AppActivity app){
		// Overwrites the shared static on each construction, so the last AppActivity built wins.
		context = app;
	}
	
	public static AppActivity getContext(){
		return context;
	}
	
	public static void init(String appId, String appKey) {

	}
	
	public static void setSquareChatHistoryMessageCount(int count) {

	}
	public static void fetchMessage(String conversationID, int FetchCallBackFuc) {

	}
	public static void exitChatroom(int quitSquareChatCallBackFunction) {

	}
	
	public static String getPackName() {
		String packName = AppActivity.getActivity().getPackageName();
		return packName;
	}

	public static String getAppVersion() {
		PackageManager manager = AppActivity.getActivity().getPackageManager();
		String version = null;
		// Falls back to an empty string, never null, when the package lookup fails.
		try {
			// getPackageInfo是获得包的一些信息包含版本
			PackageInfo info = manager.getPackageInfo(getPackName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "";
		}
		// 返回版本号
		return version;
	}

	public static String getCurrentLanguage() {
		String strLanguage = Locale.getDefault().getLanguage();
		String strCountry = Locale.getDefault().getCountry();

		// Any Chinese locale other than CN or SG maps to "zhtw"; non-Chinese, non-English locales
		// fall back to "zhcn".
		if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
			if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())
					|| Locale.getDefault().getCountry().toLowerCase().equals("sg")) {
				return "zhcn";
			}

			return "zhtw";
		}
		if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			return "enus";
		}

		return "zhcn";
	}

	public static String getCurrentCountry() {
		String strCountry = Locale.getDefault().getCountry();

		return strCountry;
	}

	/**
	 * Returns true only when there is no exception; a non-null one is logged and reported as
	 * false.
	 */
	public static boolean filterException(Exception pE) {
		if (pE != null) { // 有异常。
			pE.printStackTrace();
			return false;
		} else { // 无异常。
			return true;
		}
	}

	/**
	 * Takes the text between the last '/' and the last '.', e.g. "/a/b/pic.png" gives "pic".
	 * Returns null if either is missing; if the last '.' comes before the last '/', as in
	 * "/a.b/c", substring throws.
	 */
	public static String getFileName(String pathandname){

        int start=pathandname.lastIndexOf("/");
        int end=pathandname.lastIndexOf(".");
        if(start!=-1 && end!=-1){
            return pathandname.substring(start+1,end);
        }else{
            return null;
        }

    }

	public static void saveToGallery(String path){
		String photoname = getFileName(path);
		try {
			 // Copies the image into the media store under the derived name; a missing file is
			 // only logged.
			 MediaStore.Images.Media.insertImage(context.getContentResolver(),path, photoname, null);
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
		}
		//更新图库
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+path)));
	}
}
