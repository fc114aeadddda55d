/*
 * Two small conversions: density-independent pixels to pixels, and an Intent extra to a CareObject
 * array.
 */
package net.calrivo.iuclient.util;

import android.content.Context;

import java.io.Serializable;

import net.calrivo.iuclient.entity.CareObject;

/**
 * 转换
 */
public class Convert {

	/**
	 * dp转为像素
	 */
	public static int dp2px(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to nearest: 3 dp at density 1.5 gives 4.5, plus 0.5 is 5.0, so 5 px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Intent中取回的关怀人数组（可能是Object[]）转为CareObject[]，为null时返回空数组
	 */
	public static CareObject[] objs2careobjs(Serializable extra) {
		if (extra instanceof CareObject[]) {
			return (CareObject[]) extra;
		}
		if (extra instanceof Object[]) {
			Object[] objs = (Object[]) extra;
			CareObject[] careObjects = new CareObject[objs.length];
			for (int i = 0; i < objs.length; i++) {
				// Throws ClassCastException if any element is not a CareObject; null elements pass
				// through as null.
				careObjects[i] = (CareObject) objs[i];
			}
			return careObjects;
		}
		if (extra instanceof CareObject) {
			return new CareObject[] { (CareObject) extra };
		}
		return new CareObject[0];
	}

}
