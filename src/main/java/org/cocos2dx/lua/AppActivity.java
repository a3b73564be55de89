package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.garrerex.YGFamily.ToLuaFunction;
import com.garrerex.YGFamily.sdk.XdSdk;
import com.xd.xdsdk.XDCore;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: hands itself to the Java bridges that Lua calls.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity activity;

    public static AppActivity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        new ToLuaFunction(this);
        AVOSAppActivity.setAppActivity(this);
        XdSdk.setActivity(this);
    }

    /** Activity results are the SDK's too, such as WeChat's answer to a payment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XDCore.getInstance().onActivityResultData(requestCode, resultCode, data);
    }
}
