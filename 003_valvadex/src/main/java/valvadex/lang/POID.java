package valvadex.lang;

/**
 * A project and an agent: the key of the per-agent caller meters.
 */
public class POID {
	public final long pcode;
	public final int oid;

	public POID(long pcode, int oid) {
		this.pcode = pcode;
		this.oid = oid;
	}

	@Override
	public int hashCode() {
		// The same mix as PKIND, with oid in place of okind; a POID never equals a PKIND, even
		// when the numbers match.
		return (int) (pcode ^ (pcode >>> 32)) * 31 + oid;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof POID) {
			POID o = (POID) obj;
			return pcode == o.pcode && oid == o.oid;
		}
		return false;
	}

	@Override
	public String toString() {
		return "POID[pcode=" + pcode + ", oid=" + oid + "]";
	}
}
