package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

/**
 * One hooked class (or class pattern) and the methods of it that are hooked. Configuration items
 * are comma separated and written "pkg.Class.method", optionally followed by a descriptor
 * ("pkg.Class.method(Ljava/lang/String;)V"); the class part may use the wildcards of StrMatch and
 * the method part may be "*" for every method.
 */
public class HookingSet {
	/** Matches the internal (slash) name of a class. */
	public StrMatch classMatch;

	private boolean allMethods;
	private HashSet<String> methods = new HashSet<String>();
	private List<StrMatch> methodMatch = new ArrayList<StrMatch>();

	public HookingSet(String classPattern) {
		// The pattern is matched against internal names, so it is written with slashes ("a/b/C");
		// getHookingMethodSet passes it already converted.
		this.classMatch = new StrMatch(classPattern);
	}

	/**
	 * Adds a bare method name, a name followed by its descriptor, or a wildcard pattern.
	 */
	public void add(String method) {
		// A lone "*" hooks every method of the class, so other entries for the same class no
		// longer change the result.
		if ("*".equals(method)) {
			allMethods = true;
		} else if (method.indexOf('*') >= 0) {
			// Any other star makes a pattern. Like the exact entries, it is tried against the bare
			// name and against name plus descriptor.
			methodMatch.add(new StrMatch(method));
		} else {
			methods.add(method);
		}
	}

	/**
	 * An entry without a descriptor matches every overload of the name; an entry with one matches
	 * only that signature.
	 */
	public boolean isA(String methodName, String desc) {
		// "send" matches every overload of send, while "send(I)V" matches only send(int) returning
		// void.
		if (allMethods || methods.contains(methodName) || methods.contains(methodName + desc))
			return true;
		for (int i = 0; i < methodMatch.size(); i++) {
			StrMatch m = methodMatch.get(i);
			if (m.include(methodName) || m.include(methodName + desc))
				return true;
		}
		return false;
	}

	/**
	 * Dotted class names to internal names, for exact lookups.
	 */
	public static HashSet<String> getHookingClassSet(String cfg) {
		HashSet<String> set = new HashSet<String>();
		String[] items = split(cfg);
		for (int i = 0; i < items.length; i++) {
			// Items are split on commas and whitespace, so "a.b.C, d.E" gives {"a/b/C", "d/E"}.
			set.add(items[i].replace('.', '/'));
		}
		return set;
	}

	/**
	 * Method patterns grouped by class pattern, in the order of their first appearance.
	 */
	public static List<HookingSet> getHookingMethodSet(String cfg) {
		List<HookingSet> list = new ArrayList<HookingSet>();
		HashMap<String, HookingSet> byClass = new HashMap<String, HookingSet>();
		String[] items = split(cfg);
		for (int i = 0; i < items.length; i++) {
			String[] cm = divClassMethod(items[i]);
			// Items with no class part or an empty method name are dropped without a log.
			if (cm == null)
				continue;
			// Sets are keyed by the class pattern as written, so "a.b.C.x,a.b.C.y" share one set.
			// find tries them in list order, so the first matching pattern wins.
			HookingSet hs = byClass.get(cm[0]);
			if (hs == null) {
				hs = new HookingSet(cm[0]);
				byClass.put(cm[0], hs);
				list.add(hs);
			}
			hs.add(cm[1]);
		}
		return list;
	}

	/**
	 * Method patterns keyed by the exact internal name of their class, for super and interface
	 * lookups.
	 */
	public static HashMap<String, HookingSet> getHookingClassMethodSet(String cfg) {
		HashMap<String, HookingSet> map = new HashMap<String, HookingSet>();
		String[] items = split(cfg);
		for (int i = 0; i < items.length; i++) {
			String[] cm = divClassMethod(items[i]);
			if (cm != null)
				AsmUtil.add(map, cm[0], cm[1]);
		}
		return map;
	}

	/**
	 * The set that hooks a class, looked up as HttpcASM does: a class pattern first, then the
	 * direct super class, then an interface the class declares itself. null when none applies.
	 */
	public static HookingSet find(List<HookingSet> patterns, Map<String, HookingSet> supers,
			Map<String, HookingSet> interfaces, String className, ClassDesc classDesc) {
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).classMatch.include(className))
				return patterns.get(i);
		}
		// Only the direct super class is looked at, not its ancestors.
		HookingSet mset = supers.get(classDesc.superName);
		if (mset != null)
			return mset;
		// Only interfaces the class declares itself are checked, in declaration order. Inherited
		// ones are not.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null)
					return mset;
			}
		}
		return null;
	}

	private static String[] split(String cfg) {
		if (StringUtil.isEmpty(cfg))
			return new String[0];
		// Whitespace also separates items, so an item cannot contain a space.
		String[] items = StringUtil.tokenizer(cfg, ", \t\r\n");
		return items == null ? new String[0] : items;
	}

	/**
	 * "a.b.C.m(desc)" to {"a/b/C", "m(desc)"}; null when there is no class part.
	 */
	private static String[] divClassMethod(String item) {
		int paren = item.indexOf('(');
		// The last dot before any '(' splits class from method. "a.b.C.m(I)V" gives {"a/b/C",
		// "m(I)V"}; "m" alone or "a.b." gives null.
		int dot = paren < 0 ? item.lastIndexOf('.') : item.lastIndexOf('.', paren);
		if (dot <= 0 || dot == item.length() - 1)
			return null;
		return new String[] { item.substring(0, dot).replace('.', '/'), item.substring(dot + 1) };
	}
}
