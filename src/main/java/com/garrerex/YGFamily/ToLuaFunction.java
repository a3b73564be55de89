/*
 * Connects Lua game code to Android device and package information, to the AVOSCloud chat SDK and
 * to the photo gallery, through static methods that Lua calls. Chat requests go through the
 * SquareChat singleton and finish asynchronously. Their callbacks pass each result through
 * filterException and then hand it to Lua with callLua, which runs the Lua function on the GL
 * thread. The static context is set only by the constructor, so an instance must exist before
 * init, callLua or saveToGallery run.
 */
package com.garrerex.YGFamily;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ToLuaFunction {

	/**
	 * Shared by every static method here and replaced each time the constructor runs.
	 */
	private static AppActivity context;
	
	public ToLuaFunction(AppActivity app){
		context = app;
	}
	
	public static AppActivity getContext(){
		return context;
	}
	
	/**
	 * Calls a Lua function on the GL thread, where the Lua bridge must be called.
	 */
	public static void callLua(final int luaFunctionId, final String... params) {
		context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithStrings(luaFunctionId, params);
			}
		});
	}

	public static void init(String appId, String appKey) {
		AVOSCloud.initialize(context, appId, appKey);
	}
	
	public static void setSquareChatHistoryMessageCount(int count) {
		SquareChat.getInstance().setHistoryMessageCount(count);
	}

	/**
	 * Hands the conversation's newest messages to Lua, newest first, one JSON object
	 * {"from", "text"} each.
	 */
	public static void fetchMessage(String conversationID, final int FetchCallBackFuc) {
		SquareChat.getInstance().fetchMessage(conversationID, new AVIMMessagesQueryCallback() {
			@Override
			public void done(List<AVIMMessage> messages, AVIMException e) {
				// On an error the stack trace is printed and the Lua callback is never called; an
				// empty result still calls it, with no arguments.
				if (!filterException(e)) {
					return;
				}
				String[] params = new String[messages.size()];
				for (int i = 0; i < params.length; i++) {
					params[i] = toJson((AVIMTextMessage) messages.get(i));
				}
				callLua(FetchCallBackFuc, params);
			}
		});
	}

	/** A text message as Lua gets it: {"from", "text"}. */
	static String toJson(AVIMTextMessage m) {
		try {
			return new JSONObject().put("from", m.getFrom()).put("text", m.getText()).toString();
		} catch (JSONException je) {
			// JSONException is checked, so it is wrapped in an unchecked exception to keep the
			// callback's signature.
			throw new IllegalStateException(je);
		}
	}

	public static void exitChatroom(final int quitSquareChatCallBackFunction) {
		SquareChat.getInstance().quitSquareChat(new AVIMConversationCallback() {
			@Override
			public void done(AVIMException e) {
				if (filterException(e)) {
					callLua(quitSquareChatCallBackFunction);
				}
			}
		});
	}
	
	public static String getPackName() {
		return AppActivity.getActivity().getPackageName();
	}

	public static String getAppVersion() {
		PackageManager manager = AppActivity.getActivity().getPackageManager();
		String version = null;
		try {
			// getPackageInfo是获得包的一些信息包含版本
			PackageInfo info = manager.getPackageInfo(getPackName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package gives an empty string rather than null, so Lua always gets a
			// string.
			version = "";
		}
		// 返回版本号
		return version;
	}

	/**
	 * Maps the default locale to a game language key, for example zh_CN and zh_SG give "zhcn",
	 * zh_TW or zh_HK give "zhtw", en_US gives "enus", and fr_FR falls back to "zhcn".
	 */
	public static String getCurrentLanguage() {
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
		return Locale.getDefault().getCountry();
	}

	/**
	 * Returns true when there is no error, so callers go on only on true; on an error it prints
	 * the stack trace and returns false.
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
	 * Returns null if either is missing, or if the last '.' comes before the last '/', as in
	 * "/a.b/c", whose file has no extension.
	 */
	public static String getFileName(String pathandname){

        int start=pathandname.lastIndexOf("/");
        int end=pathandname.lastIndexOf(".");
        if(start!=-1 && end>start){
            return pathandname.substring(start+1,end);
        }else{
            return null;
        }

    }

	public static void saveToGallery(String path){
		// The title may be null when the path has no '/' or no extension.
		String photoname = getFileName(path);
		try {
			 MediaStore.Images.Media.insertImage(context.getContentResolver(),path, photoname, null);
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
		}
		//更新图库
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+path)));
	}
}
