/*
 * Draws a close icon: a black filled circle with a white outline and a white X, all sized in dp.
 * The constructor computes the geometry once and onDraw only paints it.
 */
package com.evrevel.ahadssdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class CloseIconView extends View {
	private float density;
	private float center;
	private float radius;
	private float crossStart;
	private float crossEnd;

	public CloseIconView(Context ctx) {
		super(ctx);

		density = this.getResources().getDisplayMetrics().density;
		// At density 2.0 the centre is 50 px and the radius 30 px, and the cross runs from 40 to
		// 60 px on both axes.
		center = (50 * density) / 2;
		radius = (30 * density) / 2;
		crossStart = center - (radius / 3);
		crossEnd = center + (radius / 3);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint();
		p.setAntiAlias(true);

		// Black Circle
		p.setColor(Color.BLACK);
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(center, center, radius, p);

		// Circle Outline
		p.setColor(Color.WHITE);
		// The same Paint is reused, so the 3 px stroke width set above also applies to the outline
		// and the cross.
		p.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(center, center, radius, p);

		// Cross Sign
		canvas.drawLine(crossStart, crossStart, crossEnd, crossEnd, p);
		canvas.drawLine(crossStart, crossEnd, crossEnd, crossStart, p);
	}
}
