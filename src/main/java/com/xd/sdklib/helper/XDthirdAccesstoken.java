/*
 * Keeps one refresh token string under the key "Token" in private shared preferences and, when one
 * is stored, passes it to XDLoginService for checking. Setting a token always clears the old one
 * first, and an empty string stands for no token.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class XDthirdAccesstoken {
	private Context context = null;
	private static final String PREFS_NAME = "XDthirdAccesstoken";
	
	public XDthirdAccesstoken(Context c) {
		context = c;
	}
	public void setWXRefreshToken(String refreshToken){
		cleanToken();
		// An empty argument leaves the store cleared; a null one throws from isEmpty after the
		// clear.
		if(! refreshToken.isEmpty()) {
			setToken(refreshToken);
		}
		
	}

	public boolean isTokenValidate() {
		// Valid here only means non-empty; nothing checks the token itself.
		return !getToken().isEmpty();
	}
	
	public void check() {
		if (isTokenValidate()) {
			checkWX(getToken());
		}
	}
	
	public void cleanToken() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Writes an empty string rather than removing the key, and getToken reads that the same as
		// a missing key.
		editor.putString("Token", "");
		editor.commit();
	}
	
	private void checkWX(String refreshToken) {
		XDLoginService service = new XDLoginService();
		service.checkWXRefreshToken(refreshToken);
	}
		
	private void setToken(String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", token);
		editor.commit();
	}
	private String getToken() {
		 return context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE).getString("Token", "");
	}

}
