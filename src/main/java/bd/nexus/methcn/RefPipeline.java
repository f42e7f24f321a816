/*
 * Builds the reference as a fixed sequence of steps: read probes from the sample files, compute
 * and apply per-sample normalization, estimate each sample's gender, compute per-locus medians,
 * gather statistics, pack the loci into file records, then write the reference file. Each step is
 * registered with the progress monitor under its share of the bar. The shared cancel flag is
 * checked before every step and once after writing. A cancelled run returns a one-message list, a
 * completed run returns an empty list, and I/O failures propagate as IOException.
 */
package bd.nexus.methcn;

import bd.nexus.common.TaskProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class RefPipeline {

    /**
     * The eight portions sum to 1.0 (0.2 + six × 0.1 + 0.2), so a full run takes the monitor from
     * 0 to 100%.
     */
    private static final double READ_PROBES_PROGRESS_PORTION = 0.2;
    private static final double CALC_NORM_PROGRESS_PORTION = 0.1;
    private static final double APPLY_NORM_PROGRESS_PORTION = 0.1;
    private static final double EST_GENDER_PROGRESS_PORTION = 0.1;
    private static final double CALC_MEDIANS_PROGRESS_PORTION = 0.1;
    private static final double CALC_STATS_PROGRESS_PORTION = 0.1;
    private static final double PACK_PROBES_PROGRESS_PORTION = 0.1;
    private static final double WRITE_REF_PROGRESS_PORTION = 0.2;

    private final RefConfig config;
    private final TaskProgressMonitor progressMonitor;
    /**
     * Shared with the UI action, which sets it on the event thread while this runs on a worker
     * thread. AtomicBoolean makes that write visible here.
     */
    private final AtomicBoolean isCancelled;


    RefPipeline(
            RefConfig config,
            TaskProgressMonitor progressMonitor,
            AtomicBoolean isCancelled) {

        this.config = config;
        this.progressMonitor = progressMonitor;
        this.isCancelled = isCancelled;
    }

    List<String> createReference() throws IOException {

        // Each run goes from 0 to 1, even when the monitor served an earlier run.
        progressMonitor.reset();
        try {
            // throws PipelineCancelledException if user cancels operation
            TaskProgressMonitor.Task taskProgress
                    = startTaskUnlessCancelled("Reading probes", READ_PROBES_PROGRESS_PORTION);

            // Only the reader receives the flag. Every later step is checked only between steps.
            RefProbeLoci probeLoci = new RefProbeLociReader()
                    .readProbesFromSampleFiles(config, taskProgress, isCancelled);
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Calculating normalization", CALC_NORM_PROGRESS_PORTION);
            double[] normalizationBySample = new RefProbeLociNormalization().calculate(probeLoci);
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Applying normalization", APPLY_NORM_PROGRESS_PORTION);
            // Normalization changes the loci in place, and gender estimation and medians run after
            // it, so they see the normalized values.
            for (RefProbeLocus probeLocus : probeLoci.asCollection()) {
                probeLocus.applyNormalization(normalizationBySample);
            }
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Estimating genders", EST_GENDER_PROGRESS_PORTION);
            RefSampleGender[] genderBySample = new RefSampleGenderEstimator().estimate(probeLoci);
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Calculating medians", CALC_MEDIANS_PROGRESS_PORTION);
            // One scratch buffer, sized to the number of samples, is reused for every locus
            // instead of allocating per locus.
            double[] buffer = new double[genderBySample.length];
            for (RefProbeLocus probeLocus : probeLoci.asCollection()) {
                probeLocus.calculateMedianAndRelated(genderBySample, buffer);
            }
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Calculating statistics", CALC_STATS_PROGRESS_PORTION);
            // Statistics receive the per-sample genders and normalization factors computed above,
            // along with the loci.
            RefStats refStats = new RefStatsCalculator()
                    .calculate(config, probeLoci, genderBySample, normalizationBySample);
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Packing probes", PACK_PROBES_PROGRESS_PORTION);
            ArrayList<RefFileProbe> refFileProbes = packLociMapToFileProbes(probeLoci);
            taskProgress.done();


            taskProgress = startTaskUnlessCancelled("Writing reference", WRITE_REF_PROGRESS_PORTION);
            new RefFileWriter().write(config, refStats, refFileProbes);
            taskProgress.done();

            // RefFileWriter is not given the flag, so a cancel during writing is noticed only
            // here, after write has returned.
            if (isCancelled.get()) {
                throw new PipelineCancelledException("Cancelled while writing reference file.");
            }

        } catch (PipelineCancelledException e) {
            // Only cancellation is caught. The message becomes the sole list entry, which the
            // caller reads as "cancelled".
            return Collections.singletonList(e.getLocalizedMessage());
        }

        return Collections.emptyList();
    }

    private static class PipelineCancelledException extends Exception {

        PipelineCancelledException(String message) {
            super(message);
        }
    }

    /**
     * Throws before startTask, so a cancelled step never shows up in the monitor.
     */
    private TaskProgressMonitor.Task startTaskUnlessCancelled(String taskName, double progressIncrement)
            throws PipelineCancelledException {

        if (isCancelled.get()) {
            throw new PipelineCancelledException(taskName + ": cancelled before starting.");
        }
        return progressMonitor.startTask(taskName, progressIncrement);
    }

    /**
     * Produces one record per map entry, keyed by target id, in the iteration order of
     * asMapEntries.
     */
    private ArrayList<RefFileProbe> packLociMapToFileProbes(RefProbeLoci probeLoci) {
        Set<Map.Entry<String, RefProbeLocus>> probeLocusEntries = probeLoci.asMapEntries();
        ArrayList<RefFileProbe> refFileProbes = new ArrayList<>(probeLocusEntries.size());

        for (Map.Entry<String, RefProbeLocus> probeEntry : probeLocusEntries) {
            String targetId = probeEntry.getKey();
            RefProbeLocus probeLocus = probeEntry.getValue();
            double mean = probeLocus.getMean();
            double median = probeLocus.getMedian();
            double stdDev = probeLocus.getStdDev();
            refFileProbes.add(new RefFileProbe(targetId, mean, median, stdDev));
        }
        return refFileProbes;
    }
}
