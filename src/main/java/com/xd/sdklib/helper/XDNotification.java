package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The callbacks of the SDK's server requests.
 */
public class XDNotification {
    public interface Logout {
        void done();
    }

    public interface OrderHistory {
        void loaded(JSONArray orders);
    }

    public interface CheckUserPlayed {
        void loaded(JSONObject isPlayed, JSONObject liquan);
    }

    public interface CreateOrder {
        void loaded(JSONObject orderInfo);
    }

    public interface SignOrder {
        void loaded(JSONObject signOrder);
    }

    public interface CheckSign {
        void loaded(JSONObject isSign);
    }

    /** The voucher payment's answer, or null when it failed. */
    public interface LiquanPay {
        void loaded(JSONObject result);
    }
}
