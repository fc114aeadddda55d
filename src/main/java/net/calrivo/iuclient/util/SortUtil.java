/*
 * Orders care contacts by the pinyin of their names and hands out local ids. One comparator drives
 * both the in-place sort and the map-to-list conversion, and sortKey prefers a stored pinyin,
 * falling back to Pinyin.getPinyin.
 */
package net.calrivo.iuclient.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.calrivo.iuclient.entity.CareObject;

/**
 * 关怀人排序与ID
 */
public class SortUtil {

	/**
	 * 按姓名拼音排序（拼音相同按ID）
	 */
	public static final Comparator<CareObject> PINYIN_COMPARATOR = new Comparator<CareObject>() {
		@Override
		public int compare(CareObject a, CareObject b) {
			int res = sortKey(a).compareTo(sortKey(b));
			if (res == 0) {
				// Breaking ties by stakeholder id gives equal names the same order on every run.
				res = Long.compare(a.getStakeholderId(), b.getStakeholderId());
			}
			return res;
		}
	};

	/**
	 * 排序用拼音：没有保存拼音时由姓名生成
	 */
	static String sortKey(CareObject careObject) {
		String py = careObject.getPinyin();
		if (py == null) {
			py = Pinyin.getPinyin(careObject.getName());
		}
		// Lower-cased so stored pinyin with capitals sorts together with computed pinyin; a
		// missing name becomes the empty string and sorts first.
		return py == null ? "" : py.toLowerCase();
	}

	/**
	 * 按拼音排序（原列表内排序）
	 */
	public static void sortByPinyin(List<CareObject> list) {
		Collections.sort(list, PINYIN_COMPARATOR);
	}

	/**
	 * 本地新建关怀人的下一个可用ID：最大ID加1，没有关怀人时为1
	 */
	public static long getLastAbleId(Map<Long, CareObject> careMap,
			Context context) {
		long max = 0;
		if (careMap != null) {
			for (Long id : careMap.keySet()) {
				// Null keys are skipped; an empty or null map gives 1.
				if (id != null && id > max) {
					max = id;
				}
			}
		}
		return max + 1;
	}

	/**
	 * 关怀人Map转为按拼音排序的列表
	 */
	public static List<CareObject> careObjectMap2careObjectList(
			Map<Long, CareObject> careMap) {
		List<CareObject> list = new ArrayList<CareObject>();
		if (careMap != null) {
			list.addAll(careMap.values());
		}
		sortByPinyin(list);
		return list;
	}

}
