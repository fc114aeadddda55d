/*
 * Builds a horizontal row for one product: the name takes the remaining width through weight 1,
 * and the price, converted from U点, sits at the right edge.
 */
package net.calrivo.iuclient.widget.view.item;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 会员产品项：左边产品名称，右边价格
 */
public class ProductUbItem extends LinearLayout {

	/**
	 * productRate 单位为 U点，100 U点为 1 U币
	 */
	public ProductUbItem(Context context, String productName, int productRate, String unit) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		TextView nameView = new TextView(context);
		nameView.setText(productName);
		nameView.setTextSize(16);
		nameView.setTextColor(0xff333333);
		addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		// 与兑换对话框同样的写法
		TextView rateView = new TextView(context);
		// Integer division and modulo split the value at 100. For example, 250 shows "2" + unit +
		// "50U点", 300 shows "3" + unit alone, and 40 shows "0" + unit + "40U点".
		rateView.setText(productRate / 100 + unit + (productRate % 100 == 0 ? "" : productRate % 100 + "U点"));
		rateView.setTextSize(16);
		rateView.setTextColor(0xffd84315);
		addView(rateView);
	}
}
