package com.xd.sdklib.helper;

import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays through Alipay: the order is created on the server, signed and handed to Alipay.
 */
public class Alipay implements IPayChannel {
    @Override
    public void pay(JSONObject order) {
        try {
            XDPlatform.getInstance().PayForAlipay(new JSONObject(order.toString()).put("paymentType", "alipay"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
