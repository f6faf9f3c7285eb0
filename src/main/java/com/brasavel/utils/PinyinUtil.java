/*
 * Turns Chinese text into pinyin with the pinyin4j library, either as first letters only or as
 * whole syllables joined by a separator. Both methods share one output format, built lazily, that
 * gives lowercase text with no tone marks. Both take the first reading pinyin4j returns for each
 * character, so a character with several readings always gets the first one.
 */
package com.brasavel.utils;

import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * <p>描述: 拼音工具类<br>
 */
public class PinyinUtil {
    /**
     * pinyin4j writes ü as u:, and getPinYin swaps it for v. For example, 女 comes out as nu: and
     * ends up as nv.
     */
    private static final String LETTER_V = "u:";
    public static final String REGEX_CHINESE = "[\\u4E00-\\u9FA5]+";
    public static final String REGEX_ENGLISH = "[A-Za-z]+";
    private static final String TAG = "PinyinUtil";
    private static HanyuPinyinOutputFormat format;

    private static HanyuPinyinOutputFormat getFormat() {
        if (format == null) {
            format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
        return format;
    }

    /**
     * 获取汉字串拼音首字母，英文字符不变<br>
     *
     * @param chinese 汉字串
     * @return 汉语拼音首字母
     */
    public static String getPinyinFirstLetter(String chinese) {
        String pinyinName = "";
        if (chinese == null) {
            return "";
        }
        try {
            char[] nameChar = chinese.toCharArray();
            String letters = "";
            for (int i = 0; i < nameChar.length; i++) {
                // Any char above 128 is looked up as Chinese and only the first letter of its
                // syllable is kept, while other chars are copied. So 张三 gives zs and Tom stays
                // Tom.
                if (nameChar[i] > 128) {
                    try {
                        letters += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], getFormat())[0].charAt(0);
                    } catch (BadHanyuPinyinOutputFormatCombination e) {

                        // On a format error this character is left out and the loop goes on with
                        // the next one.
                        LogUtils.e("" + e);
                    }
                } else {
                    letters += nameChar[i];
                }
            }
            // 只有全部字符都转换成功才返回结果
            pinyinName = letters;
        } catch (Exception ex) {
        }
        // Any other exception in the loop skips the assignment above, so the caller gets the empty
        // string, not null.
        return pinyinName;
    }

    /**
     * 将字符串中的中文转化为拼音,其他字符不变<br>
     */
    public static String getPinYin(String inputString, String split) {
        // Null or empty input gives null, not an empty string. Any other input is trimmed first.
        if (TextUtils.isEmpty(inputString)) {
            return null;
        }
        char[] input = inputString.trim().toCharArray();
        StringBuffer output = new StringBuffer("");

        try {
            for (int i = 0; i < input.length; i++) {
                // Each char is tested alone against the range U+4E00 to U+9FA5. Every match is
                // followed by split, including the last one, so 中国 with "-" gives zhong-guo-.
                if (Character.toString(input[i]).matches(REGEX_CHINESE)) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], getFormat());
                    output.append(temp[0]);
                    output.append(split);
                } else {
                    output.append(input[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // A format error stops the loop, but the text built so far is still returned.
            LogUtils.e("getPinYin(" + inputString + ")", e);
        }
        String str = output.toString();
        if (!TextUtils.isEmpty(str) && str.contains(LETTER_V)) {
            str = str.replace(LETTER_V, "v");
        }
        return str;
    }

}
