// Replaces the missing util.CnToSpell: Chinese → pinyin through pinyin4j (upper case, no tones).
package util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class CnToSpell {

	private static String spell(String s, boolean firstOnly) {
		if (s == null)
			return "";
		HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
		f.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		f.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, f);
			} catch (Exception e) {
			}
			if (py == null || py.length == 0 || py[0].isEmpty())
				sb.append(c);
			else
				sb.append(firstOnly ? py[0].substring(0, 1) : py[0]);
		}
		return sb.toString();
	}

	/** Initials of the Chinese characters ("张三" → "ZS"); other characters pass through. */
	public static String getFirstSpell(String s) {
		return spell(s, true);
	}

	/** Whole pinyin of the Chinese characters ("张三" → "ZHANGSAN"); other characters pass through. */
	public static String getFullSpell(String s) {
		return spell(s, false);
	}
}
