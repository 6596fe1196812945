package valvadex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A text with named places between open and close marks, e.g. "{type}-{ip2}-{pid}".
 */
public class ParamText {
	private final List<String> keyList = new ArrayList<String>();

	/**
	 * A null text gives no keys. Each search starts after the last close mark, and an open mark
	 * with no close after it ends the scan: "{a}-{b" gives only "a".
	 */
	public ParamText(String text, String open, String close) {
		int from = 0;
		while (text != null) {
			int x = text.indexOf(open, from);
			if (x < 0)
				break;
			int y = text.indexOf(close, x + open.length());
			if (y < 0)
				break;
			keyList.add(text.substring(x + open.length(), y));
			from = y + close.length();
		}
	}

	/** The names in order of appearance. */
	public List<String> getKeyList() {
		return keyList;
	}
}
