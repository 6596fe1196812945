package valvadex.util;

/**
 * Response-time statistics from a count, a sum and a sum of squares, assuming a normal
 * distribution for the percentiles.
 */
public class MathUtil {
	public static double getStandardDeviation(long count, double sum, double sqrSum) {
		if (count <= 0)
			return 0;
		double avg = sum / count;
		// Mean of squares minus square of mean; rounding can push it a little below 0, hence the
		// clamp. count 2, sum 4, sqrSum 10 gives avg 2, variance 1, deviation 1.
		double variance = sqrSum / count - avg * avg;
		return variance <= 0 ? 0 : Math.sqrt(variance);
	}

	public static double getPct90(double avg, double stdDev) {
		// 1.2816 and 1.6449 are the standard normal z-scores of the 90th and 95th percentiles.
		return avg + 1.2816 * stdDev;
	}

	public static double getPct95(double avg, double stdDev) {
		return avg + 1.6449 * stdDev;
	}
}
