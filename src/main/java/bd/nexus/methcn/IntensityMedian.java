package bd.nexus.methcn;

import java.util.Arrays;

/**
 * Iterative calculator of signal intensity medians.
 * <p>Use, e.g., as follows:
 * <pre>
 *     IntensityMedian intensityMedian = new IntensityMedian(maxIntensities);
 *     for (...) {
 *         intensityMedian.addIntensity(intensityIn);
 *     }
 *     double intensityOut = intensityMedian.calculate();
 * </pre>
 */
class IntensityMedian {

    /** Intensities added so far (only the first {@link #intensityCount} are used). */
    private final double[] intensities;

    /** Count of accepted {@link #intensities}. */
    private int intensityCount = 0;

    /**
     * Constructor with specified maximum number of intensities.
     *
     * @param maxIntensities maximum number of intensities that can be added
     */
    IntensityMedian(int maxIntensities) {
        // Fixed capacity: adding more finite values than maxIntensities throws
        // ArrayIndexOutOfBoundsException.
        intensities = new double[maxIntensities];
    }

    /**
     * Adds {@link #intensities} for median calculation.
     * <p>NaN and infinite intensity values are not added.
     */
    void addIntensity(double intensity) {
        // Skipped values are not counted, so the median covers finite inputs only.
        if (Double.isFinite(intensity)) {
            intensities[intensityCount++] = intensity;
        }
    }

    /** Calculates and returns the median {@link #intensities} added by {@link #addIntensity(double)}. */
    double calculate() {
        // Sorting in-place
        Arrays.sort(intensities, 0, intensityCount);

        // With values 1, 3, 4, 9 the count is 4, middle is 2, and the result is (3 + 4) / 2 = 3.5.
        int middle = intensityCount / 2;
        // With no finite values there is no median, so the result is NaN.
        if (intensityCount == 0) {
            return Double.NaN;
        }
        return (intensityCount % 2 == 0)
                ? 0.5 * (intensities[middle - 1] + intensities[middle])
                : intensities[middle];
    }

}
