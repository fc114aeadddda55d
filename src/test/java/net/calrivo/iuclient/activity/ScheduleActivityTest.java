/*
 * Robolectric tests for ScheduleActivity. records() seeds the server with people whose dates fall
 * on chosen tabs counted from today, and open() logs in before building the activity. panel() and
 * names() read the shown panel back as text, and find() and receivers() follow clicks into popups
 * and started intents. Because every expectation is relative to today, the tests keep working on
 * any run date, including across a lunar leap month.
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.calrivo.iuclient.util.ScheduleShowServiceTest.date;
import static net.calrivo.iuclient.util.ScheduleShowServiceTest.day;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.icu.util.ChineseCalendar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.entity.CareObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScheduleActivityTest extends AppTestCase {

	/** This year's lunar month and day (MMdd) of a day 3 to 6 days on; null if all are in a leap month, which the schedule leaves out. */
	static final String LUNAR = lunarBirthday();

	/**
	 * Tries the days 3 to 6 ahead, which stays inside the 0–6 day window the schedule counts as
	 * this week's birthdays. It returns the first day whose lunar month is not a leap one.
	 * ChineseCalendar.MONTH is zero-based, hence the +1; a day in lunar month 7, day 9 gives
	 * "0809".
	 */
	static String lunarBirthday() {
		for (int i = 3; i < 7; i++) {
			ChineseCalendar lunar = new ChineseCalendar(day(i).getTime());
			if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
				return String.format("%02d%02d", lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.DAY_OF_MONTH));
			}
		}
		return null;
	}

	@Override
	protected String records() {
		String c = "care|" + ACCOUNT + "|", t = "caretime|" + ACCOUNT + "|", y = date(-1, "yyyyMMdd"), d = date(0, "yyyyMMdd");
		// 安 and 白 share yesterday's date and differ only in the flag before the phones, which
		// sends one to urgent and the other to missed. 丁 has no phone, and 陈 and 何 have two each,
		// which drives the care test. 冯's birthday is in 2 days and 黄's in 10, outside the week.
		// 白's caretime row is the ignored one from ten days ago.
		return RECORDS
				+ c + "1|安||0|" + y + "||0||1|13900000001::1\n"
				+ c + "2|白||0|" + y + "||0||0|13900000002::1\n"
				+ c + "3|陈||0|" + d + "||0||0|13900000003::1;13900000033::2\n"
				+ c + "4|丁||0|" + d + "||0||0|\n"
				+ c + "5|何||0|" + d + "||0||0|13900000005::1;13900000055::2\n"
				+ c + "6|方||7|" + date(-5, "yyyyMMdd") + "||0||0|13900000006::1\n" // cared for after that date: 4 days ago + 7 days
				+ c + "7|冯||0||" + date(2, "MMdd") + "|0||0|13900000007::1\n"
				+ (LUNAR == null ? "" : c + "8|高||0||" + LUNAR + "|1||0|13900000008::1\n")
				+ c + "9|黄||0||1990" + date(10, "MMdd") + "|0||0|13900000009::1\n"
				+ t + "6|" + date(-4, "yyyyMMdd") + "093000|0|\n"
				+ t + "2||1|" + date(-10, "yyyyMMdd") + "\n";
	}

	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	ActivityController<ScheduleActivity> controller;

	/**
	 * The account is saved and logged in before the activity is built, so setup() sees the seeded
	 * people.
	 */
	ScheduleActivity open() {
		saveAccount(ACCOUNT, PASSWORD);
		login();
		controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
		idle();
		return controller.get();
	}

	/** The panel as shown: the date, then each row's name and text. */
	static List<String> panel(ScheduleActivity activity) {
		// These child indices tie the helper to the panel's layout: child 0 is the date text and
		// child 3 the ScrollView holding the rows. Each row's first two children are read as name
		// and text, so reordering the panel breaks every test here.
		ViewGroup panel = activity.schedulePanelView;
		List<String> shown = new ArrayList<String>();
		shown.add(((TextView) panel.getChildAt(0)).getText().toString());
		ViewGroup rows = (ViewGroup) ((ScrollView) panel.getChildAt(3)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			shown.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
		}
		return shown;
	}

	static String names(List<String> panel) {
		StringBuilder names = new StringBuilder();
		// Skips the date entry and takes the first character of each row, the one-character name.
		// Rows "陈 …", "丁 …", "何 …" give "陈丁何".
		for (String row : panel.subList(1, panel.size())) names.append(row.charAt(0));
		return names.toString();
	}

	/**
	 * Depth-first search for the first TextView whose whole text matches, and a Button counts
	 * because it extends TextView. Returns null if none matches.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static String receivers(Intent intent) {
		assertEquals(SMSActivity.class.getName(), intent.getComponent().getClassName());
		StringBuilder receivers = new StringBuilder();
		// The "receiver" extra is read as an array of CareObject, each contributing its name
		// followed by its current phone.
		for (Object o : (Object[]) intent.getSerializableExtra("receiver")) {
			receivers.append(((CareObject) o).getName()).append(((CareObject) o).getCurrentPhone());
		}
		return receivers.toString();
	}

	@Test
	public void eachTabListsItsPeopleUnderItsDateAlsoAfterComingBack() {
		ScheduleActivity a = open();
		assertEquals("安", names(panel(a))); // the urgent tab opens first, under today's date
		assertEquals(date(0, "M月d日"), panel(a).get(0));
		Button[] tabs = { a.urgenBtn, a.missBtn, a.birthdayBtn, a.date1Btn, a.date2Btn, a.date3Btn, a.date4Btn, a.date5Btn, a.date6Btn, a.date7Btn };
		// The array runs parallel to tabs. 方 was cared for 4 days ago on a 7-day cycle, so 方 is
		// due 3 days on and lands under date4.
		String[] names = { "安", "白", LUNAR == null ? "冯" : "冯高", "陈丁何", "", "", "方", "", "", "" };
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].performClick();
			List<String> shown = panel(a);
			// The first three tabs show today's date, and dateN shows today plus N−1, so i−3 is
			// clamped at 0.
			assertEquals(date(Math.max(i - 3, 0), "M月d日"), shown.get(0));
			assertEquals(names[i], names(shown));
			// Pausing and resuming must rebuild exactly the same panel, including the selected
			// tab.
			controller.pause().resume();
			idle();
			assertEquals(shown, panel(a));
		}
	}

	@Test
	public void careAsksForNumbersAndOpensSmsWithTheChosenOnes() {
		ScheduleActivity a = open();
		a.urgenBtn.performClick();
		a.schedulePanelView.getChildAt(4).performClick(); // 关怀: one person with one phone goes straight on
		assertEquals("安13900000001", receivers(shadowOf(a).getNextStartedActivity()));

		a.date1Btn.performClick();
		// The today tab holds 陈, 丁 and 何. 陈's chosen number is kept, 何 is skipped, and 丁 has no
		// phone, so both are listed in the warning. Confirming opens SMS for 陈 alone.
		a.schedulePanelView.getChildAt(4).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(find(pop.getContentView(), "陈有多个电话号码") != null);
		find(pop.getContentView(), "13900000033").performClick();
		pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(find(pop.getContentView(), "何有多个电话号码") != null);
		find(pop.getContentView(), "跳过").performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\n丁没有手机号码将不在本次关怀\n何将不在本次关怀", shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("陈13900000033", receivers(shadowOf(a).getNextStartedActivity()));
	}

	@Test
	public void historyAndBirthdayScreensOpen() {
		ScheduleActivity a = open();
		// The history entry opens CareLogForObjectActivity with flag 2. The newer care by 方 (4
		// days ago) is listed before 白's ignored one (10 days ago).
		find(a.getWindow().getDecorView(), "关怀历史").performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CareLogForObjectActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("flag", 0));
		ListView list = Robolectric.buildActivity(CareLogForObjectActivity.class, intent).setup().get().listView;
		assertEquals("方  " + date(-4, "yyyyMMdd"), list.getAdapter().getItem(0));
		assertEquals("白  " + date(-10, "yyyyMMdd") + "  已忽略", list.getAdapter().getItem(1));

		a.scheduleBtn.performClick();
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(BirthdayActivity.class.getName(), intent.getComponent().getClassName());
		list = Robolectric.buildActivity(BirthdayActivity.class, intent).setup().get().listView;
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(((String) list.getAdapter().getItem(i)).charAt(0));
		assertEquals(LUNAR == null ? "冯黄" : "冯高黄", rows.toString()); // nearest first, the lunar one by its solar date
	}
}
