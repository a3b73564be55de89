/*
 * Wraps the XD platform SDK for the game so that its native code can start the SDK, log users in
 * or out, open the platform page, query login state and start payments. setActivity must come
 * first, since every call that touches the UI and every result sent back goes through the stored
 * activity. Calls that change SDK state are queued on the Android UI thread, while state queries
 * run at once on the calling thread. initSdk registers one listener that turns each SDK result
 * into a fixed integer code and a message string. onActionListener then hands that pair to the
 * native side on the GL thread.
 */
package com.garrerex.YGFamily.sdk;

import android.util.Log;

import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XdSdk {
    private static XDCore platform;
    /**
     * Keeps initSdk to one run per activity; setActivity sets it back to false.
     */
    private static boolean mAlreadyInit;
    /**
     * Used to reach the UI and GL threads and passed to SDK calls that need an activity; null
     * until setActivity runs.
     */
    private static Cocos2dxActivity mActivity;

    /**
     * Clearing the guard here lets a new activity run initSdk again.
     */
    public static void setActivity(Cocos2dxActivity activity) {
        mAlreadyInit = false;
        mActivity = activity;
    }

    /**
     * SDK results come in on SDK threads, so they are posted to the GL thread, where the native
     * callback must run.
     */
    public static void onActionListener(final int code, final String param) {
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeActionCallback(code, param);
            }
        });
    }

    /**
     * Its body comes from a native library; calling it before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void nativeActionCallback(int code, String param);

    public static void testSdk() {
        Log.d("fuck", "olalalala");
    }

    public static void initSdk(final String appId, final String appKey, final String secretKey, final int orientation) {
        if (!mAlreadyInit) {
            // Set before the task is posted, so a second call made while the first is still
            // queued, or after an initialization that failed, does nothing.
            mAlreadyInit = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is registered before initSDK so the init success or failure
                    // result is not missed.
                    XDCore.getInstance().setCallback(new OnResultListener() {
                        @Override
                        public void onResult(Constants result, String msg) {
                            // Codes are a fixed contract with the native side. 24 is never sent,
                            // and any unlisted result goes on with its own code.
                            int code = 0;
                            switch (result) {
                                case XD_ACTION_RET_INIT_SUCCESS: {
                                    code = 0;
                                    break;
                                }
                                case XD_ACTION_RET_INIT_FAIL: {
                                    code = 1;
                                    break;
                                }
                                case XD_ACTION_RET_LOGIN_SUCCESS: {
                                    code = 2;
                                    // On login success the SDK's message is replaced by JSON
                                    // holding the token, e.g. token abc gives {"access_token":
                                    // "abc"}; it is built by string concatenation, so the token is
                                    // inserted without escaping.
                                    msg = "{\"access_token\": \"" + XdSdk.getAccessToken() + "\"}";
                                    break;
                                }
                                case XD_ACTION_RET_LOGIN_TIMEOUT: {
                                    code = 3;
                                    break;
                                }
                                case XD_ACTION_RET_LOGIN_NO_NEED: {
                                    code = 4;
                                    break;
                                }
                                case XD_ACTION_RET_LOGIN_CANCEL: {
                                    code = 5;
                                    break;
                                }
                                case XD_ACTION_RET_LOGIN_FAIL: {
                                    code = 6;
                                    break;
                                }
                                case XD_ACTION_RET_LOGOUT_SUCCESS: {
                                    code = 7;
                                    break;
                                }
                                case XD_ACTION_RET_LOGOUT_FAIL: {
                                    code = 8;
                                    break;
                                }
                                case XD_ACTION_RET_PLATFORM_ENTER: {
                                    code = 9;
                                    break;
                                }
                                case XD_ACTION_RET_PLATFORM_BACK: {
                                    code = 10;
                                    break;
                                }
                                case XD_ACTION_RET_PAUSE_PAGE: {
                                    code = 11;
                                    break;
                                }
                                case XD_ACTION_RET_EXIT_PAGE: {
                                    code = 12;
                                    break;
                                }
                                case XD_ACTION_RET_ANTIADDICTIONQUERY: {
                                    code = 13;
                                    break;
                                }
                                case XD_ACTION_RET_REALNAMEREGISTER: {
                                    code = 14;
                                    break;
                                }
                                case XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS: {
                                    code = 15;
                                    break;
                                }
                                case XD_ACTION_RET_ACCOUNTSWITCH_FAIL: {
                                    code = 16;
                                    break;
                                }
                                case XD_PAYRESULT_SUCCESS: {
                                    code = 17;
                                    break;
                                }
                                case XD_PAYRESULT_FAIL: {
                                    code = 18;
                                    break;
                                }
                                case XD_PAYRESULT_CANCEL: {
                                    code = 19;
                                    break;
                                }
                                case XD_PAYRESULT_NETWORK_ERROR: {
                                    code = 20;
                                    break;
                                }
                                case XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE: {
                                    code = 21;
                                    break;
                                }
                                case XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED: {
                                    code = 22;
                                    break;
                                }
                                case XD_ACTION_RET_LOGIN_GUESTMODE: {
                                    code = 23;
                                    break;
                                }
                                case XD_ACTION_GUEST_BIND_SUCCESS : {
                                    code = 25;
                                    break;
                                }
                                default:
                                    // Uses the code field carried by the SDK's own result value.
                                    code = result.code;
                                    break;
                            }
                            // Every result except login success goes on with the SDK's message
                            // unchanged.
                            XdSdk.onActionListener(code, msg);
                        }
                    });
                    XDCore.getInstance().initSDK(mActivity, appId, orientation);
                    //设置启动VC
                    XDPlatform.getInstance().setHideVC(true);
                    //设置是否启动游客模式
                    XDPlatform.getInstance().setHideGuester(false);
                }
            });
        }
    }

    public static void enableCustomLogin(boolean isEnable) {
        // Passing false does nothing, so custom login cannot be turned off through this method.
        if (isEnable == true) {
            XDCore.getInstance().setCustomLogin();
        }
    }

    public static boolean isHideWX() {
        // Reads and sets a static flag directly, without posting to the UI thread.
        return XDPlatform.hideWX;
    }

    public static void hideWX() {
        XDPlatform.hideWX = true;
    }

    public static boolean isHideGuest() {
        return XDPlatform.getInstance().isHideGuester();
    }

    public static void hideGuest() {
        // Set once on the calling thread, then queued again on the UI thread, so it runs after an
        // initSdk task still in the queue and is not undone by that task's setHideGuester(false).
        XDPlatform.getInstance().setHideGuester(true);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDPlatform.getInstance().setHideGuester(true);
            }
        });
    }

    public static void login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The outcome arrives later through the listener set in initSdk, not as a return
                // value; the same holds for the other login, logout and platform calls.
                XDCore.getInstance().Login(mActivity, 0);
            }
        });
    }

    public static void loginWithGuester() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDCore.getInstance().loginWithGuester();
            }
        });
    }

    public static void loginWithQQ() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDCore.getInstance().loginWithQQ();
            }
        });
    }

    public static void loginWithWX() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDCore.getInstance().loginWithWX(mActivity);
            }
        });
    }

    public static void loginWithXD() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDCore.getInstance().loginWithXD();
            }
        });
    }

    public static void logout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDCore.getInstance().logout(mActivity, 0);
            }
        });
    }

    public static void enterPlatform() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                XDCore.getInstance().enterPlatform(mActivity);
            }
        });
    }

    /**
     * These queries run at once on the caller's thread and read the SDK's current state.
     */
    public static boolean isLogined() {
        return XDCore.getInstance().isLogined();
    }

    public static boolean isBinded() {
        return XDCore.getInstance().isBinded();
    }

    public static boolean isGuester() {
        return XDUser.getUser().isGuester();
    }

    public static String getUserId() {
        return XDCore.getInstance().getUserId();
    }

    /**
     * Also used by the listener to build the login success message.
     */
    public static String getAccessToken() {
        return XDCore.getInstance().getAccessToken();
    }

    public static String getOrderId() {
        return XDCore.getInstance().getOrderId();
    }

    /**
     * Queued on the UI thread; the payment result comes back through the initSdk listener as codes
     * 17 to 22.
     */
    public static void payForProduct(final String orderId, final String productId, final String productName, final int productPrice, final int productCount, final String sid, final String roleId, final String ext) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> info = new HashMap<String, String>();
                // The price comes in whole units and the SDK receives it in cents, e.g.
                // productPrice 6 is sent as "600".
                int productPrice_cent = productPrice * 100;
                info.put("OrderId", orderId);
                info.put("Product_Id", productId);
                info.put("Product_Name", productName);
                // Every field goes into the SDK as a string under these exact keys.
                info.put("Product_Count", String.valueOf(productCount));
                info.put("Product_Price", String.valueOf(productPrice_cent));
                info.put("Sid", sid);
                info.put("Role_Id", roleId);
                info.put("EXT", ext);

                XDCore.getInstance().payForProduct(mActivity, info);
            }
        });
    }
}
