/*
 * Shows a full-screen dialog that hosts a web page with a JavaScript bridge, forced to landscape
 * while it is open. onCreateView builds the view tree and reads the arguments, and onViewCreated
 * wires the listeners, registers the bridge handlers in initWebView, loads the home URL and
 * registers a battery and connectivity receiver. Bridge handlers and web clients never touch views
 * directly: they post message codes to HomeHandler, which shows or hides the close button, loading
 * spinner and error panel on the main thread. The handler, the receiver and the function handler
 * each hold the fragment only weakly. onDestroy undoes the registrations, drops pending messages
 * and destroys the WebView.
 */
package com.zenlelix.xdlive.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.xdsdk.XDCore;
import com.zenlelix.xdlive.InvokeFuncService;
import com.zenlelix.xdlive.Utils;
import com.zenlelix.xdlive.XDLive;
import com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends DialogFragment {
    /**
     * Base of every page load; getUrlExtra's result is appended to it, and isHomePageLoaded
     * compares the current page's scheme, host and port against it.
     */
    private static final String HOME_PAGE_URL = "https://live.example/";

    /**
     * Bridge-capable WebView that fills the dialog; it is nulled in onDestroy, so code that runs
     * later must check it first.
     */
    private JavaScriptBridgeWebView webview;
    private ImageButton closeButton;
    private ProgressBar loading;
    private LinearLayout errorContainer;
    private ImageView errorImage;
    private TextView errorMessage;
    private Button refreshButton;

    /**
     * Holds the full-screen custom view that onShowCustomView supplies, and is shown only while
     * the WebView is hidden.
     */
    private FrameLayout videoContainer;
    private RelativeLayout content;

    /**
     * Overwritten from the arguments in onCreateView, so this empty default is only seen before
     * that runs.
     */
    private String appID = "";
    private String token;
    private String url;
    /**
     * Set by the page's loadComplete call and never reset here, so once the page reports
     * completion later load errors no longer show the error panel.
     */
    private boolean loadCompleted = false;

    /**
     * Created in onViewCreated, so bridge callbacks that arrive before then skip their
     * null-checked posts.
     */
    private HomeHandler handler;
    private DeviceStatusReceiver receiver;
    /**
     * Registered with InvokeFuncService on every loadComplete, and removed in onDestroy.
     */
    private InvokeFuncService.FuncHandler funcHandler;
    private XDLive.XDLiveCallback xdLiveCallback;

    /**
     * Request code passed to startActivityForResult when the image chooser opens.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Close button size in dp, converted to pixels through Utils.dip2px.
     */
    private static final int CLOSE_BUTTON_HEIGHT = 20;
    private static final int CLOSE_BUTTON_WIDTH = 20;

    /**
     * Message codes read by HomeHandler.handleMessage. Every value is distinct, because the switch
     * would match only one constant per value.
     */
    private static final int BLANK = 32;
    private static final int HIDE_CLOSE = 16;
    private static final int SHOW_CLOSE = 17;
    private static final int HIDE_LOADING = 18;
    private static final int SHOW_LOADING = 19;
    private static final int HIDE_ERROR = 20;
    private static final int SHOW_ERROR = 21;
    private static final int REFRESH = 33;

    /**
     * Set only when onViewCreated changed the orientation, so onDestroyView puts back the
     * activity's own orientation only in that case.
     */
    private boolean needAdjustOrientation = false;
    private int activityOrientation;
    /**
     * Single-Uri callback saved by the openFileChooser overloads. uploadMessageAboveL saves the
     * Uri-array callback from onShowFileChooser.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Builds every view in code with no layout resource. The children of content are added bottom
     * to top: WebView, video container, spinner, error panel, close button. A RelativeLayout draws
     * later children above earlier ones, so the close button always stays on top.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //=========================
        // setup containers layout
        //=========================
        content = new RelativeLayout(getActivity());
        // The dark background on both content and the WebView means no white flash shows before
        // the page paints.
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        content.setLayoutParams(contentLayoutParams);
        content.setBackgroundColor(Color.rgb(51, 51, 51));

        //=================
        // setup web layout
        //=================
        webview = new JavaScriptBridgeWebView(getActivity());
        RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webview.setLayoutParams(webviewLayoutParams);
        webview.setBackgroundColor(Color.rgb(51, 51, 51));
        // The WebView must go in first so that every overlay added after it draws above the page.
        content.addView(webview);

        //=====================
        // setup video container layout
        //=====================

        videoContainer = new FrameLayout(getActivity());
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        videoContainer.setLayoutParams(videoLayoutParams);
        // Starts visible here but is set to GONE at the end of onCreateView, after all the views
        // exist.
        content.addView(videoContainer);

        //=====================
        // setup loading layout
        //=====================

        loading = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Centered and left visible, so the spinner shows from the start until the page or the
        // handler hides it.
        loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(loadingLayoutParams);
        loading.setBackgroundColor(Color.TRANSPARENT);

        // add loading container to RelativeLayout content
        content.addView(loading);

        //=====================
        // setup error layout
        //=====================

        errorContainer = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams errorContainerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        errorContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorContainer.setLayoutParams(errorContainerLayoutParams);
        // Vertical and centered horizontally, so the image, message and retry button stack in one
        // centered column.
        errorContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        errorContainer.setOrientation(LinearLayout.VERTICAL);

        // add error image
        errorImage = new ImageView(getActivity());
        LinearLayout.LayoutParams errorImageLayoutParams = new LinearLayout.LayoutParams(
                Utils.dip2px(getActivity(), 108),
                Utils.dip2px(getActivity(), 108)
        );
        errorImageLayoutParams.setMargins(
                0,
                0,
                Utils.dip2px(getActivity(), 10),
                0
        );
        errorImage.setLayoutParams(errorImageLayoutParams);
        errorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        errorImage.setPadding(0, 0, 0, 0);
        // Resolves a drawable id by name through Utils rather than a generated resource constant.
        errorImage.setImageResource(Utils.getDrawable(getActivity(), "xdlive_error"));
        errorContainer.addView(errorImage);

        // add error message

        errorMessage = new TextView(getActivity());
        LinearLayout.LayoutParams errorMessageLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        errorMessageLayoutParams.setMargins(
                0,
                0,
                0,
                Utils.dip2px(getActivity(), 9)
        );
        errorMessage.setLayoutParams(errorMessageLayoutParams);
        // Fixed text shown whenever SHOW_ERROR makes the panel visible.
        errorMessage.setText("数据加载失败，请重试");
        errorMessage.setTextColor(Color.WHITE);
        errorMessage.setTextSize(14);
        errorContainer.addView(errorMessage);

        // Rounded rectangle with matching fill and stroke colors, used as the retry button
        // background.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.rgb(225, 201, 0));
        shape.setStroke(1, Color.rgb(225, 201, 0));
        shape.setCornerRadius(15);
        // add refresh button

        refreshButton = new Button(getActivity());
        LinearLayout.LayoutParams refreshButtonLayoutParams = new LinearLayout.LayoutParams(
                Utils.dip2px(getActivity(), 90),
                Utils.dip2px(getActivity(), 32)
        );
        refreshButton.setLayoutParams(refreshButtonLayoutParams);
        refreshButton.setText("重试");
        refreshButton.setPadding(0, 0, 0, 0);
        refreshButton.setBackground(shape);
        refreshButton.setTextColor(Color.BLACK);
        refreshButton.setGravity(Gravity.CENTER);
        refreshButton.setTextSize(14);
        errorContainer.addView(refreshButton);
        // Hidden until onReceivedError posts SHOW_ERROR, and hidden again by the retry click.
        errorContainer.setVisibility(View.INVISIBLE);

        content.addView(errorContainer);

        // Embedded image data is decoded from Base64 here and turned into the bitmap drawn on the
        // close button, so no drawable resource is needed.
        byte[] bytes = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAMgAAADICAYAAACtWK6eAAAL20lEQVR4Xu3dz+8kRRnH8TeJG374A8Nd4w8UAwYxmmgQgci66OJyNOLBiwcTTEz8Hzx7wYgaL3oQbppsxIVFsiouXESiElcTIVkOnkhAVsBwMbXbvTs7O9/p6u56qp6q+swRq2uqP/W8fHq2e+Z7FbtfNwIPAPcAtwDXAC8Ap4BHgecPOE7/WQl4TuDTwFeBO4GPA28MdX0SeAR4aXvxV239hxuAh4dJ9p3o48CDwIue09DalMCQwMeAnwCfn0jk58B3gNfGcZtA3g88BXw4MtZXgGPAM5HjNUwJlEjgduDXwHsj3/wMcAR4OYwfgVwL/Bm4KXKScdibwGHg9MzjNFwJ5Egg4HgSCPU95/VX4LPhEmwE8lPgm3Nm2BgbruO+DPx+4fE6TAlYJBA+Z/wGuG7h5D8Evh2AfCLBh+6A5F7g6YWL0WFKIGUCdwDhc/JSHONabg5Avg98N8HqdLmVIERNsTqBpZdVu974ewFIuN4K/+SV4vXW0El0uZUiTc0xN4FwWRU6R7gtkeL1bADyH+DdKWYb5lAnSRimpopOIGXnGN/0lQDkdeBd0cuIGygkcTlpVJoELHCElZ0LQP4OhBspqV/64J46Uc23K4FUH8h3zX0mAPlB+Ocso+zVSYyC1bTnE7DqHGO8DwUgnwSeMwxc90kMw+146nuAxxL8U+6+CG8bbxSGT/7h9rrVS53EKtk+57XuHCHV48D9I5Dw/NWfgOsN8xYSw3A7mjoHjvCw4q3A2c2HFcMzVeGxX8uX7pNYptv+3OGy6kTC+xwHJRa+5hEe3L34sOI48IvDk4+HDLNWJzEMt+Gpc3SOt4H7NhvF9vdBQr5C0nCVVXpqRXDs6iDqJJVWUMPLLoZjHxB1koYrrqJTK4pjCoiQVFRJDS61OI4YIELSYOVVcEoucMQCEZIKKqqhJbrBMQeIkDRUgY5PxRWOuUCExHFlNbA0dziWABGSBirR4Sm4xLEUiJA4rLCKl+QWxxogQlJxRTpaumsca4EIiaNKq3Ap7nGkACIkFVamgyVXgSMVECFxUHEVLeHu4ZuAc38OdM4pXvFU7pyDN8fuepp36Vx6Cnhpcv0cF3CE73NcbXjKyXCk7CDj+QqJ4c5XPnV1OCyA6HKr8io2Wn6VOKyACIlRlVU6bbU4LIEISaXVnHjZVeOwBiIkiautsumqx5EDiJBUVtWJltsEjlxAhCRR1VUyTTM4cgIRkkqqe+Uym8KRG4iQrKw+54c3h6MEECFxXuULl9ckjlJAhGRhFTo9rFkcJYEIidNqn7mspnGUBiIkM6vR2fDmcXgAIiTOqj5yOV3g8AJESCKr0smwbnB4AiIkTqp/Yhld4fAGREh8I+kOh0cgOZEcBU75rkk3q+sSh1cguZD8D/iSkEwi7BaHZyBCMlm3WQZ0jcM7ECHJYuDAN+keRw1AhKQMEuEYck/5sz+WW5nj11L0meTCDgrHRiXXAkSdxPL/fi7NLRxbOdcEREhskQjHjnxrAyIkNkiE44BcawQiJGmRCMeePGsFIiRpkAjHRI41AxGSdUiEIyK/2oEIScQm7xiSA0f4Z/NjwMllS/RxVAtAhGReLeXC0cRzbq0AEZI4JMIRl9PFUS0BEZL9my8cM3GE4a0BEZLdRSAcC3C0CkRILi8G4ViIo2UgQnKhKIRjBY7WgfSORDhW4ugBSK9IhCMBjl6A9IZEOBLh6AlIL0iEIyGO3oC0jkQ4EuPoEUirSITDAEevQFpDIhxGOHoG0goS4TDE0TuQ2pEIhzEOAbkQcI0/KSQcGXAIyKWQa0IiHJlwCMjlQdeARDgy4hCQK8P2jEQ4MuMQkN2Be0QiHAVwCMjBoXtCIhyFcAjI/uA9IBGOgjgEZDr8kkiEY3p/zEe0+J301KEFJMeBq1NPvDHf9p9eEA7DsOdMLSBxaeUs2LCiE5lBxqXQ4SgBid/0HEjeHpZzKH5Zs0fqDwXNiExAZoSV6UcQ5q1o3mjhmJdXk7+LNTOC2cNzdJLZi4o4QDgiQtoeog6yILQKO4lwLNtndZCFuYXDaukkwrFik9VBVoRXARLhWLe/6iAr8/PcSYQjweaqgyQI0WEnEY40+6oOkihHT51EOBJuqjpIwjAddBLhSLuf6iCJ8yzZSYTDYDPVQQxCLdBJhMNmH9VBjHIdO8kTgOVzVeF9wvNbR4BThufS7dTqIHZbH24kCohdvllmFhCbmHPfZdclls0+6hLLINfcOMZTEBKDzVQHSRtqjm8f7luxkKTdT3WQhHnm+P56zHKFJCalyDHqIJFBTQzzgkOXW2n28+IsArI+UG84hGT9ngpIogy94hCSRBusDrI8SO84hGT53qqDrMyuFhxCsnKj1UHmB1gbDiGZv8fqIAszqxWHkCzccHWQ+OBy4NAPx8XvR5aRAhIXcw4c4w2+sCL99GjcvpiPEpDpiHPiGB9Zz/E8l+64T++9HjWZyKgEjnFJQhJRwNZD1EEOTrgkDiGxrvzI+QVkd1AecAhJZBFbDhOQK9P1hENILKs/Ym4BuTwkjziEJKKQrYYIyKVkPeMQEisBE/MKyIWAasAhJAWQCEhdOIQkM5LegdTUObZLQ/dJMmDpGUjNONRJMuAIb9ErkBZwCEkGJD0CaQmHkBgj6Q1IiziExBBJT0BaxiEkRkh6AdIDDiExQNIDkJ5wCEliJK0D6RGHkCRE0jKQnnEISSIkrQIRjksFojvuK7C0CCQHjjeBoxX92TMhWYikNSC5cBwGTi/MvNRhQrIg+ZaACMd0AQjJdEaXjWgFiHDEb7yQxGfVxMOKwjFjw4ehQhKZWe0dRDgiN3rHMCGJyK5mIMIRscETQ4RkIqBagQjHehy6mRiRYY1AhCNiY2cOydVJjgEnZ66t6PDagAiHXbnkQBL+vMN9NSGpCYhw2OHIeblVFZJagAiHPQ4h2ZFxDUCEIx8OIdnK2jsQ4ciPQ0g2MvcMRDjK4RCSIQGvQISjPA4hcfrDccLhB0f3SLx1EOHwh6NrJJ6ACIdfHN0i8QJEOPzj6BKJByDCUQ+O7pCUBiIc9eHoCklJIMJRL45ukJQCIhz14+gCSQkgwtEOjuaR5AYiHO3haBpJTiDC0S6OZpHkAiIc7eNoEkkOIMLRD47mkFgDEY7+cDSFxBKIcPSLoxkkVkCEQziaQGIBRDiEYzuBan9SKDUQ4RCOgxKoEklKIMIhHFMJVIckFRDhmCoN/e9VfiZJAUQ4VPxzE6imk6wFIhxzS0Pjq+oka4AIh4p9bQLuO8lSIMKxtjR0fBWdZAkQ4VBxp07AbSeZC0Q4UpeG5nPdSeYACX/45JfAIcM9fRM4DJw2fA9N7TcBd50kFkjA8SvgHYbZCodhuBVN7QpJDBDhqKi6GllqQPIYcK3h+UT9paspIMJhuEOaem8CtwNPlkayD4hwqIJLJ1AcyUFAhKN0aej9xwSKItkFRDhUnN4SKIZkG4hweCsNradoJ9kEEm4CPmG8H28BR4A/GL+Ppm8zgbuAE8A1xqd3D/BUeI8RyIeA54DrDd9Y9zkMw+1o6hyXW68BtwJnRyDPAp8xDFk4DMPtcOocSH4H3B2AfAU4bhiyLqsMw+146hyXW4cDkJ8B3zAKWp3DKFhNez4B607ycADyLyB8Bkn9Cp0jfPB/OvXEmk8JbCRwJ/C40Qf3vwQg54B3Jo5cnSNxoJpubwJWneRVCyDCoWoukYAFknMByD+BjyQ6o/8C9wJ/TDSfplECcxK4Y7jcum7OQXvGnglAfgR8K8GE6hwJQtQUqxNI2UkeCkDC/Y9wH2TNSx/I16SnY1MnkOqD+23jjcLfAl9YuEp1joXB6TDTBNZ2knBv8P4RyAeBcOfwfTOXLBwzA9PwrAksRfLycGX1782HFT8wfMD5aOQpvAocBZ6JHK9hSqBEAp8bvr77nsg3/8fwQO3ZMH77cfcbgIeAr09MFm7MPAi8GPmmGqYESiZwE/BjIDyesu/1i6Guw8OK518HfaPwRuCB4Sd4bh7uUv5tuAx7FHi+5NnqvZXAwgQ+BXwNCB/ibwHeAF4ATgKPAC9tz/t/sMtNE6KD/gkAAAAASUVORK5CYII=", Base64.DEFAULT);

        Bitmap closeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        closeButton = new ImageButton(getActivity());
        // A 20 by 20 dp box with 4 dp padding on each side leaves 20 - 8 = 12 dp for the icon,
        // which FIT_CENTER scales into that space.
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
                Utils.dip2px(getActivity(), CLOSE_BUTTON_WIDTH),
                Utils.dip2px(getActivity(), CLOSE_BUTTON_HEIGHT)
        );
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeButtonLayoutParams.setMargins(
                Utils.dip2px(getActivity(), 26),
                Utils.dip2px(getActivity(), 5),
                0,
                0
        );
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setPadding(
                Utils.dip2px(getActivity(), 4),
                Utils.dip2px(getActivity(), 4),
                Utils.dip2px(getActivity(), 4),
                Utils.dip2px(getActivity(), 4)
        );
        // A null background removes the default button frame. The white color filter then tints
        // every pixel of the bitmap white.
        closeButton.setBackground(null);
        closeButton.setImageBitmap(closeBitmap);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setColorFilter(Color.WHITE);
        content.addView(closeButton);

        //===================================
        // setup parameters
        //===================================

        Bundle bundle = getArguments();

        // Requires getArguments() to be non-null and to carry app_id, token and url; a missing key
        // gives null here.
        appID = bundle.getString("app_id");
        token = bundle.getString("token");
        url = bundle.getString("url");

        // Back key goes first to the WebView's history, one page a press (on its release). back()
        // returns false when there is no page to return to, which leaves the key to the dialog's
        // default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return back();
                }
                return false;
            }
        });
        videoContainer.setVisibility(View.GONE);

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler is built on the thread that runs lifecycle callbacks, so every message it
        // receives changes views on that main thread.
        handler = new HomeHandler(HomeFragment.this);
        receiver = new DeviceStatusReceiver(HomeFragment.this);

        // set screen mode to adjustResize
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // Retry shows the spinner and hides the error panel at once, then reloads the same home
        // URL after 2000 ms through REFRESH.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                handler.sendMessage(handler.obtainMessage(HIDE_ERROR));
                handler.sendMessageDelayed(handler.obtainMessage(REFRESH), 2000);
            }
        });

        //=============================
        // setup webview configuration
        //=============================

        initWebView();

        // Puts an app marker in front of the system user agent and keeps the system string after
        // it.
        webview.getSettings().setUserAgentString("XDLiveAndroid/1.0.2 " + webview.getSettings().getUserAgentString());
        // For example, appID "abc" with an empty url loads the base followed by "abc"; a non-empty
        // url adds the redirect path that getUrlExtra builds.
        webview.loadUrl(String.format("%s%s", HOME_PAGE_URL, getUrlExtra(appID, url)));

        //==================================
        // register device status receiver
        //==================================

        IntentFilter filter = new IntentFilter();
        // Battery-changed is a sticky broadcast, so registering delivers the current one at once
        // and the page gets a status push right after this.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        getActivity().registerReceiver(receiver, filter);

        //=================================
        // force landscape orientation
        //=================================

        int currentOrientation = getActivity().getRequestedOrientation();

        // Only switches when the activity is not already in sensor landscape, and records that it
        // did so for onDestroyView.
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            needAdjustOrientation = true;
            activityOrientation = currentOrientation;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        //==============================
        // create invoke function handler
        //==============================

        funcHandler = new HomeFuncHandler(HomeFragment.this);

    }

    /**
     * Window features are requested before super runs. DialogFragment sets the dialog's content
     * view inside super.onActivityCreated, and requestFeature throws once content has been set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        super.onActivityCreated(savedInstanceState);
        // Open is reported here, once the dialog window is configured; close is reported from
        // onDestroyView.
        if (xdLiveCallback != null) {
            xdLiveCallback.onXDLiveOpen();
        }
    }

    /**
     * The window is sized in onStart because the dialog window exists by then. Match-parent size
     * and a transparent background let content cover the whole screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int width = RelativeLayout.LayoutParams.MATCH_PARENT;
                int height = RelativeLayout.LayoutParams.MATCH_PARENT;
                window.setLayout(width, height);
              window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * Puts back the orientation the activity had before, only when onViewCreated had changed it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (needAdjustOrientation) {
            getActivity().setRequestedOrientation(activityOrientation);
        }
        if (xdLiveCallback != null) {
            xdLiveCallback.onXDLiveClosed();
        }
    }

    /**
     * Teardown order matters. Unregistering and removing the function handler stop new calls,
     * clearing messages keeps a delayed REFRESH or SHOW_CLOSE from reaching a destroyed WebView,
     * and then the WebView is detached, destroyed and dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(receiver);

        InvokeFuncService.INSTANCE.removeHandler(funcHandler);

        // A null token removes every pending message and callback of any code.
        handler.removeCallbacksAndMessages(null);

        if (webview != null) {
            webview.removeAllViews();
            content.removeView(webview);
            webview.setTag(null);
            webview.clearHistory();
            webview.destroy();
            webview = null;
        }

        funcHandler = null;

    }

    /**
     * Must be set before onActivityCreated for the open event to be reported; both lifecycle hooks
     * skip the call when it is null.
     */
    public void setXDLiveCallBack(XDLive.XDLiveCallback xdLiveCallBack) {
        this.xdLiveCallback = xdLiveCallBack;
    }

    /**
     * Bridges calls from InvokeFuncService into the page: params go to the page's invokeFunc
     * handler, and the page's reply, cast to JSONObject, goes back to the listener.
     */
    private static class HomeFuncHandler implements InvokeFuncService.FuncHandler {
        /**
         * Weak, so the handler held by the service does not keep a closed fragment in memory.
         */
        private final WeakReference<HomeFragment> mFragmentWeRef;

        HomeFuncHandler(HomeFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onInvoke(JSONObject params, final InvokeFuncService.OnFuncCallbackListener listener) {

            HomeFragment fragment = mFragmentWeRef.get();
            // When the fragment has been collected the call is dropped, and the listener is never
            // called back.
            if (fragment != null) {
                fragment.webview.callHandler("invokeFunc", params, new JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback() {
                    @Override
                    public void onResult(Object data) {
                        listener.onFuncCallback((JSONObject) data);
                    }
                });
            }
        }
    }

    /**
     * Applies view changes posted by bridge callbacks and web clients. Each message code maps to
     * one visibility change or page load.
     */
    private static class HomeHandler extends Handler {
        private final WeakReference<HomeFragment> mFragmentWeRef;

        HomeHandler(HomeFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has been collected are ignored.
            HomeFragment fragment = mFragmentWeRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case HIDE_CLOSE:
                        fragment.closeButton.setVisibility(View.INVISIBLE);
                        break;
                    case SHOW_CLOSE:
                        fragment.closeButton.setVisibility(View.VISIBLE);
                        break;
                    case HIDE_LOADING:
                        fragment.loading.setVisibility(View.INVISIBLE);
                        break;
                    case SHOW_LOADING:
                        fragment.loading.setVisibility(View.VISIBLE);
                        break;
                    case HIDE_ERROR:
                        fragment.errorContainer.setVisibility(View.INVISIBLE);
                        break;
                    case SHOW_ERROR:
                        fragment.errorContainer.setVisibility(View.VISIBLE);
                        break;
                    // Replaces a failed page with an empty document, so a browser error page never
                    // shows under the error panel.
                    case BLANK:
                        fragment.webview.loadUrl("about:blank");
                        break;
                    // Rebuilds the same home URL from the stored appID and url, so a retry reloads
                    // the entry page rather than the current one.
                    case REFRESH:
                        fragment.webview.loadUrl(String.format("%s%s", HOME_PAGE_URL, getUrlExtra(fragment.appID, fragment.url)));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registers every handler the page can call by name through the bridge, then installs the web
     * and chrome clients. Handlers reply through the callback with a JSON string or object; some
     * reply only on success and some never reply.
     */
    private void initWebView() {

        // supported handlers
        webview.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            // Answers with {"name": [...]} listing the handler names registered at the time of the
            // call, read from the bridge's current list.
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                JSONObject object = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    for (String name : webview.getRegisteredHandlerNameList()) {
                        array.put(name);
                    }
                    // If building the array fails, the page still gets a reply, possibly an empty
                    // object.
                    object.put("name", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onResult(object);
            }
        });

        // webview load completed
        webview.registerHandler("loadComplete", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            // Called by the page once it is ready. It marks the load done, which turns off error
            // handling in onReceivedError, and hides the spinner.
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                loadCompleted = true;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
                // setup invoke function entry
                InvokeFuncService.INSTANCE.addFuncHandler(funcHandler);
            }
        });

        // remove webview cache
        webview.registerHandler("removeCache", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            // Clears the WebView cache, disk files included, and all cookies, and sends no reply
            // to the page.
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                webview.clearCache(true);
                // Before Lollipop, cookie changes go through CookieSyncManager and are flushed by
                // sync; newer versions use the asynchronous removeAllCookies with an empty
                // completion callback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().startSync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    CookieSyncManager.getInstance().stopSync();
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                        }
                    });
                }
            }
        });

        // get oauth token
        webview.registerHandler("getOauthInfoSilent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            // Gives the token only when one was passed in and the WebView is on the home origin;
            // any other page gets {"err":"no access token"}.
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (token != null && isHomePageLoaded()) {
                    callback.onResult(loginResponse2Json(token));
                } else {
                    callback.onResult(errResponse2Json("no access token"));
                }
            }
        });

        // show close button
        webview.registerHandler("showCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                }
            }
        });

        // hide close button for a while
        webview.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            // A "duration" in ms hides the close button and shows it again after that delay;
            // without one the button stays hidden until showCloseButton.
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (data instanceof JSONObject && handler != null) {
                    try {
                        if (((JSONObject) data).has("duration")) {
                            int duration = ((JSONObject) data).getInt("duration");
                            // Clears every pending message, including a queued SHOW_CLOSE or
                            // REFRESH, so an earlier timer cannot bring the button back early.
                            handler.removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                            // For example, duration 3000 shows the button again after 3 s, while 0
                            // or a negative value leaves it hidden.
                            if (duration > 0) {
                                handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                            }
                        } else {
                            handler.removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // hide loading
        webview.registerHandler("hideLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });

        // show loading
        webview.registerHandler("showLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                }
            }
        });

        // get device status
        webview.registerHandler("getDeviceStatus", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                // Replies with a fresh battery and network snapshot as a JSON string.
                callback.onResult(deviceStatus2Json());
            }
        });

        // get device info
        webview.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                callback.onResult(deviceInfo2Json());
            }
        });

        // Expects {"eventName": string, "properties": object}. A bad cast or a missing key replies
        // with an err JSON, and success sends no reply.
        webview.registerHandler("sendAnalyticsEvent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                try {
                    JSONObject eventObject = (JSONObject) data;
                    String eventCode = eventObject.getString("eventName");
                    JSONObject properties = eventObject.getJSONObject("properties");
                    HomeFragment.this.sendAnalyticsEvent(eventCode, properties);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(errResponse2Json(e.getLocalizedMessage()));
                    }
                }
            }
        });

        // Replies with {"sdkVersion": ...} only when the put succeeds; on failure the page gets no
        // reply.
        webview.registerHandler("getSdkVersion", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sdkVersion", XDCore.getSDKVersion());
                    callback.onResult(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // override webview client
        webview.setWebViewClient(new WebViewClient() {
            // Error handling applies only to the page itself, not to what it loads, and only
            // before the page's loadComplete: it blanks the page, shows the error panel and close
            // button, and hides the spinner so the user can retry or leave.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!loadCompleted && request.isForMainFrame()) {
                    handler.sendMessage(handler.obtainMessage(BLANK));
                    handler.sendMessage(handler.obtainMessage(SHOW_ERROR));
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });

        // override web chrome client
        webview.setWebChromeClient(new WebChromeClient() {
            // Saved from onShowCustomView so onHideCustomView can tell the WebView the custom view
            // is gone.
            CustomViewCallback customViewCallback;

            // Serves window.open and target=_blank requests with a throwaway WebView that never
            // shows. Its client sends the first URL it is asked to load to an outside ACTION_VIEW
            // activity.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //this will open the link in a new web browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        // True means the throwaway WebView loads nothing itself; the link only
                        // opens outside.
                        return true;
                    }
                });
                // The transport from the request message takes the new WebView, and sendToTarget
                // gives it back to the WebView that asked. Returning true confirms a window was
                // made.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // The three openFileChooser overloads carry no @Override; each saves the single-Uri
            // callback in uploadMessage and opens the same image chooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            // Saves the Uri-array callback and returns true, which tells the WebView that a
            // chooser will answer it.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            // Full-screen content such as video swaps places with the page: the WebView is hidden
            // and the supplied view fills videoContainer.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webview.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(view);
                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }

            // Reverses onShowCustomView: it notifies the saved callback, shows the page again, and
            // empties and hides the container.
            @Override
            public void onHideCustomView() {
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                webview.setVisibility(View.VISIBLE);
                videoContainer.removeAllViews();
                videoContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }
        });

        // Returns false for every key, so this listener never consumes input and keys reach the
        // WebView as usual.
        webview.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });

    }

    /**
     * Steps back one page in the WebView history and returns true only if it did; a null WebView
     * or empty history returns false.
     */
    public boolean back(){
        boolean handled = false;
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            handled = true;
        }
        return handled;
    }


    /**
     * Pushes the current status to the page's deviceStatusDidChange handler without waiting for a
     * reply.
     */
    private void onDeviceStatusDidChange() {
        webview.callHandler("deviceStatusDidChange", deviceStatus2Json());
    }

    /**
     * True only when the current page's scheme, host and port all match the home URL; paths and
     * queries are ignored.
     */
    private boolean isHomePageLoaded() {
        String current = webview != null ? webview.getUrl() : null;
        if (current == null) {
            return false;
        }
        // Ports are -1 on both sides when neither URL names one, so a page at the default port of
        // the same scheme and host counts as the home page.
        Uri home = Uri.parse(HOME_PAGE_URL);
        Uri page = Uri.parse(current);
        return home.getScheme().equalsIgnoreCase(page.getScheme())
                && page.getHost() != null
                && home.getHost().equalsIgnoreCase(page.getHost())
                && home.getPort() == page.getPort();
    }

    /**
     * Opens a system chooser over apps that can return an openable image; the result comes back
     * with FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * The chooser's answer goes to the page's file input: the picked image, or none when the user
     * backs out.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_RESULT_CODE) {
            return;
        }
        Uri result = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
            uploadMessageAboveL = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * Builds {"err": err} as a string. If building fails, the caller gets "{}" rather than an
     * exception.
     */
    private String errResponse2Json(String err) {
        String json = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("err", err);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same pattern as errResponse2Json but with the token under "token".
     */
    private String loginResponse2Json(String token) {
        String json = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("token", token);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the sticky battery intent and the network state into a JSON string. Any failure, such
     * as a missing intent, gives "{}".
     */
    private String deviceStatus2Json() {
        String json = "{}";
        try {
            // A null receiver only returns the current sticky battery intent and registers
            // nothing.
            Intent batteryInfoIntent = getActivity().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percentage from level over scale. For example level 37 and scale 100 give 37, and
            // level 3 and scale 4 give 0.75 * 100 = 75.
            int battery = (int) (((float) level / scale) * 100.0f);
            int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // 2 when full, 1 while charging, 0 for every other status, including a missing one.
            int batteryStatus = 0;
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryStatus = 2;
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                batteryStatus = 1;
            }
            JSONObject object = new JSONObject();
            object.put("batteryStatus", batteryStatus);
            object.put("batteryLevel", battery);
            object.put("networkType", getNetworkState(getActivity()));
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Static app fields plus locale and device fields as a JSON string, with "{}" if building
     * fails.
     */
    private String deviceInfo2Json() {
        String json = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("PN", "XD");
            object.put("VN", "1.0.2");
            // Display names in the default locale, for example "English" and "United States", not
            // ISO codes.
            object.put("LANG", Locale.getDefault().getDisplayLanguage());
            object.put("LOC", Locale.getDefault().getDisplayCountry());
            object.put("PLT", "Android");
            object.put("MANUFACTURER", Build.MANUFACTURER);
            object.put("MODEL", Build.MODEL);
            // Holds the SDK level number, for example "21", formatted as a string, not the release
            // name.
            object.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
            object.put("CPU_ARCHITECTURE", getCpuArchitecture());
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取设备联网状态
     *
     * @param context
     * @return 0 when there is no usable network, 2 for Wifi, otherwise a code for the mobile network type (1 if unknown)
     */
    public static int getNetworkState(Context context) {

        // Stays 0 when there is no connectivity service or no usable active network.
        int networkCode = 0;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {

            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {

                // A Wi-Fi connection that is up or coming up returns 2 even when mobile data is
                // also up.
                NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null) {
                    NetworkInfo.State state = netInfo.getState();
                    if (state != null
                            && (state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING)) {
                        return 2;
                    }
                }
                // The mobile code is taken from the telephony network type whenever Wi-Fi is not
                // connected, whatever the active network is.
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = telephonyManager.getNetworkType();

                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkCode = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        networkCode = 5;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        networkCode = 7;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkCode = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkCode = 9;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkCode = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkCode = 10;
                        break;
                    // Any type not listed, including an unknown one, falls through to 1.
                    default:
                        networkCode = 1;
                        break;
                }
            }
        }

        return networkCode;
    }

    /**
     * Reduces the ABI to "arm" or "x86" by substring, otherwise returns the raw name; "unKnow" is
     * returned when nothing is found.
     */
    public static String getCpuArchitecture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] deviceInfo = Build.SUPPORTED_ABIS;
            // Only the first non-null ABI decides the result. For example "arm64-v8a" gives "arm",
            // "x86_64" gives "x86", and any other first name comes back unchanged.
            for (String info : deviceInfo) {
                if (info != null) {
                    if (info.contains("arm")) {
                        return "arm";
                    } else if (info.contains("x86")) {
                        return "x86";
                    } else return info;
                }
            }
        } else {
            String cpuAbi = Build.CPU_ABI;
            if (cpuAbi != null) {
                if (cpuAbi.contains("arm")) {
                    return "arm";
                } else if (cpuAbi.contains("x86")) {
                    return "x86";
                } else return cpuAbi;
            }
        }
        // Reached when the ABI list is empty or holds only nulls, or when CPU_ABI is null.
        return "unKnow";
    }

    /**
     * System Data Analytics Event
     *
     * @param eventName  event name
     * @param properties event populated properties
     */
    private void sendAnalyticsEvent(String eventName, JSONObject properties) {
        // send event to tapdb
        try {
            // Each tracker is looked up by reflection, so this works whether or not its library is
            // on the classpath. A missing class or method is ignored and the other tracker is
            // still tried.
            Class<?> tapDBClazz = Class.forName("com.tapdb.sdk.TapDB");
            Method onEventMethod = tapDBClazz.getMethod("onEvent", String.class, JSONObject.class);
            // A null receiver means onEvent must be static; otherwise invoke throws and the
            // exception is ignored.
            onEventMethod.invoke(null, eventName, properties);
        } catch (Exception e) {

        }
        // send event to tyrantdb
        try {
            Class<?> tyrantdbGameTrackerClazz = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTracker");
            Method onEventMethod = tyrantdbGameTrackerClazz.getMethod("onEvent", String.class, JSONObject.class);
            onEventMethod.invoke(null, eventName, properties);
        } catch (Exception e) {
        }

    }

    /**
     * Returns appID alone when url is null or empty. Otherwise it wraps the url as {"uri": url},
     * encodes it and builds appID + "/entry-redirect?to=" + code. A JSON failure returns "", so
     * the home base is loaded alone.
     */
    private static String getUrlExtra(String appID, String url) {
        String ret = appID;
        if (url != null && url.length() != 0) {
            try {
                JSONObject eventObject = new JSONObject();
                eventObject.put("uri", url);
                // For example url "x" gives the 11-byte JSON {"uri":"x"}, whose 16-character
                // Base64 ends in one "=" that encodeToBase64 strips, leaving 15 characters.
                String base64 = encodeToBase64(eventObject.toString());
                ret = appID + "/entry-redirect?to=" + base64;
            } catch (JSONException e) {
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Makes Base64 fit a URL query: "+" becomes "-", "/" becomes "_", padding is dropped, and the
     * line breaks that DEFAULT mode inserts are removed.
     */
    private static String encodeToBase64(String str) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT).replace("+", "-").replace("/", "_").replace("=", "").replace("\n", "");
    }

    /**
     * Relays battery and connectivity broadcasts to the page. It holds the fragment weakly, so a
     * broadcast after collection does nothing.
     */
    private static class DeviceStatusReceiver extends BroadcastReceiver {
        private final WeakReference<HomeFragment> mFragmentWeRef;

        public DeviceStatusReceiver(HomeFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HomeFragment fragment = mFragmentWeRef.get();
            if (fragment != null) {
                // Runs on every matching broadcast, including the sticky battery one delivered at
                // registration, even before the page has loaded.
                fragment.onDeviceStatusDidChange();
            }
        }
    }

}
