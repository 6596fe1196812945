package valvadex.agent.asm.weaving;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * A weaving package: a jar whose @Weaving classes are merged into their targets and whose other
 * classes are added to the targets' class loaders. Embedded packages are named as given
 * ("spring-boot-3.0" for /weaving/spring-boot-3.0.jar), jars of the weaving directory by their file
 * name without ".jar", so a jar dropped there replaces the embedded package of the same name.
 */
public class WeavePackage {
	private static final String WEAVING = Type.getDescriptor(Weaving.class);

	public String name;
	/** Where the package was read from, for the log. */
	private String from;
	/** The name under which a woven target keeps an original method (prefix + name). */
	public String MethodPrefix = "__valvadex_";

	/** Jar entry name to its bytes until the package is parsed and registered. */
	public Map<String, byte[]> rawEntry;
	/** Binary (dotted) name to class file of the classes that weave nothing. */
	public Map<String, byte[]> addClassEntry = new LinkedHashMap<String, byte[]>();

	private List<Target> weavingClasses = new ArrayList<Target>();

	private static class Target {
		ClassNodeX node;
		String type;
		boolean http;
	}

	/**
	 * The package of an embedded jar; null when its bytes cannot be read as a jar.
	 */
	public static WeavePackage load(String name, byte[] jar) {
		try {
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			// The whole jar is read into memory. Entry names are paths inside the jar, such as
			// "a/b/C.class".
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
			try {
				ZipEntry e;
				while ((e = in.getNextEntry()) != null) {
					if (!e.isDirectory())
						entries.put(e.getName(), FileUtil.readAll(in));
				}
			} finally {
				in.close();
			}
			WeavePackage p = new WeavePackage();
			p.name = name;
			// load(File) overwrites this with the file's path.
			p.from = "/weaving/" + name + ".jar";
			p.rawEntry = entries;
			return p;
		} catch (Throwable t) {
			Logger.println("Weaving", "cannot read " + name + " " + t);
			return null;
		}
	}

	/**
	 * The package of a jar file; null when it cannot be read.
	 */
	public static WeavePackage load(File jar) {
		byte[] b = FileUtil.readAll(jar);
		if (b == null) {
			Logger.println("Weaving", "cannot read " + jar);
			return null;
		}
		String name = jar.getName();
		if (name.endsWith(".jar"))
			name = name.substring(0, name.length() - 4);
		WeavePackage p = load(name, b);
		if (p != null)
			p.from = jar.getAbsolutePath();
		return p;
	}

	/**
	 * Reads every class of the package: a @Weaving class becomes a ClassNodeX for its target, any
	 * other class goes to addClassEntry. False, and nothing is kept, when a class cannot be read,
	 * an annotation is wrong or no class weaves anything.
	 */
	public boolean parseBytes() {
		try {
			for (Map.Entry<String, byte[]> e : rawEntry.entrySet()) {
				String entry = e.getKey();
				// Only ordinary class files count. Module and package descriptors, and anything
				// under META-INF (including versioned classes), are skipped.
				if (!entry.endsWith(".class") || entry.startsWith("META-INF/") || entry.endsWith("module-info.class")
						|| entry.endsWith("package-info.class"))
					continue;
				byte[] bytes = e.getValue();
				ClassNodeX node = new ClassNodeX();
				// Frames are not read because they are recomputed when the woven class is written.
				new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);

				// @Weaving is found whether it is kept at class or at runtime retention.
				AnnotationNode weaving = findWeaving(node.visibleAnnotations);
				if (weaving == null)
					weaving = findWeaving(node.invisibleAnnotations);
				if (weaving == null) {
					// Keyed by dotted binary name, the form defineClass expects in AddNewClass.
					addClassEntry.put(node.name.replace('/', '.'), bytes);
					continue;
				}
				Target t = new Target();
				t.node = node;
				// A class file holds only the elements set explicitly, so these defaults must
				// match those of @Weaving.
				t.type = (String) value(weaving, "target", "this");
				t.http = (Boolean) value(weaving, "http", Boolean.FALSE);
				if (!"this".equals(t.type) && !"super".equals(t.type) && !"interface".equals(t.type)) {
					Logger.println("Weaving", "unknown @Weaving target '" + t.type + "' in " + node.name);
					// One bad target value rejects the whole package.
					return fail();
				}
				String prefix = (String) value(weaving, "prefix", "");
				node.hasPrefix = prefix.length() > 0;
				// "com.foo" becomes "com/foo", to compare with internal names.
				node.prefix = prefix.replace('.', '/');
				node.parent = this;
				// parent is set before buildNormal, so each weaving class is tied to its package.
				node.buildNormal();
				weavingClasses.add(t);
			}
		} catch (Throwable t) {
			Logger.println("Weaving", "cannot parse " + this, t);
			return fail();
		}
		if (weavingClasses.size() == 0) {
			Logger.println("Weaving", "no @Weaving class in " + this);
			return false;
		}
		return true;
	}

	private boolean fail() {
		// Clears both lists so that a rejected package neither weaves nor adds classes.
		weavingClasses.clear();
		addClassEntry.clear();
		return false;
	}

	private static AnnotationNode findWeaving(List<AnnotationNode> list) {
		if (list != null) {
			for (AnnotationNode a : list) {
				if (WEAVING.equals(a.desc))
					return a;
			}
		}
		return null;
	}

	/**
	 * An element of the annotation (values holds name, value, name, value...), or the default.
	 */
	private static Object value(AnnotationNode a, String key, Object def) {
		if (a.values != null) {
			// The i + 1 bound ignores a trailing name that has no value.
			for (int i = 0; i + 1 < a.values.size(); i += 2) {
				if (key.equals(a.values.get(i)))
					return a.values.get(i + 1);
			}
		}
		return def;
	}

	/**
	 * Registers each weaving class under its own name, its super class, or each of its interfaces,
	 * as its @Weaving target says.
	 */
	public void register(StringKeyLinkedMap<ClassNodeX> cls, StringKeyLinkedMap<ClassNodeX> sup,
			StringKeyLinkedMap<ClassNodeX> inf) {
		for (Target t : weavingClasses) {
			ClassNodeX node = t.node;
			if ("super".equals(t.type)) {
				// A super weaving is keyed by the internal name of its own super class.
				sup.put(node.superName, node);
			} else if ("interface".equals(t.type)) {
				// An interface weaving is registered once for each interface it declares.
				for (String i : node.interfaces) {
					inf.put(i, node);
				}
			} else {
				cls.put(node.name, node);
				if (t.http) {
					// For an HTTP target class, its service and doFilter methods are hooked as
					// HTTP entries.
					AsmUtil.add(WeavingHookSet.http, node.name, "service");
					AsmUtil.add(WeavingHookSet.http, node.name, "doFilter");
				}
			}
		}
	}

	public String toString() {
		return name + " (" + from + ", weaving " + weavingClasses.size() + ", classes " + addClassEntry.size() + ")";
	}
}
