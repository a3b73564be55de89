/*
 * Shows a payment sheet for the order JSON passed in the "orderInfo" intent extra, with the user's
 * avatar, name, amount and product, and buttons for Alipay and WeChat. A tap on either button
 * shows a progress bar and hands the order to a channel object through submit. getCharge posts
 * parameters to URL, and pingxxHandler then starts WeChat payment or PaymentActivity on the main
 * thread. The payment result comes back through onActivityResult under REQUEST_CODE_PAYMENT.
 * Closing, pressing back, succeeding or cancelling each reports to XDPlatform.triggerPurchase and
 * sends a "PT" event to Sensors Analytics.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pingplusplus.android.PaymentActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdklib.R;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDPayActivity extends Activity {
	/**
	 * Request code that ties the startActivityForResult call in pingxxHandler to the check in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_PAYMENT = 20001;

	/**
	 * Set in onCreate, so getInstance returns the most recently created pay activity, or null
	 * before the first one.
	 */
	private static XDPayActivity instance;


	/**
	 * Charge endpoint used only by getCharge.
	 */
	private static String URL = "https://api.gamevendor.example/v1/sdk/pingpp_charge";

	public static XDPayActivity getInstance() {
			return instance;
	}

	TextView productName,amount,userName;

	ImageView logo;

	ImageButton close;

	JSONObject orderInfo;


	/**
	 * Its ordinal travels as Message.what from getCharge to pingxxHandler, where it decides
	 * whether WeChat is paid through XDPlatform.
	 */
	ChannelEnum payMethod = ChannelEnum.WX;

	LinearLayout payAlipay,payWechat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Set before any other step so that getInstance and the avatar callback's use of instance
		// see this activity.
		instance = this;

		try {
			JSONObject properties =new JSONObject();
			properties.put(XDSensorsAnalyticsProperties.PT_01,"1");
			SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sizes the window to the XD window size converted from dp to px, fully opaque with no
		// dimming behind it.
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.height =  DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) ;
		p.width = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) ;
		p.alpha = 1.0f;      // 设置本身透明度
		p.dimAmount = 0.0f;      // 设置黑暗度
		getWindow().setAttributes(p);
		setContentView(R.layout.pay);
		float scale = XDView.getInstance().getTransformScale();
		LinearLayout layout_start = (LinearLayout) findViewById(R.id.payLayout);

		// When the window is larger than the screen along the long axis, the pivot is pulled back
		// by the overflow so the scaled layout stays on screen. For example, a window 800 px high
		// on a 720 px screen gives offset 80 and pivotY 360 - 80 = 280.
		if (XDView.isLandscape) {
			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > XDView.getInstance().getScreenSize().heightPixels) {
				float offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - XDView.getInstance().getScreenSize().heightPixels;

				layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
				layout_start.setPivotY((XDView.getInstance().getScreenSize().heightPixels / 2) - offset);

			}
		} else {
			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > XDView.getInstance().getScreenSize().widthPixels) {
				float offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - XDView.getInstance().getScreenSize().widthPixels;
				layout_start.setPivotX((XDView.getInstance().getScreenSize().widthPixels / 2) - offset);
				layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);

			}

		}
		layout_start.setScaleX(scale);
		layout_start.setScaleY(scale);
		close = (ImageButton) findViewById(R.id.pay_close);
		userName = (TextView) findViewById(R.id.pay_username);
		amount = (TextView) findViewById(R.id.pay_amount);
		productName = (TextView) findViewById(R.id.pay_productName);
		logo = (ImageView) findViewById(R.id.pay_protrait);

		//默认头像
		Bitmap defaulticon = BitmapFactory.decodeResource(getResources(), R.drawable.xd_default_portrait);

		// The bundled default portrait is shown at once, and the remote avatar below replaces it
		// when it loads.
		logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(defaulticon, DensityUtil.dp2px(instance, 8)));

		String uid = XDUser.getUser().getXdId();
		// Falls back to the plain user ID when the XD ID is null or empty.
		if (uid == null || uid.length() == 0) {
			uid = XDUser.getUser().getID();
		}


		// Guests have no remote avatar, so only registered users trigger the download.
		if (!XDUser.getUser().isGuester()) {
			XDHTTPService.getImage("http://bbs.gamevendor.example/ucenter/avatar.php?uid="+uid, new XDHTTPService.bitmapHandler() {
				@Override
				public void onSuccess(Bitmap map) {
					// Guards against the callback arriving after the views are gone.
					if (logo != null) {
						logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(map, DensityUtil.dp2px(instance, 2)));
					}
				}
			});
		}


		try {
			if (XDUser.getUser().isGuester()) {
				userName.setText("游客账号");
			} else {
				userName.setText(XDUser.getUserName());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		try {
			// The amount string is divided by 100 for display, so "1234" shows as 12.34 followed
			// by 元. A JSON error is logged, and the labels keep their layout defaults.
			orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));

			amount.setText((Integer.valueOf(orderInfo.getString("amount"))/100.0f)+"元");

			String product_name = orderInfo.getString("product_name");
			// An empty product name leaves the layout's default text in place.
			if (product_name != null && product_name.length() != 0) {
				productName.setText(product_name);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}



		View.OnClickListener listener = new View.OnClickListener() {


			public void onClick(View v) {

				int id = v.getId();

				// Closing counts as a cancel. It finishes without a transition animation, tells
				// the platform "cancel" and records PT_03 "fail" with the amount and user type.
				if (id == R.id.pay_close) {
					finish();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().triggerPurchase("cancel");
					try {
						JSONObject properties =new JSONObject();
						properties.put(XDSensorsAnalyticsProperties.PT_03,"fail");
						properties.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(orderInfo.getString("amount"))/100.0f);
						properties.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester() ? "guest":"official");
						SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT, properties);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return;
				}


			}
		};
		close.setOnClickListener(listener);

		payAlipay = (LinearLayout) findViewById(R.id.pay_alipay_commit);
		payWechat = (LinearLayout) findViewById(R.id.pay_wechat_commit);

		// When WeChat is hidden, its button and the recommendation label are both removed.
		if (XDPlatform.hideWX) {
			payWechat.setVisibility(View.GONE);
			findViewById(R.id.pay_recommand).setVisibility(View.GONE);
		}


		//绑定支付方式
		View.OnClickListener viewlistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Stays "no" if the clicked view is neither payment button, and the event is still
				// tracked.
				String payChannelString = "no";

				// The progress bar shown here is dismissed by getCharge's callbacks or by
				// onActivityResult.
				XDPlatform.showProgressBar(XDPayActivity.this);
				if (id == R.id.pay_alipay_commit) {
					submit(new Alipay(), XDPayActivity.this.orderInfo);
					payChannelString = "alipay";
				} else if (id == R.id.pay_wechat_commit) {
					submit(new WeChat(), XDPayActivity.this.orderInfo);
					payChannelString = "wechat";
				}

				try {
					JSONObject properties =new JSONObject();
					properties.put(XDSensorsAnalyticsProperties.PT_02,payChannelString);
					properties.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(XDPayActivity.this.orderInfo.getString("amount"))/100.0f);
					properties.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester() ? "guest":"official");
					SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT, properties);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		payAlipay.setOnClickListener(viewlistener);
		payWechat.setOnClickListener(viewlistener);

	}

	/**
	 * Exceptions from the system finish are logged rather than thrown, because finish is called
	 * from several callbacks.
	 */
	public void finish() {
		try {
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Re-enables both payment buttons. submit schedules it 3 seconds after disabling them, which
	 * limits repeated taps.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			payAlipay.setEnabled(true);
			payWechat.setEnabled(true);

		}
	};



	/**
	 * Both buttons are disabled before the channel is invoked, and they come back after 3000 ms
	 * whatever the payment outcome.
	 */
	void  submit(IPayChannel channel,JSONObject order) {
		payAlipay.setEnabled(false);
		payWechat.setEnabled(false);

		new Handler().postDelayed(mRunnable,3000);

		channel.pay(order);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The progress bar is dismissed for every result, including request codes that are not
		// handled.
		XDPlatform.dismissProgressBar();
			// Only REQUEST_CODE_PAYMENT with RESULT_OK is handled. Any other result code for that
			// request does nothing more.
			if (requestCode == REQUEST_CODE_PAYMENT) {
				if (resultCode == Activity.RESULT_OK) {
					String result = data.getExtras().getString("pay_result");
					/* 处理返回值
					 * "success" - payment succeed
					 * "fail"    - payment failed
					 * "cancel"  - user canceld
					 * "invalid" - payment plugin not installed
					 */
					String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
					String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
					Log.d("sdklib","pay result:"+result+"; errorMsg :"+ errorMsg +"; extraMsg: "+extraMsg);
					String showMsg = "";
					// The result string picks the toast. "invalid" is shown as asking the user to
					// install WeChat, and any unknown value counts as failure.
					if (result.equals("success")) {
						showMsg = "支付成功";
					} else if (result.equals("cancel")) {
						showMsg = "支付取消";
					} else if (result.equals("invalid")) {
						showMsg = "请先安装微信";
					} else {
						showMsg = "支付失败";
					}

					Toast.makeText(this, showMsg, Toast.LENGTH_SHORT).show();
					// Success closes the sheet, passes "success" to the platform and records a PT
					// success event with the amount.
					if (result.equals("success")) {
						finish();
						overridePendingTransition(0, 0);
						XDPlatform.getInstance().triggerPurchase(result);

						try {
							JSONObject properties =new JSONObject();
							properties.put(XDSensorsAnalyticsProperties.PT_02,"wechat");
							properties.put(XDSensorsAnalyticsProperties.PT_03,"success");
							properties.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(this.orderInfo.getString("amount") )/100.0f);
							properties.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester() ? "guest":"official");
							SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT, properties);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (showMsg.equals("支付取消")) {
						System.out.println("取消微信支付");

						XDPlatform.getInstance().triggerPurchase("cancel");
						finish();
						overridePendingTransition(0, 0);
					}
				}
			} else  {
				System.out.println("其他"+requestCode);
			}
	}


	/**
	 * Bound to the main looper, so the charge callback can start activities from any thread.
	 * message.obj holds the charge JSON as a string.
	 */
	private final Handler pingxxHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {

			String data = (String)message.obj;
			Log.d("sdklib",data);
			// The WeChat ordinal goes through XDPlatform.payWithWX only while pingpp_wx_status is
			// false. Every other case passes the charge to PaymentActivity for a result.
			if (message.what == ChannelEnum.WX.ordinal() && !XDPlatform.pingpp_wx_status) {
				XDPlatform.getInstance().payWithWX(XDPayActivity.this, data);
			} else {
				Intent intent = new Intent(XDPayActivity.this, PaymentActivity.class);
				intent.putExtra(PaymentActivity.EXTRA_CHARGE, data);
				XDPayActivity.this.startActivityForResult(intent, XDPayActivity.REQUEST_CODE_PAYMENT);
			}
		}
	};


	/**
	 * Posts params to URL. On success the response is forwarded to pingxxHandler tagged with
	 * payMethod. Both failure paths only dismiss the progress bar.
	 */
	public void getCharge(JSONObject params) {

		XDServerService.getPingxxCharge(URL, params,new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject obj) {
				XDPlatform.dismissProgressBar();
				Message message = new Message();
				message.what = payMethod.ordinal();
				message.obj = obj.toString();
				pingxxHandler.sendMessage(message);
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				XDPlatform.dismissProgressBar();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				XDPlatform.dismissProgressBar();
			}
		});

	}


	/**
	 * cx must be an Activity, or the cast throws ClassCastException. The metrics describe its
	 * default display.
	 */
	protected static DisplayMetrics getDisplayMetrics(Context cx) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) cx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Returns true if any build property matches a common emulator marker, such as a fingerprint
	 * starting with "generic".
	 */
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}


	@Override
	public void onBackPressed() {
		// The system back handling finishes the activity, and the code then reports "cancel" and a
		// PT_03 "fail" event, the same as the close button.
		super.onBackPressed();
		XDPlatform.getInstance().triggerPurchase("cancel");
		try {
			JSONObject properties =new JSONObject();
			properties.put(XDSensorsAnalyticsProperties.PT_03,"fail");
			properties.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(this.orderInfo.getString("amount"))/100.0f);
			properties.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester() ? "guest":"official");
			SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The navigation bar is hidden again each time the window regains focus, because the
		// system can show it when focus leaves.
		if (hasFocus) {
			hideNavigationBar();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideNavigationBar() {
		// The immersive sticky flags need KitKat, so older versions keep the navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().setAttributes(lp);
		}
	}


}
