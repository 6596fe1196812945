/*
 * Offers one trace overload per functional type: supplier, runnable, consumer, callable and
 * future. Each passes its argument to the matching Branch factory and returns the wrapper that
 * factory gives back.
 */
package valvadex.agent.trace;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import valvadex.v1.Branch;

public class CompletableFutureTrace {
	public static <T> Supplier<T> trace(Supplier<T> f) {
		return Branch.supply(f);
	}

	public static  java.lang.Runnable trace(java.lang.Runnable f) {
		return Branch.run(f);
	}

	public static  <T> Consumer<T> trace(Consumer<T> f) {
		return Branch.action(f);
	}
	
	public static <T> Callable<T> trace(Callable<T> f) {
		return Branch.call(f);
	}
	
	public static <T> Future<T> trace(Future<T> f) {
		return Branch.future(f);
	}

	
}
