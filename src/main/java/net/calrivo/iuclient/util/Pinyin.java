/*
 * Turns a string into toneless lowercase pinyin one character at a time with pinyin4j, sharing one
 * output format that is built lazily.
 */
package net.calrivo.iuclient.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class Pinyin {

	static HanyuPinyinOutputFormat format;

	/**
	 * 汉字转为小写无声调拼音（多音字取第一个读音），其他字符原样保留
	 * 
	 * @param str
	 *            姓名等
	 * @return 拼音，str为null时返回null
	 */
	public static synchronized String getPinyin(String str) {
		if (str == null) {
			return null;
		}
		// Built on first use inside the synchronized method, so no thread sees a half-configured
		// format.
		if (format == null) {
			format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			format.setVCharType(HanyuPinyinVCharType.WITH_V); // ü写作v
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] py = null;
			try {
				// Returns null for characters without a reading, which fall to the else branch;
				// for example "王a" becomes "wanga".
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// After a format error py stays null and the character is kept as it is.
				e.printStackTrace();
			}
			if (py != null && py.length > 0) {
				sb.append(py[0]);
			} else { // 非汉字
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
