/*
 * Demo screen for the video SDK. On creation it turns on the SDK's debug mode and registers a
 * readiness listener that shows a toast for ready or not ready. Its two play handlers ask
 * VideoSdk.isCanPlay before requesting a stimulate or interstitial video, and toast the outcomes.
 * The exit handler releases the SDK and ends the process.
 */
package com.md.videosdkshell;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.md.listener.OnPlayListenner;
import com.md.listener.OnReadyListenner;
import com.xd.sdklib.R;

public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xdsdk__page_register);
		VideoSdk.setDebugModel(true);
		VideoSdk.inReady(new OnReadyListenner(){

			@Override
			public void onNotReady(String reason) {
				Toast.makeText(MainActivity.this, "没有准备好", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onIsReady() {
				Toast.makeText(MainActivity.this, "已经准备好", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Takes a View so it has the signature Android needs for an onClick handler named in a layout.
	 */
	public void doClickStimulateVideo(View view){
		 // When the SDK reports it cannot play, the click does nothing at all: no toast and no
		 // play callback.
		 boolean isCanPlay = VideoSdk.isCanPlay();
		 if(isCanPlay)
		 VideoSdk.playStimulateVideo(true, new OnPlayListenner(){

			@Override
			public void onPlayFinish() {
				Toast.makeText(MainActivity.this, "播放完成", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onPlayFail(String reason) {
				Toast.makeText(MainActivity.this, reason, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onVideoDetailClose() {}

			@Override
			public void onDownloadAction() {
				// Only this stimulate-video listener reacts to the download action; the
				// interstitial one leaves it empty.
				Toast.makeText(MainActivity.this, "点击下载", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void doClickInterstitialVideo(View view){
		 boolean isCanPlay = VideoSdk.isCanPlay();
		 if(isCanPlay)
			 VideoSdk.playInterstitialVideo(true, new OnPlayListenner(){

	
				
				public void onPlayFinish() {
					Toast.makeText(MainActivity.this, "播放完成", Toast.LENGTH_LONG).show();
				}
	
				@Override
				public void onPlayFail(String reason) {
					Toast.makeText(MainActivity.this, reason, Toast.LENGTH_LONG).show();
				}
	
				@Override
				public void onVideoDetailClose() {
					
				}
	
				@Override
				public void onDownloadAction() {}
			});
	}
	
	public void doClickExit(View view){
		// The SDK is released before System.exit, because exit ends the process and nothing after
		// it gets to run.
		VideoSdk.unInit(this);
		System.exit(0);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; any other item falls through to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
