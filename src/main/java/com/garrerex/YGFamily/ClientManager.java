/*
 * Keeps one LeanCloud instant-messaging client for the signed-in member and relays its connection
 * events to Lua. open creates and opens the client for a member id. It then installs this class's
 * event handler and SquareChat's message handler globally, and SquareChat later reaches the same
 * client through getClient. Lua sets its callback ids with setClientEventHandler, either before or
 * after open. Each event is then posted to the GL thread as a single code string: "30001" for
 * offline, "30002" for paused and "30003" for resumed.
 */
package com.garrerex.YGFamily;

import android.text.TextUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMClientEventHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class ClientManager {
  /**
   * Created on first use by getInstance.
   */
  private static ClientManager sClientManager = null;
  /**
   * Set by open before the connection result is known, so getClientId returns it even if opening
   * fails.
   */
  private String clientId = null;
  private AVIMClient avimClient = null;
 
  
  /**
   * synchronized, so concurrent first calls still share one instance.
   */
  public static synchronized ClientManager getInstance() {
    if (sClientManager == null)
      sClientManager = new ClientManager();
    return sClientManager;
  }
  
  
  /**
   * The event handler is set globally on AVIMClient, so it serves every client, not only this one;
   * so is the square's message handler.
   */
  public void open(String memberId, AVIMClientCallback callback) {
    this.clientId = memberId;
    this.avimClient = AVIMClient.getInstance(clientId);
    // Opening is asynchronous, and its outcome reaches only the caller's callback.
    this.avimClient.open(callback);
    // Both handlers are set again on every open, replacing any earlier ones.
    AVIMClient.setClientEventHandler(clientEventHandler);
    AVIMMessageManager.registerDefaultMessageHandler(SquareChat.getInstance().messageHandler);
  }
  
  public AVIMClient getClient(){
	    return avimClient;
	  }
  
  private ClientManager() {
  }
  
  public String getClientId() {
    if(TextUtils.isEmpty(clientId)) {
      throw new IllegalStateException("Please call AVImClientManager.open first");
    }
    return clientId;
  }
  
  /**
   * Each id names a Lua function, and 0 turns off the call for that event.
   */
  public void setClientEventHandler(int onOfflinefunctionid,int onConnectionPausedfunctionid,int onConnectionResumefunctionid){
	  offlineFunc = onOfflinefunctionid;
	  connectPauseFunc = onConnectionPausedfunctionid;
	  connectResumeFunc = onConnectionResumefunctionid;
  }
  
  private int offlineFunc;
  private int connectPauseFunc;
  private int connectResumeFunc;
  
  /**
   * The ids are read when each event fires, so updating them takes effect without reopening the
   * client.
   */
  private AVIMClientEventHandler clientEventHandler = new AVIMClientEventHandler() {
	  
	  /**
	     * 断开与 LeanCloud 连接后的回调接口
	     */
    public void onConnectionPaused(AVIMClient client) {
    	if(connectPauseFunc != 0){
    		final AppActivity context = ToLuaFunction.getContext();
    		
    		// The Lua call is posted to the cocos2d-x GL thread instead of running on the SDK's
    		// callback thread.
    		context.runOnGLThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				List<String> params = new ArrayList<String>();
    				params.add("30002");
    				
    				// Lua receives one string argument, the event code.
    				Cocos2dxLuaJavaBridge.callLuaFunctionWithStrings(connectPauseFunc, params.toArray(new String[params.size()]));
    			}
    		});
    	}
    }

    /**
     * 重新与 LeanCloud 建立连接后的回调接口
     */
    public void onConnectionResume(AVIMClient client) {
    	if(connectResumeFunc != 0) {
    		final AppActivity context = ToLuaFunction.getContext();
    		context.runOnGLThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				List<String> params = new ArrayList<String>();
    				params.add("30003");
    				Cocos2dxLuaJavaBridge.callLuaFunctionWithStrings(connectResumeFunc, params.toArray(new String[params.size()]));
    			}
    		});
    	}
    }

    // The SDK's code is not passed on; Lua always receives "30001".
    public void onClientOffline(AVIMClient client, int code) {
    	if (offlineFunc != 0) {
    		final AppActivity context = ToLuaFunction.getContext();
    		context.runOnGLThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				List<String> params = new ArrayList<String>();
    				params.add("30001");
    				Cocos2dxLuaJavaBridge.callLuaFunctionWithStrings(offlineFunc, params.toArray(new String[params.size()]));
    			}
    		});
    	}
    }

  };
}
