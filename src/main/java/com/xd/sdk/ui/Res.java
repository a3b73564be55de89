package com.xd.sdk.ui;

import android.content.Context;

import com.xd.sdklib.helper.XDViewCore;

/**
 * Resource ids looked up by name in the app's package; without a Context, the SDK's own context is used.
 */
public class Res {
    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int style(String name) {
        return get(XDViewCore.context_, name, "style");
    }

    public static int drawable(String name) {
        return get(XDViewCore.context_, name, "drawable");
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
