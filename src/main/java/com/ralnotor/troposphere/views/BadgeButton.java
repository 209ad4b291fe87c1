/*
 * Draws a button with an optional text badge: a colored oval in the top-right corner holding white
 * bold text, painted after the normal button drawing. Setting the badge text or color asks for a
 * redraw, and a null or empty badge draws nothing.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.Button;

import com.ralnotor.troposphere.utils.Utils;

public class BadgeButton extends Button {
	private Paint paint = new Paint();

	private String badge;
	private int badgeColor = Color.RED;
	private int badgeHeight;
	private int badgePadding;
	private int textTop;

	public BadgeButton(Context context) {
		super(context);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		badgeHeight = Utils.dp2px(15);
		badgePadding = Utils.dp2px(2);
		int textSize = Utils.dp2px(11);
		paint.setTextSize(textSize);
		// Baseline for the badge text, measured from the top: a 15dp badge minus 4dp puts it at
		// 11dp.
		textTop = badgeHeight - Utils.dp2px(4);

		setPadding(badgePadding, badgePadding, badgePadding, badgePadding);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawBadge(canvas);
	}

	public void setBadge(String badge) {
		this.badge = badge;
		// postInvalidate only queues a redraw, so it may be called off the UI thread.
		postInvalidate();
	}

	public void setBadgeColor(int color) {
		badgeColor = color;
		postInvalidate();
	}

	private void drawBadge(Canvas canvas) {
		if (!TextUtils.isEmpty(badge)) {
			canvas.save();

			float textWidth = paint.measureText(badge);
			// The width never drops below the badge height, so one short character gives a circle,
			// while longer text stretches it into an oval with 2dp of padding on each side.
			float width = Math.max(badgeHeight, badgePadding + textWidth
					+ badgePadding);

			paint.setColor(badgeColor);
			// The oval is pinned to the canvas's right edge and its top edge.
			float left = canvas.getWidth() - width;
			canvas.drawOval(
					new RectF(left, 0, left + width, badgeHeight),
					paint);
			paint.setColor(Color.WHITE);
			// Offset that centers the text inside the oval; for a 30px oval and 10px text it is
			// 10px.
			float start = (width - textWidth) / 2;
			paint.measureText(badge);
			canvas.drawText(badge,
					left
							+ +start,
					textTop,
					paint);
			canvas.restore();
		}
	}
}
