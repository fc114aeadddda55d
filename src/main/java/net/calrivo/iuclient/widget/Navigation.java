/*
 * Title bar built entirely in code: a back button on the left, a centered title and a right-hand
 * function button, all added in the constructor, so layout XML can declare it with no children.
 * Screens then call title or onlyTitle and, when they need it, function.
 */
package net.calrivo.iuclient.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 标题栏：返回按钮、标题、右侧功能按钮
 */
public class Navigation extends RelativeLayout {

	Button back;
	TextView titleView;
	Button function;

	public Navigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fixed ARGB background, not read from attrs.
		setBackgroundColor(0xff2b6cb0);
		back = new Button(context);
		back.setText("返回");
		// Back finishes the hosting activity, so the view's context must be an Activity or the
		// click throws ClassCastException.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(back, params);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		titleView.setGravity(Gravity.CENTER);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centered on the whole bar, whatever the widths of the two buttons.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(titleView, params);
		function = new Button(context);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(function, params);
		// Hidden until function() supplies text.
		function.setVisibility(View.GONE);
	}

	/**
	 * 标题，带返回按钮
	 */
	public void title(String title) {
		titleView.setText(title);
		back.setVisibility(View.VISIBLE);
	}

	/**
	 * 只有标题
	 */
	public void onlyTitle(String title) {
		titleView.setText(title);
		back.setVisibility(View.GONE);
	}

	/**
	 * 右侧功能按钮，text 为空时隐藏
	 */
	public void function(String text, View.OnClickListener listener) {
		function.setText(text);
		function.setOnClickListener(listener);
		// Only a null text hides the button.
		function.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
