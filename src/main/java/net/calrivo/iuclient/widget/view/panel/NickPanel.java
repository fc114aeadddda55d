/*
 * Builds a scrollable form with one nickname field per recipient, each filled in from that
 * recipient. Edits stay only in the fields until 关闭 is pressed. apply then writes every changed,
 * trimmed nickname into the shared CareObject instances and marks it in nickState. onClose runs
 * only after that, so inside it the caller can read getNickState and the updated objects.
 */
package net.calrivo.iuclient.widget.view.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.calrivo.iuclient.entity.CareObject;

/**
 * 昵称修改面板：每个收件人一个输入框，点“关闭”时先把修改写回关怀人，再调用 onClose
 */
public class NickPanel extends LinearLayout {

	CareObject[] receivers;
	EditText[] nickEdts;
	boolean[] nickState; // 昵称是否修改过

	public NickPanel(Context context, CareObject[] receivers, final View.OnClickListener onClose) {
		super(context);
		this.receivers = receivers;
		// Both arrays are sized once from receivers, so index i refers to the same recipient in
		// all three arrays.
		nickEdts = new EditText[receivers.length];
		nickState = new boolean[receivers.length];
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		TextView title = new TextView(context);
		title.setText("修改昵称");
		title.setTextSize(18);
		title.setTextColor(0xff333333);
		title.setGravity(Gravity.CENTER);
		addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 收件人多时可滚动
		ScrollView scrollView = new ScrollView(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(VERTICAL);
		for (int i = 0; i < receivers.length; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView name = new TextView(context);
			name.setText(receivers[i].getName());
			name.setTextColor(0xff333333);
			name.setPadding(0, 0, pad, 0);
			row.addView(name);
			EditText edt = new EditText(context);
			edt.setSingleLine(true);
			edt.setHint("昵称");
			edt.setText(receivers[i].getNikName());
			row.addView(edt, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			nickEdts[i] = edt;
			list.addView(row);
		}
		scrollView.addView(list);
		// Height 0 with weight 1 lets the list fill the space between the title and the button,
		// which keeps the button on screen however many rows there are.
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		Button close = new Button(context);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// apply has to run before onClose, or the callback would see the old nicknames and
				// unset flags.
				apply();
				if (onClose != null) {
					onClose.onClick(v);
				}
			}
		});
		addView(close, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 把修改过的昵称写回关怀人
	 */
	private void apply() {
		for (int i = 0; i < receivers.length; i++) {
			String nick = nickEdts[i].getText().toString().trim();
			String old = receivers[i].getNikName();
			// A null nickname compares as "", so leaving it empty is no change. Input of only
			// spaces trims to "" and counts as a change when a nickname existed. Flags are set
			// here and never cleared, so a second close keeps earlier marks.
			if (!nick.equals(old == null ? "" : old)) {
				receivers[i].setNikName(nick);
				nickState[i] = true;
			}
		}
	}

	public boolean[] getNickState() {
		// Returns the live array, whose entries are filled in by apply when 关闭 is pressed.
		return nickState;
	}
}
