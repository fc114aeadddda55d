/*
 * Vertical panel holding a title, rows of option buttons and a final full-width extra button.
 * updateView rebuilds it from scratch on each call and returns the buttons, so the caller wires
 * clicks by index.
 */
package net.calrivo.iuclient.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项窗口：标题、若干选项按钮、一个额外按钮（如“跳过”），由 BaseActivity.optionShow 弹出
 */
public class OptionWindow extends LinearLayout {

	public OptionWindow(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		// 10 dp of padding converted to pixels by screen density.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
	}

	/**
	 * 显示标题和按钮。按钮依次为 options 中的各项（文字即选项本身），最后是额外按钮（下标 options.length）。
	 * n 为每行按钮数，小于 1 时按 1 处理。返回全部按钮，点击事件由调用者设置。
	 */
	public List<Button> updateView(String title, String extraButtonText, String[] options, int n) {
		removeAllViews();
		if (n < 1) {
			n = 1;
		}
		TextView titleView = new TextView(getContext());
		titleView.setText(title);
		titleView.setTextColor(0xff333333);
		titleView.setTextSize(18);
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(0, 0, 0, 10);
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		List<Button> buttons = new ArrayList<Button>();
		LinearLayout row = null;
		for (int i = 0; i < options.length; i++) {
			// A new row starts every n options, so 5 options with n = 2 give rows of 2, 2 and 1.
			if (i % n == 0) {
				row = new LinearLayout(getContext());
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			Button button = new Button(getContext());
			button.setText(options[i]);
			// Zero width with weight 1 splits each row equally; a short last row stretches its
			// buttons over the full width.
			row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			buttons.add(button);
		}
		// 额外按钮单独一行
		Button extra = new Button(getContext());
		extra.setText(extraButtonText);
		addView(extra, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Added last, so its index is options.length.
		buttons.add(extra);
		return buttons;
	}
}
