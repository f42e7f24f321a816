/*
 * Builds a reference file from BAM inputs in fixed stages: resolve binnable regions split at PAR
 * boundaries, place raw bin starts inside them, count each BAM into one shared depth tree and
 * write a raw depth file per BAM, optionally drop files that fail QC, then compute bin groups and
 * systematic correction and write the result. createBamReference runs these stages in that order.
 * Each stage opens a progress task sized by a PROGRESS_ constant and closes it when finished.
 * Warnings from all stages collect in one list that is returned to the caller.
 */
package bd.nexus.msbam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class MsBamPipeline {

	/**
	 * Width of each stage's slice of overall progress; startTask places every new task right after
	 * the previous one, so these values set how far the bar advances per stage.
	 */
	private static final double PROGRESS_BINNABLE_REGIONS = 0.05;
	private static final double PROGRESS_BIN_LOCATIONS = 0.05;
	private static final double PROGRESS_DEPTH_TREE = 0.10;
	private static final double PROGRESS_COUNTING_DEPTH = 0.35;
	private static final double PROGRESS_WRITING_DEPTH = 0.05;
	private static final double PROGRESS_BIN_GROUPS = 0.10;
	private static final double PROGRESS_SYS_CORR = 0.15;
	private static final double PROGRESS_WRITING_REFERENCE = 0.05;

	/**
	 * Holds the messages of one createBamReference run and is cleared at its start.
	 */
	private final ArrayList<String> warnings = new ArrayList<>();
	private final MsBamConfig config;
	private final MsBamProgressMonitor progressMonitor;
	private final MsBamOrganism organism;
	private final MsBamChromosome[] chromosomes;
	/**
	 * Minimum bin width from config, used both to place raw bin starts and when counting each BAM.
	 */
	private final int miniBinWidth;

	MsBamPipeline(MsBamConfig config, MsBamProgressMonitor progressMonitor) {
		this.config = config;
		this.progressMonitor = progressMonitor;
		this.organism = MsBamOrganism.getFor(config.getGenomeSpecies(), config.getGenomeBuild());
		this.chromosomes = organism.chromosomes();
		this.miniBinWidth = config.getMinimumBinWidth();
	}

	/**
	 * Bin starts are computed once and shared by BAM counting and by reference calculation, so
	 * both work on the same bin layout.
	 */
	List<String> createBamReference() throws IOException {
		warnings.clear();

		var binnableRegions = readBinnableRegions();
		var rawBinStarts = calculateRawDepthBinLocations(binnableRegions);

		// With no BAMs configured, no tree is built and no counting is done; the later stages go
		// straight to QC and reference building.
		if (!config.getBamInputFiles().isEmpty()) {
			MsBamRawDepthTree rawDepthTree = createRawDepthCountingTree(rawBinStarts);
			calculateRawDepths(rawDepthTree);
		}

		// QC exclusion runs after counting, so depth files written in this run are checked too,
		// and before calculateReference.
		if (config.getBamQcExcludeFiles()) {
			// first filter raw depth files (exclude non-QC passable)
			bamQcExcludeFiles();
		}

		calculateReference(rawBinStarts);

		// A copy is returned, so the caller's list keeps its contents when warnings is cleared on
		// the next run.
		return new ArrayList<>(warnings);
	}

	private MsBamBinnableRegions readBinnableRegions() throws IOException {
		var binnableRegionsFile = config.getBinnableRegionsFile();
		var binnableRegionsFileName = binnableRegionsFile.getFileName().toString();
		var taskName = "Resolving binnable regions (" + binnableRegionsFileName + ")";
		var taskProgress = progressMonitor.startTask(taskName, PROGRESS_BINNABLE_REGIONS);

		MsBamBinnableRegions binnableRegions = new MsBamBinnableRegions();

		// An empty configured file name means every chromosome is treated as binnable end to end;
		// otherwise the file is read and its warnings kept.
		if (binnableRegionsFileName.isEmpty()) {
			binnableRegions.makeFromEntireChromosomes(chromosomes);
		} else {
			warnings.addAll(binnableRegions.readFromFile(chromosomes, binnableRegionsFile));
		}
		// PAR splitting is applied in both cases, so no region crosses a PAR boundary.
		binnableRegions.splitOnParBoundaries(chromosomes, organism.getParRegionsByChrom());

		taskProgress.done();

		return binnableRegions;
	}

	private MsBamRawBinStarts calculateRawDepthBinLocations(MsBamBinnableRegions binnableRegions) {
		var taskProgress = progressMonitor.startTask("Assigning raw depth bin locations", PROGRESS_BIN_LOCATIONS);

		MsBamRawBinStarts rawBinStarts = new MsBamRawBinStarts(miniBinWidth);
		rawBinStarts.assignWithinRegions(binnableRegions);

		taskProgress.done();

		return rawBinStarts;
	}

	private MsBamRawDepthTree createRawDepthCountingTree(MsBamRawBinStarts rawBinStarts) {
		var taskProgress = progressMonitor.startTask("Creating raw depth counting tree", PROGRESS_DEPTH_TREE);
		MsBamRawDepthTree rawDepthTree = MsBamRawDepthTree.fromRawBinStarts(organism, rawBinStarts, taskProgress);
		taskProgress.done();

		return rawDepthTree;
	}

	private void calculateRawDepths(MsBamRawDepthTree rawDepthTree) throws IOException {
		// get total BAM file size for progress monitor
		int nBamsToCount = 0;
		// Sizes are packed in the order of BAMs that still need counting; the second loop skips
		// exactly the same files, so bamFileIndex lines up with these entries.
		long[] bamFileSizes = new long[config.getBamInputFiles().size()];
		long totalBamFileSizes = 0;
		for (Path bamFile : config.getBamInputFiles()) {
			var depthFile = config.getRawDepthFileOf(bamFile);
			if (Files.exists(depthFile)) {
				continue;
			}

			long bamFileSize = Files.size(bamFile);
			// Because every size is checked before counting begins, an empty BAM stops the run
			// before any depth file is written.
			if (bamFileSize == 0) {
				throw new MsBamCompletionException("BAM file size is zero (empty file): " + bamFile);
			}

			bamFileSizes[nBamsToCount++] = bamFileSize;
			totalBamFileSizes += bamFileSize;
		}

		var stringentReadChecks = config.getStringentReadChecks();

		// process BAM/read counting files
		int bamFileIndex = 0;
		for (Path bamFile : config.getBamInputFiles()) {
			var depthFile = config.getRawDepthFileOf(bamFile);
			if (Files.exists(depthFile)) {
				continue; // skip already created raw depth file
			}

			String bamFileName = bamFile.getFileName().toString();
			String depthFileName = depthFile.getFileName().toString();
			long bamFileSize = bamFileSizes[bamFileIndex++];

			long start = System.currentTimeMillis();
			String taskName = "Counting BAM file (" + bamFileName + ")";
			// Counting progress is split by file size: BAMs of 1 GB and 3 GB get 0.35 × 1/4 =
			// 0.0875 and 0.35 × 3/4 = 0.2625 of the bar.
			double progressIncrement = PROGRESS_COUNTING_DEPTH * bamFileSize / totalBamFileSizes;
			var taskProgress = progressMonitor.startTask(taskName, progressIncrement);
			MsBamReadStats readStats = rawDepthTree.countBam(miniBinWidth, bamFile, bamFileSize, taskProgress, stringentReadChecks);

			List<String> readStatWarnings = readStats.warnings();
			if (!readStatWarnings.isEmpty()) {
				warnings.add("Counting " + bamFileName + ":");
				// Each warning is indented under a header naming the BAM, so messages from
				// different files stay apart.
				warnings.addAll(readStatWarnings.stream().map(s -> "  " + s).collect(Collectors.toList()));
			}

			taskProgress.done();
			System.out.println("Counted BAM file in " + (System.currentTimeMillis() - start) / 1_000.0 + " seconds");
			readStats.write(System.out);

			// Gender is estimated from the tree right after this BAM was counted, before the next
			// BAM is counted into it.
			MsBamGender estimatedGender = new MsBamGenderEstimator().estimateGender(chromosomes, rawDepthTree, depthFileName);

			// Writing progress is split evenly instead: with 2 BAMs to count, each write advances
			// 0.05 / 2 = 0.025.
			progressIncrement = PROGRESS_WRITING_DEPTH / nBamsToCount;
			taskProgress = progressMonitor.startTask("Writing raw depth file (" + depthFileName + ")", progressIncrement);

			MsBamQcStats bamQcStats = readStats.getBamQcStats();
			rawDepthTree.writeSparse(config, bamQcStats, estimatedGender, depthFile);

			taskProgress.done();
		}
	}

	/**
	 * Walks the depth files from last to first, so removing one by index does not shift the
	 * entries not yet visited.
	 */
	private void bamQcExcludeFiles() throws IOException {
		var bamQcWarnings = new ArrayList<String>();
		var bamFiles = config.getBamInputFiles();
		var depthFiles = config.getRawDepthFiles();

		// new or existing raw depth files
		for (int fileIndex=depthFiles.size()-1; fileIndex>=0; fileIndex--) {
			var depthFile = depthFiles.get(fileIndex);
			MsBamQcStats bamQcStats = MsBamQcStats.ofDepthFile(depthFile);
			List<String> excludeReasons = bamQcStats.excludeDepthFile(config);
			if (!excludeReasons.isEmpty()) {
				String fileName;
				// Only depth files whose index is below the BAM count have a matching BAM at the
				// same index; later ones are named by their own file name.
				if (fileIndex < bamFiles.size()) {
					fileName = bamFiles.get(fileIndex).getFileName().toString();
					bamFiles.remove(fileIndex);
				} else {
					fileName = depthFile.getFileName().toString();
				}
				depthFiles.remove(fileIndex);

				bamQcWarnings.addAll(excludeReasons.stream().map(s -> "  " + s).collect(Collectors.toList()));
				bamQcWarnings.add("Excluded " + fileName + " based on QC:");
			}
		}
		// Per file, reasons are added before their header, so reversing the list gives forward
		// file order with each header first. If A fails with a1 and B with b1 and b2, the result
		// is "Excluded A", "  a1", "Excluded B", "  b2", "  b1".
		Collections.reverse(bamQcWarnings);

		if (!bamQcWarnings.isEmpty()) {
			// If every file was excluded, no reference can be built, so the run fails with all QC
			// reasons attached instead of only warning.
			if (config.getRawDepthFiles().isEmpty()) {
				String summary = "Unable to create reference because all BAM/depth files failed QC";
				throw new MsBamCompletionException(summary, String.join("\n", bamQcWarnings));
			} else {
				for (String warning : bamQcWarnings) {
					System.out.println(warning);
				}
				warnings.addAll(bamQcWarnings);
			}
		}
	}

	private void calculateReference(MsBamRawBinStarts rawBinStarts) throws IOException {
		var taskProgress = progressMonitor.startTask("Calculating ref-bin groups", PROGRESS_BIN_GROUPS);

		MsBamBinGroups binGroups = new MsBamBinGroups(config, organism);
		warnings.addAll(binGroups.calculateFromRawDepthFiles(config, rawBinStarts));

		taskProgress.done();

		taskProgress = progressMonitor.startTask("Calculating systematic correction", PROGRESS_SYS_CORR);

		// The correction parameters are given binGroups, and binGroups is written only after this
		// step finishes.
		MsBamSysCorrParams sysCorrParams = new MsBamSysCorrParams(config, binGroups);
		sysCorrParams.calculateGcContentParams(chromosomes, taskProgress);

		taskProgress.done();

		var bamRefOutFile = config.getBamReferenceOutputFile();
		var bamRefOutFileName = bamRefOutFile.getFileName().toString();
		taskProgress = progressMonitor.startTask("Writing ref-bins group file (" + bamRefOutFileName + ")", PROGRESS_WRITING_REFERENCE);

		binGroups.write(config.getBamReferenceOutputFile());

		taskProgress.done();
	}

}
