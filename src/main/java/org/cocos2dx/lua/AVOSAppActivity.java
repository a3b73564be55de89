/*
 * Bridges Lua and the instant-messaging client, passing Lua callbacks as integer function ids.
 * Login, joining a square and its reserve-message id go through the ClientManager and SquareChat
 * singletons. The static fields hold the offline, pause and resume handler ids for later use. Call
 * setClientEventHandler before createClientEventhandle, so the stored ids are the ones handed to
 * ClientManager.
 */
package org.cocos2dx.lua;

import android.app.Application;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.garrerex.YGFamily.ClientManager;
import com.garrerex.YGFamily.SquareChat;
import com.garrerex.YGFamily.ToLuaFunction;

/**
 * avos的app类
 */
public class AVOSAppActivity extends Application
{
	
	@Override
    public void onCreate()
    {
        super.onCreate();
    }
	
	private static AppActivity appActivity;
    /**
     * These ids stay 0 until setClientEventHandler stores the ids from Lua.
     */
    private static int offlineFuncId = 0;
    private static int pauseFuncId = 0;
    private static int resumedFuncId =0;
    
    /**
     * 存储app传递过来的appactivity实例
     */
    public static void setAppActivity(AppActivity appActivity)
    {
    	AVOSAppActivity.appActivity = appActivity;
    }
    
    /**
     * 获取appactivity的实例
     */
    public static AppActivity getAppActivity()
    {
    	return appActivity;
    }
    
    public static void open(final String clientid, final int loginsuccesscallback)
    {
    	// The Lua callback runs only when open succeeds, and it receives clientid. On failure
    	// filterException prints the trace and Lua is never called.
    	ClientManager.getInstance().open(clientid, new AVIMClientCallback() {
    		@Override
    		public void done(AVIMClient client, AVIMException e) {
    			if (filterException(e)) {
    				ToLuaFunction.callLua(loginsuccesscallback, clientid);
    			}
    		}
    	});
    }
    
    public static void createClientEventhandle()
    {
    	// If setClientEventHandler has not been called, ClientManager receives 0 for all three
    	// ids.
    	ClientManager.getInstance().setClientEventHandler(offlineFuncId, pauseFuncId, resumedFuncId);
    }

    
    public static void joinSquare(final String conversationid, final int joinsuccesscallback)
    {
    	// The conversation id is stored on the singleton before the square is fetched and joined.
    	SquareChat.getInstance().setConversationId(conversationid);
    	SquareChat.getInstance().getSquare();
    	SquareChat.getInstance().joinSquare(new AVIMConversationCallback() {
    		@Override
    		public void done(AVIMException e) {
    			// This runs whether or not e is null, so Lua gets conversationid even when joining
    			// fails.
    			ToLuaFunction.callLua(joinsuccesscallback, conversationid);
    		}
    	});
    }
    
    public static void existSquare(int quitSuccessCallBack)
    {
    	ToLuaFunction.exitChatroom(quitSuccessCallBack);
    }
    
    public static void setReserveFunc(int reservefuncid)
    {
    	SquareChat.getInstance().setReserveMessageFunctionId(reservefuncid);
    }
    
    public static int getReserveFunc()
    {
    	return SquareChat.getInstance().getReserveMessageFunctionId();
    }
    
    public static void setClientEventHandler(int offlinefuncid,int pausefuncid, int resumefuncid)
    {
    	AVOSAppActivity.offlineFuncId =offlinefuncid;
    	AVOSAppActivity.pauseFuncId=pausefuncid;
    	AVOSAppActivity.resumedFuncId =resumefuncid;
    }
    
    /**
     * 有异常时打印堆栈并返回false，无异常返回true
     */
    protected static boolean filterException(Exception e)
    {
		// For example, a null e returns true, while any exception returns false after its trace is
		// printed.
		if (e != null)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
