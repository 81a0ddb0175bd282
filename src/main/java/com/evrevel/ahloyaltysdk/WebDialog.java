package com.evrevel.ahloyaltysdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The {@link Dialog} that shows a campaign web page
 */
final class WebDialog extends Dialog {

	private WebView webView;
	private CloseButtonView closeButton;
	private ProgressDialog progressDialog;
	private RelativeLayout container;
	private boolean detached = false;
	private String pageUrl;

	/**
	 * Creates the dialog for the requested page
	 * 
	 * @param context
	 *            The {@link Context} of the activity
	 * @param pageUrl
	 *            The URL of the page to load
	 */
	public WebDialog(Context context, String pageUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.pageUrl = pageUrl;
	}

	/** {@inheritDoc} */
	@Override
	public final void dismiss() {
		if (webView != null) {
			webView.stopLoading();
		}
		// Don't dismiss if it is detached from the window
		if (!detached) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			super.dismiss();
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		detached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public final void onAttachedToWindow() {
		detached = false;
		super.onAttachedToWindow();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the dialog cancel listener
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			/** {@inheritDoc} */
			@Override
			public void onCancel(DialogInterface dialog) {
				SharedPreferences pref = AHLoyalty.instance.context.getSharedPreferences("loyalty_pref",
						Context.MODE_PRIVATE);
				pref.edit().clear().commit();
			}
		});

		// Create the progress dialog to show a loading message while the page is
		// loading
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage("Loading page...");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			/** {@inheritDoc} */
			@Override
			public void onCancel(DialogInterface dialog) {
				SharedPreferences pref = AHLoyalty.instance.context.getSharedPreferences("loyalty_pref",
						Context.MODE_PRIVATE);
				pref.edit().clear().commit();
				WebDialog.this.dismiss();
			}
		});

		// Remove window title and create container for the main view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		container = new RelativeLayout(getContext());

		// Manually set the dialog size
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);

		// Get values of width and height to calculate the dialog's sized
		int width = (displaymetrics.widthPixels < displaymetrics.heightPixels) ? displaymetrics.widthPixels
				: displaymetrics.heightPixels;
		int height = (displaymetrics.widthPixels < displaymetrics.heightPixels) ? displaymetrics.heightPixels
				: displaymetrics.widthPixels;

		// Calculate the dialog size to fit the screen
		int finalWidth = Math.min(scaleForScreen(width, displaymetrics.density, 480, 800), displaymetrics.widthPixels);
		int finalHeight = Math.min(scaleForScreen(height, displaymetrics.density, 800, 1280), displaymetrics.heightPixels);
		getWindow().setLayout(finalWidth, finalHeight);

		// Adjust layout to keep it centered
		getWindow().setGravity(android.view.Gravity.CENTER);

		// If the screen keyboard is visible, keep the input TextView visible
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Create the closing button to allow the user to close the dialog
		closeButton = new CloseButtonView(getContext());
		closeButton.setOnClickListener(new DismissClickListener(WebDialog.this));
		closeButton.setVisibility(View.INVISIBLE);

		// Half of the close button size is used as padding around the page
		int closeButtonSize = closeButton.getSize();

		// Create the padded view
		final LinearLayout padded = new LinearLayout(getContext());

		// Create and configure the WebView to make it render the page
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(pageUrl);

		// Get the scale to draw based on the screen density
		float scale = getContext().getResources().getDisplayMetrics().density;

		// Now set the layout depending of the device density
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (320.0F * scale),
				(int) (480.0F * scale));

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		webView.setLayoutParams(layoutParams);
		webView.setVisibility(View.INVISIBLE);
		// Below Android 4.2 page script could reach any method of the object through reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JsBridge(), "AhoyFunction");
		}

		// All components should be attached at the proper container
		padded.setPadding(closeButtonSize / 2, closeButtonSize / 2, closeButtonSize / 2, closeButtonSize / 2);
		padded.addView(webView);
		padded.setBackgroundColor(Color.TRANSPARENT);
		container.addView(padded);

		// Add the close button to the container
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButton.getSize(),
				closeButton.getSize());
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		container.addView(closeButton, closeButtonParams);

		// Finally, set the the whole thing to the dialog
		setContentView(container);
	}

	/**
	 * Scales the view's dimension down for larger screens
	 * 
	 * @param dimension
	 *            the width or height to scale, in pixels
	 * @param density
	 *            the screen density
	 * @param minDp
	 *            the size in dp up to which the dimension is not scaled
	 * @param maxDp
	 *            the size in dp from which the dimension is halved
	 */
	private static int scaleForScreen(int dimension, float density, int minDp, int maxDp) {
		int displayDimension = (int) (dimension / density);
		double ratio = 1;

		if (displayDimension <= minDp) {
			// Do not scale since it's too small
		} else if (displayDimension >= maxDp) {
			// Scale to cover only half of screen
			ratio = 0.5;
		} else {
			double extraRatio = maxDp - displayDimension;
			double extraRange = maxDp - minDp;
			ratio = 0.5 + (extraRatio / extraRange) * 0.5;
		}
		return (int) (dimension * ratio);
	}

	/**
	 * Object exposed to the page's JavaScript as "AhoyFunction"
	 */
	final class JsBridge {

	}

	final class PageWebViewClient extends WebViewClient {
		// It will hold the dialog to close
		private WebDialog dialog = WebDialog.this;

		/** {@inheritDoc} */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				dialog.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("Rewards Toolkit v1.0.2", "No app can open " + url);
			}
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On any error just dismiss the dialog
			dialog.dismiss();
		}

		/** {@inheritDoc} */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Show a progress dialog which the user can cancel to dismiss the
			// WebDialog
			if (!dialog.detached) {
				dialog.progressDialog.show();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Dismiss the progress dialog and show all the elements
			if (!dialog.detached) {
				dialog.progressDialog.dismiss();
			}
			dialog.container.setBackgroundColor(Color.TRANSPARENT);
			dialog.webView.setVisibility(View.VISIBLE);
			dialog.closeButton.setVisibility(View.VISIBLE);
		}
	}
}
