/*
 * Unit tests for ScheduleShowService. care() builds CareObjects with ids 1, 2, … into an
 * insertion-ordered map, and lists() flattens the ten lists the service builds into name strings.
 * The static day() and date() helpers are shared with ScheduleActivityTest, so all dates here are
 * offsets from today.
 */
package net.calrivo.iuclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.icu.util.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.calrivo.iuclient.entity.CareObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleShowServiceTest {

	/**
	 * Insertion order matters because the unsorted service keeps it; listsAreSortedByPinyin
	 * expects 张李安 unsorted.
	 */
	final Map<Long, CareObject> map = new LinkedHashMap<Long, CareObject>();

	/**
	 * Calendar.add rolls across month and year ends, so an offset of 3 on the 30th of a month
	 * lands in the next month.
	 */
	public static Calendar day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		return calendar;
	}

	public static String date(int offset, String pattern) {
		return new SimpleDateFormat(pattern).format(day(offset).getTime());
	}

	static String date(int offset) {
		return date(offset, "yyyyMMdd");
	}

	CareObject care(String name, String first, String last, int cycle, boolean repeat, String birthday, int type) {
		// The id is map.size() + 1, so ids follow creation order. Only name, cycle, first and last
		// dates, repeat, birthday and type are set; the rest are null.
		CareObject care = new CareObject(map.size() + 1, name, null, null, null, null, null, cycle, first, last, repeat, birthday, type, null);
		map.put(care.getStakeholderId(), care);
		return care;
	}

	static String names(List<CareObject> list) {
		StringBuilder names = new StringBuilder();
		for (CareObject care : list) names.append(care.getName());
		return names.toString();
	}

	/** The names in each list: urgent, missed, birthday, today, date2 ... date7. */
	static List<String> lists(ScheduleShowService s) {
		List<String> lists = new ArrayList<String>();
		for (List<CareObject> list : new List[] { s.getUrgentList(), s.getMissList(), s.getBirthdayList(), s.getTodayList(),
				s.getDate2List(), s.getDate3List(), s.getDate4List(), s.getDate5List(), s.getDate6List(), s.getDate7List() }) {
			lists.add(names(list));
		}
		return lists;
	}

	String next(String first, String last, int cycle) {
		// Each call adds another care to the map, which is harmless here since only nextCareDate
		// is checked.
		return ScheduleShowService.nextCareDate(care("a", first, last, cycle, false, null, 0));
	}

	@Test
	public void careOnOrAfterTheFirstDateSettlesIt() {
		assertEquals(date(3), next(date(3), date(-30), 7)); // an older care leaves the server's date
		assertEquals(date(1), next(date(1), null, 7));
		assertEquals(date(7), next(date(-2), date(0), 7));
		assertNull(next(date(0), date(0), 0)); // cared for, no cycle: not due again
		// With no first date, the result is the last care plus the cycle: −10 + 7 = −3, which is
		// already past. A cycle of 0, or no dates at all, gives null.
		assertEquals(date(-3), next(null, date(-10), 7));
		assertNull(next(null, date(-10), 0));
		assertNull(next(null, null, 7));
	}

	@Test
	public void passedDateIsUrgentWhenRepeatedElseMissed() {
		care("a", date(-1), null, 0, true, null, 0);
		care("b", date(-1), null, 0, false, null, 0);
		// c's last care is older than its first date and it repeats, so it is urgent alongside a.
		// b and d do not repeat and are missed.
		care("c", date(-40), date(-50), 7, true, null, 0);
		care("d", date(-40), null, 0, false, null, 0);
		List<String> lists = lists(new ScheduleShowService(map, false));
		assertEquals("ac", lists.get(0));
		assertEquals("bd", lists.get(1));
	}

	@Test
	public void eachDayOfTheWeekHasItsList() {
		// Days 0 to 7 are created, but day 7 falls outside the week, so it appears nowhere. The
		// urgent, missed and birthday lists stay empty, and x, with no dates, is listed nowhere.
		for (int i = 0; i <= 7; i++) care(String.valueOf(i), date(i), null, 0, false, null, 0);
		care("x", null, null, 0, false, null, 0);
		List<String> lists = lists(new ScheduleShowService(map, false));
		assertEquals(List.of("", "", "", "0", "1", "2", "3", "4", "5", "6"), lists);
	}

	@Test
	public void birthdayWithinTheSevenDays() {
		care("a", null, null, 0, false, date(0, "MMdd"), 0);
		// Birthdays may be MMdd or yyyyMMdd. Only days 0 to 6 count, so c (day 7) and d
		// (yesterday) are out, and the empty and null birthdays are ignored.
		care("b", null, null, 0, false, "1990" + date(6, "MMdd"), 0);
		care("c", null, null, 0, false, date(7, "MMdd"), 0);
		care("d", null, null, 0, false, "1990" + date(-1, "MMdd"), 0);
		care("e", null, null, 0, false, "", 0);
		care("f", null, null, 0, false, null, 0);
		assertEquals("ab", names(new ScheduleShowService(map, false).getBirthdayList()));
	}

	@Test
	public void lunarBirthdayIsTurnedIntoThisYearsDate() {
		boolean leap = new ChineseCalendar(day(3).getTime()).get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		// Type 1 reads the birthday as lunar. b has the same text as a solar date and is not
		// matched, and c is 13 days ahead, outside the week.
		care("a", null, null, 0, false, lunar(3), 1);
		care("b", null, null, 0, false, lunar(3), 0);
		care("c", null, null, 0, false, lunar(13), 1);
		assertEquals(leap ? "" : "a", names(new ScheduleShowService(map, false).getBirthdayList())); // a leap month is not the birthday's month
	}

	static String lunar(int offset) {
		ChineseCalendar lunar = new ChineseCalendar(day(offset).getTime());
		// ChineseCalendar.MONTH is zero-based, hence the +1.
		return String.format("%02d%02d", lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.DAY_OF_MONTH));
	}

	@Test
	public void listsAreSortedByPinyin() {
		// All three are due today with a birthday today, so they appear in both the today and
		// birthday lists.
		for (String name : new String[] { "张", "李", "安" }) care(name, date(0), null, 0, false, date(0, "MMdd"), 0);
		ScheduleShowService sorted = new ScheduleShowService(map, true);
		assertEquals("安李张", names(sorted.getTodayList()));
		assertEquals("安李张", names(sorted.getBirthdayList()));
		assertEquals("张李安", names(new ScheduleShowService(map, false).getTodayList()));
	}
}
