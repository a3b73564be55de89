package com.xd.sdklib.helper;

import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays through WeChat: the order is created on the server and charged through Ping++.
 */
public class WeChat implements IPayChannel {
    @Override
    public void pay(JSONObject order) {
        try {
            XDPlatform.getInstance().PayForAlipay(new JSONObject(order.toString()).put("paymentType", "pingpp"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
