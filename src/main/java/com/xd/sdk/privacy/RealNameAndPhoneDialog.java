/*
 * Runs a two-step, non-cancelable dialog that collects a user's real name and ID number and binds
 * a mobile number, then shows a success page. The static openers check the cached user and, unless
 * both steps are already done, build the dialog on the current activity's UI thread. In the
 * constructor, the cached user picks a start state, and that state decides the page order in
 * onCreate: real-name then phone, or phone then real-name, with the success page last. The submit
 * buttons call one combined request when both steps are pending, or a single-step request
 * otherwise. A successful call moves the pager to the success page and reports through
 * OnResultListener.
 */
package com.xd.sdk.privacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Certify;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAndPhoneDialog extends XDDialog {

    private static final String TAG = RealNameAndPhoneDialog.class.getSimpleName();
    private static final String URL = "https://api.gameservice.example/v1/user/bind_mobile_and_shiming";

    /**
     * Start states: 0 means neither step is done, 1 means a phone is bound, 2 means real-name
     * status is set. They are derived in the constructor or passed to the state constructor.
     */
    public static final int STATE_EMPTY_ALL = 0;
    public static final int STATE_HAS_PHONE = 1;
    public static final int STATE_HAS_REAL_NAME = 2;
    /**
     * 实名和绑定手机dialog是否正在展示中
     */
    public static boolean Real_Showing = false;
    private ImageView bt_back;
    private ImageView bt_close;
    private Button bt_finish;
    private Button bt_name;
    private Button bt_submit;
    private Button bt_phone;
    /**
     * Token that is sent as access_token by the combined and bind-mobile requests, and passed to
     * RealNameHelper.fetch for the single real-name request.
     */
    private String accessToken = "";
    private TextView tv_step1;
    private TextView tv_step2;
    /**
     * Created on the first tap of the tip view and reused after that, so its size and background
     * come from the orientation at that moment.
     */
    private PopupWindow popupWindow;
    /**
     * Decides which result the close button reports, and is passed on unchanged by the static
     * openers.
     */
    private int strict = 0;
    /**
     * 对应需要将那个界面作为起始界面显示，值对应-——STATE_EMPTY_ALL、STATE_HAS_PHONE、STATE_HAS_REAL_NAME
     */
    private int state = STATE_EMPTY_ALL;

    private EditText et_name;
    private EditText et_identifyNum;
    private EditText et_phone;
    private EditText et_area;
    private EditText et_code;
    private OnResultListener onResultListener;
    /**
     * Swipes are disabled on this pager, so pages change only through setCurrentItem calls from
     * the buttons, the back handler and the request callbacks.
     */
    private UnScrollViewPager viewPager;
    /**
     * When set, the back button shows from the start, and on the first page it calls onBack before
     * dismissing.
     */
    private BackPressListener backPressListener;
    /**
     * When false, the close button is hidden in onCreate and gets no click listener.
     */
    private boolean showClose = true;
    /**
     * Derives the start state from the cached user. A non-empty phone wins over real-name status,
     * so a user with both gets STATE_HAS_PHONE. A null user keeps STATE_EMPTY_ALL.
     */
    public RealNameAndPhoneDialog(Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict = strict;
        XDUser user = XDUser.getUser();
        if (user != null) {
            String phone = user.getPhone();
            // The phone is trimmed first, so a phone made only of spaces counts as unbound.
            if (phone != null && phone.trim().length() > 0) {
                state = STATE_HAS_PHONE;
            } else if (user.getAuthoriz_state() > 0) {
                state = STATE_HAS_REAL_NAME;
            }
        }

        // The receiver is registered on show and unregistered on dismiss, so close-disable
        // broadcasts only act while the dialog is visible. Real_Showing follows the same pair of
        // events.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Real_Showing = true;
                XDPlatform.dismissCountTimePopSimple();
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
                        new IntentFilter("real_name.close_unable")
                );
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Real_Showing = false;
                LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(broadcastReceiver);
            }
        });
        // Back key and outside touches do not close the dialog. Only the close button, the back
        // handler and the finish button call dismiss.
        setCancelable(false);
    }

    /**
     * Same as the base constructor, plus a back listener that makes the back button visible from
     * the first page.
     */
    public RealNameAndPhoneDialog(Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict,
                                  BackPressListener backPressListener) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
    }

    /**
     * Adds showClose on top of the back-listener variant. Passing false hides the close button for
     * the whole session.
     */
    public RealNameAndPhoneDialog(Context context,
                                  String accessToken,
                                  OnResultListener onResultListener,
                                  int strict,
                                  BackPressListener backPressListener,
                                  boolean showClose) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    /**
     * 构造方法，state决定默认打开时dialog展示第几个子界面。
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict,
                              int state) {
        this(context, accessToken, onResultListener, strict);
        // Runs after this(...), so an explicit state overrides the one derived from the cached
        // user.
        this.state = state;
    }

    /**
     * Handles the local "real_name.close_unable" broadcast by hiding and disabling both back and
     * close, which leaves the user no way out but finishing the flow.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bt_back != null && bt_close != null) {
                bt_back.setVisibility(View.INVISIBLE);
                bt_close.setVisibility(View.INVISIBLE);
                bt_close.setClickable(false);
                bt_back.setClickable(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById("header").setVisibility(View.GONE);
        // In portrait, the logo is hidden and the container is pulled up by 15 dp through a
        // negative top margin.
        if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
            View containerView = findViewById("container");
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)containerView.getLayoutParams();
            marginLayoutParams.topMargin = dpToPx(-15);
            containerView.setLayoutParams(marginLayoutParams);
        }
        getWindow().setWindowAnimations(Res.style("dialogWindowAnim"));
        // With resize mode, the dialog window shrinks when the keyboard opens, instead of the
        // fields being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(Res.layout(getContext(), "viewpage_name_phone_container"));
        LinearLayout ll_container = (LinearLayout) findViewById("ll_vp_container");//vp 容器布局
        RadioButton rb_step1 = (RadioButton) findViewById("rb_auth_step1");
        RadioButton rb_step2 = (RadioButton) findViewById("rb_auth_step2");
        RadioButton rb_step3 = (RadioButton) findViewById("rb_auth_step3");
        RadioButton line1 = (RadioButton) findViewById("rb_auth_line1");
        RadioButton line2 = (RadioButton) findViewById("rb_auth_line2");
        tv_step1 = (TextView) findViewById("tv_auth_step1");
        tv_step2 = (TextView) findViewById("tv_auth_step2");
        bt_close = (ImageView) findViewById("iv_auth_close");
        if (this.showClose) {
            bt_close.setClickable(true);
            bt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Result codes on close depend on strict. With 2, the result is 2 with an
                    // empty message. With 1 or 3, the result is 5 with "REALNAME_CANCEL". Any
                    // other value gives 2 with an empty message. Without a listener the dialog
                    // only closes.
                    if (strict == 2) {
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    } else if (strict == 1 || strict == 3) {
                        if (onResultListener != null) {
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                        }
                        dismiss();
                    } else {
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    }
                }
            });
        } else {
            bt_close.setVisibility(View.INVISIBLE);
        }
        bt_back = (ImageView) findViewById("iv_auth_back");
        // The back button starts visible only when a back listener exists. Otherwise
        // onPageSelected shows it once the second page is reached in the empty state.
        if (backPressListener != null) {
            resetBackState(true);
        } else {
            resetBackState(false);
        }
        final View tip = findViewById("ll_auth_tip");
        tip.setClickable(true);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden through the decor view's window token before the popup is
                // toggled. A missing window or input service just skips this step.
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    final View view = getWindow() == null ? null : getWindow().getDecorView();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                    }
                }

                int orientation = getContext().getResources().getConfiguration().orientation;

                // Built once and sized by orientation: 330x86 dp in landscape, 250x107 dp in
                // portrait. A tap on its text dismisses it, and outside touches dismiss it too.
                if (popupWindow == null) {
                    popupWindow = new PopupWindow();
                    TextView contentView = new TextView(getContext());
                    int sidePadding = dpToPx(10);
                    int width = dpToPx(330);
                    int height = dpToPx(86);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        width = dpToPx(250);
                        height = dpToPx(107);
                    }
                    contentView.setText("根据国家相关要求，所有网络游戏用户须登记本人有效实名信息。如使用其他身份证件，可联系星辰客服协助登记。");
                    contentView.setTextColor(Color.parseColor("#8c6a66"));
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        contentView.setBackgroundResource(Res.drawable("pop_real_bg_port"));
                    } else {
                        contentView.setBackgroundResource(Res.drawable("pop_real_bg_land"));
                    }
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });
                    contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    popupWindow.setWidth(width);
                    popupWindow.setHeight(height);
                    popupWindow.setContentView(contentView);
                    popupWindow.setOutsideTouchable(true);
                }
                // The tip works as a toggle. A second tap hides a showing popup instead of opening
                // a second one.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-32));
                    } else {
                        // The vertical offset -5 here is in raw pixels, not dp, unlike the
                        // landscape offsets.
                        popupWindow.showAsDropDown(tip, dpToPx(-75), -5);
                    }

                }
            }
        });
        View realNameView = LayoutInflater.from(getContext())
                .inflate(Res.layout(getContext(), "viewpage_realname"), null);
        View bindMobileView = LayoutInflater.from(getContext())
                .inflate(Res.layout(getContext(), "viewpage_bind_phone"), null);
        View successView = LayoutInflater.from(getContext())
                .inflate(Res.layout(getContext(), "viewpage_auth_success"), null);
        final List<View> viewList = new ArrayList<>();
        // Page order depends on state. Empty or real-name-set starts with the real-name page, and
        // phone-bound starts with the phone page. Either way the success page is added at index 2
        // next.
        if (state == STATE_EMPTY_ALL || state == STATE_HAS_REAL_NAME) {
            viewList.add(realNameView);
            viewList.add(bindMobileView);
        } else if (state == STATE_HAS_PHONE) {
            tv_step1.setText("手机号");
            tv_step2.setText("身份证");
            viewList.add(bindMobileView);
            viewList.add(realNameView);
        }
        viewList.add(successView);
        viewPager = new UnScrollViewPager(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ll_container.addView(viewPager, lp);

        rb_step1.setChecked(true);

        // Only in the empty state can step 1 be tapped to go from page 1 back to page 0. In the
        // other states it shows as completed and is locked.
        if (state == STATE_EMPTY_ALL) {
            //实名和认证步骤可以随意前后切换
            rb_step1.setClickable(true);
            rb_step1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getCurrentItem() == 1) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });
        } else {
            rb_step1.setBackgroundResource(Res.drawable("step_success"));
            rb_step1.setText("");
            rb_step1.setClickable(false);
        }
        rb_step2.setClickable(false);
        line1.setClickable(false);
        line2.setClickable(false);
        rb_step3.setClickable(false);

        // Pages come from the fixed viewList. Field lookups and button wiring happen in
        // instantiateItem, so et_name, et_phone and the rest stay null until their page is
        // created.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view by its position in viewList, which matches the object that
                // instantiateItem returned for that position.
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is added to the container before its fields are looked up, because
                // findViewById searches the dialog's view tree, where the page is only found once
                // attached.
                container.addView(viewList.get(position));
                if (viewList.get(position) == realNameView) {
                    et_name = (EditText) findViewById("et_auth_name");
                    et_name.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String text = et_name.getText().toString();

                            // Every character outside U+4E00 to U+9FA5 is removed, then the result
                            // is trimmed. For example, typing "张a三 " leaves "张三".
                            String regex="[^\u4E00-\u9FA5]";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(text);
                            String trim = matcher.replaceAll("").trim();
                            // setText fires onTextChanged again, but then the text already equals
                            // the cleaned value, so the rewrite stops after one pass. The cursor
                            // is moved to the end.
                            if (!TextUtils.equals(text, trim)) {
                                et_name.setText(trim);
                                et_name.setSelection(trim.length());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    et_identifyNum = (EditText) findViewById("et_auth_number");
                    bt_name = (Button) findViewById("bt_nextStep1");
                    if (state == STATE_HAS_PHONE) {
                        bt_name.setText("提交");
                    }
                    bt_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            String name = et_name.getText().toString();
                            String identifyNumber = et_identifyNum.getText().toString();
                            // A name needs at least two characters, and the ID must be 15 or 18
                            // characters. A 17-character ID gets the toast and stays on the page.
                            if (name.length() >= 2
                                    && (identifyNumber.length() == 18 || identifyNumber.length() == 15)) {
                                // When the phone is already bound, this page is the last input
                                // step, so the button submits the real-name request directly.
                                // Otherwise it moves on to the phone page.
                                if (state == STATE_HAS_PHONE) {
                                    addressSingleRealName();
                                } else {
                                    viewPager.setCurrentItem(1);
                                }
                            } else {
                                Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (viewList.get(position) == bindMobileView) {
                    et_phone = (EditText) findViewById("et_auth_phone_number");
                    et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_phone.setMaxLines(1);
                    et_area = (EditText) findViewById("et_auth_country_code");
                    et_area.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_area.setMaxLines(1);
                    // The area code is limited to four characters by a length filter, on top of
                    // the numeric input type.
                    InputFilter filter[] = new InputFilter[1];
                    filter[0] = new InputFilter.LengthFilter(4);
                    et_area.setFilters(filter);
                    et_code = (EditText) findViewById("et_auth_verify_code");
                    et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_code.setMaxLines(1);
                    bt_phone = (Button) findViewById("bt_auth_verify_action");
                    bt_submit = (Button) findViewById("bt_auth_verify_submit");
                    final VerificationHelper verificationHelper = new VerificationHelper(bt_phone, et_area, et_phone);
                    verificationHelper.setIsBindMobile(true, XDUser.getUser().getToken());
                    bt_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            String phone = et_phone.getText().toString();
                            String code = et_code.getText().toString();
                            // Length is checked only for area code "86", which needs exactly 11
                            // digits. Other area codes accept any phone length. An empty code is
                            // rejected in every case.
                            if (et_area.getText().toString().trim().equals("86")
                                    && phone.length() != 11) {
                                Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                            } else if (code.length() == 0) {
                                Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                // In the empty state, this second page triggers the combined
                                // request with the real-name fields from page 0. In the other
                                // states, it sends the bind-mobile request alone.
                                if (state == STATE_EMPTY_ALL) {
                                    onSubmit();
                                } else {
                                    addressSingleBindMobile();
                                }
                            }
                        }
                    });

                } else {
                    // The finish button on the success page reports 2 with
                    // "REALNAME_SUBMIT_SUCCESS" and closes, whatever strict is.
                    bt_finish = (Button) findViewById("bt_auth_finish");
                    bt_finish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onResultListener != null) {
                                onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                            }
                            dismiss();
                        }
                    });
                }
                return viewList.get(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // On reaching page 1, the step indicator advances. The phone field gets focus only
                // if page 1 is the phone page and it has already been created.
                if (position == 1) { // 第二步
                    rb_step2.setChecked(true);
                    line1.setChecked(true);
                    if (viewList.get(1) == bindMobileView && et_phone != null) {
                        et_phone.requestFocus();
                    }
                    // In the empty state, the back button is shown again on page 1, so the user
                    // can return to the real-name page.
                    if (state == STATE_EMPTY_ALL) {
                        if (bt_back.getVisibility() == View.INVISIBLE) {
                            resetBackState(true);
                        }
                    }

                } else if (position == 0) { // 第一步
                    rb_step2.setChecked(false);
                    line1.setChecked(false);
                    // On page 0, back stays visible only if a back listener exists, because
                    // without one there is no earlier screen to return to.
                    if (backPressListener == null) {
                        resetBackState(false);
                    }
                } else { // 此界面不允许返回
                    // The success page locks navigation: the tip, back and close are all hidden,
                    // and step 1 can no longer be tapped.
                    rb_step3.setChecked(true);
                    line2.setChecked(true);
                    rb_step1.setClickable(false);
                    tip.setVisibility(View.GONE);
                    resetBackState(false);
                    // In the non-empty states, steps 2 and 3 get the completed style here,
                    // matching step 1, which was styled in onCreate.
                    if (state != STATE_EMPTY_ALL) {
                        rb_step2.setBackgroundResource(Res.drawable("step_success"));
                        rb_step2.setText("");
                        rb_step2.setClickable(false);
                        rb_step3.setBackgroundResource(Res.drawable("step_success"));
                        rb_step3.setText("");
                        rb_step3.setClickable(false);
                    }
                    bt_close.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The jump happens after the adapter and page listener are set, so onPageSelected runs for
        // page 1 and updates the steps and back button the same way a user move would.
        if (state != STATE_EMPTY_ALL) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Shows or hides the back button. The click handler is created once and kept in
     * addressBackListener, so repeated calls reuse the same instance.
     */
    private void resetBackState(boolean usable) {
        if (usable) {
            bt_back.setVisibility(View.VISIBLE);
            bt_back.setClickable(true);
            if (addressBackListener == null) {
                addressBackListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // From page 1, back returns to page 0. From any other page, it calls the
                        // back listener if there is one, then dismisses.
                        if (viewPager.getCurrentItem() == 1) {
                            viewPager.setCurrentItem(0);
                        } else {
                            if (backPressListener != null) {
                                backPressListener.onBack();
                            }
                            dismiss();
                        }
                    }
                };
            }
            bt_back.setOnClickListener(addressBackListener);
        } else {
            bt_back.setVisibility(View.INVISIBLE);
            bt_back.setClickable(false);
        }
    }

    /**
     * Opens the dialog with strict 3. Results are forwarded to the platform listener: 2 becomes 25
     * with an empty message, and any other code becomes 26 with the original text.
     */
    public static void openRealNameAndPhoneDialog() {
        final XDUser xdUser = XDUser.getUser();
        // Does nothing but log when there is no cached user, or when the user already has
        // real-name status and a non-empty phone.
        if (
                xdUser == null || (xdUser.getAuthoriz_state() > 0
                        && xdUser.getPhone() != null
                        && xdUser.getPhone().length() > 0)) {

            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + xdUser);

        } else {
            // The dialog is built on the current activity's UI thread. Any exception while
            // building or showing it is printed and swallowed.
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(
                                ActivityManager.getInstance().currentActivity(),
                                XDUser.getUser().getToken(),
                                new OnResultListener() {
                                    @Override
                                    public void onResult(int code, String resultInfo) {
                                        if (code == 2) {
                                            XDPlatform.getLis().onResult(25, "");
                                        } else {
                                            XDPlatform.getLis().onResult(26, resultInfo);
                                        }
                                    }
                                }, 3);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same as the no-argument opener, except that the caller chooses strict.
     */
    public static void openRealNameAndPhoneDialog(final int strict) {
        final XDUser xdUser = XDUser.getUser();
        if (
                xdUser == null || (xdUser.getAuthoriz_state() > 0
                        && xdUser.getPhone() != null
                        && xdUser.getPhone().length() > 0)) {

            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + xdUser);

        } else {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(
                                ActivityManager.getInstance().currentActivity(),
                                XDUser.getUser().getToken(),
                                new OnResultListener() {
                                    @Override
                                    public void onResult(int code, String resultInfo) {
                                        if (code == 2) {
                                            XDPlatform.getLis().onResult(25, "");
                                        } else {
                                            XDPlatform.getLis().onResult(26, resultInfo);
                                        }
                                    }
                                }, strict);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Uses the caller's listener directly. Unlike the first two openers, it reports 2 with an
     * empty message when the dialog is skipped.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict) {
        final XDUser xdUser = XDUser.getUser();
        if (
                xdUser == null || (xdUser.getAuthoriz_state() > 0
                        && xdUser.getPhone() != null
                        && xdUser.getPhone().length() > 0)) {
            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + xdUser);
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
        } else {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(
                                ActivityManager.getInstance().currentActivity(),
                                XDUser.getUser().getToken(),
                                onResultListener, strict);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Like the listener variant, plus a back listener that makes back visible on the first page.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,
                                                  final int strict,
                                                  final BackPressListener backPressListener) {
        final XDUser xdUser = XDUser.getUser();
        if (
                xdUser == null || (xdUser.getAuthoriz_state() > 0
                        && xdUser.getPhone() != null
                        && xdUser.getPhone().length() > 0)) {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG, " openRealNameAndPhoneDialog return user = " + xdUser);
        } else {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(
                                ActivityManager.getInstance().currentActivity(),
                                XDUser.getUser().getToken(),
                                onResultListener, strict, backPressListener);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Like the back-listener variant, plus showClose, which can hide the close button.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,
                                                  final int strict,
                                                  final BackPressListener backPressListener,
                                                  final boolean showClose) {
        final XDUser xdUser = XDUser.getUser();
        if (
                xdUser == null || (xdUser.getAuthoriz_state() > 0
                        && xdUser.getPhone() != null
                        && xdUser.getPhone().length() > 0)) {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG, " openRealNameAndPhoneDialog return user = " + xdUser);
        } else {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(
                                ActivityManager.getInstance().currentActivity(),
                                XDUser.getUser().getToken(),
                                onResultListener, strict, backPressListener, showClose);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Decides from the given user JSON rather than from XDUser. A missing or null key counts as not
     * done.
     * Only when both real name and phone are present does the listener get 2 without a dialog
     * being shown.
     */
    public static void checkRealName(final Context context, JSONObject xduser, final OnResultListener onResultListener, final int strict) {
        try {
            boolean real = xduser.has("authoriz_state") && xduser.getInt("authoriz_state") > 0;
            // isNull is true for a missing key as well as for JSON null, so getString only runs
            // when a phone value exists.
            boolean bindMobile = !xduser.isNull("phone") && xduser.getString("phone").length() > 0;
            if (bindMobile && real) {
                onResultListener.onResult(2, "");
            } else {
                // The token comes from the cached user, not from the JSON, so a cached user must
                // exist at this point.
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (strict == 1 || strict == 3) {
                                RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(context,
                                        accessToken, onResultListener, strict);
                                realNameAndPhoneDialog.show();
                            } else {
                                RealNameAndPhoneDialog realNameAndPhoneDialog =new RealNameAndPhoneDialog(context,
                                        accessToken,
                                        onResultListener, strict);
                                realNameAndPhoneDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed or mistyped field reports 6 to the listener, and no dialog is shown.
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    /**
     * Sends name, ID, phone, area code, code and token in one form post. It reads fields from both
     * input pages, so it is only reachable from the phone page in the empty state, after page 0
     * was filled.
     */
    private void onSubmit() {
        XDPlatform.showProgressBar(getContext());
        final String realname = et_name.getText().toString();
        final String realid = et_identifyNum.getText().toString();
        final String mobile = et_phone.getText().toString();
        RequestParams params = new RequestParams();
        params.put("realname", realname);
        params.put("realid", realid);
        params.put("mobile", mobile);
        params.put("area_code", et_area.getText().toString());
        params.put("access_token", accessToken);
        params.put("code", et_code.getText().toString());
        XDHTTPService.post(URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                super.onSuccess(response);
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(mobile);
            }

            @Override
            public void onFailure(int state) {
                super.onFailure(state);
                XDPlatform.dismissProgressBar();
                String msg = "认证失败";
                XDView.alert(getContext(), msg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // The name and ID are passed to Certify only when a current AccessToken exists.
                // The result callback is left empty.
                if (AccessToken.getCurrentAccessToken() != null) {
                    Certify.certify(realname, realid, new Certify.ICertifyCallback() {
                        @Override
                        public void certifyInfo(boolean strategyOperation, Throwable error) {

                        }
                    });
                }
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(mobile);
                XDPlatform.dismissProgressBar();
                // Moving to page 2 runs onPageSelected, which locks back and close before the
                // finish button reports success.
                viewPager.setCurrentItem(2);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                super.onFailure(e, errorResponse);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // The server's error_description is shown when present. Otherwise "信息有误" is kept
                // as the message.
                super.onFailure(e, errorResponse);
                XDPlatform.dismissProgressBar();
                String msg = "信息有误";
                try {
                    msg = errorResponse.getString("error_description");
                } catch (Exception er) {
                    er.printStackTrace();
                }
                XDView.alert(getContext(), msg);
            }
        });
    }


    /**
     * Created lazily by resetBackState and shared by every later call.
     */
    private View.OnClickListener addressBackListener;
    /**
     * Submits only the real-name pair through RealNameHelper.fetch. It is used when the phone is
     * already bound, and it marks real-name status as set on success.
     */
    private void addressSingleRealName() {
        XDPlatform.showProgressBar(getContext());
        final String name = et_name.getText().toString();
        final String number = et_identifyNum.getText().toString();
        XDUser user = XDUser.getUser();
        // A null cached user is treated as a temporary account.
        boolean isTempAccount = user != null ? user.isGuester() : true;
        RealNameHelper.fetch(name, number, accessToken, isTempAccount, new com.xd.sdk.Callback() {
            @Override
            public void onSuccess(Object... args) {
                Log.i(TAG, XDPlatform.buildMessage(""));
                if (AccessToken.getCurrentAccessToken() != null) {
                    Certify.certify(name, number, new Certify.ICertifyCallback() {
                        @Override
                        public void certifyInfo(boolean strategyOperation, Throwable error) {

                        }
                    });
                }
                viewPager.setCurrentItem(2);
                XDUser.setAuthoriz_state(1);
                XDPlatform.dismissProgressBar();
            }

            @Override
            public void onFailure(Object... args) {
                String msg = "认证失败";
                Log.e(TAG, XDPlatform.buildMessage(msg));
                XDPlatform.dismissProgressBar();
                // A string first argument from the failure callback replaces the default "认证失败"
                // message.
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    msg = (String) args[0];
                }
                XDView.alert(getContext(), msg);
            }
        });
    }

    /**
     * Binds only the phone, posting a JSON body with mobile, area code, token and code. It is used
     * when real-name status is set but no phone is bound, and it caches the phone on success.
     */
    private void addressSingleBindMobile() {
        XDPlatform.showProgressBar(getContext());
        JSONObject entity = new JSONObject();
        final String phone = et_phone.getText().toString();
        try {
            entity.put("mobile", phone);
            entity.put("area_code", et_area.getText().toString());
            entity.put("access_token", accessToken);
            entity.put("code", et_code.getText().toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // The JSON text is wrapped as a StringEntity and sent with an explicit UTF-8 JSON
            // content type.
            StringEntity stringEntity = new StringEntity(entity.toString());

            XDHTTPService.post("https://api.gameservice.example/v1/user/bind_mobile", stringEntity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    Log.d(TAG, XDPlatform.buildMessage("认证成功"));
                    XDPlatform.dismissProgressBar();
                    viewPager.setCurrentItem(2);
                    XDUser.setPhone(phone);
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    super.onFailure(e, errorResponse);
                    // optString returns an empty string when the key is missing, so the check
                    // below falls back to the default message.
                    String msg = errorResponse.optString("error_description");
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    if (msg == null || msg.length() == 0) {
                        msg = "认证失败";
                    }
                    XDView.alert(getContext(), msg);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, " send request error message = " + e.getMessage());
        }
    }

    /**
     * Returns false from both touch hooks, so drags neither intercept nor scroll pages.
     */
    class UnScrollViewPager extends ViewPager {

        public UnScrollViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    /**
     * Converts dp to pixels with the display density, truncating toward zero. For example, -15 dp
     * at density 1.5 gives -22.5, which becomes -22.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources()
                .getDisplayMetrics());
    }

    /**
     * Called by the back handler when back is pressed on the first page, just before the dialog
     * dismisses.
     */
    public interface BackPressListener {
        void onBack();
    }
}
