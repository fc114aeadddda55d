/*
 * Checks device connectivity and airplane mode through Android system services, showing a short
 * toast when offline if asked to.
 */
package net.calrivo.iuclient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

public class NetHelper {

	/**
	 * 判断当前网络状态
	 * 
	 * @param context
	 *            上下文
	 * @param toast
	 *            无网络时是否提示
	 * @param message
	 *            提示信息 为空默认提示
	 * @return true:有网络 false:无网络
	 */
	public static boolean state(Context context, boolean toast, String message) {
		boolean res = false;
		ConnectivityManager nw = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = nw.getActiveNetworkInfo();
		// Needs an active network that also reports available. With toast false, no message is
		// shown and false is returned.
		if (netinfo != null && netinfo.isAvailable()) {
			res = true;
		} else if (toast) {
			if (message == null) {
				Toast.makeText(context, "您的网络有些问题哦,请稍后再试", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
		return res;
	}

	/**
	 * 判断飞行模式
	 */
	public static boolean isAirplaneModeOn(Context context) {
		// A missing setting reads as 0, so only a stored 1 counts as airplane mode on.
		int isAirplaneMode = Settings.System.getInt(
				context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);
		return (isAirplaneMode == 1);
	}

}
