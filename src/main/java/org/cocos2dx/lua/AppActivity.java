package org.cocos2dx.lua;

import android.os.Bundle;

import com.garrerex.YGFamily.ToLuaFunction;
import com.garrerex.YGFamily.sdk.XdSdk;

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
}
