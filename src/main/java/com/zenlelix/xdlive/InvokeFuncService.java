package com.zenlelix.xdlive;

import org.json.JSONObject;

/**
 * Routes the host's function calls into the live page, through the one handler the open page
 * registered; with no page ready, a call goes nowhere.
 */
public enum InvokeFuncService {
    INSTANCE;

    public interface FuncHandler {
        void onInvoke(JSONObject params, OnFuncCallbackListener listener);
    }

    public interface OnFuncCallbackListener {
        void onFuncCallback(JSONObject result);
    }

    private FuncHandler handler;

    public synchronized void addFuncHandler(FuncHandler handler) {
        this.handler = handler;
    }

    public synchronized void removeHandler(FuncHandler handler) {
        if (this.handler == handler) this.handler = null;
    }

    public void invoke(JSONObject params, OnFuncCallbackListener listener) {
        FuncHandler h;
        synchronized (this) {
            h = handler;
        }
        if (h != null) h.onInvoke(params, listener);
    }
}
