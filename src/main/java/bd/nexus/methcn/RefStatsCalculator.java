/*
 * Builds the reference summary: one row per sample, plus a mean of per-locus standard deviations.
 * Each row combines names from the configuration, an estimated gender and a normalization value
 * supplied by the caller, and two standard deviations computed over autosomal probe loci. Both
 * deviations come from one accumulator, IntensityAggregator, whose subclasses differ only in the
 * baseline each intensity is measured against: a fixed 1.0 or the locus's own mean. The
 * accumulator sums squared deviations per sample in BigDecimal, then takes a square root over
 * count minus one. Every per-sample array is indexed in the order samples appear across the
 * configured input files.
 */
package bd.nexus.methcn;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

class RefStatsCalculator {

    /**
     * genderBySample, normalizationsBySample and the two computed arrays must each hold one entry
     * per sample, in the same file-then-sample order as config.getInputFiles(). The computed
     * arrays are sized by probeLoci.getInputSampleCount(), so that count must equal the configured
     * sample total. Any shorter array throws ArrayIndexOutOfBoundsException inside the loop.
     */
    RefStats calculate(RefConfig config, RefProbeLoci probeLoci, RefSampleGender[] genderBySample,
            double[] normalizationsBySample) {
        double[] stdDevFromAutosomeMean = calculateStdDevFromAutosomeMean(probeLoci);
        double[] stdDevFromProbeLocusMean = calculateStdDevFromProbeLocusMean(probeLoci);
        ArrayList<RefSampleStats> sampleStats = new ArrayList<>();
        for (RefInputFile inputFile : config.getInputFiles()) {
            String fileName = inputFile.getPath().getFileName().toString();
            for (RefInputSample inputSample : inputFile.getSamples()) {
                String sampleName = inputSample.getName();
                // samples are indexed in file order, so the running count is the sample index
                int sampleIndex = sampleStats.size();
                RefSampleStats stats = RefSampleStats.builder()
                        .fileName(fileName)
                        .sampleName(sampleName)
                        .estimatedGender(genderBySample[sampleIndex].getDisplayText())
                        .autosomeMedianIntensity(normalizationsBySample[sampleIndex])
                        .stdDevFromAutosomeMean(stdDevFromAutosomeMean[sampleIndex])
                        .stdDevFromProbeLocusMean(stdDevFromProbeLocusMean[sampleIndex])
                        .build();
                sampleStats.add(stats);
            }
        }
        // probeLocusCount counts every locus in the collection, including non-autosomal loci and
        // loci whose standard deviation the average leaves out.
        double avgStdDev = calculateAvgStdDev(probeLoci.asCollection());
        return RefStats.builder()
                .probeLocusCount(probeLoci.asCollection().size())
                .avgStdDev(avgStdDev)
                .samples(sampleStats)
                .build();
    }

    /**
     * Calculate the standard deviation of sample-aggregate autosome intensities
     * <ul>
     *   <li>use 1.0 as the sample-aggregate mean</li>
     * </ul>
     */
    private double[] calculateStdDevFromAutosomeMean(RefProbeLoci probeLoci) {
        int sampleCount = probeLoci.getInputSampleCount();
        Collection<RefProbeLocus> lociCollection = probeLoci.asCollection();
        IntensityAutosomeMean intensityAutosomeMean = new IntensityAutosomeMean(sampleCount);
        // With the fixed baseline, autosomal intensities 0.9, 1.1 and 1.0 for one sample give
        // squared deviations 0.01, 0.01 and 0. Their sum of 0.02 is divided by 3 - 1 = 2, and the
        // square root of 0.01 gives 0.1.
        return intensityAutosomeMean.calculateStdDev(lociCollection);
    }

    /**
     * Measures every intensity against 1.0 whatever the locus, so the result is spread around a
     * unit level rather than around each locus.
     */
    private static class IntensityAutosomeMean extends IntensityAggregator {
        IntensityAutosomeMean(int sampleCount) {
            super(sampleCount);
        }
        @Override
        double getBaseline(RefProbeLocus probeLocus) {
            return 1.0;
        }
    }

    /**
     * Calculate the standard deviation of sample-aggregate autosome intensities
     * relative to intra-probe locus mean intensities
     * <ul>
     *   <li>use intra-probe locus mean intensity as the sample-aggregate
     *       intensity mean</li>
     * </ul>
     */
    private double[] calculateStdDevFromProbeLocusMean(RefProbeLoci probeLoci) {
        int sampleCount = probeLoci.getInputSampleCount();
        Collection<RefProbeLocus> lociCollection = probeLoci.asCollection();
        IntensityLocusMean intensityLocusMean = new IntensityLocusMean(sampleCount);
        return intensityLocusMean.calculateStdDev(lociCollection);
    }

    /**
     * Measures each intensity against its own locus mean. A locus whose mean is NaN or infinite is
     * skipped by calculateStdDev for all samples at once.
     */
    private static class IntensityLocusMean extends IntensityAggregator {
        IntensityLocusMean(int sampleCount) {
            super(sampleCount);
        }
        @Override
        double getBaseline(RefProbeLocus probeLocus) {
            return probeLocus.getMean();
        }
    }

    /**
     * Per-sample accumulator whose sums and counts are never reset, so each instance serves a
     * single calculateStdDev call; both callers build a fresh one.
     */
    private static abstract class IntensityAggregator {

        private final int sampleCount;
        /**
         * Element i holds the running sum of squared deviations for sample i. probeLociCounts[i]
         * counts the finite intensities that contributed to it; counts can differ between samples
         * because non-finite values are skipped per sample.
         */
        private final BigDecimal[] deviationSums;
        private final int[] probeLociCounts;

        private IntensityAggregator(int sampleCount) {
            this.sampleCount = sampleCount;
            this.deviationSums = new BigDecimal[sampleCount];
            this.probeLociCounts = new int[sampleCount];
            // A new BigDecimal array holds nulls, and add would dereference them, so every sum
            // starts at zero.
            Arrays.fill(deviationSums, BigDecimal.ZERO);
        }

        abstract double getBaseline(RefProbeLocus probeLocus);

        double[] calculateStdDev(Collection<RefProbeLocus> lociCollection) {
            for (RefProbeLocus probeLocus : lociCollection) {
                // Loci whose chromosome is not an autosome contribute to neither deviation.
                if (probeLocus.getChrInfo().isAutosome()) {
                    double baseline = getBaseline(probeLocus);
                    // A non-finite baseline would make every deviation non-finite, so the whole
                    // locus is dropped.
                    if (Double.isFinite(baseline)) {
                        addIntensities(baseline, probeLocus.getIntensities());
                    }
                }
            }
            return calculateStdDev();
        }

        private void addIntensities(double baseline, double[] intensities) {
            // Reads only the first sampleCount entries, so intensities must be at least that long.
            for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
                double intensity = intensities[sampleIndex];
                if (Double.isFinite(intensity)) {
                    double deviation = intensity - baseline;
                    // The square is computed in double and only then converted. Adding in
                    // BigDecimal with DECIMAL128 keeps rounding from building up across many loci.
                    BigDecimal squaredDeviation = BigDecimal.valueOf(deviation * deviation);
                    deviationSums[sampleIndex] =
                            deviationSums[sampleIndex].add(squaredDeviation, MathContext.DECIMAL128);
                    probeLociCounts[sampleIndex]++;
                }
            }
        }

        private double[] calculateStdDev() {
            double[] stdDevBySample = new double[sampleCount];
            for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
                int probeLociCount = probeLociCounts[sampleIndex];
                double stdDev;
                // Fewer than two contributing loci would make the n - 1 divisor zero or negative,
                // so such samples report NaN.
                if (probeLociCount < 2) {
                    stdDev = Double.NaN;
                } else {
                    // Divides by count minus one, as for a sample variance, even though deviations
                    // are taken from the chosen baseline rather than the sample's own mean.
                    stdDev = Math.sqrt(deviationSums[sampleIndex].doubleValue() / (probeLociCount - 1));
                }
                stdDevBySample[sampleIndex] = stdDev;
            }
            return stdDevBySample;
        }
    }

    /**
     * Calculate the average standard deviation of probe locus intensities
     */
    private double calculateAvgStdDev(Collection<RefProbeLocus> probeLoci) {
        BigDecimal stdDevSum = BigDecimal.ZERO;
        int nStdDevAdded = 0; // count of finite standard deviations
        for (RefProbeLocus probeLocus : probeLoci) {
            double stdDev = probeLocus.getStdDev();
            // Non-finite values are left out of both the sum and the count. For example,
            // deviations 0.2, NaN and 0.4 give 0.6 / 2 = 0.3.
            if (Double.isFinite(stdDev)) {
                stdDevSum = stdDevSum.add(BigDecimal.valueOf(stdDev), MathContext.DECIMAL128);
                nStdDevAdded++;
            }
        }
        // When no locus has a finite deviation the result is NaN, not a division by zero.
        return nStdDevAdded == 0 ? Double.NaN : stdDevSum.doubleValue() / nStdDevAdded;
    }

}
