/*
 * Classifies phone numbers with two lazily compiled static patterns: one finds a leading prefix
 * from a fixed set, and the other matches "1" followed by ten digits.
 */
package net.calrivo.iuclient.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtils {

	static Pattern patterncheckPhone;// 用来验证是否是电话号码
	static Pattern patternPhoneFirst;// 用来判断电话号码是否有特殊前缀
	/**
	 * 去掉特殊前缀后判断是否是手机号码或长度小于7的号码
	 * 
	 * @param realNumber
	 *            电话号码
	 * @return 判断结果
	 */
	public static boolean isPhone(String realNumber) {
		// The prefix is stripped first. The number then passes if it is eleven digits starting
		// with 1, or if it is shorter than seven characters; for example, "12345" passes.
		realNumber = getReallyNumber(realNumber);
		if (patterncheckPhone == null) {
			patterncheckPhone = Pattern.compile("^1\\d{10}");
		}
		Matcher matcher = patterncheckPhone.matcher(realNumber);

		boolean res = matcher.matches();
		if (!res) {
			if (realNumber.length() < 7) {
				res = true;
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * 判断已去掉前缀的号码是否是手机号码或长度小于7的号码
	 * 
	 * @param realNumber
	 *            真实电话号码
	 * @return 判断结果
	 */
	public static boolean isPhoneCheckRealNumber(String realNumber) {
		// Same test as isPhone but without stripping, so a number that still has its prefix fails
		// the eleven-digit match.
		if (patterncheckPhone == null) {
			patterncheckPhone = Pattern.compile("^1\\d{10}");
		}
		Matcher matcher = patterncheckPhone.matcher(realNumber);
		boolean res = matcher.matches();
		if (!res) {
			res = realNumber.length() < 7;
		} else {
			res = matcher.matches();
		}
		return res;
	}

	/**
	 * 获取真实电话号码
	 */
	public static String getReallyNumber(String number) {
		if (patternPhoneFirst == null) {
			patternPhoneFirst = Pattern
					.compile("^(\\+86|17951|12593|17911|17910).*");
		}
		Matcher matcher = patternPhoneFirst.matcher(number);
		String res;
		// The pattern matches only when a listed prefix starts the number, so replaceFirst removes
		// that leading prefix.
		if (matcher.matches()) {
			res = number.replaceFirst("\\+86|17951|12593|17911|17910", "");
		} else {
			res = number;
		}
		return res;
	}

}
