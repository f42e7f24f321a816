/*
 * Computes normalizing divisors for depth counts, in nucleotides expected per mini-bin given the
 * sample's total and the genome size. It also takes the median of divisors across samples.
 */
package bd.nexus.msbam;

import java.util.Arrays;

class MsBamNormDivCalculator {
    /**
     * For example, width 100 with 3e9 nucleotides over a 3e9-base genome gives 100.
     */
    double calcNormDiv(final double genomeSize, final int minimumBinWidth, final long totalNucleotides) {
        return (minimumBinWidth * (double) totalNucleotides) / genomeSize;
    }

    double calcMedianNormDiv(final double[] normalizingDivisors) {
        // Sorts a copy so the caller's array keeps its order. An even length averages the two
        // middle values.
        final double[] sortedDivisors = Arrays.copyOf(normalizingDivisors, normalizingDivisors.length);
        Arrays.sort(sortedDivisors);
        final int middle = sortedDivisors.length / 2;
        final double medianDivisor;
        if (sortedDivisors.length % 2 == 0) {
            final double nd1 = sortedDivisors[middle - 1];
            final double nd2 = sortedDivisors[middle];
            medianDivisor = (nd1 + nd2) / 2.0;
        } else {
            medianDivisor = sortedDivisors[middle];
        }
        return medianDivisor;
    }
}
