/*
 * Classifies characters as digit, Latin letter, CJK ideograph or symbol, and builds index keys
 * from them. getFirstLetter uses pinyin4j to return the uppercase initial of a Hanzi's first
 * pinyin reading. getFirstTwoFlag builds prefixed keys from the first two characters. Both depend
 * on getStringType for the classification.
 */
package com.m4399.gamecenter.plugin.media.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinIndexer {
    public static final int TYPE_SYMBOL = -1;
    public static final int TYPE_NUMBER = 0;
    public static final int TYPE_WORD = 1;
    public static final int TYPE_HANYU = 2;

    /**
     * Hanzi and Latin keys share prefix "1", so in a string sort they mix by letter, followed by
     * digits ("2") and then symbols ("3").
     */
    public static final String HEADER_HANYU = "1";
    public static final String HEADER_WORD = "1";
    public static final String HEADER_NUMBER = "2";
    public static final String HEADER_SYMBOL = "3";

    /**
     * For example, "张a" gives ["1Z", "1A#"], "9" gives ["29", ""], and null or "" gives ["", ""].
     * The "#" suffix sorts a Latin key just after the Hanzi key with the same letter ("1Z" <
     * "1Z#").
     */
    public static String[] getFirstTwoFlag(String hanyu) {
        String[] temp = new String[2];
        String flag;
        String flag2;
        if (TextUtils.isEmpty(hanyu)) {
            flag = "";
            flag2 = "";
        } else {
            // Takes one UTF-16 unit, so a character outside the BMP yields half a surrogate pair,
            // which is classified as a symbol.
            String s = hanyu.substring(0, 1);
            int dataType = getStringType(s);
            if (dataType == TYPE_HANYU) {
                flag = HEADER_HANYU + getFirstLetter(s);
            } else if (dataType == TYPE_WORD) {
                flag = HEADER_WORD + s.toUpperCase() + "#";
            } else if (dataType == TYPE_NUMBER) {
                flag = HEADER_NUMBER + s;
            } else {
                flag = HEADER_SYMBOL + s;
            }
            if (hanyu.length() > 1) {
                String s2 = hanyu.substring(1, 2);
                int dataType2 = getStringType(s2);
                if (dataType2 == TYPE_HANYU) {
                    flag2 = HEADER_HANYU + getFirstLetter(s2);
                } else if (dataType2 == TYPE_WORD) {
                    flag2 = HEADER_WORD + s2.toUpperCase() + "#";
                } else if (dataType2 == TYPE_NUMBER) {
                    flag2 = HEADER_NUMBER + s2;
                } else {
                    flag2 = HEADER_SYMBOL + s2;
                }
            } else {
                flag2 = "";
            }
        }
        temp[0] = flag;
        temp[1] = flag2;
        return temp;
    }

    /**
     * Hanzi give the uppercase initial of the first reading, e.g. '张' → "zhang" → "Z". A Latin
     * letter comes back unchanged, so "b" stays "b". Digits, symbols, null and "" give "#".
     */
    public static String getFirstLetter(CharSequence hanyu) {
        String flag;
        if (TextUtils.isEmpty(hanyu)) {
            flag = "#";
        } else {
            char c = hanyu.charAt(0);
            int dataType = getStringType(String.valueOf(c));
            if (dataType == TYPE_HANYU) {
                // "#" stays the result when pinyin4j returns null, an empty array or an empty
                // reading, or throws.
                flag = "#";

                try {
                    HanyuPinyinOutputFormat output = new HanyuPinyinOutputFormat();
                    output.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
                    output.setVCharType(HanyuPinyinVCharType.WITH_V);
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(c, output);
                    if (temp != null && temp.length > 0 && temp[0].length() > 0) {
                        flag = temp[0].toUpperCase().substring(0, 1);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                }
            } else if (dataType == TYPE_WORD) {
                flag = String.valueOf(c);
            } else {
                flag = "#";
            }
        }

        return flag;
    }

    public static int getStringType(String hanyu) {
        int type;
        Pattern pattern = Pattern.compile("[0-9]*");
        if (pattern.matcher(hanyu).matches()) {
            type = TYPE_NUMBER;
        } else {
            pattern = Pattern.compile("[a-zA-Z]");
            if (pattern.matcher(hanyu).matches()) {
                type = TYPE_WORD;
            } else {
                pattern = Pattern.compile("[\u4e00-\u9fa5]");
                if (pattern.matcher(hanyu).matches()) {
                    type = TYPE_HANYU;
                } else {
                    type = TYPE_SYMBOL;
                }
            }
        }
        return type;
    }
}
