package valvadex.lang;

/**
 * A project and an agent kind: the key of the per-kind caller meters.
 */
public class PKIND {
	public final long pcode;
	public final int okind;

	public PKIND(long pcode, int okind) {
		this.pcode = pcode;
		this.okind = okind;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit pcode into 32 bits, then mixes in okind; equal keys always get equal
		// hashes.
		return (int) (pcode ^ (pcode >>> 32)) * 31 + okind;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PKIND) {
			PKIND o = (PKIND) obj;
			return pcode == o.pcode && okind == o.okind;
		}
		return false;
	}

	@Override
	public String toString() {
		return "PKIND[pcode=" + pcode + ", okind=" + okind + "]";
	}
}
