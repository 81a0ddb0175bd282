package com.evrevel.ahloyaltysdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The {@link View} responsible to display the button to close the {@link WebDialog}
 */
final class CloseButtonView extends View {

	/** The screen density scale factor */
	private float density = getResources().getDisplayMetrics().density;

	/** The middle position of the button */
	private float center = (50.0F * density) / 2.0F;

	/** The radius of the button */
	private float radius = (30.0F * density) / 2.0F;

	/** The space between the origin and the beginning of the "X" drawn */
	private float crossMin = center - (radius / 3);

	/** The position of the end of the "X" in relation to the coordinate origin */
	private float crossMax = center + (radius / 3);

	/**
	 * Class constructor
	 * 
	 * @param context
	 *            The application's environment
	 */
	public CloseButtonView(Context context) {
		super(context);
	}

	/** {@inheritDoc} */
	@SuppressLint("DrawAllocation")
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Create a new painting instance
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Set the color black to draw the background circle with a white border
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(center, center, radius, paint);

		// Create the white border
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(center, center, radius, paint);

		// Create the white "X"
		canvas.drawLine(crossMin, crossMin, crossMax, crossMax, paint);
		canvas.drawLine(crossMin, crossMax, crossMax, crossMin, paint);
	}

	/** Gets the size of the button */
	public final int getSize() {
		return (int) ((center * 2) + 0.5f);
	}
}
