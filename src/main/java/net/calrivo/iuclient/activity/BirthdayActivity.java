/*
 * Lists every care object that has a birthday, ordered by which birthday comes next from today.
 * Each row shows the name and the stored birthday, labelled as lunar when birthdayType is 1. The
 * sort key comes from order, which converts lunar birthdays to a solar month-day and moves dates
 * earlier than today to the end.
 */
package net.calrivo.iuclient.activity;

import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.util.ScheduleShowService;

/**
 * 生日日程：所有设置了生日的关怀人，最近的生日在前
 */
public class BirthdayActivity extends BaseActivity {

	ListView listView;

	@Override
	protected void build() {
		LinearLayout layout = navigationLayout();
		listView = new ListView(this);
		layout.addView(listView);
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.title("生日日程");
		// MMdd strings compare in calendar order within a year, e.g. "0305" < "1120", which order
		// relies on.
		final String today = new SimpleDateFormat("MMdd").format(new Date());
		List<CareObject> careObjects = new ArrayList<CareObject>();
		for (CareObject careObject : ((IuApp) getApplication()).getCareObjectMap(this).values()) {
			if (ScheduleShowService.birthdayMonthDay(careObject) != null) {
				careObjects.add(careObject);
			}
		}
		// 按阳历月日排序（阴历生日换算成阳历）：今天及以后的在前，今天以前的（明年）在后
		Collections.sort(careObjects, new Comparator<CareObject>() {

			@Override
			public int compare(CareObject a, CareObject b) {
				return order(a, today).compareTo(order(b, today));
			}
		});
		List<String> rows = new ArrayList<String>();
		for (CareObject careObject : careObjects) {
			rows.add(careObject.getName() + "  " + (careObject.getBirthdayType() == 1 ? "农历" : "") + careObject.getBirthday());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		super.updateView();
	}

	/**
	 * Key = "0" for today or later, "1" for earlier, then MMdd. For today "0610": a birthday on
	 * "0615" gives "00615" and "0301" gives "10301", so March sorts after June as next year's
	 * date.
	 */
	static String order(CareObject careObject, String today) {
		String monthDay = ScheduleShowService.birthdayMonthDay(careObject);
		if (careObject.getBirthdayType() == 1) { // 阴历：下一个生日对应的阳历月日
			// Passes the current year plus today (yyyyMMdd) and keeps the text after the
			// four-digit year, so the result compares as MMdd against today.
			monthDay = ScheduleShowService.nextLunarBirthday(monthDay, Calendar.getInstance().get(Calendar.YEAR) + today).substring(4);
		}
		return (monthDay.compareTo(today) < 0 ? "1" : "0") + monthDay;
	}
}
