/*
 * Declares a close method that, unlike Closeable, throws no checked exception.
 */
package valvadex.util;

public interface IClose {
	public void close();
}
