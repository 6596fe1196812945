/*
 * Times application methods inside a trace. The start overloads hash or take a method name,
 * register its text, push a MethodStepX and return a TxMethodCtx. end with that handle computes
 * the elapsed time, pops the step and adds it to the method count and time. The method overloads
 * instead record a call that has already finished, with a caller-supplied elapsed time.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class TxMethod {
	/**
	 * Returns null when the thread has no trace context. end accepts that null, so start and end
	 * can be paired without checks.
	 */
	public static TxMethodCtx start(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	/**
	 * Uses the given hash as is. It can come from addMethodName, which registers the same name
	 * under HashUtil's hash.
	 */
	public static TxMethodCtx start(TraceContext ctx, int hash, String name) {
		if (ctx == null)
			return null;
		DataTextAgent.METHOD.add(hash, name);
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	public static TxMethodCtx start(int hash, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		DataTextAgent.METHOD.add(hash, name);
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	/**
	 * Elapsed is the context's current elapsed time minus the step's start time. For example, a
	 * start at 200 and an end at 350 record 150. The pop relies on this step being the one pushed
	 * by start.
	 */
	public static void end(TxMethodCtx mctx, Throwable thr) {
		if (mctx == null) {
			return;
		}
		TraceContext ctx = mctx.ctx;
		MethodStepX step = mctx.step;
		ctx.handleMethodErrorStack(thr);
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.profile.pop(step);
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	/**
	 * Hashes and registers the name once, so callers can reuse the hash with start(hash, name) or
	 * method(ctx, methodHash, ...).
	 */
	public static int addMethodName(String name) {
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);
		return hash;
	}

	public static int hash(String name) {
		return HashUtil.hash(name);
	}

	/**
	 * Hands a non-null throwable to the context's method error handling before the step is added
	 * with the caller's elapsed time.
	 */
	public static void method(String name, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(name);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	public static void method(TraceContext ctx, String name, Throwable thr, int elapsed) {
		if (ctx == null) {
			return;
		}
		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(name);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);
	}

	public static void method(TraceContext ctx, String name, int elapsed) {
		if (ctx == null) {
			return;
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(name);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	public static void method(TraceContext ctx, int methodHash, String methodName, int elapsed) {
		if (ctx == null) {
			return;
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = methodHash;
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, methodName);
		ctx.profile.add(step);
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

}
