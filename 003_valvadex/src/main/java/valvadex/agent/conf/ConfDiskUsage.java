package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Disk usage reports. diskusage_path lists "id:path" entries separated by commas, e.g.
 * "data:/var/data,logs:/var/log"; without entries every local device is reported.
 */
public class ConfDiskUsage {

	public static boolean diskusage_enabled = false;
	public static long diskusage_interval = 60000;
	public static StringKeyLinkedMap<String> diskusage_path = new StringKeyLinkedMap<String>();
	public static boolean diskusage_default_enabled = true;
	public static boolean diskusage_debug_enabled = false;

	public static void apply(Configure conf) {
		diskusage_enabled = conf.getBoolean("diskusage_enabled", false);
		diskusage_interval = conf.getLong("diskusage_interval", 60000);
		diskusage_path = toPathMap(conf.getValue("diskusage_path", ""));
		// Defaults to true only when diskusage_path gave no valid entries, so listing paths turns
		// the per-device report off unless this key is set explicitly.
		diskusage_default_enabled = conf.getBoolean("diskusage_default_enabled", diskusage_path.size() == 0);
		diskusage_debug_enabled = conf.getBoolean("diskusage_debug_enabled", false);
	}

	// Splits at the first ':' only, so a Windows path such as "c:C:\\" keeps its drive letter.
	private static StringKeyLinkedMap<String> toPathMap(String value) {
		StringKeyLinkedMap<String> map = new StringKeyLinkedMap<String>();
		String[] items = StringUtil.tokenizer(value, ",");
		// A null result from the tokenizer leaves the map empty.
		for (int i = 0; items != null && i < items.length; i++) {
			String item = items[i];
			int x = item.indexOf(':');
			// Skips items with no ':' and items that start with ':', since they have no id.
			if (x <= 0)
				continue;
			String id = item.substring(0, x).trim();
			String path = item.substring(x + 1).trim();
			// "data:" or " :/x" are dropped because the id or the path is empty after trimming.
			if (id.length() > 0 && path.length() > 0) {
				map.put(id, path);
			}
		}
		return map;
	}
}
