/*
 * Opens the private "ubrate" preferences file and exposes only its editor; written values take
 * effect once the caller commits or applies.
 */
package net.calrivo.iuclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * U币汇率（产品代码 → 汇率）
 */
public class UBRate {

	SharedPreferences preferences;

	public UBRate(Context context) {
		preferences = context.getSharedPreferences("ubrate", Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}

}
