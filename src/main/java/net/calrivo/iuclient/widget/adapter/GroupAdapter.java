/*
 * Feeds a list view from two parallel arrays: each row is a TextView showing the name at that
 * index and, when a count exists at the same index, the count in parentheses. The setters only
 * swap the array references and do not notify the list, so a redraw needs notifyDataSetChanged
 * from the caller.
 */
package net.calrivo.iuclient.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 分组列表：每行显示“名称 (人数)”
 */
public class GroupAdapter extends BaseAdapter {

	Context context;
	String[] names; // 分组名称
	int[] numbers; // 各组人数

	public GroupAdapter(Context context, String[] names, int[] numbers) {
		this.context = context;
		this.names = names;
		this.numbers = numbers;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public void setNumbers(int[] numbers) {
		this.numbers = numbers;
	}

	@Override
	public int getCount() {
		// The row count follows names alone, so numbers may be shorter than names or null.
		return names == null ? 0 : names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a fresh TextView gets padding, size and colour,
		// which is enough because every row is styled the same way.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			// Converts 12 dp to pixels: at density 2.0 this gives 24 px on each side.
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(pad, pad, pad, pad);
			view.setTextSize(16);
			view.setTextColor(0xff333333);
		}
		String text = names[position];
		// A missing or short numbers array drops the count: names {a, b, c} with numbers {4}
		// render as "a (4)", "b", "c".
		if (numbers != null && position < numbers.length) {
			text += " (" + numbers[position] + ")";
		}
		view.setText(text);
		return view;
	}
}
