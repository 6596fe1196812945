package valvadex.lang;

/**
 * A handler called once per item.
 */
public interface H1<T> {
	/**
	 * May throw any Exception; whether to stop or go on is the caller's choice.
	 */
	void process(T t) throws Exception;
}
