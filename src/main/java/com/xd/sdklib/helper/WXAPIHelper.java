/*
 * Keeps one lazily created shared helper holding the WeChat API object, which init builds and
 * registers for an app id.
 */
package com.xd.sdklib.helper;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {
	public static WXAPIHelper instance;
	public  IWXAPI wxApi;

	public static WXAPIHelper getInstance(){
		if(instance==null){
			instance=new WXAPIHelper();
		}
		return instance;
	} 
	
	/**
	 * Yields null until init has run on the shared instance.
	 */
	public static IWXAPI getWxApi(){
		return getInstance().wxApi;
	}

	public void init(Context ctx,String wx_appid){
	      wxApi = WXAPIFactory.createWXAPI(ctx, wx_appid, false);  
	      wxApi.registerApp(wx_appid);
	}
	
}
