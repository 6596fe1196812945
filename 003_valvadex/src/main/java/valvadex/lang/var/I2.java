/*
 * Holds two ints as an immutable key whose equality and hash use both fields.
 */
package valvadex.lang.var;

/**
 * A pair of ints, usable as a map key.
 */
public class I2 {
	public final int v1;
	public final int v2;

	public I2(int v1, int v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public int hashCode() {
		// Order matters: (1,2) hashes to 33 and (2,1) to 63.
		return v1 * 31 + v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof I2) {
			I2 o = (I2) obj;
			return v1 == o.v1 && v2 == o.v2;
		}
		return false;
	}

	@Override
	public String toString() {
		return "[" + v1 + "," + v2 + "]";
	}
}
