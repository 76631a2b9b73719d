/*
 * Converts text one character at a time with pinyin4j, using lower case, no tones and v for ü.
 * Characters the library cannot read pass through unchanged, so mixed text such as a Latin name
 * stays readable.
 */
package com.zalbezo.gp.ctool;

import com.zalbezo.gp.utils.LogUtil;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into toneless lower-case pinyin, e.g. "中国" into "zhongguo".
 */
public class PinyinConverter {

    /**
     * Characters with no pinyin (Latin letters, digits, signs) are kept as they are; a character
     * with several readings takes the first.
     */
    public String toPinyin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 女 gives "nv" and the output stays plain ASCII letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        // text must not be null; an empty string gives an empty result.
        for (char c : text.toCharArray()) {
            // Stays null when the character has no reading or the format is refused.
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                LogUtil.d("toPinyin:" + e.getMessage());
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
