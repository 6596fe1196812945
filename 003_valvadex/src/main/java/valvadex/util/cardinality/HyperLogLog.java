package valvadex.util.cardinality;

/**
 * Approximate count of distinct longs (HyperLogLog with 2^14 registers, about 1% standard
 * error), with linear counting for small counts.
 */
public class HyperLogLog {
	private static final int P = 14;
	private static final int M = 1 << P;
	/**
	 * Bias constant for m = 16384, times m squared, the numerator of the raw estimate.
	 */
	private static final double ALPHA_M2 = 0.7213 / (1 + 1.079 / M) * M * M;

	private final byte[] registers = new byte[M];

	/**
	 * Returns true when the value changed the estimate's registers.
	 */
	public synchronized boolean offer(long v) {
		long h = mix(v);
		// The top 14 bits pick one of 16384 registers.
		int idx = (int) (h >>> (64 - P));
		// rank of the first 1 bit in the remaining 64 - P bits, from 1 to 64 - P + 1
		long rest = (h << P) | (1L << (P - 1));
		// The bit forced at position P-1 caps the rank at 51 when all 50 remaining bits are 0, so
		// it fits in a byte and in the shift below.
		byte rank = (byte) (Long.numberOfLeadingZeros(rest) + 1);
		// Only a larger rank changes the register, so repeated values return false.
		if (rank > registers[idx]) {
			registers[idx] = rank;
			return true;
		}
		return false;
	}

	public synchronized long cardinality() {
		double sum = 0;
		int zeros = 0;
		for (int i = 0; i < M; i++) {
			sum += 1.0 / (1L << registers[i]);
			if (registers[i] == 0)
				zeros++;
		}
		double estimate = ALPHA_M2 / sum;
		// Below 2.5m = 40960, while some registers are still empty, linear counting m*ln(m/zeros)
		// is used instead.
		if (estimate <= 2.5 * M && zeros > 0) {
			estimate = M * Math.log((double) M / zeros);
		}
		return Math.round(estimate);
	}

	/** The 64-bit finalizer of MurmurHash3, so that close ids spread over all bits. */
	private static long mix(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}
}
