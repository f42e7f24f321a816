/*
 * Assigns each sample MALE or FEMALE from the median of its intensities over X-chromosome loci,
 * building the per-sample median the same way normalization does. UNDEFINED is never produced
 * here.
 */
package bd.nexus.methcn;

import java.util.Collection;

class RefSampleGenderEstimator
{
    /**
     * A median below 0.9 means MALE. For example, 0.5 gives MALE, while 0.9 or 1.0 give FEMALE.
     */
    private static final double CHR_X_GENDER_THRESHOLD = 0.9;

    RefSampleGender[] estimate(RefProbeLoci probeLoci)
    {
        int sampleCount = probeLoci.getInputSampleCount();

        RefSampleGender[] genders = new RefSampleGender[sampleCount];
        Collection<RefProbeLocus> probeLociCollection = probeLoci.asCollection();

        for(int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex)
        {
            IntensityMedian intensityMedian = new IntensityMedian(probeLociCollection.size());

            for(RefProbeLocus probeLocus : probeLociCollection)
            {
                if(probeLocus.getChrInfo().isX())
                {
                    double intensity = probeLocus.getIntensity(sampleIndex);
                    intensityMedian.addIntensity(intensity);
                }
            }

            double medianChrX = intensityMedian.calculate();
            genders[sampleIndex] = genderFromMedianChrX(medianChrX);
        }

        return genders;
    }

    private RefSampleGender genderFromMedianChrX(double medianChrX)
    {
        // A NaN median fails the comparison and yields FEMALE.
        return (medianChrX < CHR_X_GENDER_THRESHOLD) ? RefSampleGender.MALE : RefSampleGender.FEMALE;
    }
}
