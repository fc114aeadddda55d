/*
 * Sorts care contacts into schedule buckets for the seven days starting today. The constructor
 * builds the seven yyyyMMdd strings and computes each contact's next care date with nextCareDate.
 * It files the contact as urgent (past due and repeating), missed (past due, not repeating) or
 * under the matching day, and separately checks for a birthday inside the window, converting lunar
 * birthdays with ICU's ChineseCalendar. All dates are compared as yyyyMMdd strings, whose string
 * order matches date order, and the optional pinyin sort runs only after every list is filled.
 */
package net.calrivo.iuclient.util;

import android.icu.util.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.calrivo.iuclient.entity.CareObject;

/**
 * 日程：紧急、错过、生日及今天起七天的关怀人列表
 */
public class ScheduleShowService {

	ArrayList<CareObject> urgentList = new ArrayList<CareObject>(); // 紧急（顺延）
	ArrayList<CareObject> missList = new ArrayList<CareObject>(); // 错过
	ArrayList<CareObject> birthdayList = new ArrayList<CareObject>(); // 七天内生日
	// 今天起七天，dayLists[0]为今天
	ArrayList<ArrayList<CareObject>> dayLists = new ArrayList<ArrayList<CareObject>>();

	public ScheduleShowService(Map<Long, CareObject> careMap, boolean sort) {
		Calendar calendar = Calendar.getInstance();
		// Taken from one Calendar advanced a day at a time, so month and year boundaries roll over
		// correctly.
		String[] days = new String[7]; // 今天起七天 yyyyMMdd
		for (int i = 0; i < 7; i++) {
			days[i] = format(calendar.getTime());
			dayLists.add(new ArrayList<CareObject>());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (careMap != null) {
			for (CareObject careObject : careMap.values()) {
				if (careObject == null) {
					continue;
				}
				// 关怀日期
				String next = nextCareDate(careObject);
				if (next != null) {
					if (next.compareTo(days[0]) < 0) {
						// An overdue contact lands in exactly one of urgent or missed, chosen by
						// isRepeat.
						if (careObject.isRepeat()) {
							urgentList.add(careObject);
						} else {
							missList.add(careObject);
						}
					} else {
						// Dates after the seventh day match nothing and land in no day list.
						for (int i = 0; i < 7; i++) {
							if (next.equals(days[i])) {
								dayLists.get(i).add(careObject);
								break;
							}
						}
					}
				}
				// 生日
				if (birthdayInDays(careObject, days)) {
					birthdayList.add(careObject);
				}
			}
		}
		if (sort) {
			SortUtil.sortByPinyin(urgentList);
			SortUtil.sortByPinyin(missList);
			SortUtil.sortByPinyin(birthdayList);
			for (ArrayList<CareObject> list : dayLists) {
				SortUtil.sortByPinyin(list);
			}
		}
	}

	/**
	 * 下次关怀日期：没有最后关怀日期或它早于首次关怀日期时为首次关怀日期；
	 * 否则（最后关怀已了结首次关怀日期，或没有首次关怀日期）为最后关怀日期加关怀周期天数，周期为0时不再关怀
	 * 
	 * @return yyyyMMdd，不再关怀时返回null
	 */
	public static String nextCareDate(CareObject careObject) {
		String first = toDate(careObject.getFirstDate());
		String last = toDate(careObject.getLastDate());
		// With a last date one day before the first date, the first date is still due and is
		// returned; a last date on or after it moves on to the cycle.
		if (first != null && (last == null || last.compareTo(first) < 0)) {
			return first;
		}
		// A 30-day cycle after a last care on the 10th of a 31-day month gives the 9th of the next
		// month; a cycle of 0 or less, or no last date, means no further care.
		if (last != null && careObject.getCareSchedule() > 0) {
			Calendar calendar = parse(last);
			// parse fails on impossible dates such as month 13, which also ends in null.
			if (calendar != null) {
				calendar.add(Calendar.DAY_OF_MONTH, careObject.getCareSchedule());
				return format(calendar.getTime());
			}
		}
		return null;
	}

	/**
	 * 生日是否在给定的日期内；阴历生日按当前农历年及下一农历年换算成阳历
	 */
	static boolean birthdayInDays(CareObject careObject, String[] days) {
		String birthday = birthdayMonthDay(careObject);
		if (birthday == null) {
			return false;
		}
		if (careObject.getBirthdayType() == 1) { // 阴历
			String solar = nextLunarBirthday(birthday, days[0]);
			// The converted date is never before today, so only the upper bound needs checking.
			return solar.compareTo(days[days.length - 1]) <= 0;
		}
		for (String d : days) {
			// Solar birthdays match by month and day, so a 0229 birthday matches only in a leap
			// year.
			if (d.endsWith(birthday)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 生日的月日 MMdd（MMdd 或 yyyyMMdd 取后四位），没有或不合法时返回null
	 */
	public static String birthdayMonthDay(CareObject careObject) {
		String birthday = digits(careObject.getBirthday());
		// Four digits are read as MMdd and eight as yyyyMMdd; any other length, six for instance,
		// is rejected. The day is only checked to lie within 1 to 31, not against the length of
		// the month.
		if (birthday == null || (birthday.length() != 4 && birthday.length() != 8)) {
			return null;
		}
		birthday = birthday.substring(birthday.length() - 4);
		int month = Integer.parseInt(birthday.substring(0, 2));
		int day = Integer.parseInt(birthday.substring(2));
		if (month < 1 || month > 12 || day < 1 || day > 31) {
			return null;
		}
		return birthday;
	}

	/**
	 * 阴历生日（MMdd）在 today（yyyyMMdd）及以后的第一个阳历日期：当前农历年的，已过时取下一农历年的
	 */
	public static String nextLunarBirthday(String monthDay, String today) {
		int month = Integer.parseInt(monthDay.substring(0, 2));
		int day = Integer.parseInt(monthDay.substring(2));
		// Uses the Chinese calendar year that contains today, not the Gregorian year, because a
		// lunar year spans two Gregorian years.
		int year = new ChineseCalendar(parse(today).getTime()).get(ChineseCalendar.EXTENDED_YEAR);
		String solar = lunarToSolar(year, month, day);
		// If this lunar year's date has already passed, the next lunar year's is used, so the
		// result is never before today.
		return solar.compareTo(today) < 0 ? lunarToSolar(year + 1, month, day) : solar;
	}

	/**
	 * 农历年（EXTENDED_YEAR）的某月某日（非闰月）对应的阳历日期 yyyyMMdd；该月没有这天时取月末
	 */
	static String lunarToSolar(int extendedYear, int month, int day) {
		ChineseCalendar chinese = new ChineseCalendar();
		chinese.clear();
		chinese.set(ChineseCalendar.EXTENDED_YEAR, extendedYear);
		chinese.set(ChineseCalendar.MONTH, month - 1);
		// Always the regular month; a leap month with the same number is never chosen.
		chinese.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		chinese.set(ChineseCalendar.DAY_OF_MONTH, 1);
		// Lunar months have 29 or 30 days, so day 30 in a 29-day month becomes day 29.
		int max = chinese.getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
		chinese.set(ChineseCalendar.DAY_OF_MONTH, Math.min(day, max));
		return format(chinese.getTime());
	}

	/**
	 * 取日期中的数字的前8位 yyyyMMdd，不足8位返回null
	 */
	static String toDate(String date) {
		String d = digits(date);
		// Separators and any time part are dropped first; a value with fewer than eight digits
		// counts as no date.
		if (d == null || d.length() < 8) {
			return null;
		}
		return d.substring(0, 8);
	}

	static String digits(String str) {
		if (str == null) {
			return null;
		}
		return str.replaceAll("[^0-9]", "");
	}

	static String format(Date date) {
		// Locale.US keeps the digits ASCII whatever the device locale.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
	}

	static Calendar parse(String yyyyMMdd) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			// Strict parsing rejects out-of-range fields instead of rolling them over; any failure
			// returns null.
			dateFormat.setLenient(false);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateFormat.parse(yyyyMMdd));
			return calendar;
		} catch (Exception e) {
			return null;
		}
	}

	public ArrayList<CareObject> getUrgentList() {
		return urgentList;
	}

	public ArrayList<CareObject> getMissList() {
		return missList;
	}

	public ArrayList<CareObject> getBirthdayList() {
		return birthdayList;
	}

	public ArrayList<CareObject> getTodayList() {
		// dayLists always holds seven entries, so these getters never go out of range.
		return dayLists.get(0);
	}

	public ArrayList<CareObject> getDate2List() {
		return dayLists.get(1);
	}

	public ArrayList<CareObject> getDate3List() {
		return dayLists.get(2);
	}

	public ArrayList<CareObject> getDate4List() {
		return dayLists.get(3);
	}

	public ArrayList<CareObject> getDate5List() {
		return dayLists.get(4);
	}

	public ArrayList<CareObject> getDate6List() {
		return dayLists.get(5);
	}

	public ArrayList<CareObject> getDate7List() {
		return dayLists.get(6);
	}

}
