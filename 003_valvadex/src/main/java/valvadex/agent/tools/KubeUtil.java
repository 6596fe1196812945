package valvadex.agent.tools;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;

/**
 * Finds the id of the container this JVM runs in: the 64-hex id in the cgroup path (cgroup v1)
 * or in the mounts of the container's own files (cgroup v2). Outside a container it stays null.
 */
public class KubeUtil {

	public static String container_id;

	/**
	 * Exactly 64 lowercase hex characters, the full form of a container id.
	 */
	private static final Pattern ID = Pattern.compile("([0-9a-f]{64})");

	public static void loadContainerId() {
		// Every line is searched, and the first 64-hex match wins.
		container_id = find("/proc/self/cgroup", null);
		if (container_id == null) {
			// Only mount lines containing "/containers/" are searched, so other 64-hex strings in
			// mountinfo do not match.
			container_id = find("/proc/self/mountinfo", "/containers/");
		}
		if (container_id != null) {
			Logger.println("A183", "container id " + container_id);
		}
	}

	private static String find(String path, String marker) {
		File f = new File(path);
		// An unreadable or absent file gives null.
		if (f.canRead() == false)
			return null;
		String text = FileUtil.load(f, "UTF-8");
		if (text == null)
			return null;
		for (String line : text.split("\n")) {
			if (marker != null && line.indexOf(marker) < 0)
				continue;
			Matcher m = ID.matcher(line);
			if (m.find())
				return m.group(1);
		}
		return null;
	}
}
