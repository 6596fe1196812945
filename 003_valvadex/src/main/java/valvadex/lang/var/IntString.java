package valvadex.lang.var;

/**
 * An int and a string, e.g. a hash and the text it was made from.
 */
public class IntString {
	public int v1;
	public String v2;
}
