package bd.nexus.msbam;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Used to count the depth of each bin in each chromosome.
 */
class MsBamRawDepthTree {
    static final String MAGIC_HEADER_LINE = "#MdBam-RawDepth-0.1";

    // Per-chromosome depth trees (bin start -> count), keyed by chromosome name
    private final HashMap<String, TreeMap<Integer, MsBamRawDepthCount>> rawDepthTreeMap = new HashMap<>();

    // Organism data
    private final MsBamOrganism organism;

    // CRAM reference manager
    private final MsCramRefManager cramRefManager;

    private MsBamRawDepthTree(MsBamOrganism organism) {
        this.organism = organism;
        this.cramRefManager = MsCramRefManager.create(organism.getBuildDir());
    }

    // Creates a tree with a zeroed depth count at each raw bin start of each chromosome.
    static MsBamRawDepthTree fromRawBinStarts(MsBamOrganism organism,
                                              MsBamRawBinStarts rawBinStarts,
                                              MsBamProgressMonitor.Task taskProgress) {
        MsBamRawDepthTree rawDepthTree = new MsBamRawDepthTree(organism);

        int nChromosomesProcessed = 0;
        // Held as a double so the progress ratio below is not truncated by integer division.
        double nChromosomesToProcess = rawBinStarts.nChromosomes();

        for (MsBamChromosome chromosome : organism.chromosomes()) {
            String chromName = chromosome.name;
            int[] rawStarts = rawBinStarts.get(chromName);
            // Chromosomes with no raw bin starts get no tree, so reads aligned to them are never
            // counted.
            if (rawStarts != null) {
                TreeMap<Integer, MsBamRawDepthCount> depthTree = new TreeMap<>();
                for (int rawStart : rawStarts) {
                    // Each start must be unique within a chromosome; a repeated start would
                    // otherwise replace an existing count.
                    if (depthTree.put(rawStart, new MsBamRawDepthCount()) != null) {
                        throw new MsBamCompletionException("duplicate start: " + rawStart);
                    }
                }
                // A chromosome name listed twice in the organism is rejected rather than silently
                // replacing the first tree.
                if (rawDepthTree.rawDepthTreeMap.put(chromName, depthTree) != null) {
                    throw new MsBamCompletionException("duplicate chromosome (" + chromName + ")");
                }

                ++nChromosomesProcessed;
                taskProgress.updateTask(nChromosomesProcessed / nChromosomesToProcess, chromName);
            }
        }

        return rawDepthTree;
    }

    MsBamReadStats countBam(int miniBinWidth, Path bamFile,
                            long bamFileSize, MsBamProgressMonitor.Task taskProgress,
                            ArrayList<MsBamConfig.StringentReadCheck> stringentReadChecks)
            throws IOException {
        // Zero all counts in all trees
        for (TreeMap<Integer, MsBamRawDepthCount> chromTree : rawDepthTreeMap.values()) {
            // Counts are zeroed so that one tree can be reused across several BAM files without
            // carrying totals over.
            for (MsBamRawDepthCount nucCount : chromTree.values()) {
                nucCount.reset();
            }
        }

        // Read/quality stats for the BAM
        MsBamReadStats readStats = new MsBamReadStats(stringentReadChecks);

        // Open the BAM file for reading
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
        // The CRAM reference has to be set on the factory before open, because the reader takes
        // its settings from the factory when it is created.
        cramRefManager.addCramRefToReaderIfNeeded(readerFactory, bamFile);
        try (SamReader reader = readerFactory.open(bamFile.toFile())) {

            // Map alignment reference indexes to the per-chromosome count trees
            ArrayList<TreeMap<Integer, MsBamRawDepthCount>> refIndexToChromCounts = MsBamFileUtil.setupBamToLocalChromosomeMapping(
                    readStats, bamFile, organism, reader.getFileHeader(),
                    rawDepthTreeMap);

            // Estimated progress: every million reads the remaining fraction shrinks by a factor
            // derived from the file size.
            double progressFraction = 100000000.0 / bamFileSize;
            double progressMultiplier = 1.0 - progressFraction;
            if (progressMultiplier < 0.0) {
                // Files under 100,000,000 bytes give a negative multiplier. Clamping it to zero
                // makes the first update report full progress.
                progressMultiplier = 0.0;
            }
            double remainingProgress = 1.0;

            // Read each record
            SAMRecordIterator iterator = reader.iterator();
            while (iterator.hasNext()) {
                SAMRecord samRecord = iterator.next();
                readStats.incrementTotalReads();
                readStats.incrementQualityCounts(samRecord);
                int refIndex = samRecord.getReferenceIndex();

                // samRecord has valid flags and valid alignment reference index
                if (readStats.isRecordValid(samRecord, refIndex)) {
                    TreeMap<Integer, MsBamRawDepthCount> chromCounts = refIndexToChromCounts.get(refIndex);
                    if (chromCounts == null) {
                        // The read's reference is not mapped to any local chromosome.
                        readStats.incrementUnmappedRefSeq();
                    } else if (!chromCounts.isEmpty()) {
                        int alnStart = samRecord.getAlignmentStart();
                        int alnEnd = samRecord.getAlignmentEnd();

                        // Get a subset of the chromCounts tree that overlaps with alignment.
                        // The minibin that contains alnStart.
                        Integer startKey = chromCounts.floorKey(alnStart);
                        if (startKey == null) {
                            startKey = chromCounts.firstKey();
                        }
                        // The first minibin after alnEnd (which doesn't overlap the alignment).
                        Integer endKey = chromCounts.higherKey(alnEnd);
                        boolean endInclusive = false;
                        if (endKey == null) {
                            // No bin after alnEnd: include the last bin.
                            endKey = chromCounts.lastKey();
                            endInclusive = true;
                        }
                        SortedMap<Integer, MsBamRawDepthCount> overlapCounts = chromCounts.subMap(startKey, true, endKey, endInclusive);
                        for (Map.Entry<Integer, MsBamRawDepthCount> entry : overlapCounts.entrySet()) {
                            int binStart = entry.getKey(), binEnd = binStart + miniBinWidth - 1;
                            // A bin that is inside the key range can still miss the read, for
                            // example when the read starts before the first bin. In that case the
                            // overlap is zero or negative and nothing is added.
                            int overlap = Math.min(alnEnd, binEnd) - Math.max(alnStart, binStart) + 1;
                            if (overlap > 0) {
                                entry.getValue().add(overlap);
                            }
                        }
                    }
                }

                // Incremental progress on this potentially long-running task
                if (readStats.getTotalReads() % 1000000L == 0L) {
                    remainingProgress *= progressMultiplier;
                    taskProgress.updateTask(1.0 - remainingProgress, readStats.makeSummary());
                }
            } // samRecord
        } catch (RuntimeIOException ex) {
            String msg = "Unable to read BAM file (" + bamFile.getFileName() + "): " + ex.getMessage();
            throw new IOException(msg);
        } catch (SAMException ex) {
            String msg = "Unable to parse BAM file (" + bamFile.getFileName() + "): " + ex.getMessage();
            throw new MsBamCompletionException(msg);
        } catch (NoClassDefFoundError ex) {
            throw new MsBamCompletionException("Unable to parse BAM file (" + bamFile.getFileName() + ")");
        }

        return readStats;
    }

    private long countTotalNucleotides() {
        long total = 0L;
        for (TreeMap<Integer, MsBamRawDepthCount> chromTree : rawDepthTreeMap.values()) {
            for (MsBamRawDepthCount count : chromTree.values()) {
                // Per-bin counts are summed into a long so that the genome-wide total can exceed
                // the int range.
                total += count.getCountAsInt();
            }
        }
        return total;
    }

    long countChromNucleotides(String chromName) {
        long total = 0L;
        TreeMap<Integer, MsBamRawDepthCount> chromTree = rawDepthTreeMap.get(chromName);
        if (chromTree != null) {
            for (MsBamRawDepthCount count : chromTree.values()) {
                total += count.getCountAsInt();
            }
        }
        return total;
    }

    /**
     * Writes the non-zero depth counts to the specified file path.
     *
     * <p>The file contains:
     *
     * <ul>
     *     <li>The MAGIC_HEADER_LINE followed by human-readable header lines from the config, the QC stats and the gender.
     *     <li>The total nucleotides of all bins, as an 8-byte long.
     *     <li>For each chromosome with at least one non-zero bin: the chromosome index, the number of ints that follow,
     *     then (bin start, count) int pairs.
     * </ul>
     *
     * <p>All binary values are written in big-endian byte order.
     *
     * @param sparseFile         Specifies the output path of the file.
     * @throws IOException If writing the output file fails.
     */
    void writeSparse(MsBamConfig config, MsBamQcStats bamQcStats, MsBamGender gender, Path sparseFile) throws IOException {
        // Get bytes for human-readable header:
        ArrayList<String> headerLines = new ArrayList<>();
        headerLines.add(MAGIC_HEADER_LINE);
        config.toLines(headerLines);
        bamQcStats.toLines(headerLines);
        gender.toHeaderLine(headerLines);
        ByteBuffer headerBuffer = MsBamFileUtil.headerLinesToByteBuffer(headerLines);

        // Write a long: total number of nucleotides in all bins
        ByteBuffer totalNucleotidesBuffer = ByteBuffer.allocate(16);
        totalNucleotidesBuffer.putLong(countTotalNucleotides());
        // Although 16 bytes are allocated, flip sets the limit to 8, so only the long is written.
        totalNucleotidesBuffer.flip();

        // Size the bin buffer for the chromosome with the most bins
        int maxChromBins = 0;
        for (TreeMap<Integer, MsBamRawDepthCount> chromCounts : rawDepthTreeMap.values()) {
            int nChromBins = chromCounts.size();
            if (nChromBins > maxChromBins) {
                maxChromBins = nChromBins;
            }
        }

        // Each chromosome block is written as: [chromIndex, nInts, start1, count1, start2, count2, ...]
        //   Header: chromIndex + nInts
        ByteBuffer headByteBuffer = ByteBuffer.allocate(16);
        IntBuffer headIntBuffer = headByteBuffer.asIntBuffer();
        //   Data: (bin start, count) int pairs, room for every bin of the largest chromosome
        ByteBuffer binByteBuffer = ByteBuffer.allocate((2 * Integer.BYTES) * maxChromBins);
        IntBuffer binIntBuffer = binByteBuffer.asIntBuffer();
        try (FileOutputStream fos = new FileOutputStream(sparseFile.toFile());
             FileChannel outChannel = fos.getChannel()) {

            // Write the human-readable header section
            while (headerBuffer.hasRemaining()) {
                outChannel.write(headerBuffer);
            }

            // Write the total number of nucleotides in all bins
            while (totalNucleotidesBuffer.hasRemaining()) {
                outChannel.write(totalNucleotidesBuffer);
            }

            // Write one data block per chromosome with non-zero counts
            MsBamChromosome[] chromosomes = organism.chromosomes();
            // The index written for each block is the position in organism.chromosomes(), so a
            // reader of the file must use the same chromosome order.
            for (int c = 0; c < chromosomes.length; ++c) {
                MsBamChromosome chromosome = chromosomes[c];
                TreeMap<Integer, MsBamRawDepthCount> chromCounts = rawDepthTreeMap.get(chromosome.name);
                if (chromCounts != null && !chromCounts.isEmpty()) {

                    // Collect this chromosome's non-zero (start, count) pairs
                    binIntBuffer.clear();
                    for (Map.Entry<Integer, MsBamRawDepthCount> entry : chromCounts.entrySet()) {
                        int count = entry.getValue().getCountAsInt();
                        if (count > 0) {
                            binIntBuffer.put(entry.getKey());
                            binIntBuffer.put(count);
                        }
                    }

                    // Any non-zero counts on this chromosome?
                    if (binIntBuffer.position() > 0) {
                        headIntBuffer.clear();
                        headIntBuffer.put(c);  // 0-offset chrom index
                        // This value counts ints, not pairs: two per non-zero bin.
                        headIntBuffer.put(binIntBuffer.position());  // number of data ints
                        headIntBuffer.flip();  // limit = position; position = 0

                        // Write the block to the output channel:
                        //   [chromIndex, nInts, start1, count1, ...]
                        binIntBuffer.flip();  // limit = position; position = 0

                        // The byte buffer has its own position and limit, separate from the int
                        // view. Its limit therefore has to be set by hand to 4 bytes per int put
                        // into the view.
                        headByteBuffer.position(0);
                        headByteBuffer.limit(Integer.BYTES * headIntBuffer.limit());
                        while (headByteBuffer.hasRemaining()) {
                            outChannel.write(headByteBuffer);
                        }

                        binByteBuffer.position(0);
                        binByteBuffer.limit(Integer.BYTES * binIntBuffer.limit());
                        while (binByteBuffer.hasRemaining()) {
                            outChannel.write(binByteBuffer);
                        }
                    }
                } // nonmissing chromosome data in MsBamRawDepths
            } // loop over chromosomes
        }
    }
}
