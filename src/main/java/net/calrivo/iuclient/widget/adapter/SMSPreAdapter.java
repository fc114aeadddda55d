/*
 * Lists one SMS recipient per row with name and phone, a send-state label, the message text and,
 * in candidate mode, a button that cycles through alternative texts. Every array is indexed by
 * list position and is held by reference, so the button writes the chosen text straight into the
 * caller's text and indexs arrays. After recipients are removed, updateDate installs new arrays
 * and, in candidate mode, re-reads messages and indexs from same-named fields of the context
 * object by reflection. Rows are rebuilt on each getView call and never recycled.
 */
package net.calrivo.iuclient.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import iU.MessageTeId;
import iU.ThemLikeMessage;

import java.lang.reflect.Field;
import java.util.List;

import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.util.entity.StakeholderTag;

/**
 * 短信预览列表：每行一个收件人，显示姓名、号码、短信内容和发送状态；候选模式下可“换一条”
 */
public class SMSPreAdapter extends BaseAdapter {

	Context context;
	CareObject[] receivers;
	String[] text;
	int[] smsState; // 0 未发送，1 已发送，2 发送失败
	ThemLikeMessage[] messages; // 候选短信，模板模式为 null
	int[] indexs; // 各收件人当前所用候选的下标

	/**
	 * 模板模式：内容固定
	 */
	public SMSPreAdapter(Context context, CareObject[] receivers, String[] text, int[] smsState) {
		this.context = context;
		this.receivers = receivers;
		this.text = text;
		this.smsState = smsState;
	}

	/**
	 * 候选模式：活动已在候选文本上加好称呼和落款，这里只换候选，account、tags、useNick、selfNicknames 不用
	 */
	public SMSPreAdapter(Context context, CareObject[] receivers, String[] text, int[] smsState, ThemLikeMessage[] messages, int[] indexs, String account, List<StakeholderTag> tags, boolean useNick, String[] selfNicknames) {
		this(context, receivers, text, smsState);
		// A non-null messages array is what marks candidate mode for both updateDate and getView.
		this.messages = messages;
		this.indexs = indexs;
	}

	public int[] getState() {
		// Returns the live array rather than a copy, so whatever the caller changes in it is what
		// the rows show.
		return smsState;
	}

	/**
	 * 删除收件人后更新数据
	 */
	public void updateDate(CareObject[] receivers, String[] text, int[] smsState) {
		this.receivers = receivers;
		this.text = text;
		this.smsState = smsState;
		// Only candidate mode has arrays to re-read; in template mode messages stays null and only
		// the three passed arrays change.
		if (messages != null) {
			// 活动删除收件人时换成了更短的 messages、indexs，这里改用活动的新数组
			messages = (ThemLikeMessage[]) activityField("messages", messages);
			indexs = (int[]) activityField("indexs", indexs);
		}
	}

	/**
	 * 读取活动中同名字段，读不到时仍用原值
	 */
	private Object activityField(String name, Object old) {
		try {
			// getDeclaredField searches only the fields declared on the context's own class, not
			// its superclasses. A missing field, any access failure and a null value all fall back
			// to the old array.
			Field field = context.getClass().getDeclaredField(name);
			field.setAccessible(true);
			Object value = field.get(context);
			return value == null ? old : value;
		} catch (Exception e) {
			return old;
		}
	}

	@Override
	public int getCount() {
		// Rows follow receivers; text and smsState are read defensively against this length
		// further down.
		return receivers == null ? 0 : receivers.length;
	}

	@Override
	public Object getItem(int position) {
		return receivers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		// A new layout is built on every call and convertView is ignored, so no view state carries
		// over between rows.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		// 第一行：姓名号码和发送状态
		LinearLayout top = new LinearLayout(context);
		CareObject care = receivers[position];
		TextView nameView = new TextView(context);
		String name = care.getName();
		// With no current phone the row shows the name alone.
		if (care.getCurrentPhone() != null) {
			name += " " + care.getCurrentPhone();
		}
		nameView.setText(name);
		nameView.setTextSize(16);
		nameView.setTextColor(0xff333333);
		top.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The state falls back to 0 (not sent) when smsState is null or shorter than receivers.
		int state = smsState != null && position < smsState.length ? smsState[position] : 0;
		TextView stateView = new TextView(context);
		if (state == 1) {
			stateView.setText("已发送");
			stateView.setTextColor(0xff2e7d32);
		} else if (state == 2) {
			stateView.setText("发送失败");
			stateView.setTextColor(0xffc62828);
		} else {
			stateView.setText("未发送");
			stateView.setTextColor(0xff757575);
		}
		top.addView(stateView);
		layout.addView(top);

		// 短信内容
		TextView textView = new TextView(context);
		// A missing text entry shows an empty line rather than failing.
		textView.setText(text != null && position < text.length ? text[position] : "");
		textView.setTextColor(0xff555555);
		textView.setPadding(0, pad / 2, 0, 0);
		layout.addView(textView);

		// 候选模式：换一条
		MessageTeId[] candidates = messages != null && position < messages.length && messages[position] != null ? messages[position].refreshMessageOutputImp : null;
		if (candidates != null && candidates.length > 0 && indexs != null && position < indexs.length) {
			Button change = new Button(context);
			change.setText("换一条");
			// 不抢焦点，列表行仍可点击
			change.setFocusable(false);
			// Only unsent rows can switch text; sent and failed rows keep the text they went with.
			change.setEnabled(state == 0);
			change.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Steps cyclically through the candidates: with 3 candidates and index 2,
					// (2+1)%3 = 0 wraps back to the first. The fields are read at click time, so
					// the click uses whatever arrays updateDate last installed.
					indexs[position] = (indexs[position] + 1) % messages[position].refreshMessageOutputImp.length;
					// 与活动 ThemLikeTask 相同：候选文本即短信内容
					text[position] = messages[position].refreshMessageOutputImp[indexs[position]].messageText;
					// Redraws the list; the new text is already in the shared text array that the
					// caller holds.
					notifyDataSetChanged();
				}
			});
			layout.addView(change, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return layout;
	}
}
