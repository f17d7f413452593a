package ipsk.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits strings at a delimiter character.
 */
public class StringTokenizer {

	public static String[] split(String str, char delimiter) {
		return split(str, delimiter, false);
	}

	/**
	 * Returns the tokens between the delimiters, each trimmed if requested. Null or "" give no
	 * tokens.
	 */
	public static String[] split(String str, char delimiter, boolean trim) {
		List<String> tokens = new ArrayList<String>();
		if (str != null && !str.isEmpty()) {
			int start = 0;
			int end;
			while ((end = str.indexOf(delimiter, start)) >= 0) {
				tokens.add(str.substring(start, end));
				start = end + 1;
			}
			tokens.add(str.substring(start));
		}
		if (trim) {
			tokens.replaceAll(String::trim);
		}
		return tokens.toArray(new String[tokens.size()]);
	}
}
