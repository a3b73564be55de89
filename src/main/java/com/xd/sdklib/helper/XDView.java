/*
 * Builds the SDK's account screens inside one dialog-style view. The screens are login, account
 * upgrade (bind), registration, the user center and embedded web logins. Each show method swaps a
 * layout in through setView, looks up that layout's controls, attaches new listeners and calls
 * show(), so moving between screens is just calling another show method on the same instance. The
 * last constructed view is kept in a static field for getInstance, and the static flags
 * isNeedCallback and isBinding carry state across screens and the logout path. Most button
 * handlers also send SensorsData tracking events; any failure there is printed and swallowed.
 */
package com.xd.sdklib.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdk.security.VerificationDialog;
import com.xd.sdklib.R;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class XDView extends XDViewCore{

	/**
	 * When false, the next logout completion skips the logout-success result callback and resets
	 * this to true; any other logout reports success. Being static, it is shared by every
	 * instance.
	 */
	public static Boolean isNeedCallback=true;

	public XDView(Context context) {
		super(context);
		// Each constructor overwrites the static instance, so getInstance returns whichever view
		// was built last, not necessarily the one on screen.
		instance=this;
	}
	public XDView(Context context,Boolean isNeedCancel) {
		super(context,isNeedCancel);
		instance=this;
	}
	
	private static XDView instance;
	public static XDView getInstance() {
		return instance;
	}
	
	private XDViewActivity containerActivity;

	/**
	 * The activity that holds this view: it closes with the view, and the SDK's screens and alerts
	 * then go back to the platform's view on the game's activity.
	 */
	public void setContainerActivity(XDViewActivity activity) {
		containerActivity = activity;
	}

	@Override
	public void dismiss() {
		// The view is dismissed first; the isFinishing check skips calling finish on an activity
		// that is already closing.
		super.dismiss();
		if (containerActivity != null && !containerActivity.isFinishing()) {
			containerActivity.finish();
		}
		// Only the most recently built view triggers the XDPlatform.getInstance call with the
		// saved platform context and orientation. An older instance dismissed after a newer one
		// was built fails the instance check and skips it.
		if (containerActivity != null && instance == this) {
			XDPlatform.getInstance(XDPlatform._context, XDPlatform.getLandscape());
		}
	}

	/**
	 * The second step of a login: the SMS code sent to the account's phone logs it in.
	 */
	public void showTwoAuth(String uid, String phoneNumber, String username, String password) {
		// The credentials go to XDLoginService.pendingLogin before the dialog exists; the dialog
		// itself receives only the uid and phone number.
		XDLoginService.pendingLogin(username, password);
		VerificationDialog verification = new VerificationDialog(getContext(), uid, phoneNumber);
		verification.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the verification dialog by any means finishes the container activity
				// when one is set; this path does not call dismiss on the view.
				if (containerActivity != null) containerActivity.finish();
			}
		});
		verification.show();
	}

	public static void alert(String message, String title, DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative, String btnPositive, String btnNegative) {
		// Uses the static context_ field as the dialog context, so context_ must be set before
		// this is called.
		alert(context_, message, title, positive, negative, btnPositive, btnNegative);
	}

	public static void alert(Context context, String message) {
		// Single-button alert with a fixed confirm label and a null listener, so the button only
		// closes the dialog.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", null).show();
	}

	public static void showCaptcha() {
		// XDCaptcha.getInstance receives the shared context_, not the context of any particular
		// screen.
		XDCaptcha.getInstance(context_).show();
	}

	@Override
	public void showLogin() {
		// The no-argument form always uses the PUSH animation.
		showLogin(XDViewCore.AnimationEnum.PUSH);
	}

	@Override
	public void showLogin(AnimationEnum animtion) {
        
		// setView must run before every findViewById below, because those ids only exist once the
		// login layout is in place.
		setView(R.layout.login,animtion);
		
		final Button forgetPasswordButton=(Button)findViewById(R.id.forget_password);
		final Button switchButton=(Button)findViewById(R.id.switchToRegister);
		final ImageButton backButton=(ImageButton)findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		final Button loginButton=(Button)findViewById(R.id.loginButton);
		final ImageButton qqLoginButton=(ImageButton)findViewById(R.id.qqLogin);
        final ImageButton verycdLoginButton=(ImageButton)findViewById(R.id.verycdLogin);
		final ImageButton weixinLoginButton=(ImageButton)findViewById(R.id.weixinLogin);
		final EditText usernameEdittext=(EditText)findViewById(R.id.username);
		final EditText passwordEdittext=(EditText)findViewById(R.id.password);
		// INVISIBLE keeps the button's space in the layout, unlike GONE, so the other login icons
		// do not shift.
		if(XDPlatform.getInstance().isHideVC()) {
			verycdLoginButton.setVisibility(View.INVISIBLE);//隐藏VeryCD登录入口
		}
		// One listener serves all seven controls and branches on the clicked view's id; a click
		// from any other id does nothing.
		View.OnClickListener vcl=new Button.OnClickListener(){
			@Override
			public void onClick(View vw) {
				int viewId=vw.getId();
				if(viewId==R.id.switchToRegister)
				{
					// false tells the register screen it was not reached from the bind screen; the
					// value is passed on to setUpBackButton.
					showRegister(false);
				}else if (viewId == R.id.forget_password) {
                    // The web page opens first and tracking follows; an exception while building
                    // or sending the event is printed and never blocks the click.
                    openWebView("https://www.gamevendor.example/security/forget_pass/");

                    try {
                        JSONObject property=new JSONObject();
                        property.put(XDSensorsAnalyticsProperties.FT_01,"1");

                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.FT,property);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if(viewId==R.id.loginButton)
				{
					submitLogin(usernameEdittext,passwordEdittext);
				}
				else if(viewId==R.id.qqLogin)
				{
					// false marks this as a plain login rather than a bind; the login-type event
					// is tracked under XT_02 after the page opens.
					showQQLogin(false);

                    try {
                        JSONObject property=new JSONObject();
                        property.put(XDSensorsAnalyticsProperties.XT_02,"qq");

                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT,property);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

				}
				else if(viewId==R.id.verycdLogin)
				{
					showVCLogin(false);

                    try {
                        JSONObject property=new JSONObject();
                        property.put(XDSensorsAnalyticsProperties.XT_02,"verycd");

                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT,property);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

				}
				else if(viewId==R.id.weixinLogin)
				{
					// The clicked view's context is passed so showWXLogin can initialise the API
					// helper with it when needed.
					showWXLogin(vw.getContext());
				}
				else if(viewId==R.id.back)
				{
					// Back dismisses this view and then reopens the platform's login entry with
					// the stored listener.
					dismiss();
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		};
        TextView.OnEditorActionListener lis=new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            	 // A hardware Enter key event submits and returns false, leaving the event
            	 // unconsumed. An IME action, which usually arrives with a null event, and any
            	 // other key submit and return true.
            	 if ( event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                     submitLogin(usernameEdittext,passwordEdittext);
            		 return false;
                 }
            	 submitLogin(usernameEdittext,passwordEdittext);
            	 return true;
            }
        };
		//注册事件监听
        usernameEdittext.setOnEditorActionListener(lis);
        // Both fields share the same editor listener, so finishing either one submits the whole
        // form.
        passwordEdittext.setOnEditorActionListener(lis);
        switchButton.setOnClickListener(vcl);
		loginButton.setOnClickListener(vcl);
		qqLoginButton.setOnClickListener(vcl);
		verycdLoginButton.setOnClickListener(vcl);
		weixinLoginButton.setOnClickListener(vcl);
		backButton.setOnClickListener(vcl);
		forgetPasswordButton.setOnClickListener(vcl);
	
		// The close button is wired last, after every other listener, just before the screen is
		// shown.
		setUpCloseButton();
		show();
	}
	
    @Override
	public void showBind() {
		showBind(XDViewCore.AnimationEnum.PUSH);
	}
	
	/**
	 * Set true whenever the bind screen opens and cleared only by that screen's back button in the
	 * shown code; being static, its value survives screen changes and new instances.
	 */
	public static Boolean isBinding=false;
	@Override
	public void showBind(AnimationEnum animEnum) {
		// Set before the layout loads, so the flag is already true when any submit handler on this
		// screen runs.
		isBinding = true;
		// Reuses the login layout. The visible differences are the submit button's label and the
		// true passed to the register and third-party login screens.
		setView(R.layout.login,animEnum);
		
		final Button forgetPasswordButton=(Button)findViewById(R.id.forget_password);
		final Button switchButton=(Button)findViewById(R.id.switchToRegister);
		final ImageButton backButton=(ImageButton)findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		final Button loginButton=(Button)findViewById(R.id.loginButton);
		// Relabels the submit button for account upgrade; the click still goes through submitLogin
		// like the plain login screen.
		loginButton.setText("账号升级");
		final ImageButton qqLoginButton=(ImageButton)findViewById(R.id.qqLogin);
        final ImageButton verycdLoginButton=(ImageButton)findViewById(R.id.verycdLogin);
		final ImageButton weixinLoginButton=(ImageButton)findViewById(R.id.weixinLogin);
		final EditText usernameEdittext=(EditText)findViewById(R.id.username);
		final EditText passwordEdittext=(EditText)findViewById(R.id.password);
		if(XDPlatform.getInstance().isHideVC()) {
			verycdLoginButton.setVisibility(View.INVISIBLE);//隐藏VeryCD登录入口
		}
		View.OnClickListener vcl=new Button.OnClickListener(){
			@Override
			public void onClick(View vw) {
				int viewId=vw.getId();
				if (viewId==R.id.switchToRegister) {
					showRegister(true);
				}else if (viewId == R.id.forget_password) {
                    // Unlike the login screen, the forgot-password click here sends no tracking
                    // event.
                    openWebView("https://www.gamevendor.example/security/forget_pass/");
                } else if(viewId==R.id.loginButton)
				{
					submitLogin(usernameEdittext,passwordEdittext);
				}else if (viewId==R.id.qqLogin) {
					showQQLogin(true);
				}else if (viewId==R.id.verycdLogin) {
					showVCLogin(true);
				}else if (viewId==R.id.weixinLogin) {
					showWXLogin(vw.getContext());
				}else if (viewId==R.id.back) {
					// Back clears the binding flag and returns to the user center instead of
					// reopening the platform login.
					isBinding = false;
					showUserCenter();
				}
			}
		};
		TextView.OnEditorActionListener lis=new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            	 if ( event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                     submitLogin(usernameEdittext,passwordEdittext);
            		 return false;
                 }
            	 submitLogin(usernameEdittext,passwordEdittext);
            	 return true;
            }
        };
		//注册事件监听
        usernameEdittext.setOnEditorActionListener(lis);
        passwordEdittext.setOnEditorActionListener(lis);
        switchButton.setOnClickListener(vcl);
		loginButton.setOnClickListener(vcl);
		qqLoginButton.setOnClickListener(vcl);
		verycdLoginButton.setOnClickListener(vcl);
		weixinLoginButton.setOnClickListener(vcl);
		backButton.setOnClickListener(vcl);
		forgetPasswordButton.setOnClickListener(vcl);

		setUpCloseButton();
		show();
	}

	@Override
    public void showRegister(final Boolean isFromBindView) {
        // The register screen always uses PUSH, whichever screen opened it.
        setView(R.layout.register,AnimationEnum.PUSH);
        final EditText usernameEdittext=(EditText)findViewById(R.id.reg_username);
        final EditText passwordEdittext=(EditText)findViewById(R.id.reg_password);
        final EditText passwordConfirmEdittext=(EditText)findViewById(R.id.reg_confirm);
        final Button securityStateButton = (Button)findViewById(R.id.securityState);
        final CheckBox mCheckBox = (CheckBox)findViewById(R.id.register_checkbox);
        // Only the security-state button is given this listener, so the id check matches exactly
        // one control.
        View.OnClickListener viewActionClickListener=new View.OnClickListener(){
            @Override
            public void onClick(View vw) {

                int viewid= vw.getId();
                if (viewid==R.id.securityState) {
                    openWebView("https://www.gamevendor.example/privacy");
                }
            }
        };
        securityStateButton.setOnClickListener(viewActionClickListener);

        // Same Enter and IME handling as the login form, submitting the username, password and
        // confirmation fields together.
        TextView.OnEditorActionListener lis=new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            	 if ( event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                     submitRegister(usernameEdittext,passwordEdittext,passwordConfirmEdittext);
            		 return false;
                 }
            	 submitRegister(usernameEdittext,passwordEdittext,passwordConfirmEdittext);
            	 return true;
            }
        };
        //注册事件监听
        usernameEdittext.setOnEditorActionListener(lis);
        passwordEdittext.setOnEditorActionListener(lis);
        passwordConfirmEdittext.setOnEditorActionListener(lis);
        
        final Button register = (Button)findViewById(R.id.registerButton);
        register.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View vw) {

                submitRegister(usernameEdittext,passwordEdittext,passwordConfirmEdittext);
            }
        });
        
        // The register button's enabled state follows the agreement checkbox. Its state before the
        // first change comes from the layout, because nothing here sets it earlier.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {           
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    register.setEnabled(true);
                }else{
                    register.setEnabled(false);
                }
            }
        });

        // isFromBindView is handed to setUpBackButton so the back button knows which screen opened
        // registration.
        setUpBackButton(isFromBindView);
        setUpCloseButton();
        show();
    }

    public void showRegister_zf(){

    }

	@Override
	public void showUserCenter() {
		// The user center defaults to POP, while the login, bind and register screens default to
		// PUSH.
		showUserCenter(XDViewCore.AnimationEnum.POP);
	}
	
	@Override
	public void showUserCenter(AnimationEnum animEnum) {
		
		setView(R.layout.usercenter,animEnum);
        
        //统计：用户中心
        try {
        	JSONObject property=new JSONObject();
        	property.put(XDSensorsAnalyticsProperties.UT_01,"1");

            // Every open of the user center sends this event, using XDPlatform._context, while the
            // login screen's events use context_.
            SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT,property);
			 } catch (Exception e) {
			        e.printStackTrace();
		 }
        
        final LinearLayout upgradeAcount = (LinearLayout)findViewById(R.id.upgradeAcount);
        final Button logoutButton = (Button)findViewById(R.id.logoutButton);
	    final ImageView portrait=(ImageView)findViewById(R.id.userPortrait);
	    // Every account first sees the default portrait with an 8dp white border; non-guest
	    // accounts later get the downloaded avatar with a 2dp border.
	    Bitmap defaultPortrait = BitmapFactory.decodeResource(context_.getResources(), R.drawable.xd_default_portrait);
	    portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(defaultPortrait, DensityUtil.dp2px(context_, 8)));
	    // Only non-guest accounts enter this block: the upgrade row is hidden, margins are
	    // adjusted, and the name and avatar are filled in. Guests keep the layout as loaded and
	    // the default portrait.
	    if (!XDUser.getUser().isGuester()) {
		    upgradeAcount.setVisibility(View.GONE);
		    final LinearLayout security = (LinearLayout)findViewById(R.id.security);
		    final LinearLayout service = (LinearLayout)findViewById(R.id.service);
		    final LinearLayout leftLayout=(LinearLayout) findViewById(R.id.leftLayout);
		    LinearLayout.LayoutParams accountLayoutParames = (LinearLayout.LayoutParams) security.getLayoutParams(); // 取控件当前的布局参数
	        LinearLayout.LayoutParams leftLayoutParames = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
	        // Landscape puts the security row 31.5dp from the top and the left column at 42dp left
	        // and 45dp top. The same LayoutParams object is also given to the service row, so both
	        // rows share one margin set. Portrait uses 8dp top margins and restyles the logout
	        // button 50dp lower.
	        if (isLandscape==true) {
	                       
	            accountLayoutParames.setMargins(0, DensityUtil.dp2px(context_, 31.5f), 0, 0);
	            leftLayoutParames.setMargins(DensityUtil.dp2px(context_, 42), DensityUtil.dp2px(context_, 45), 0, 0);
	            service.setLayoutParams(accountLayoutParames);
			}else {
				accountLayoutParames.setMargins(0, DensityUtil.dp2px(context_, 8), 0, 0);
				leftLayoutParames.setMargins(0, DensityUtil.dp2px(context_, 8), 0, 0);
	            LinearLayout.LayoutParams logoutLayoutParames = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
	            logoutLayoutParames.setMargins(0, DensityUtil.dp2px(context_, 50), 0, 0);
	            logoutButton.setLayoutParams(logoutLayoutParames);
	            logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
	            logoutButton.setBackgroundResource(R.drawable.pay_submit);
	          
			}
	        security.setLayoutParams(accountLayoutParames);
	        leftLayout.setLayoutParams(leftLayoutParames);
	        
		    // Both fetches start each time a non-guest opens the user center; this method does not
		    // read their results.
		    XDLoginService.fetchAutoLoginUrl();
		    XDLoginService.fetchGameName();
			TextView Username=(TextView)findViewById(R.id.username);
		    Username.setText(XDUser.getUserName());		


			// Falls back to getID when getXdId is null or empty. For example, an xdId of "" makes
			// the avatar request use getID's value as its uid parameter.
			String uid = XDUser.getUser().getXdId();
	        if (uid ==null || uid.length()==0) {
	        	uid=XDUser.getUser().getID();
			}
			XDHTTPService.getImage("http://bbs.gamevendor.example/ucenter/avatar.php?uid=" + uid, new XDHTTPService.bitmapHandler() {
	            @Override
	            public void onSuccess(Bitmap bitmap) {
	               // Only onSuccess is overridden here; it replaces the default portrait with the
	               // downloaded bitmap, rounded with a 2dp border.
	               portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap,DensityUtil.dp2px(context_, 2)));
	            }
	        });
		}
	    
	    // Logout sends its tracking event first, then shows a confirmation whose buttons depend on
	    // whether the account is a guest.
	    logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
				    JSONObject property=new JSONObject();
				    property.put(XDSensorsAnalyticsProperties.UT_02, "logout");
				    property.put(XDSensorsAnalyticsProperties.UT_06, XDUser.getUser().isGuester()?"guest":"official");
				    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT,property);
				 } catch (Exception e) {
				        e.printStackTrace();
				 }
				 
				if (XDUser.getUser().isGuester()) {
						// For guests the first button opens the bind screen and the second logs
						// out. For other accounts the first button does nothing, so in both
						// dialogs logout sits on the second button.
						XDView.alert(context_, "您现在使用的是游客账号，注销后容易丢失账号信息，建议您绑定星辰账号！", "", new DialogInterface.OnClickListener(){
						@Override
	                    public void onClick(DialogInterface d, int w) {
	                    	showBind();
	                    }
	              }, new DialogInterface.OnClickListener(){
	                  @Override
	                  public void onClick(DialogInterface d, int w) {
	                	  // The local user is cleared before the platform logout; the result
	                	  // callback and close() run only once XDPlatform calls done.
	                	  XDUser.logout();
	                      XDPlatform.getInstance().logout(new XDNotification.Logout() {
	                          @Override
	                          public void done() {
	                          		// Example: if isNeedCallback was set to false before this
	                          		// logout, done() flips it back to true and reports nothing, so
	                          		// the next logout reports XD_ACTION_RET_LOGOUT_SUCCESS.
	                          		if(isNeedCallback == false) {
	                          			isNeedCallback = true;//本次跳过回调，并恢复为需要回调
	                          		}else {
	                        			XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
								    }
	                        	    // close() runs in both branches, after the callback decision.
	                        	    close();
	                          }
	                       });
	                  }
	                  
					}, "马上绑定", "继续退出");
				}else {
									XDView.alert(context_, "确定要退出？", "", new DialogInterface.OnClickListener(){
					                  @Override
					                  public void onClick(DialogInterface d, int w) {
					                	}
									   }, new DialogInterface.OnClickListener(){
					                  @Override
					                  public void onClick(DialogInterface d, int w) {
				                          XDUser.logout();
				                          // Same sequence as the guest path: clear the user, log
				                          // out on the platform, then decide on the callback and
				                          // close when done arrives.
				                          XDPlatform.getInstance().logout(new XDNotification.Logout() {
				                              @Override
				                              public void done() {
				                            		if(isNeedCallback == false) {
				                            			isNeedCallback = true;//本次跳过回调，并恢复为需要回调
				                            		}else {

				                            			XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");

									                }  
				                            		close();
				                              }
				                           });
					                  }
									  }, "取消", "确定");

				}
			    	
			}
		});
	    
	    // This row is hidden for non-guests, so in practice only guests reach it; it opens the
	    // bind screen before tracking the upgrade.
	    upgradeAcount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBind();
				 try {
				    JSONObject property=new JSONObject();
				    property.put(XDSensorsAnalyticsProperties.UT_02, "upgrade");
				    property.put(XDSensorsAnalyticsProperties.UT_06, "guest");
				    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT,property);
				 } catch (Exception e) {
				        e.printStackTrace();
				 }
			}
		});
	    
	    // These look up the same ids as the non-guest block, but here it happens for every account
	    // type, so guests get these listeners too.
	    final LinearLayout securityButton=(LinearLayout)findViewById(R.id.security);
        final LinearLayout serviceButton=(LinearLayout)findViewById(R.id.service);

		securityButton.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View vw) {
		    	 try {
					    JSONObject property=new JSONObject();
					    property.put(XDSensorsAnalyticsProperties.UT_02, "security");
					    property.put(XDSensorsAnalyticsProperties.UT_06, XDUser.getUser().isGuester()?"guest":"official");
					    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT,property);
					 } catch (Exception e) {
					        e.printStackTrace();
					 }
			       	// Guests are asked to upgrade instead of reaching the page. Both answers are
			       	// tracked under TT, with TT_02 set to now or later and TT_04 naming the row.
			       	if (XDUser.getUser().isGuester()) {
						XDView.alert(context_,"游客需要先升级账号，是否现在去升级？" , "",
				        		new DialogInterface.OnClickListener(){
		                  @Override
		                  public void onClick(DialogInterface d, int w) {
		                      showBind();

		                       try {
								    JSONObject property=new JSONObject();
								    property.put(XDSensorsAnalyticsProperties.TT_01, "1");
								    property.put(XDSensorsAnalyticsProperties.TT_02, "now");
								    property.put(XDSensorsAnalyticsProperties.TT_04, "security");
								    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT,property);
								 } catch (Exception e) {
								        e.printStackTrace();
						        }
		                  }
				     	},
		        		new DialogInterface.OnClickListener(){
		                  @Override
		                  public void onClick(DialogInterface d, int w) {
		                      try {

								    JSONObject property=new JSONObject();
								    property.put(XDSensorsAnalyticsProperties.TT_01, "1");
								    property.put(XDSensorsAnalyticsProperties.TT_02, "later");
								    property.put(XDSensorsAnalyticsProperties.TT_04, "security");
								    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT,property);
								 } catch (Exception e) {
								        e.printStackTrace();
						        }
		              }}, "现在就去", "稍后再说");
					}
					else {
				 	    // Non-guest accounts go straight to the security page through openWebView.
				 	    openWebView("https://www.gamevendor.example/security/");

					}
		     }});
		serviceButton.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View vw) {
		    	 try {
				    JSONObject property=new JSONObject();
				    property.put(XDSensorsAnalyticsProperties.UT_02, "service");
				    property.put(XDSensorsAnalyticsProperties.UT_06, XDUser.getUser().isGuester()?"guest":"official");
				    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT,property);
				} catch (Exception e) {
				        e.printStackTrace();
				}
			     if (XDUser.getUser().isGuester()) {
					 XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "",
					 new DialogInterface.OnClickListener(){
	                  @Override
	                  public void onClick(DialogInterface d, int w) {
	                      showBind();
	                        
	                      try {
							    JSONObject property=new JSONObject();
							    property.put(XDSensorsAnalyticsProperties.TT_01, "1");
							    property.put(XDSensorsAnalyticsProperties.TT_02, "now");
							    property.put(XDSensorsAnalyticsProperties.TT_04, "service");
							    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT,property);
							 } catch (Exception e) {
							        e.printStackTrace();
					        }
	                  }
			      }, 
					 new DialogInterface.OnClickListener(){
	                  @Override
	                  public void onClick(DialogInterface d, int w) {
	                      try {

							    JSONObject property=new JSONObject();
							    property.put(XDSensorsAnalyticsProperties.TT_01, "1");
							    property.put(XDSensorsAnalyticsProperties.TT_02, "later");
							    property.put(XDSensorsAnalyticsProperties.TT_04, "service");
							    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT,property);
							 } catch (Exception e) {
							        e.printStackTrace();
					        }
	              }}, "现在就去", "稍后再说");
				}
				else {
			 	    // The service row uses openService rather than openWebView for non-guest
			 	    // accounts.
			 	    openService("https://www.gamevendor.example/service/");
			 	 
				}
		     }});
	    
	    // As on the other screens, the close button is set up last, just before show().
	    setUpCloseButton();
	    show();
	}
	
    
	//是否可修改密码
    private boolean canModifyPassord() {
    	
    	// Only a site value exactly equal to "1" allows a password change; any other string
    	// returns false.
    	String site=XDUser.getUser().getSite();
    	if (site.equals("1")) {

			return true;
		}else {
			return false;
		}
	}

    public void showQQLoginDirect(final Boolean isFromStartView) {
        // Loads the little_web layout into this view itself, while showQQLogin opens the same
        // address through openWebView.
        setView(R.layout.little_web);

        final ImageButton backButton=(ImageButton)findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);

        View.OnClickListener Listener = new View.OnClickListener() {
            public void onClick(View v) {
                // Back always dismisses; it reopens the platform login only when isFromStartView
                // is true.
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }

        };


        backButton.setOnClickListener(Listener);

        // The web page is set up after the back button is wired and before show(), so the back
        // button already responds once the page appears.
        setUpWebView("https://www.gamevendor.example/oauth/qqwrap/true?scheme=jsios");
        show();
    }
	
	@Override
    public void showQQLogin(Boolean isFromBindView) {
        // Opens the same address that showQQLoginDirect embeds, this time through openWebView, for
        // both the login and the bind screen.
        openWebView("https://www.gamevendor.example/oauth/qqwrap/true?scheme=jsios");
	}

    public void showWechatQRCode(final Boolean isFromStartView) {
        // Same structure as showQQLoginDirect, but it loads the QR code login page into the
        // embedded web layout.
        setView(R.layout.little_web);

        final ImageButton backButton=(ImageButton)findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);

        View.OnClickListener Listener = new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }

        };


        backButton.setOnClickListener(Listener);

        setUpWebView("https://www.gamevendor.example/oauth/weixin_login?twoauth=xdsdk");
        show();
    }
	
	@Override
    public void showVCLogin(Boolean isFromBindView) {
        // Like showQQLogin, this opens its login page through openWebView for both the login and
        // the bind screen.
        openWebView("https://www.gamevendor.example/oauth/vcwrap?scheme=jsios");
	}
	
	public void showWXLogin(Context c) {
		// The API helper is set up the first time it is needed, using the given context and the
		// configured app id.
		if(WXAPIHelper.getInstance().wxApi == null) {
			WXAPIHelper.getInstance().init(c, XDCore.getInstance().getWXAppId());		
		}

		if(!WXAPIHelper.getInstance().wxApi.isWXAppInstalled()) {
			// Without the app installed, this falls back to a web login whose address carries
			// getAppId's value as client_id.
			openWebView("https://www.gamevendor.example/oauth/weixin_login?twoauth=xdsdk&client_id=" + XDCore.getInstance().getAppId(), c);
		}else {
			// When the configured id equals XDStartView.generalWxAppId, the platform runs the
			// login with the start view; otherwise the start view's own showWXLogin runs. Both
			// paths need XDStartView.instance to be set.
			if(XDCore.getInstance().getWXAppId().equals(XDStartView.generalWxAppId)) {
                XDPlatform.getInstance().loginWithWX(XDStartView.instance);
			}else {
				XDStartView.instance.showWXLogin();
			}

            try {
                JSONObject property=new JSONObject();
                property.put(XDSensorsAnalyticsProperties.LT_01,"wechat");
                // The login-type event is tracked only on the installed-app path, under LT_01,
                // while the other login buttons use XT_02.
                SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT,property);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

    
    public void showRecharge() {
        // Recharge only calls setUpAlipayButton; no layout is loaded and show() is not called
        // here.
        setUpAlipayButton();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always returns false without calling super, so this override never consumes a key press.
		return false;
	}

    @Override
    public void showServerList() {

    }

}
