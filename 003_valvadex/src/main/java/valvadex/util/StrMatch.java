package valvadex.util;

import java.util.ArrayList;

/**
 * A text pattern where '*' stands for any run of characters, at the start, the end or in the
 * middle ("com.foo.*", "*Exception", "*Service*", "a*b*c"). Without '*' the text must be equal.
 */
public class StrMatch {
	private final String pattern;
	private final boolean anyStart;
	private final boolean anyEnd;
	private final String[] parts;
	private final int minLength;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		this.anyStart = pattern.startsWith("*");
		this.anyEnd = pattern.endsWith("*");
		ArrayList<String> list = new ArrayList<String>();
		int len = 0;
		// The tokenizer merges runs of '*' and drops empty parts, so "a**b" gives "a", "b".
		// minLength is the sum of the literal parts.
		for (String p : StringUtil.tokenizer(pattern, "*")) {
			list.add(p);
			len += p.length();
		}
		this.parts = list.toArray(new String[list.size()]);
		this.minLength = len;
	}

	public boolean include(String s) {
		// The prefix and suffix are at most minLength long together, so once this passes they
		// cannot overlap in s.
		if (s == null || s.length() < minLength)
			return false;
		// The pattern is "" or only '*': "*" matches everything, "" matches only "".
		if (parts.length == 0)
			return anyStart || s.length() == 0;
		if (!anyStart && !anyEnd && parts.length == 1)
			return s.equals(parts[0]);

		int from = 0;
		int first = 0;
		int last = parts.length;
		if (!anyStart) {
			if (!s.startsWith(parts[0]))
				return false;
			from = parts[0].length();
			first = 1;
		}
		int to = s.length();
		if (!anyEnd) {
			if (!s.endsWith(parts[last - 1]))
				return false;
			to = s.length() - parts[last - 1].length();
			last--;
		}
		// the remaining parts in order, between the matched prefix and suffix
		for (int i = first; i < last; i++) {
			// Takes the leftmost match of each middle part after the previous one, and it must end
			// before the suffix. "a*b*c" on "axbyc": from=1, to=4, b at 2.
			int x = s.indexOf(parts[i], from);
			if (x < 0 || x + parts[i].length() > to)
				return false;
			from = x + parts[i].length();
		}
		return true;
	}

	public int hashCode() {
		return pattern.hashCode();
	}

	public boolean equals(Object obj) {
		return obj instanceof StrMatch && pattern.equals(((StrMatch) obj).pattern);
	}

	public String toString() {
		return pattern;
	}
}
