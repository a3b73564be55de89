package com.xd.sdklib.helper;

import org.json.JSONObject;

/**
 * A way to pay for an order.
 */
public interface IPayChannel {
    void pay(JSONObject order);
}
