/*
 * Gives SDK dialogs a fixed frame: a transparent, title-less dialog flagged full-screen. Its
 * onCreate inflates a shared layout, scales the root by XDView's transform scale and wires the
 * close button to dismiss. The setContentView and addContentView overrides put subclass content
 * into the frame's container instead of replacing the window content. Subclasses must therefore
 * call super.onCreate before setting content; until then there is no container and the content is
 * dropped. Views are looked up by resource-name strings through Res.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.xd.sdklib.helper.XDView;

/**
 * Dialog有固定的UI
 */
public class XDDialog extends Dialog {

	public XDDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		// Touches outside the dialog do not dismiss it.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the parent method directly, bypassing the overrides below, which would look for a
		// container that is not inflated yet.
		super.setContentView(Res.layout(getContext(), "xdsdk__dialog"));
		View root = findViewById("root");
		if (root != null) {
			float scale = XDView.getInstance().getTransformScale();
			root.setScaleX(scale);
			root.setScaleY(scale);
		}
		findViewById("close").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void setContentView(int layoutResID) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if (container != null) {
			container.removeAllViews();
			LayoutInflater.from(getContext()).inflate(layoutResID, container);
		}
	}

	@Override
	public void setContentView(View view) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if (container != null) {
			container.removeAllViews();
			container.addView(view);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if (container != null) {
			container.removeAllViews();
			container.addView(view, params);
		}
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if (container != null) {
			container.addView(view, params);
		}
	}

	/**
	 * Turns the name into a resource id through Res on each call, then does a normal lookup.
	 */
	protected View findViewById(String id) {
		return super.findViewById(Res.id(getContext(), id));
	}
}
