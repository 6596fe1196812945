package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;

/**
 * java.lang.Thread can only be redefined under the agent, so the hook is put here into a Thread
 * subclass that declares start() and run() itself.
 */
public class ThreadStartASMTest {

	public static class Worker extends Thread {
		public volatile long txid = -1;

		public void start() {
			super.start();
		}

		public void run() {
			TraceContext ctx = TraceContextManager.getLocalContext();
			txid = ctx == null ? 0 : ctx.txid;
		}
	}

	@Test
	public void startedThreadRunsInTheStartersTransaction() throws Exception {
		final String name = Worker.class.getName();
		final byte[] b = hook(name.replace('.', '/'));
		Class<?> worker = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (n.equals(name) == false)
					return super.loadClass(n, resolve);
				Class<?> c = findLoadedClass(n);
				return c != null ? c : defineClass(n, b, 0, b.length);
			}
		}.loadClass(name);

		TraceContext ctx = TxTrace.startTx("ThreadStartASMTest");
		try {
			Thread t = (Thread) worker.newInstance();
			t.start();
			t.join();
			assertEquals(ctx.txid, worker.getField("txid").get(t));
		} finally {
			TxTrace.endTx(ctx, null);
		}
		Thread t = (Thread) worker.newInstance();
		t.start();
		t.join();
		assertEquals("no transaction to carry", 0L, worker.getField("txid").get(t));
	}

	private byte[] hook(String slashName) throws Exception {
		InputStream in = getClass().getClassLoader().getResourceAsStream(slashName + ".class");
		ClassReader cr = new ClassReader(FileUtil.readAll(in));
		FileUtil.close(in);
		ClassDesc desc = new ClassDesc();
		desc.version = cr.readUnsignedShort(6);
		desc.name = cr.getClassName();
		desc.superName = cr.getSuperName();
		desc.interfaces = cr.getInterfaces();
		AgentTransformer.hookingCtx.set(getClass().getClassLoader());
		ClassWriter cw = AgentTransformer.getClassWriter(desc);
		cr.accept(new ThreadStartASM().transform(cw, "java/lang/Thread", desc), ClassReader.EXPAND_FRAMES);
		AgentTransformer.hookingCtx.set(null);
		return cw.toByteArray();
	}
}
