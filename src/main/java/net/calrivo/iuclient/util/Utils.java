/*
 * Holds a shared flag for the contact load and a lookup from telephone area code to province and
 * city indices.
 */
package net.calrivo.iuclient.util;

/**
 * 工具
 */
public class Utils {

	/**
	 * 正在读取通讯录（ContactBook.readAll）
	 */
	public static volatile boolean contactLoading = false;

	/**
	 * 由城市号（电话区号，可省略开头的0）查找城市
	 * 
	 * @return {省, 市}，即Constants.CITY_NAME的下标；未知的城市号返回null
	 */
	public static int[] getCityIndexByCode(String cityCode) {
		if (cityCode == null) {
			return null;
		}
		String code = cityCode.trim();
		if (code.length() == 0) {
			return null;
		}
		// A missing leading zero is added, so "10" is looked up as "010"; rows and columns are
		// scanned in order and the first match wins.
		if (!code.startsWith("0")) {
			code = "0" + code;
		}
		for (int i = 0; i < Constants.CITY_CODE.length; i++) {
			for (int j = 0; j < Constants.CITY_CODE[i].length; j++) {
				if (Constants.CITY_CODE[i][j].equals(code)) {
					return new int[] { i, j };
				}
			}
		}
		return null;
	}

}
