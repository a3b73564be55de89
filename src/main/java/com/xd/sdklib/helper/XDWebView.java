/*
 * Hosts a full-screen WebView that either loads a given URL at once or, when the launching intent
 * sets openService, first shows a menu of three service entries that each build a URL from the
 * base url and load it. setUpWebView wires a WebViewClient that watches navigation for login
 * callbacks and a completed payment, and arms a 10-second timer whose timeout message goes through
 * mHandler to swap in a bundled failure page. It also sets a WebChromeClient that drives the
 * title, the progress bar and the file chooser. The back button walks the WebView history, closes
 * the activity or returns to the menu, depending on isOpenServicePage. The page's file chooser
 * callback and camera photo path are held in fields until onActivityResult hands the chosen URI
 * back to the page.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdklib.R;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class XDWebView extends Activity {
	WebView webview;
	TextView xd_service_title;
	LinearLayout xd_service_content_layout;
	/**
	 * Holds a "file:" URI string for the temporary photo made for the camera intent;
	 * onActivityResult returns it when the result carries no data Intent.
	 */
	String mCameraPhotoPath;
	/**
	 * Base address from the intent extra "url"; the service menu appends a path suffix to it,
	 * while webviewReload and the non-service path load it unchanged.
	 */
	String url;
	static final int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Path suffixes appended to url by the service menu; the question entry also appends the game
	 * name from XDLoginService, giving url + "form/" + name.
	 */
	String questionUrl = "form/";
	String issuesUrl = "my_issues/";
	String appealUrl = "appeal_search/";
	/**
	 * True only in service mode; it decides whether a back press at the start of history closes
	 * the activity or returns to the menu.
	 */
	Boolean isOpenServicePage = false;
	/**
	 * Static, so it is shared across instances; it holds the page's file chooser callback from
	 * onShowFileChooser until onActivityResult answers it.
	 */
	static ValueCallback<Uri[]> mFilePathCallback;
	
	/**
	 * The "what" code of the timeout message, matched in mHandler.
	 */
	private final int TIMEOUTMESSAGE = 10000;
	/**
	 * Milliseconds a page may load before the timeout check in onPageStarted runs.
	 */
	private final int TIMEOUT = 10 * 1000;
	/**
	 * Non-null while a load timeout is pending: onPageStarted creates it only when it is null, and
	 * onPageFinished cancels and clears it.
	 */
	private Timer timer = null;
	/**
	 * Built with the activity on the UI thread, so the timeout message posted from the Timer
	 * thread is handled on the UI thread, where the WebView may be touched.
	 */
	Handler mHandler = new Handler() {
						
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
                case TIMEOUTMESSAGE:
                	if (webview != null) {
                		//Page load timed out, show the load failure page
                		webview.stopLoading();
                		loadFailedPage();
                        
                	}
                    break;  
            }
        }  
    };  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		// Reads the extras without a null check, so the launching intent must carry a Bundle with
 		// "url".
 		url = getIntent().getExtras().getString("url");
 		this.setContentView(R.layout.xd_service);

        // The content view must be set first, since both setup methods look up their views by id.
        setUpCloseButton();
        setUpWebView();
 		
        xd_service_content_layout = (LinearLayout)findViewById(R.id.xd_service_content_layout);
        xd_service_title = (TextView) findViewById(R.id.xd_service_title);
        // In service mode the menu stays visible and nothing loads until an entry is tapped;
        // otherwise the back button is shown, the menu is hidden and url loads right away.
        if (getIntent().getExtras().getBoolean("openService")) {
        	
        	xd_service_title.setText("心动客服");
        	isOpenServicePage = true;
        	setButtonListener();
 		}else{
 			setUpBackButton();
 			changeLayout(xd_service_content_layout, webview);
 			webview.loadUrl(url);
 		}

	}
	
	@Override
	protected void onDestroy() {
	    // Stops any load still in progress before the activity is torn down.
	    if (webview != null) {
            webview.stopLoading();
        }
	    super.onDestroy();
	}
	
	/**
	 * Reads the whole xd_network_fail.html asset into memory and shows it with the asset folder as
	 * base URL, so relative links in the page resolve against other assets; a read error is only
	 * logged.
	 */
	private void loadFailedPage() {
  		if (webview != null) {
			String fileName = "xd_network_fail.html";
			try {
				InputStream in = getResources().getAssets().open(fileName);
				int length = in.available();
			    
			    byte [] buffer = new byte[length];
			    in.read(buffer);  
			    in.close();
			    // Decoded as UTF-8 to match the charset passed to loadDataWithBaseURL below.
			    String result = EncodingUtils.getString(buffer, "UTF-8");
				webview.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", null);
			} catch ( Exception e) {
				e.printStackTrace();
			}
			
		}
    }
				
	/**
	 * Posts the load to the WebView, so callers that are not on the UI thread can use it.
	 */
	public void webviewReload() {
		if (webview != null) {  
			webview.post(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl(url);
				}
			});
        }
	}
	private void setButtonListener() {
		LinearLayout xd_service_question = (LinearLayout)findViewById(R.id.xd_service_question);
        LinearLayout xd_service_workorder = (LinearLayout)findViewById(R.id.xd_service_workorder);
        LinearLayout xd_service_appeal = (LinearLayout)findViewById(R.id.xd_service_appeal);
        
        // One listener serves all three entries and picks the suffix, analytics tag and title by
        // view id; a view with any other id loads url unchanged with an empty tag, which serviceST
        // ignores.
        View.OnClickListener viewlistener = new View.OnClickListener() {
			public void onClick(View v) {
				String tmpUrl = url;
				String st = "";
				
				int viewId = v.getId();
				if (viewId == R.id.xd_service_question) {
					tmpUrl = tmpUrl + questionUrl + XDLoginService.getGAMENAME();

					System.out.println("tempURL:"+tmpUrl +" questionUrl:"+questionUrl+" gameName:"+XDLoginService.getGAMENAME());

					st = "choose";
					xd_service_title.setText("问题反馈");
				}else if (viewId == R.id.xd_service_workorder) {
					tmpUrl = tmpUrl + issuesUrl;
					st = "my_issues";
					xd_service_title.setText("工单查询");
				}else if (viewId == R.id.xd_service_appeal) {
					tmpUrl = tmpUrl + appealUrl;
					st = "appeal_search";
					xd_service_title.setText("申诉查询");
				}
				
				serviceST(st);
				webview.loadUrl(tmpUrl);
				setUpBackButton();
				changeLayout(xd_service_content_layout, webview);
				
			}
		};
		
		xd_service_question.setOnClickListener(viewlistener);
		xd_service_workorder.setOnClickListener(viewlistener);
		xd_service_appeal.setOnClickListener(viewlistener);
	}
	/**
	 * Hides the first view and shows the second; it is called both ways to switch between the menu
	 * and the WebView.
	 */
	private void changeLayout(View hideView ,View showView) {
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);
	}
	@SuppressLint("NewApi") 
	private void serviceST(String st){
		if (st.isEmpty()) {
			return;
		}
		try {
			JSONObject properties = new JSONObject();
			properties.put(XDSensorsAnalyticsProperties.ST_01, st);
			SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.ST, properties);
		} catch (	Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On a back press the WebView goes back in history unless the previous entry is about:blank.
	 * Failing that, it closes the activity outside service mode, or else blanks the WebView and
	 * shows the menu again.
	 */
	protected void setUpBackButton() {
		final ImageButton back = (ImageButton) findViewById(R.id.xd_service_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new ImageButton.OnClickListener() {
			
			@Override
			public void onClick(View _view) {
				WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
				// Stays about:blank when there is no previous entry, which makes the check below
				// skip goBack.
				String historyUrl = "about:blank";
				
				if (mWebBackForwardList.getCurrentIndex() > 0) {
					//get previous url
					historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
				}
				
				// Refusing to step back onto about:blank keeps the user off the blank page that
				// the menu reset loads.
				if (webview.canGoBack() && historyUrl.equals("about:blank") == false) {
					//back to previous URL
					webview.goBack();
				}else if (isOpenServicePage == false){
					finish();
				}else{
					// The blank page replaces the old content first, and the history is cleared
					// 200 ms later, after the blank load has started.
					webview.loadUrl("about:blank");
            	    webview.postDelayed(new Runnable() {     
                        public void run() {		                            
                            webview.clearHistory();
                        }
                    }, 200); 
                    
                    // Hidden here because setUpBackButton shows it again when the next menu entry
                    // is tapped.
                    back.setVisibility(View.GONE);
                    changeLayout(webview,xd_service_content_layout);	
                    xd_service_title.setText("心动客服");
				}
			}
		});
	}
	
	protected void setUpCloseButton() {
		final ImageButton closeButton = (ImageButton) findViewById(R.id.xd_service_close);
        closeButton.setOnClickListener(new ImageButton.OnClickListener() {
			
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void setUpWebView() {
		final ProgressBar progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		
		webview = (WebView) findViewById(R.id.xd_web);
		
		
        final WebSettings settings = webview.getSettings();
        
        // isPaidflag lives in this client instance. It is set when navigation reaches a URL
        // matching the first pattern, and the next URL matching the second pattern uses it up and
        // counts as a successful payment.
        webview.setWebViewClient(new WebViewClient() {
        	private boolean isPaidflag = false;
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Log.d("Web", "Processing webview url click..." + url);

            	if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
            		isPaidflag = true;
            	}
            	//Facebook
            	if (url.contains("/m/oauth_callback")){
            		
		            // Copies the WebView's cookies for the site into the HTTP client's persistent
		            // store so the native client shares the web session, then asks the platform to
		            // check the user and closes.
		            PersistentCookieStore myCookieStore = new PersistentCookieStore(XDView.context_);
		            String cookiestring = CookieManager.getInstance().getCookie("http://www.studio.example/");
		            // Example: "a=1; b=x=y" gives a→1 and b→x=y, since the limit of 2 keeps later
		            // '=' in the value; a cookie without '=' gets an empty value, and a null
		            // cookie string adds none.
		            String[]cookiearraystr = cookiestring == null ? new String[0] : cookiestring.split(";");
		            for(String str : cookiearraystr ){
		            	String[] cookiestr = str.trim().split("=", 2);
		            	BasicClientCookie newCookie = new BasicClientCookie(cookiestr[0], cookiestr.length > 1 ? cookiestr[1] : "");
		            	newCookie.setVersion(0);
		            	newCookie.setDomain(".studio.example");
		            	newCookie.setPath("/");
		            	myCookieStore.addCookie(newCookie);
		            }
		            XDHTTPService.inistallize_client().setCookieStore(myCookieStore);
		            XDPlatform.getInstance().checkUser();
		            
    			    finish();
                    // Returning true here means the callback URL itself is never loaded.
                    return true;
            	}else if (isPaidflag == true && url.matches("^(http|https)://.*\\.studio\\.example/.*")) {
            		isPaidflag = false;
            		Toast.makeText(XDWebView.this, "支付成功", Toast.LENGTH_SHORT).show();
            		finish();
            		// finish() only schedules teardown, so the payment result is still reported
            		// after it.
            		XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_SUCCESS, "");
            	}else {

                    // Every other URL is loaded in this same WebView, and each branch returns
                    // true.
                    view.loadUrl(url);
            	}
            	
                return true;
            }
            
            @Override  
            public void onPageStarted(WebView view, String url, Bitmap favicon) {  
            	Log.d("onPageStarted", url);
            	// Copied into a final local so the TimerTask can log it.
            	final String pageUrl = url; 
            	// Only a start with no pending timer arms one; pages started while a timer is
            	// pending reuse it.
            	if(timer==null) {  
                    final Timer pageTimer = timer = new Timer();  
                    TimerTask tt = new TimerTask() {  
                          @Override  
                          public void run() { 
                        	  Log.d("onPageStarted", "progressbar.getProgress() : "+ progressbar.getProgress() +"url :"+ pageUrl);
                        	  
                              // A load still under 50% after TIMEOUT counts as failed, and the
                              // message goes to mHandler because this runs on the Timer thread.
                              if(progressbar.getProgress()<50) { 
                                  Message m = new Message();  
                                  m.what = TIMEOUTMESSAGE; 
                                  mHandler.sendMessage (m);  
                              }  
                              // Cancels the Timer that ran this task, captured as pageTimer, so
                              // that its thread ends.
                              pageTimer.cancel();
                              pageTimer.purge();
                          }  
                      };  
                    timer.schedule(tt, TIMEOUT);  
                }
            } 
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	Log.d("onPageFinished", url);
            	// Cancelling and nulling the timer lets the next onPageStarted arm a fresh
            	// timeout.
            	if(timer != null) {  
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            	view.setInitialScale(57);
            	
            	if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
            		// Scrolls the payment page so the element with id "content" is at the top.
            		view.loadUrl( "javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)"); 
            	}
            	// The same cookie hand-off as the oauth_callback branch in
            	// shouldOverrideUrlLoading, but run once the weixin_callback page has finished
            	// loading.
            	if (url.contains("oauth/weixin_callback")) {
		            PersistentCookieStore myCookieStore = new PersistentCookieStore(XDView.context_);
		            String cookiestring = CookieManager.getInstance().getCookie("http://www.studio.example/");
		            String[]cookiearraystr = cookiestring == null ? new String[0] : cookiestring.split(";");
		            for(String str : cookiearraystr ){
		            	String[] cookiestr = str.trim().split("=", 2);
		            	BasicClientCookie newCookie = new BasicClientCookie(cookiestr[0], cookiestr.length > 1 ? cookiestr[1] : "");
		            	newCookie.setVersion(0);
		            	newCookie.setDomain(".studio.example");
		            	newCookie.setPath("/");
		            	myCookieStore.addCookie(newCookie);
		            }
		            XDHTTPService.inistallize_client().setCookieStore(myCookieStore);
		            XDPlatform.getInstance().checkUser();
		            
    			    finish();
            		return;
            	}
            }
            
			// Errors are only logged; the failure page is shown only through the timeout path.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				Log.d("Web", "Error: " + description);
			} 
        });

        webview.setWebChromeClient(new WebChromeClient() {
        	
        	public void onReceivedTitle(WebView view, String title) {
        		super.onReceivedTitle(view, title);
        		// Example: a 25-character title becomes its first 18 characters plus "...", 21 in
        		// all.
        		if (title.length() > 18) {
        			title = title.substring(0, 18) + "...";
        		}
        		// Titles containing about:blank leave the header as it is, so the menu reset keeps
        		// its own title.
        		if (title.contains("about:blank")) {
					
				}else{
					xd_service_title.setText(title);
				}
        		
        	}
        	
            public void onProgressChanged(WebView view, int newProgress) {
         	        // The bar hides at 100 and shows again on the next partial value; the timeout
         	        // task reads this bar's progress, so it also serves as the load state.
         	        if (newProgress == 100) {
         	            progressbar.setVisibility(View.GONE);
         	        } else {
         	            if (progressbar.getVisibility() == View.GONE)
         	            	progressbar.setVisibility(View.VISIBLE);
         	            progressbar.setProgress(newProgress);
         	        }

         	        super.onProgressChanged(view, newProgress);
         	  }
            //html5 in mobile
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) {
                    // Any earlier callback is dropped without an answer before the new one is
                    // stored.
                    mFilePathCallback = null;
                }
                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    // If createImageFile throws, photoFile stays null, the camera intent is
                    // dropped and only the gallery picker is offered.
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("xdsdk", "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Stored with a "file:" prefix so onActivityResult can pass it straight to
                        // Uri.parse.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The gallery intent is the chooser's main entry, and the camera intent, if any,
                // is added as an extra initial entry.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                // Returning true tells the WebView that the chooser is handled, so the callback
                // must be answered in onActivityResult.
                return true;
            }


       });

        
        // The result is the default agent followed by two spaces and "XDCustomUA/1".
        String ua = webview.getSettings().getUserAgentString();
        settings.setUserAgentString(ua + "  XDCustomUA/1");
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Exposes XDWebAppInterface to page scripts as window.Android; this needs JavaScript,
        // which is enabled above.
        webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Other request codes, or a result with no pending callback, go to the superclass.
	    if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
	        Uri[] results = null;

	        // Check that the response is a good one
	        if (resultCode == Activity.RESULT_OK) {
	            // A null data Intent is taken as a camera capture, since the photo is written to
	            // EXTRA_OUTPUT, and the stored path is returned if it is set.
	            if (data == null) {
	                // If there is not data, then we may have taken a photo
	                if (mCameraPhotoPath != null) {
	                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
	                }
	            } else {
	                String dataString = data.getDataString();
	                if (dataString != null) {
	                    results = new Uri[]{Uri.parse(dataString)};
	                }
	            }
	        }

	        // A cancelled or empty result passes null; the callback is cleared after each answer
	        // so the next chooser starts fresh.
	        mFilePathCallback.onReceiveValue(results);
	        mFilePathCallback = null;
	    } else {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Creates an empty file named XDCOM_<yyyyMMdd_HHmmss>_<random>.jpg in the shared Pictures
	 * directory; createTempFile adds the random part, so two calls in the same second still get
	 * distinct files.
	 */
	private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "XDCOM_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName,".jpg",storageDir);
        return imageFile;
    }
}
