/*
 * Builds the probe-locus table from the input Final Report files, keeping only the configured
 * samples of each file. The first file defines the set of loci through ProbeLocusCreator, and each
 * later file is matched against that set through ProbeLocusFinder, so one read loop serves both.
 * All selected samples from all files share one index space: each file writes a contiguous block
 * that starts at the count of samples already added. A cancellation flag is checked between files
 * and between probes, and progress is reported after each file.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;
import bd.nexus.common.TaskProgressMonitor;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

class RefProbeLociReader
{
    /**
     * Initial map capacity, 1 << 20 = 1,048,576, so a large array's loci can be inserted with
     * fewer rehashes.
     */
    private static final int PROBE_COUNT_ESTIMATE = 1 << 20;

    RefProbeLoci readProbesFromSampleFiles(
            RefConfig config,
            TaskProgressMonitor.Task taskProgress,
            AtomicBoolean isCancelled)
    {
        LinkedHashMap<String, RefProbeLocus> probeLociById = new LinkedHashMap<>(PROBE_COUNT_ESTIMATE);

        List<RefInputFile> inputSampleFiles = config.getInputFiles();
        // Each locus array is sized to the number of selected samples summed over all files. For
        // example, 2 selected samples in one file and 3 in another give 5 slots per locus.
        int inputSampleCount = countTotalInputSamples(inputSampleFiles);
        // Offset of the next free intensity slot. In the example above, the first file fills slots
        // 0-1 and the second fills slots 2-4.
        int nTotalIntensitiesAdded = 0;

        // Read the first sample file and use this to create probe-locus data-structure
        RefInputFile firstFile = inputSampleFiles.get(0);
        // Requires at least one input file, because get(0) throws on an empty list.
        ProbeLocusCreator probeLocusCreator =
                new ProbeLocusCreator(probeLociById, inputSampleCount, firstFile.getPath());

        // The first file starts at offset 0. The count of its selected samples that comes back
        // becomes the next offset.
        nTotalIntensitiesAdded += readProbesFromSampleFile(
                firstFile, probeLocusCreator, nTotalIntensitiesAdded, isCancelled);
        updateProgress(taskProgress, 1, inputSampleFiles.size());

        // Read the remaining sample files after the first and use it to populate the probe-locus data-structure
        for(int inputFileIndex = 1; inputFileIndex < inputSampleFiles.size() && !isCancelled.get(); ++inputFileIndex)
        {
            // The loop also stops once cancellation is set, and the slots of files not yet read
            // keep their initial NaN.
            RefInputFile file = inputSampleFiles.get(inputFileIndex);
            // Each later file is looked up by target ID among the first file's loci, and the first
            // file's path is named in mismatch errors.
            ProbeLocusFinder probeLocusFinder =
                    new ProbeLocusFinder(probeLociById, file.getPath(), firstFile.getPath().toString());

            nTotalIntensitiesAdded += readProbesFromSampleFile(
                    file, probeLocusFinder, nTotalIntensitiesAdded, isCancelled);
            // Progress counts files, not samples, so a file with many samples advances it no more
            // than a small one.
            updateProgress(taskProgress, inputFileIndex + 1, inputSampleFiles.size());
        }

        return new RefProbeLoci(inputSampleCount, probeLociById);
    }

    /**
     * Writes the selected samples' intensities for every probe in one file. It returns the number
     * of selected samples, which is the width of the block this file filled, and the caller adds
     * that to the offset.
     */
    private int readProbesFromSampleFile(
            RefInputFile file,
            ProbeLocusSupplier probeLocusSupplier,
            int nTotalIntensitiesAdded,
            AtomicBoolean isCancelled)
    {
        List<RefInputSample> selectedSamples = file.getSamples();

        // The whole file is parsed into memory before any locus is touched.
        FinalReport finalReport = new FinalReportParser().parseAll(file.getPath());
        List<String> sampleNamesInFile = finalReport.getSampleNames();
        List<FinalReport.Probe> probesInFile = finalReport.getProbes();
        // Runs before any probe is handled. A creator fails here if the map is not empty, and a
        // finder fails if this file has fewer probes than the first.
        probeLocusSupplier.checkTotalProbeCount(probesInFile.size());

        // Maps each selected sample, in configuration order, to its column in this file's
        // intensity arrays.
        int[] selectedIntensityIndexes = findSelectedIntensityIndexes(selectedSamples, sampleNamesInFile, file.getPath());

        for(int probeInFileIndex = 0; probeInFileIndex < probesInFile.size() && !isCancelled.get(); ++probeInFileIndex)
        {
            FinalReport.Probe probeInFile = probesInFile.get(probeInFileIndex);

            String targetId = probeInFile.getTargetId();
            RefProbeLocus refProbeLocus =
                    probeLocusSupplier.getProbeLocus(targetId, probeInFile.getChr(), probesInFile.size());
            double[] intensities = probeInFile.getIntensities();

            // Every probe restarts at the same offset, so a given sample occupies the same slot on
            // every locus.
            int intensityIndex = nTotalIntensitiesAdded;

            for(int selectedIntensityIndex : selectedIntensityIndexes)
            {
                // If a finder returns the same locus for a repeated target ID, the later probe's
                // values overwrite the earlier ones.
                refProbeLocus.setIntensity(intensityIndex++, intensities[selectedIntensityIndex]);
            }
        }

        return selectedIntensityIndexes.length;
    }

    private int countTotalInputSamples(List<RefInputFile> inputSampleFiles)
    {
        int total = 0;

        for(RefInputFile inputSampleFile : inputSampleFiles)
        {
            total += inputSampleFile.getSamples().size();
        }

        return total;
    }

    /**
     * Throws when a configured sample name is absent. indexOf returns the first match, so a name
     * repeated in the file resolves to its first column.
     */
    private int[] findSelectedIntensityIndexes(
            List<RefInputSample> selectedSamples, List<String> sampleNamesInFile, Path finalReportFile)
    {
        int[] selectedIntensityIndexes = new int[selectedSamples.size()];

        for(int selectedSampleIndex = 0; selectedSampleIndex < selectedSamples.size(); ++selectedSampleIndex)
        {
            String selectedSampleName = selectedSamples.get(selectedSampleIndex).getName();

            int intensityIndex = sampleNamesInFile.indexOf(selectedSampleName);

            if(intensityIndex == -1)
            {
                String msg = "Sample (" + selectedSampleName + ") not found in file (" + finalReportFile + ")";
                throw new RefCompletionException(msg);
            }

            selectedIntensityIndexes[selectedSampleIndex] = intensityIndex;
        }

        return selectedIntensityIndexes;
    }

    private void updateProgress(TaskProgressMonitor.Task taskProgress, int filesRead, int totalCount)
    {
        // Fraction of files read; for example, 3 of 4 files gives 0.75.
        double fractionFilesRead = (double) filesRead / totalCount;
        String progressMessage = "Read " + filesRead + " sample files";
        taskProgress.updateTask(fractionFilesRead, progressMessage);
    }

    /**
     * Lets the single read loop either create loci (first file) or look them up (later files).
     */
    private interface ProbeLocusSupplier
    {
        void checkTotalProbeCount(int probesInFile);

        RefProbeLocus getProbeLocus(String targetId, String chr, int probesInFile);
    }

    @RequiredArgsConstructor
    private static class ProbeLocusCreator implements ProbeLocusSupplier
    {
        private final LinkedHashMap<String, RefProbeLocus> probeLociById;

        private final int nTotalInputSamples;
        private final Path finalReportFile;

        /**
         * Ignores the count and only requires an empty map, so a creator can fill a map only once.
         */
        public void checkTotalProbeCount(int probesInFile)
        {
            if(!probeLociById.isEmpty())
            {
                String msg = "Expect that no probes have (yet) been added to probeLociById";
                throw new IllegalStateException(msg);
            }
        }

        public RefProbeLocus getProbeLocus(String targetId, String chr, int probesInFile)
        {
            // Each probe gets a new locus with one NaN-initialized slot per sample across all
            // files. An unrecognized chromosome name throws here.
            RefProbeLocus probeLocus = new RefProbeLocus(chr, nTotalInputSamples);

            // By the time a duplicate is detected, put has already replaced the earlier locus, but
            // the exception aborts the whole read.
            if(probeLociById.put(targetId, probeLocus) != null)
            {
                String msg = "Duplicate TargetID (" + targetId + ") in FinalReport file (" + finalReportFile + ")";
                throw new RefCompletionException(msg);
            }

            return probeLocus;
        }
    }

    @RequiredArgsConstructor
    private static class ProbeLocusFinder implements ProbeLocusSupplier
    {
        private final LinkedHashMap<String, RefProbeLocus> probeLociById;
        private final Path finalReportFile;
        private final String firstFile;

        /**
         * A file with fewer probes than the first is rejected up front. Extra probes pass this
         * check but throw in getProbeLocus unless their IDs exist in the first file.
         */
        public void checkTotalProbeCount(int probesInFile)
        {
            if(probesInFile < probeLociById.size())
            {
                String msg = "Probe count mismatch in Final Report files " +
                        "(\"" + finalReportFile + "\" versus \"" + firstFile + "\")";
                throw new RefCompletionException(msg);
            }
        }

        public RefProbeLocus getProbeLocus(String targetId, String chr, int probesInFile)
        {
            // A target ID not seen in the first file throws. First-file loci that this file never
            // reaches keep NaN in this file's slots.
            RefProbeLocus probeLocus = probeLociById.get(targetId);

            if(probeLocus == null)
            {
                String msg = "Missing TargetID (" + targetId + ") in FinalReport file (" + finalReportFile + ")";
                throw new RefCompletionException(msg);
            }

            return probeLocus;
        }
    }
}
