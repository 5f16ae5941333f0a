package com.syrotro.smartinvoice.ui.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音：每个汉字取其第一个读音（小写、不带声调），其他字符原样保留。
 */
public class CharacterParser {

	private static CharacterParser characterParser = new CharacterParser();

	private HanyuPinyinOutputFormat format;

	public static CharacterParser getInstance() {
		return characterParser;
	}

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 单个字符的拼音，不是汉字时返回null
	 */
	private String convert(char c) {
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (pinyins != null && pinyins.length > 0) {
				return pinyins[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 整句的全拼，如"增值税发票"为"zengzhishuifapiao"
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String pinyin = convert(c);
			buffer.append(pinyin == null ? String.valueOf(c) : pinyin);
		}
		return buffer.toString();
	}

	/**
	 * 每个汉字拼音的首字母，如"增值税发票"为"zzsfp"
	 */
	public String getFirstChat(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String pinyin = convert(c);
			buffer.append(pinyin == null ? c : pinyin.charAt(0));
		}
		return buffer.toString();
	}
}
