/*
 * Shows a small red oval count badge over another view's top-right corner. The target is swapped
 * out of its parent for a FrameLayout that holds the target, filled to the frame's size, with the
 * badge drawn above it. The badge starts hidden, show and hide toggle it, and setBadgeMargin moves
 * it in from the corner.
 */
package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

// a count over the target's top-right corner: the target is wrapped in a FrameLayout that holds both
public class BadgeView extends TextView {
	private FrameLayout.LayoutParams badgeParams;

	public BadgeView(Context context, View target) {
		super(context);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(Color.RED);
		setBackground(circle);
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		setPadding(8, 2, 8, 2);
		setVisibility(View.GONE);

		// The target must already have a ViewGroup parent, or this fails. Reusing its index and
		// its layout params puts the frame in the target's old slot at the target's old size.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		parent.addView(frame, index, target.getLayoutParams());
		frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		frame.addView(this, badgeParams);
	}

	public void setBadgeMargin(int margin) {
		// Only the top and right margins are set because the badge is pinned to the top-right
		// corner. Setting the params again makes the new margins take effect.
		badgeParams.setMargins(0, margin, margin, 0);
		setLayoutParams(badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
