package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvadex.agent.asm.util.HookingSet;

/**
 * The classes the hooks would change, collected from every IASM so that classes loaded before the
 * agent can be found among the loaded ones and redefined. Names are internal (slash) names.
 */
public class ReservedSet {
	private HashSet<String> classes = new HashSet<String>();
	private List<HookingSet> patterns = new ArrayList<HookingSet>();
	private HashSet<String> interfaces = new HashSet<String>();

	public void addClass(Set<String> names) {
		classes.addAll(names);
	}

	/**
	 * Patterns are matched here on the class name only.
	 */
	public void addClass(List<HookingSet> sets) {
		patterns.addAll(sets);
	}

	public void addInterface(String name) {
		interfaces.add(name);
	}

	/**
	 * Only interfaces the class declares itself are compared, as the hooks do at transform time.
	 */
	public boolean include(Class c) {
		// Class.getName uses dots and the sets hold slash names; nested classes keep their '$'.
		String name = c.getName().replace('.', '/');
		if (classes.contains(name))
			return true;
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).classMatch.include(name))
				return true;
		}
		// getInterfaces is skipped when no interface is registered.
		if (interfaces.size() > 0) {
			Class[] inf = c.getInterfaces();
			for (int i = 0; i < inf.length; i++) {
				if (interfaces.contains(inf[i].getName().replace('.', '/')))
					return true;
			}
		}
		return false;
	}
}
