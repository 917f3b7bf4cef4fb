/*
 * Converts text to pinyin one character at a time with pinyin4j, in lowercase without tone marks.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class ChineseToSpell {

    /**
     * 汉字转为小写无声调的全拼，其他字符原样保留
     */
    public static String getPingYin(String src) {
        // Null input gives an empty string rather than an exception.
        if (src == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            try {
                // A character with several readings contributes only its first one; a character
                // with no reading (null or empty array), such as a Latin letter or digit, is
                // copied as it is, so "A1" stays "A1".
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
