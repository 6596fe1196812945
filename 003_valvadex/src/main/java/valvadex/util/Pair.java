/*
 * Pairs compare by both sides with equals, a null matching only null, and hash as left times 31
 * plus right, nulls as 0. Fields are public, so changing one of a stored key changes its hash.
 */
package valvadex.util;

/**
 * Two values compared together, usable as a hash key.
 */
public class Pair<A, B> {
	public A left;
	public B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public int hashCode() {
		return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof Pair == false)
			return false;
		Pair<?, ?> o = (Pair<?, ?>) obj;
		return (left == null ? o.left == null : left.equals(o.left))
				&& (right == null ? o.right == null : right.equals(o.right));
	}

	public String toString() {
		return "(" + left + "," + right + ")";
	}
}
