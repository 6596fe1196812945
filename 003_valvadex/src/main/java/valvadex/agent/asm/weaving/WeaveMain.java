/*
 * Collects weaving packages from jar files under the weaving directory and from jars bundled as
 * agent resources, parses them, and registers each weaving class in one of three static tables,
 * keyed by its own class name, a superclass name or an interface name. At class-transform time,
 * weaving(loader, bytes, classDesc) looks up a weaving class for the class being loaded. It
 * defines the package's extra classes in that loader once, then merges the weaving class's
 * methods, constructors, static initializer and fields into the target's class node and returns
 * the new bytes. The tables start empty and are filled only by load(), so nothing is woven until
 * it has run.
 */
package valvadex.agent.asm.weaving;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfWeaving;
import valvadex.lang.var.I2;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.JSRInlinerAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.LinkedMap;
import valvadex.util.LinkedSet;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.SystemUtil;

public class WeaveMain {

	/**
	 * Set at the end of load(); stays false when no package registered any class.
	 */
	static boolean _hasWeave = false;

	// 클래스 이름(this)으로 등록된 weaving 클래스
	static StringKeyLinkedMap<ClassNodeX> classTable = new StringKeyLinkedMap<ClassNodeX>();
	// 상위 클래스 이름(super)으로 등록된 weaving 클래스
	static StringKeyLinkedMap<ClassNodeX> superTable = new StringKeyLinkedMap<ClassNodeX>();
	// 인터페이스 이름으로 등록된 weaving 클래스
	static StringKeyLinkedMap<ClassNodeX> interfaceTable = new StringKeyLinkedMap<ClassNodeX>();

	public static void load() {
		// Keyed by package name; push keeps the first entry, so a jar in the weaving directory
		// wins over a bundled jar of the same name.
		StringKeyLinkedMap<WeavePackage> compTable = new StringKeyLinkedMap<WeavePackage>();

		// valvadex.home/weaving 디렉토리의 jar 파일
		if (ConfWeaving.weaving_plugin_enabled) {
			// With valvadex.home unset, the directory is "./weaving" under the working directory.
			File root = new File(System.getProperty("valvadex.home", "."), "weaving");
			if (root.exists()) {
				listup(root, compTable);
			}
		}

		// 에이전트에 내장된 weaving jar
		StringLinkedSet reserved = ConfWeaving.weaving_reserved;
		if (reserved != null && reserved.size() > 0) {
			StringEnumer en = reserved.elements();
			while (en.hasMoreElements()) {
				String jarname = en.nextString();
				byte[] buf = embWeavingPlugin(jarname);
				// A missing or empty resource yields length 0, and that name is skipped.
				int len = buf == null ? 0 : buf.length;
				if (len > 0) {
					push(compTable, event(WeavePackage.load(jarname, buf)));
				}
			}
		}

		Enumeration<WeavePackage> en = compTable.values();
		while (en.hasMoreElements()) {
			WeavePackage w = en.nextElement();

			// A package that fails to parse is neither registered nor logged.
			boolean ok = w.parseBytes();
			if (ok) {
				// _this, _super, interface 별로 테이블에 등록
				w.register(classTable, superTable, interfaceTable);
				// load ok, remove raw bytes
				w.rawEntry = null;

				Logger.println("Weaving",
						AnsiPrint.green("Load " + w));
			}
		}

		// Checks all three tables because a package may register classes only by super or
		// interface name.
		_hasWeave = classTable.size() > 0 || superTable.size() > 0 || interfaceTable.size() > 0;
	}

	public static void listup(File root, StringKeyLinkedMap<WeavePackage> compTable) {
		// listFiles returns null when root is not a readable directory.
		File[] files = root.listFiles();
		if (files == null)
			return;
		for (File jar : files) {
			// Only the top level is scanned, and only regular files ending in ".jar" are used.
			if (jar.isFile() && jar.getName().endsWith(".jar")) {
				push(compTable, event(WeavePackage.load(jar)));
			}
		}
	}

	/**
	 * Any Throwable from WConf is swallowed so one package cannot stop loading. A null package
	 * throws on p.name inside the try, and the null then reaches push, which ignores it.
	 */
	private static WeavePackage event(WeavePackage p) {
		try {
			WConf.loaded(p.name);
		} catch (Throwable e) {
		}
		return p;
	}

	/**
	 * A null package is dropped, and a duplicate name leaves the earlier entry in place.
	 */
	private static void push(StringKeyLinkedMap<WeavePackage> table, WeavePackage newComp) {
		if (newComp == null)
			return;

		WeavePackage w = table.get(newComp.name);
		if (w == null) {
			table.put(newComp.name, newComp);
		}
	}

	private static byte[] embWeavingPlugin(String jarname) {
		try {
			byte[] newBytes = null;
			// For jarname "http" the resource path is "/weaving/http.jar" on the agent's class
			// path.
			InputStream is = JavaAgent.class.getResourceAsStream("/weaving/" + jarname + ".jar");
			if (is != null) {
				newBytes = FileUtil.readAll(is);
				is.close();
			}
			return newBytes;
		} catch (Exception e) {
		}
		return null;
	}

	public static ClassNodeX getForThis(String name) {
		return classTable.get(name);
	}

	public static ClassNodeX getForSuper(String name) {
		return superTable.get(name);
	}

	public static ClassNodeX getForInterface(String name) {
		return interfaceTable.get(name);
	}

	// -Dweaving_dump=true 이면 weaving 결과를 *.class 파일로 저장
	static boolean weaving_dump_enabled = "true".equalsIgnoreCase(System.getProperty("weaving_dump"));

	public static byte[] weaving(ClassLoader loader, ClassNodeX weavingClassNode, byte[] classfileBuffer)
			throws IOException {

		// Extra package classes are added to the loader before the merged bytes are returned.
		loadNotWeaving(loader, weavingClassNode);

		return doWeavingReal(weavingClassNode, classfileBuffer);
	}

	/**
	 * 원본 클래스에 weaving 클래스의 메소드와 필드를 병합한다.
	 * @param weavingClassNode : weaving 클래스
	 * @param classfileBuffer : 원본 클래스 바이트코드
	 * @return 병합된 클래스 바이트코드
	 */
	static byte[] doWeavingReal(ClassNodeX weavingClassNode, byte[] classfileBuffer) {
		// The prefix names renamed original methods and the helper methods made from constructors
		// and the static initializer.
		final String methodPrefix = weavingClassNode.parent.MethodPrefix;

		ClassReader cr = new ClassReader(classfileBuffer);

		ClassNodeX originClassNode = new ClassNodeX();
		cr.accept(originClassNode, ClassReader.SKIP_FRAMES);

		originClassNode.buildNormal();

		// A newer weaving class version only logs a warning; weaving still goes ahead.
		if (weavingClassNode.version > originClassNode.version) {
			Logger.println("Weaving", AnsiPrint.yellow("Warning ")
					+ weavingClassNode.name +
					"," + AnsiPrint.red("weaving-class-ver(" + SystemUtil.getJavaVersion(weavingClassNode.version)
							+ ") is higher then target-class-ver(" + SystemUtil.getJavaVersion(originClassNode.version)
							+ ")"));
		}

		// weaving 클래스의 메소드 수만큼 수행
		Enumeration<LinkedMap.LinkedEntry<Method,MethodNodeWrap>> en = weavingClassNode.methodMap.entries();
		while (en.hasMoreElements()) {

			LinkedMap.LinkedEntry<Method, MethodNodeWrap> ent = en.nextElement();
			// Abstract methods have no body to merge.
			if (AsmUtil.isAbstract(ent.getValue().method.access)) {
				continue;
			}

			// This is a static flag, so while it is set every method is skipped and only fields
			// are merged.
			if (MethodNodeWrap.skip) {
				continue;
			}

			// The key holds name and descriptor, so each overload is matched separately.
			Method selectKey = ent.getKey();

			MethodNodeWrap weavingMethodWrap = ent.getValue();
			// weaving 클래스 이름을 원본 클래스 이름으로 치환
			MethodNode weavingMethodNode = WeaveUtil.replace(weavingMethodWrap.method, weavingClassNode.name,
					originClassNode.name);

			// <clinit>, <init> 은 static 초기화 블럭과 생성자
			if (weavingMethodNode.name.equals("<clinit>")) {
				weavingClassConstructor(selectKey, originClassNode, weavingMethodNode, methodPrefix);
			} else if (weavingMethodNode.name.equals("<init>")) {
				// Constructors judged empty by isEmptyConst are not woven at all.
				if (!WeaveUtil.isEmptyConst(weavingMethodNode)) {
					weavingConstructor(selectKey, originClassNode, weavingMethodNode, methodPrefix);
				}
			} else {

				// 원본에 없는 메소드는 원본 메소드 호출이 없을 때만 추가
				if (!originClassNode.methodMap.containsKey(selectKey)) {
					// When hasChecked is already set, the cached isOriginMethodCall is used and
					// the instruction scan is skipped.
					if (!weavingMethodWrap.hasChecked) {
						weavingMethodWrap.isOriginMethodCall = OriginMethodCall.findOriginMethodCall(weavingMethodNode.instructions) != null;
					}
					// A new method that calls the origin is left out, because the target has no
					// method of that key for it to call.
					if (!weavingMethodWrap.isOriginMethodCall) {
						originClassNode.methodMap.put(selectKey,
								new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
						originClassNode.methods.add(weavingMethodNode);
					}
				} else {

					MethodNodeWrap oldOrigin = originClassNode.methodMap.get(selectKey);
					// On a static/instance mismatch the untouched input bytes are returned; the
					// partly changed local node is discarded.
					if (AsmUtil.isStatic(oldOrigin.method.access) != AsmUtil.isStatic(weavingMethodNode.access)) {
						Logger.println("Weaving", "weaving fail, different static/nonstatic, " + originClassNode.name
								+ " " + selectKey);
						return classfileBuffer;
					}

					// 기존 메소드와 새로운 메소드 조합
					OriginMethodCall replaceResult = new OriginMethodCall(originClassNode.name, weavingMethodNode)
							.replace(methodPrefix);

					// 접근 제어자는 원본 메소드를 따름
					replaceResult.getMethodNode().access = oldOrigin.method.access;

					// If merged, the original survives under the prefixed name and the woven body
					// takes the original key. If not, the woven body replaces the original in
					// place.
					if (replaceResult.isMerged()) {
						// 원본 메소드는 prefix 를 붙인 이름으로 변경해 둠
						oldOrigin.method.name = methodPrefix + oldOrigin.method.name;

						MethodNode orgMethod = oldOrigin.method;
						MethodNode destMethod = replaceResult.getMethodNode();

						// Annotations are merged onto the method that keeps the public name and
						// are then cleared from the renamed original, so each appears once.
						destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
								destMethod.visibleAnnotations);
						destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
								destMethod.invisibleAnnotations);

						if (orgMethod.visibleAnnotations != null) {
							orgMethod.visibleAnnotations.clear();
						}
						if (orgMethod.invisibleAnnotations != null) {
							orgMethod.invisibleAnnotations.clear();
						}

						// The renamed original keeps its list index under its new key, and the
						// woven method is appended under the original key.
						originClassNode.methodMap.put(new Method(orgMethod.name, orgMethod.desc),
								new MethodNodeWrap(oldOrigin.index, orgMethod));
						originClassNode.methodMap.put(selectKey,
								new MethodNodeWrap(originClassNode.methods.size(), destMethod));
						originClassNode.methods.add(destMethod);
					} else {

						// 병합되지 않은 경우 원본 메소드를 대체
						MethodNode orgMethod = oldOrigin.method;
						MethodNode destMethod = replaceResult.getMethodNode();

						destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
								destMethod.visibleAnnotations);
						destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
								destMethod.invisibleAnnotations);

						// The woven method takes the original's index and key, and the original
						// body is dropped.
						originClassNode.methodMap.put(selectKey, new MethodNodeWrap(oldOrigin.index, destMethod));

						originClassNode.methods.set(oldOrigin.index, destMethod);
					}
				}
			}
		}

		// Fields are matched by name only; a target field with that name stays as it is, even if
		// its type differs.
		for (FieldNode fieldNode : weavingClassNode.fields) {
			String fieldName = fieldNode.name;
			if (!originClassNode.fieldMap.containsKey(fieldName)) {

				if(ConfWeaving.weaving_field_debug_enabled) {
					Logger.println("weaving field: " +originClassNode.name+": "  +
							fieldNode.desc+" "+fieldNode.name+"=" + fieldNode.value);
				}

				// Without v2, the weaving class's own FieldNode object is added, so every target
				// woven from it shares that object.
				if (ConfWeaving.weaving_field_v2_enabled) {
					FieldNode newField = WeaveUtil.newFieldNode(fieldNode);
					originClassNode.fieldMap.put(fieldName, newField);
					originClassNode.fields.add(newField);
				} else {
					originClassNode.fieldMap.put(fieldName, fieldNode);
					originClassNode.fields.add(fieldNode);
				}
			}
		}

		byte[] b = WeaveUtil.toBytes(originClassNode);

		if (weaving_dump_enabled) {
			// A class named "a/b/C" is saved as "./a.b.C.class" in the working directory.
			String outfile = "./" + originClassNode.name.replace('/', '.') + ".class";
			FileUtil.save(outfile, b);
			System.out.println("weaving dump: " + outfile);
		}

		return b;
	}

	/**
	 * If the target has no constructor with this descriptor, the woven one is added as is.
	 * Otherwise the woven body, cut after its super/this call, becomes the instance method
	 * prefix+"init", and the original constructor calls it before every return.
	 */
	private static void weavingConstructor(final Method selectKey, final ClassNodeX originClassNode,
			final MethodNode weavingMethodNode, final String methodPrefix) {
		MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
		if (orgInit == null) {
			originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
			originClassNode.methods.add(weavingMethodNode);
		} else {
			// <init> is not override;
			final MethodNode weaveInit = resetConstToNormal(weavingMethodNode);
			// The new name turns it into an ordinary method, since a second <init> with the same
			// descriptor cannot exist.
			weaveInit.name = methodPrefix + "init";

			final String className = originClassNode.name;
			MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);
			// Copies the original constructor into newInit through this visitor, adding the helper
			// call in front of each return.
			orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {
				public void visitInsn(int opcode) {
					// return 직전에 weaving 초기화 메소드를 같은 인자로 호출
					if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
						mv.visitVarInsn(Opcodes.ALOAD, 0);

						// Slot 0 holds this. For descriptor (JLjava/lang/String;)V the long is
						// loaded by LLOAD from slot 1 and takes two slots, so the String is loaded
						// by ALOAD from slot 3.
						int sidx = 1;
						Type[] paramTypes = Type.getArgumentTypes(weaveInit.desc);
						for (int i = 0; i < paramTypes.length; i++) {
							Type type = paramTypes[i];
							switch (type.getSort()) {
							case Type.BOOLEAN:
							case Type.BYTE:
							case Type.CHAR:
							case Type.INT:
							case Type.SHORT:
								mv.visitVarInsn(Opcodes.ILOAD, sidx);
								break;
							case Type.LONG:
								mv.visitVarInsn(Opcodes.LLOAD, sidx);
								break;
							case Type.FLOAT:
								mv.visitVarInsn(Opcodes.FLOAD, sidx);
								break;
							case Type.DOUBLE:
								mv.visitVarInsn(Opcodes.DLOAD, sidx);
								break;
							case Type.ARRAY:
							default:
								mv.visitVarInsn(Opcodes.ALOAD, sidx);
							}
							sidx += type.getSize();
						}
						// weaveInit shares the matched constructor's descriptor, so the original
						// constructor's own arguments are passed on.
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, weaveInit.name, weaveInit.desc, false);
					}
					mv.visitInsn(opcode);
				}
			});

			// The rewritten constructor keeps its index, and the helper is appended under its own
			// key.
			originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
			originClassNode.methods.set(orgInit.index, newInit);

			originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
			originClassNode.methods.add(weaveInit);
		}
	}

	/**
	 * Works like weavingConstructor for <clinit>: the copied body becomes the static method
	 * prefix+"clinit", and the original initializer calls it, with no arguments, before each
	 * return.
	 */
	private static void weavingClassConstructor(final Method selectKey, final ClassNodeX originClassNode,
			final MethodNode weavingMethodNode, final String methodPrefix) {
		MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
		if (orgInit == null) {
			originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
			originClassNode.methods.add(weavingMethodNode);
		} else {
			final MethodNode weaveInit = WeaveUtil.copy(weavingMethodNode);
			weaveInit.name = methodPrefix + "clinit";

			final String className = originClassNode.name;
			MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);
			orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {
				public void visitInsn(int opcode) {
					if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
						mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, weaveInit.name, weaveInit.desc, false);
					}
					mv.visitInsn(opcode);
				}
			});
			originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
			originClassNode.methods.set(orgInit.index, newInit);

			originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
			originClassNode.methods.add(weaveInit);
		}

	}

	/**
	 * weaving 패키지에 함께 포함된 클래스들을 class loader 에 한 번씩 적재한다.
	 * @param loader
	 * @param weaveClass
	 * @throws IOException
	 */
	private static void loadNotWeaving(ClassLoader loader, ClassNodeX weaveClass) throws IOException {

		// These are the package's extra classes, defined as they are rather than merged into a
		// target.
		Map<String, byte[]> addNewEntry = weaveClass.parent.addClassEntry;
		if (addNewEntry != null && addNewEntry.size() > 0) {
			// The key pairs the identities of the loader and the entry map, so each package's
			// classes are added at most once per loader.
			int h1 = System.identityHashCode(loader);
			int h2 = System.identityHashCode(addNewEntry);
			I2 k = new I2(h1, h2);
			if (!added.contains(k)) {
				AddNewClass.addToClassLoader(loader, addNewEntry);
				added.put(k);
			}
		}
	}

	/**
	 * setMax caps the set at 10000 keys.
	 */
	private static LinkedSet<I2> added = new LinkedSet<I2>().setMax(10000);

	/**
	 * Writes a copy with JSR/RET subroutines inlined; m is only read.
	 */
	public static MethodNode removeJSRInstructions(MethodNode m) {
		MethodNode result = WeaveUtil.newMethodNode(m);
		m.accept(new JSRInlinerAdapter(result, m.access, m.name, m.desc, m.signature,
				m.exceptions.toArray(new String[m.exceptions.size()])));
		return result;
	}

	public static boolean hasWeave() {
		return _hasWeave;
	}

	public static boolean hasInterface() {
		return interfaceTable.size() > 0;
	}

	/**
	 * Lookup order is exact class name, then the direct superclass, then interfaces in declared
	 * order, and the first match is used. If that match has a prefix the class name lacks, the
	 * input bytes are returned without trying later lookups.
	 */
	public static byte[] weaving(ClassLoader loader, byte[] classfileBuffer, ClassDesc classDesc) throws IOException {
		ClassNodeX weaveClassNode = getForThis(classDesc.name);
		if (weaveClassNode != null) {
			Logger.println("Weaving", "weaving class " + classDesc.name);
			return weaving(loader, weaveClassNode, classfileBuffer);
		}
		weaveClassNode = getForSuper(classDesc.superName);
		if (weaveClassNode != null) {
			if (weaveClassNode.hasPrefix) {
				if (classDesc.name.startsWith(weaveClassNode.prefix) == false)
					return classfileBuffer;
			}
			Logger.println("Weaving", "weaving super " + classDesc.name);
			return weaving(loader, weaveClassNode, classfileBuffer);
		}
		// The interface loop runs only when some package registered an interface.
		if (hasInterface()) {
			for (String inf : classDesc.interfaces) {
				weaveClassNode = getForInterface(inf);
				if (weaveClassNode != null) {
					if (weaveClassNode.hasPrefix) {
						if (classDesc.name.startsWith(weaveClassNode.prefix) == false)
							return classfileBuffer;
					}
					Logger.println("Weaving", "weaving interface " + classDesc.name);
					return weaving(loader, weaveClassNode, classfileBuffer);
				}
			}
		}
		return classfileBuffer;
	}

	// 생성자에서 super/this <init> 호출까지의 명령어를 제거
	public static MethodNode resetConstToNormal(MethodNode ctor) {
		// Works on a copy, so the weaving class's constructor, reused for every target, is left
		// unchanged.
		MethodNode result = WeaveUtil.copy(ctor);
		while (true) {
			if (result.instructions.size() <= 0)
				break;
			AbstractInsnNode insn = result.instructions.getFirst();
			result.instructions.remove(insn);
			if (insn.getType() != AbstractInsnNode.METHOD_INSN) {
				continue;
			}
			MethodInsnNode methodInsn = (MethodInsnNode) insn;
			if ("<init>".equals(methodInsn.name)) {
				break;
			}
		}

		return result;
	}
}
