/*
 * Builds a full-screen black overlay with the ad image inset from every edge and a close button in
 * the top-right corner; callers reach both children through the package-visible fields.
 */
package com.evrevel.ahadssdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class AdOverlayLayout extends RelativeLayout {

	ImageView adImage;
	CloseIconView closeButton;

	private Context context;
	private float density;
	private int buttonSize = 0;

	public AdOverlayLayout(Context ctx) {
		super(ctx);
		this.context = ctx;

		adImage = new ImageView(ctx);
		setBackgroundColor(Color.BLACK);
		addView(adImage);
		LayoutParams lpImage = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// convert 25dp into pixels
		density = this.getResources().getDisplayMetrics().density;
		// 50 * density / 2 is 25dp in pixels; at density 2.0 that is 50 px on each side, cut to an
		// int.
		int margin = (int) ((50 * density) / 2);
		lpImage.setMargins(margin, margin, margin, margin);
		lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		adImage.setLayoutParams(lpImage);

		closeButton = new CloseIconView(this.context);
		addView(closeButton);

		// Makes a 50dp square, which matches the 25dp centre CloseIconView draws around; at
		// density 3.0 this is 75 px.
		buttonSize = (int) ((100 * density) / 2);
		LayoutParams lpCloseButton = new LayoutParams(buttonSize, buttonSize);
		lpCloseButton.addRule(ALIGN_PARENT_RIGHT);
		margin = (int) ((10 * density) / 2);
		lpCloseButton.setMargins(margin, margin, margin, margin);
		closeButton.setLayoutParams(lpCloseButton);
	}
}
