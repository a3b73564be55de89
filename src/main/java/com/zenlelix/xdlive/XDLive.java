/*
 * Opens and closes a live-stream dialog over an Activity and forwards its open and close events to
 * one static callback. Both openXDLive forms need a logged-in platform user. They pass the app id
 * and the current access token to the dialog, and the three-argument form also passes a non-empty
 * url. The static homeFragment field tracks the dialog on screen and is cleared by closeXDLive or
 * when that same dialog reports closing. invokeFunc passes a JSON request to InvokeFuncService and
 * relays the reply to the listener.
 */
package com.zenlelix.xdlive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONObject;

public class XDLive {
	private static XDLiveCallback callback;

	public XDLive() {
	}

	/**
	 * Only one callback is kept: a later call replaces it, and null stops the forwarding.
	 */
	public static void setCallback(XDLiveCallback callback) {
		XDLive.callback = callback;
	}

	private static HomeFragment homeFragment;

	public static void openXDLive(Context context,String app_id) {

		// Only one live dialog is kept: any open one is dismissed before a new one is made, also
		// one whose dialog is not made yet.
		if (homeFragment != null) {
			homeFragment.dismiss();
		}
		if (XDPlatform.isLoggedIn()) {
			// The final local copy lets the close callback tell whether it still belongs to the
			// current dialog.
			final HomeFragment fragment = new HomeFragment();
			homeFragment = fragment;
			homeFragment.setXDLiveCallBack(new XDLiveCallback() {
				@Override
				public void onXDLiveOpen() {
					if (callback != null) {
						callback.onXDLiveOpen();
					}
				}

				@Override
				public void onXDLiveClosed() {
					if (callback != null) {
						callback.onXDLiveClosed();
					}
					// A dialog dismissed by a later open call can report closing after the newer
					// one is stored, and this check keeps that late event from clearing the newer
					// reference.
					if (homeFragment == fragment) {
						homeFragment = null;
					}
				}
			});
			Bundle args = new Bundle();
			args.putString("app_id", app_id);
			args.putString("token", XDCore.getInstance().getAccessToken());
			homeFragment.setArguments(args);
			// The context must be an Activity; any other Context type makes this cast throw
			// ClassCastException.
			homeFragment.show(((Activity) context).getFragmentManager(), "home");
		} else {
			// When nobody is logged in, no dialog opens, and any earlier one was already dismissed
			// above.
			Log.e(XDLive.class.getSimpleName(), "Zenlelix Live can not be used without xdsdk logged in");
		}
	}

	public static void openXDLive(Context context, String appId, String url) {
		if (homeFragment != null) {
			homeFragment.dismiss();
		}
		if (XDPlatform.isLoggedIn()) {
			final HomeFragment fragment = new HomeFragment();
			homeFragment = fragment;
			homeFragment.setXDLiveCallBack(new XDLiveCallback() {
				@Override
				public void onXDLiveOpen() {
					if (callback != null) {
						callback.onXDLiveOpen();
					}
				}

				@Override
				public void onXDLiveClosed() {
					if (callback != null) {
						callback.onXDLiveClosed();
					}
					if (homeFragment == fragment) {
						homeFragment = null;
					}
				}
			});
			Bundle args = new Bundle();
			args.putString("app_id", appId);
			args.putString("token", XDCore.getInstance().getAccessToken());
			// A null or empty url leaves the key out, so the dialog gets the same arguments as the
			// two-argument form.
			if (url != null && url.length() > 0) {
				args.putString("url", url);
			}
			homeFragment.setArguments(args);
			homeFragment.show(((Activity) context).getFragmentManager(), "home");
		} else {
			Log.e(XDLive.class.getSimpleName(), "Zenlelix Live can not be used without xdsdk logged in");
		}
	}

	/**
	 * Clearing the field here means a later close event from this dialog finds null and leaves the
	 * field unchanged.
	 */
	public static void closeXDLive() {
		if (homeFragment != null) {
			homeFragment.dismiss();
			homeFragment = null;
		}
	}

	public static void invokeFunc(JSONObject param, final FuncResultListener listener) {
		InvokeFuncService.INSTANCE.invoke(param, new InvokeFuncService.OnFuncCallbackListener() {
			@Override
			public void onFuncCallback(JSONObject param) {
				// The listener is first used when the reply arrives, so a null listener fails then
				// and not when invokeFunc is called.
				listener.onResult(param);
			}
		});
	}

	/**
	 * XDLive直播事件回调
	 */
	public interface XDLiveCallback {
		// 打开回调
		public void onXDLiveOpen();
		//关闭回调
		public void onXDLiveClosed();
	}

	/**
	 * 直播内部事件回调
	 */
	public interface FuncResultListener {
		public void onResult(JSONObject result);
	}
}
