package valvadex.lang.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

/**
 * Edits the agent's properties file (control commands 14 and 17) in place: comments, blank lines
 * and untouched entries keep their text. The file is handled as ISO-8859-1, the charset
 * Properties.load(InputStream) reads, and new entries escape other characters as \\uXXXX.
 */
public class ConfigMake {

	/**
	 * Sets each keys[i] to values[i], replacing the key's first entry and dropping its repeats;
	 * keys not in the file are appended. Keys in removes lose their entries.
	 */
	public static void reset(File f, List<String> keys, List<String> values, List<String> removes) throws IOException {
		// A key given twice keeps its last value; keys not in the file are appended in the order
		// given.
		Map<String, String> set = new LinkedHashMap<String, String>();
		for (int i = 0; i < keys.size(); i++) {
			set.put(keys.get(i), values.get(i));
		}
		// Removal only applies to keys not in set, so a key that is both set and removed ends up
		// set.
		Set<String> drop = new HashSet<String>(removes);
		Set<String> written = new HashSet<String>();

		List<String> out = new ArrayList<String>();
		// Each entry is parsed on its own; comments and blank lines have no key.
		for (String[] entry : readEntries(f)) {
			String key = keyOf(entry);
			if (key != null && set.containsKey(key)) {
				// Only the first entry of a set key is rewritten; its later repeats are left out.
				if (written.add(key)) {
					out.add(line(key, set.get(key)));
				}
			} else if (key == null || drop.contains(key) == false) {
				for (int i = 0; i < entry.length; i++) {
					out.add(entry[i]);
				}
			}
		}
		for (Map.Entry<String, String> e : set.entrySet()) {
			if (written.contains(e.getKey()) == false) {
				out.add(line(e.getKey(), e.getValue()));
			}
		}
		write(f, out);
	}

	/**
	 * The file's entries, in file order; an empty map when the file does not exist.
	 */
	public static MapValue load(File f) throws IOException {
		MapValue m = new MapValue();
		for (String[] entry : readEntries(f)) {
			Properties p = parse(entry);
			for (String key : p.stringPropertyNames()) {
				m.put(key, p.getProperty(key));
			}
		}
		return m;
	}

	/**
	 * Appends value to the comma-separated list under key. Returns false when the value is empty
	 * or already listed, or when the file cannot be read or written.
	 */
	public static boolean addProfile(File f, String key, String value) {
		if (value == null || value.trim().length() == 0)
			return false;
		value = value.trim();
		try {
			String old = null;
			for (String[] entry : readEntries(f)) {
				String v = parse(entry).getProperty(key);
				// The last entry for the key wins, as in Properties.load.
				if (v != null) {
					old = v.trim();
				}
			}
			if (old != null) {
				// Items are compared trimmed: "a, b" plus "c" gives "a, b,c", and " b" counts as
				// already listed.
				for (String item : old.split(",")) {
					if (item.trim().equals(value))
						return false;
				}
			}
			List<String> keys = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			keys.add(key);
			values.add(old == null || old.length() == 0 ? value : old + "," + value);
			reset(f, keys, values, new ArrayList<String>());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The physical lines grouped into logical lines: an entry whose line ends in an odd number
	 * of backslashes continues on the next line.
	 */
	private static List<String[]> readEntries(File f) throws IOException {
		List<String[]> entries = new ArrayList<String[]>();
		if (f.exists() == false)
			return entries;
		byte[] bytes = readBytes(f);
		// ISO-8859-1 maps each byte to one char, so untouched lines go back byte for byte. The -1
		// limit keeps empty lines. A CR before a newline is dropped, and every line is rewritten
		// ending in \n only.
		String[] lines = new String(bytes, "ISO-8859-1").split("\r?\n", -1);
		int n = lines.length;
		// the text after the last newline is empty for a file that ends with one
		if (n > 0 && lines[n - 1].length() == 0)
			n--;
		List<String> group = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			group.add(lines[i]);
			// Only the first line of a group decides, so a comment never continues even when it
			// ends with a backslash.
			if (isComment(group.get(0)) || endsWithContinuation(lines[i]) == false) {
				entries.add(group.toArray(new String[group.size()]));
				group.clear();
			}
		}
		// A last line that ends in a continuation still becomes an entry.
		if (group.size() > 0) {
			entries.add(group.toArray(new String[group.size()]));
		}
		return entries;
	}

	private static byte[] readBytes(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			return FileUtil.readAll(in);
		} finally {
			FileUtil.close(in);
		}
	}

	private static void write(File f, List<String> lines) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		// Old lines came from ISO-8859-1 and new ones are escaped to ASCII, so no char here falls
		// outside the charset.
		FileUtil.save(f, sb.toString().getBytes("ISO-8859-1"));
	}

	private static boolean isComment(String line) {
		String s = line.trim();
		return s.startsWith("#") || s.startsWith("!");
	}

	private static boolean endsWithContinuation(String line) {
		int n = 0;
		// Backslashes pair up from the end: a line ending in two has an escaped backslash, one
		// ending in three continues.
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		return n % 2 == 1;
	}

	private static Properties parse(String[] entry) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : entry) {
			sb.append(line).append('\n');
		}
		Properties p = new Properties();
		// Read from a StringReader, so the text is taken as already decoded.
		p.load(new StringReader(sb.toString()));
		return p;
	}

	private static String keyOf(String[] entry) throws IOException {
		Set<String> names = parse(entry).stringPropertyNames();
		// An entry holds at most one key; null for a comment or blank line.
		return names.isEmpty() ? null : names.iterator().next();
	}

	private static String line(String key, String value) {
		return escape(key, true) + "=" + escape(value, false);
	}

	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case ' ':
				// Load skips whitespace at the start of a value, and an unescaped space ends a
				// key. So a key escapes every space, a value only a leading one.
				sb.append(isKey || i == 0 ? "\\ " : " ");
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				// These end a key or start a comment at the start of a line; inside a value they
				// are literal. Key "a=b" is written as "a\=b".
				sb.append(isKey ? "\\" + c : String.valueOf(c));
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
