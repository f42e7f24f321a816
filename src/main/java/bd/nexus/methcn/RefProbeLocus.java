/*
 * Stores one probe locus's chromosome and its intensity for every sample slot, then derives
 * per-locus statistics from them. Callers fill intensities by slot and may divide them by
 * per-sample normalization factors. They then call calculateMedianAndRelated, which filters
 * samples by chromosome and gender and sets the mean, median and standard deviation. The three
 * statistic getters read 0.0 until that call.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;

import java.util.Arrays;
import java.util.HashMap;

class RefProbeLocus
{
    /**
     * One name-to-chromosome table shared by all loci, built once when the class loads.
     */
    private static final HashMap<String, RefChrInfo> CHR_INFO_BY_NAME = RefChrInfo.createChrInfoByName();

    private final RefChrInfo chrInfo;
    private final double[] intensities;
    private double mean;
    private double median;
    private double stdDev;

    RefProbeLocus(String chr, int nIntensities)
    {
        this.chrInfo = lookupChrInfo(chr);

        intensities = new double[nIntensities];
        // Slots that are never written stay NaN and are skipped by the statistics, so missing
        // samples drop out rather than count as zero.
        Arrays.fill(intensities, Double.NaN);
    }

    private static RefChrInfo lookupChrInfo(String name)
    {
        RefChrInfo chrInfo = CHR_INFO_BY_NAME.get(name);

        if(chrInfo == null)
        {
            String msg = "Unrecognized chromosome name for probe locus (" + name + ")";
            throw new RefCompletionException(msg);
        }

        return chrInfo;
    }

    RefChrInfo getChrInfo()
    {
        return chrInfo;
    }

    /**
     * Returns the backing array itself, so writes through it change this locus.
     */
    double[] getIntensities()
    {
        return intensities;
    }

    double getIntensity(int sampleIndex)
    {
        return intensities[sampleIndex];
    }

    void setIntensity(int index, double intensity)
    {
        intensities[index] = intensity;
    }

    /**
     * Expects one factor per sample slot, indexed like the intensities. For example, 1.8 with a
     * factor of 1.2 becomes 1.5, while a NaN, infinite, zero or negative factor turns the value
     * into NaN.
     */
    void applyNormalization(double[] normalizationBySample)
    {
        for(int sampleIndex = 0; sampleIndex < intensities.length; ++sampleIndex)
        {
            double normalization = normalizationBySample[sampleIndex];

            if(Double.isFinite(normalization) && normalization > 0.0)
            {
                intensities[sampleIndex] /= normalization;
            }
            else
            {
                intensities[sampleIndex] = Double.NaN;
            }
        }
    }

    /**
     * intensityBuffer is scratch space owned by the caller and must hold at least one entry per
     * sample. Only its first intensityCount entries are meaningful after the call.
     */
    void calculateMedianAndRelated(RefSampleGender[] genderBySample, double[] intensityBuffer)
    {
        int intensityCount = 0;

        for(int sampleIndex = 0; sampleIndex < intensities.length; ++sampleIndex)
        {
            double intensity = intensities[sampleIndex];
            RefSampleGender gender = genderBySample[sampleIndex];

            // Keeps only finite intensities from samples that are relevant to this locus's
            // chromosome.
            if(Double.isFinite(intensity) && isSampleRelevant(gender))
            {
                intensityBuffer[intensityCount++] = intensity;
            }
        }

        // The median needs the values sorted; the mean and standard deviation do not depend on
        // order.
        Arrays.sort(intensityBuffer, 0, intensityCount);

        calculateMedianAndRelated(intensityBuffer, intensityCount);
    }

    /**
     * Loci off X and Y use every sample. X loci use only FEMALE samples and Y loci only MALE ones,
     * so UNDEFINED samples count only off X and Y.
     */
    private boolean isSampleRelevant(RefSampleGender gender)
    {
        boolean isNotChrXY = !chrInfo.isX() && !chrInfo.isY();
        boolean isFemaleChrX = gender == RefSampleGender.FEMALE && chrInfo.isX();
        boolean isMaleChrY = gender == RefSampleGender.MALE && chrInfo.isY();

        return isNotChrXY || isFemaleChrX || isMaleChrY;
    }

    private void calculateMedianAndRelated(double[] intensityBuffer, int intensityCount)
    {
        // With no usable sample, all three statistics become NaN.
        if(intensityCount == 0)
        {
            mean = Double.NaN;
            median = Double.NaN;
            stdDev = Double.NaN;
        }
        else
        {
            mean = calculateMean(intensityBuffer, intensityCount);
            median = calculateMedian(intensityBuffer, intensityCount);

            // The standard deviation divides by n - 1, so a single value leaves it NaN rather than
            // dividing by zero.
            if(intensityCount == 1)
            {
                stdDev = Double.NaN;
            }
            else
            {
                stdDev = calculateStdDev(intensityBuffer, intensityCount, mean);
            }
        }
    }

    private double calculateMean(double[] intensityBuffer, int intensityCount)
    {
        double intensitySum = 0.0;

        for(int intensityIndex = 0; intensityIndex < intensityCount; ++intensityIndex)
        {
            intensitySum += intensityBuffer[intensityIndex];
        }

        return intensitySum / intensityCount;
    }

    private double calculateMedian(double[] intensityBuffer, int intensityCount)
    {
        // Needs the buffer sorted. For example, 4 values give middle 2 and the mean of entries 1
        // and 2, while 5 values give entry 2.
        int middle = intensityCount / 2;
        return (intensityCount % 2 == 0) ? 0.5 * (intensityBuffer[middle - 1] + intensityBuffer[middle])
                : intensityBuffer[middle];
    }

    private double calculateStdDev(double[] intensityBuffer, int intensityCount, double mean)
    {
        double deviationSum = 0;

        for(int intensityIndex = 0; intensityIndex < intensityCount; ++intensityIndex)
        {
            double deviation = intensityBuffer[intensityIndex] - mean;
            deviationSum += (deviation * deviation);
        }

        return Math.sqrt(deviationSum / (intensityCount - 1));
    }

    double getMean()
    {
        return mean;
    }

    double getMedian()
    {
        return median;
    }

    double getStdDev()
    {
        return stdDev;
    }
}
