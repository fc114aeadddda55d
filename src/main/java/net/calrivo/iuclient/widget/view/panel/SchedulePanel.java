/*
 * Shows one day's list of care objects for ScheduleActivity: a date header, a loading line, an
 * empty message, rows of name plus a detail that depends on type, and a 关怀 button. updateView
 * rebuilds the rows and chooses between the empty message and the button, while nulijiazai toggles
 * the loading line on its own. The button passes the list last given to updateView to the activity
 * set through setActivity; until then a click does nothing.
 */
package net.calrivo.iuclient.widget.view.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import net.calrivo.iuclient.activity.ScheduleActivity;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.util.ScheduleShowService;

/**
 * 日程面板：顶部日期，中间关怀人列表，底部“关怀”按钮
 */
public class SchedulePanel extends LinearLayout {

	ScheduleActivity activity;
	List<CareObject> list; // 当前显示的关怀人

	TextView dateView;
	TextView loadingView;
	TextView emptyView;
	LinearLayout listLayout;
	Button careBtn;
	int pad;

	public SchedulePanel(Context context, AttributeSet attrs) {
		// This two-argument form is the constructor that layout inflation calls, so the panel can
		// be declared in XML. All children are added here in top-to-bottom order.
		super(context, attrs);
		setOrientation(VERTICAL);
		pad = (int) (10 * context.getResources().getDisplayMetrics().density);

		dateView = new TextView(context);
		dateView.setTextSize(18);
		dateView.setTextColor(0xff333333);
		dateView.setGravity(Gravity.CENTER);
		dateView.setPadding(pad, pad, pad, pad);
		addView(dateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		loadingView = new TextView(context);
		loadingView.setText("努力加载中...");
		loadingView.setTextColor(0xff757575);
		loadingView.setGravity(Gravity.CENTER);
		loadingView.setVisibility(View.GONE);
		addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		emptyView = new TextView(context);
		emptyView.setText("没有需要关怀的人");
		emptyView.setTextColor(0xff757575);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setPadding(pad, pad, pad, pad);
		emptyView.setVisibility(View.GONE);
		addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ScrollView scrollView = new ScrollView(context);
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(VERTICAL);
		scrollView.addView(listLayout);
		// Height 0 with weight 1 makes the scroll area take the space left between the header
		// lines and the button.
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		careBtn = new Button(context);
		careBtn.setText("关怀");
		// Stays hidden until updateView receives a non-empty list.
		careBtn.setVisibility(View.GONE);
		careBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.chooseNumberStart(list);
				}
			}
		});
		addView(careBtn, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setActivity(ScheduleActivity activity) {
		this.activity = activity;
	}

	/**
	 * 显示列表。type：0 某天（显示号码），1 紧急、2 错过（显示应关怀日期），3 生日（显示生日）
	 */
	public void updateView(List<CareObject> list, int type, String yyyyMMdd) {
		this.list = list;
		// The header is set even for an empty list; an unparseable date is shown as it was given.
		dateView.setText(dateText(yyyyMMdd, "M月d日"));
		// Old rows are removed first so repeated calls do not stack rows.
		listLayout.removeAllViews();
		// A null list and an empty list are treated the same: the message is shown and the button
		// is hidden.
		boolean empty = list == null || list.size() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		careBtn.setVisibility(empty ? View.GONE : View.VISIBLE);
		if (empty) {
			return;
		}
		for (CareObject care : list) {
			LinearLayout row = new LinearLayout(getContext());
			row.setPadding(pad, pad, pad, pad);
			TextView name = new TextView(getContext());
			name.setText(care.getName());
			name.setTextSize(16);
			name.setTextColor(0xff333333);
			row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			TextView info = new TextView(getContext());
			info.setTextColor(0xff555555);
			if (type == 0) {
				info.setText(phone(care));
			} else if (type == 3) {
				// 生日为 MMdd 或 yyyyMMdd 时显示为 M月d日（取闰年 2000 以便 2月29日）
				String birthday = care.getBirthday() == null ? "" : care.getBirthday();
				// Strips non-digits and keeps the last four as MMdd: "1990-03-12" becomes
				// "19900312", then "20000312", then "3月12日". Lengths other than 4 or 8 are shown
				// unchanged.
				String digits = birthday.replaceAll("[^0-9]", "");
				if (digits.length() == 4 || digits.length() == 8) {
					birthday = dateText("2000" + digits.substring(digits.length() - 4), "M月d日");
				}
				// A birthdayType of 1 appends the lunar-calendar marker.
				info.setText("生日：" + birthday + (care.getBirthdayType() == 1 ? "（农历）" : ""));
			} else {
				// Types 1, 2 and any value other than 0 or 3 take this branch.
				info.setText("应关怀：" + dateText(ScheduleShowService.nextCareDate(care), "yyyy年M月d日"));
			}
			row.addView(info);
			listLayout.addView(row);
		}
	}

	/**
	 * 加载提示
	 */
	public void nulijiazai(boolean show) {
		loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 当前号码，没有则取第一个号码
	 */
	private String phone(CareObject care) {
		if (care.getCurrentPhone() != null) {
			return care.getCurrentPhone();
		}
		// Falls back to the first stored number, then to a fixed message when the care object has
		// no phones.
		if (care.getPhones() != null && care.getPhones().size() > 0) {
			return care.getPhones().get(0).getPhoneNumber();
		}
		return "没有手机号码";
	}

	/**
	 * yyyyMMdd 转为 pattern 格式，无法解析时原样返回
	 */
	private String dateText(String yyyyMMdd, String pattern) {
		try {
			// Both formats use the default locale, and SimpleDateFormat is lenient by default, so
			// an out-of-range month rolls over instead of failing. A null input throws, which the
			// catch turns into "".
			return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd));
		} catch (Exception e) {
			return yyyyMMdd == null ? "" : yyyyMMdd;
		}
	}
}
