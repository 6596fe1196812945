/*
 * Checks that hook patterns decide which methods of asmsample/Shop get rewritten. A service
 * pattern makes a method its own transaction, a method pattern adds a step, and no match leaves
 * the bytes unchanged. Each test sets the patterns in static fields, and AgentTransformer.reload
 * must run before transform for them to apply; the @After step clears them and reloads again.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.FileUtil;

/**
 * A class of the application goes through AgentTransformer.transform, is loaded in a loader of
 * its own and called.
 */
public class HookChainTest {
	/**
	 * Internal slash form, as transform and the resource lookup expect; turned into dots for
	 * loading.
	 */
	private static final String SHOP = "asmsample/Shop";

	@After
	public void resetPatterns() {
		ConfHook.hook_service_patterns = "";
		ConfHook.hook_method_patterns = "";
		AgentTransformer.getInstance().reload();
	}

	@Test
	public void serviceMethodRunsAsItsOwnTransaction() throws Exception {
		// The returned value is expected to contain checkout, and no context may remain on the
		// thread once the call returns.
		ConfHook.hook_service_patterns = "asmsample.Shop.checkout";
		Class<?> shop = transformAndLoad();

		Object name = shop.getMethod("checkout", String.class).invoke(shop.newInstance(), "book");

		assertTrue(String.valueOf(name), String.valueOf(name).contains("checkout"));
		assertNull("ended on return", TraceContextManager.getLocalContext());
	}

	@Test
	public void methodStepIsAddedOnlyForTheMatchedMethod() throws Exception {
		// Only price matches, so calling both methods raises method_count to 1 and no more.
		ConfHook.hook_method_patterns = "asmsample.Shop.price";
		Class<?> shop = transformAndLoad();
		Object o = shop.newInstance();

		TraceContext ctx = TxTrace.startTx("HookChainTest");
		try {
			assertEquals(20, shop.getMethod("price", int.class).invoke(o, 10));
			assertEquals(1, shop.getMethod("tax", int.class).invoke(o, 10));
			assertEquals(1, ctx.method_count);
		} finally {
			TxTrace.endTx(ctx, null);
		}
	}

	@Test
	public void classMatchedByNoPatternIsLeftAsItIs() throws Exception {
		ConfHook.hook_method_patterns = "asmsample.Other.price";
		// Reload first so the pattern applies; it names a different class, so Shop matches
		// nothing.
		AgentTransformer.getInstance().reload();
		byte[] original = bytes();

		// With no match, the bytes come back unchanged, compared by content.
		assertArrayEquals(original, AgentTransformer.getInstance().transform(getClass().getClassLoader(), SHOP, null,
				null, original));
	}

	@Test
	public void exceptionPassingTwoHookedConstructorsIsRecordedOnce() {
		TraceContext ctx = TxTrace.startTx("HookChainTest");
		try {
			Exception e = new IllegalStateException("made once");
			// the hooked super class's constructor ends, then the hooked sub class's
			ExceptionCreateASM.created(e);
			ExceptionCreateASM.created(e);
			// Created twice with the same exception object, yet only one step is expected.
			assertEquals(1, ctx.profile.getSteps().length);
		} finally {
			TxTrace.endTx(ctx, null);
		}
	}

	private Class<?> transformAndLoad() throws Exception {
		AgentTransformer.getInstance().reload();
		final byte[] b = AgentTransformer.getInstance().transform(getClass().getClassLoader(), SHOP, null, null, bytes());
		// Child-first for Shop only: the transformed bytes are defined here and every other name
		// goes to the test's loader, so the untransformed Shop is never used.
		return new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.equals(SHOP.replace('/', '.')) == false)
					return super.loadClass(name, resolve);
				// Without findLoadedClass, a second request for Shop would call defineClass again
				// and fail with LinkageError.
				Class<?> c = findLoadedClass(name);
				return c != null ? c : defineClass(name, b, 0, b.length);
			}
		}.loadClass(SHOP.replace('/', '.'));
	}

	private byte[] bytes() throws Exception {
		// Reads the untransformed class file from the classpath.
		InputStream in = getClass().getClassLoader().getResourceAsStream(SHOP + ".class");
		try {
			return FileUtil.readAll(in);
		} finally {
			FileUtil.close(in);
		}
	}
}
