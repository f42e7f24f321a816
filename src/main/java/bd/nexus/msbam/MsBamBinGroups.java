/*
 * Builds, stores, reads and writes reference lists of bin-groups per chromosome. Autosomes are
 * kept by chromosome name, and X and Y are kept by gendered-chromosome key so each gender can hold
 * its own list. Lists are either computed by calculateFromRawDepthFiles or loaded by
 * readFromDataInputStream from a major-version 0 or 1 body. calculateFromRawDepthFiles walks every
 * chromosome's raw bin columns in organism order and feeds them to one BinGroupsCreator per gender
 * present. Creators merge adjacent columns into groups and drop merged groups below a minimum
 * count; overlapping mode also emits single-bin groups for columns at or above a target count.
 * write emits the version 1 layout in organism chromosome order, and sortByPosition orders each
 * list and rejects exact duplicates.
 */
package bd.nexus.msbam;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bin-groups covering the genome, per chromosome and, for sex chromosomes, per gender
 */
public class MsBamBinGroups {

    private final Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /**
     * Used by the creator factories and by write, which takes the parameter count from it and
     * stores the total bin-group count into it before building header lines.
     */
    private final MsBamConfig config;
    private final MsBamOrganism organism;
    /**
     * Taken from the organism; an index into this array is the chromIndex passed to every raw
     * column read and stored in version 0 files, and its order fixes the section order that write
     * produces.
     */
    private final MsBamChromosome[] chromosomes;
    // Normal or autosomal chromosomes
    private final HashMap<String,ArrayList<MsBamBinGroup>> binGroups;

    // Sex chromosomes may have different bin-groups for XX vs XY genders
    private final EnumMap<MsBamGenderedChrom,ArrayList<MsBamBinGroup>> genderedBinGroups;
    // The above bin-groups for each gendered chrom can be retrieved by chrom-name as well as
    // gendered chrom-enum
    private final EnumMap<MsBamGenderedChrom,String> genderedChromNames;


    /**
     * Byte width of a Java int; write uses it for every int field when sizing sections, and
     * version 0 reads a chromosome index of this width.
     */
    private final static int N_CHROM_INDEX_BYTES = 4;
    /**
     * A version 1 section begins with one int, the byte length of the chromosome key, and reading
     * that int is how the end of the body is detected.
     */
    private final static int FIRST_CHROM_SECTION_BYTES = N_CHROM_INDEX_BYTES;
    /**
     * Caps the first allocation for counts read from a file, so a large count does not allocate
     * before its data is actually read.
     */
    private final static int READ_CHUNK_ELEMENTS = 4096;


    /**
     * All three maps start empty and are filled either by calculateFromRawDepthFiles or by
     * readFromDataInputStream, both of which throw when a chromosome key is stored twice.
     */
    MsBamBinGroups(MsBamConfig config, MsBamOrganism organism) {
        this.config = config;
        this.organism = organism;
        chromosomes = organism.chromosomes();
        binGroups = new HashMap<>(chromosomes.length);
        genderedBinGroups = new EnumMap<>(MsBamGenderedChrom.class);
        genderedChromNames = new EnumMap<>(MsBamGenderedChrom.class);
    }

    /**
     * Returns the live entry set of the autosomal map only; X and Y lists are kept in the gendered
     * maps and are not part of it.
     */
    Set<Map.Entry<String, ArrayList<MsBamBinGroup>>> byChromosome() {
        return binGroups.entrySet();
    }

    /**
     * Returns null when the name has no autosomal list, which includes X and Y whenever they were
     * stored under gendered keys.
     */
    ArrayList<MsBamBinGroup> ofChromosome(String chromName) { return binGroups.get(chromName); }

    ArrayList<MsBamBinGroup> ofChromosome(MsBamGenderedChrom genderedChrom) {
        return genderedBinGroups.get(genderedChrom);
    }

    /**
     * The bin-groups for a chrom(s):
     *  - Usually a chromosome has a single list of bin-groups
     *  - Sex chromosomes (X and Y) have a separate list of bin-groups for each gender
     */
    List<ArrayList<MsBamBinGroup>> allOfChromosome(String chromName) {
        // Capacity two fits one autosomal list or two gendered lists; an unknown name gives an
        // empty list, and an autosomal list, if present, comes before any gendered ones.
        List<ArrayList<MsBamBinGroup>> allChromBinGroups = new ArrayList<>(2);
        if (binGroups.containsKey(chromName)) {
            allChromBinGroups.add(binGroups.get(chromName));
        }
        // The gendered maps are keyed by enum, so the name map is scanned to find every gendered
        // key stored under this name, each contributing its own list in enum order.
        for (Map.Entry<MsBamGenderedChrom,String> entry : genderedChromNames.entrySet()) {
            if (entry.getValue().equals(chromName)) {
                if (genderedBinGroups.containsKey(entry.getKey())) {
                    allChromBinGroups.add(genderedBinGroups.get(entry.getKey()));
                }
            }
        }
        return allChromBinGroups;
    }

    /**
     * Each call to iterator() builds a new ChromBinGroupsIterator, so the returned Iterable can be
     * traversed more than once.
     */
    private Iterable<ArrayList<MsBamBinGroup>> chromBinGroupsIterable() {
        return this::chromBinGroupsIterator;
    }

    @NonNull
    private Iterator<ArrayList<MsBamBinGroup>> chromBinGroupsIterator() {
        return new ChromBinGroupsIterator(
                binGroups.values().iterator(),
                genderedBinGroups.values().iterator()
        );
    }

    /**
     * Chains two iterators, yielding every autosomal list first and then every gendered list; when
     * both are exhausted, next() defers to the gendered iterator, whose own exhausted behaviour
     * applies.
     */
    @AllArgsConstructor
    private static class ChromBinGroupsIterator implements Iterator<ArrayList<MsBamBinGroup>> {
        private final Iterator<ArrayList<MsBamBinGroup>> binGroupsIterator;
        private final Iterator<ArrayList<MsBamBinGroup>> genderedBinGroupsIterator;
        public boolean hasNext() {
            return binGroupsIterator.hasNext() || genderedBinGroupsIterator.hasNext();
        }
        public ArrayList<MsBamBinGroup> next() {
            if (binGroupsIterator.hasNext()) {
                return binGroupsIterator.next();
            } else {
                return genderedBinGroupsIterator.next();
            }
        }
    }


    void sortByPosition() {
        // Orders by start and then by end for equal starts, e.g. (100,199), (100,299), (200,249).
        Comparator<MsBamBinGroup> positionComparator =
                Comparator.comparing(MsBamBinGroup::getStart).thenComparing(MsBamBinGroup::getEnd);
        for (ArrayList<MsBamBinGroup> chromBinGroups : chromBinGroupsIterable()) {
            // Sorting happens in place on the stored lists, so later lookups see the new order;
            // the duplicate check depends on the sort having placed identical pairs next to each
            // other.
            chromBinGroups.sort(positionComparator);
            checkBinGroupStartEnd(chromBinGroups);
        }
    }

    /**
     * Compares each bin-group only with its predecessor, which catches every exact start/end
     * duplicate only because the list is sorted first; groups that overlap, or share just a start
     * or just an end, pass, and lists of size zero or one are not examined.
     */
    private void checkBinGroupStartEnd(ArrayList<MsBamBinGroup> chromBinGroups) {
        if (chromBinGroups.size() > 1) {
            Iterator<MsBamBinGroup> binGroupIterator = chromBinGroups.iterator();
            MsBamBinGroup prevBinGroup = binGroupIterator.next();
            while (binGroupIterator.hasNext()) {
                MsBamBinGroup binGroup = binGroupIterator.next();
                if (binGroup.getStart() == prevBinGroup.getStart() &&
                        binGroup.getEnd() == prevBinGroup.getEnd()) {
                    throw new MsBamCompletionException("Duplicate bin-groups");
                }
                prevBinGroup = binGroup;
            }
        }
    }

    /**
     * A key without a gendered chromosome is stored by name in the autosomal map; otherwise the
     * list and the chromosome name are both recorded under the gendered key.
     */
    private void putBinGroups(MsBamChromKey chromKey, ArrayList<MsBamBinGroup> chromBinGroups) {
        String chromName = chromKey.getChromName();
        MsBamGenderedChrom genderedChrom = chromKey.getGenderedChrom();
        if (genderedChrom == null) {
            putBinGroups(chromName, chromBinGroups);
        } else {
            putBinGroups(genderedChrom, chromName, chromBinGroups);
        }
    }

    private void putBinGroups(String chromName, ArrayList<MsBamBinGroup> chromBinGroups) {
        // HashMap.put returns the previous value, so non-null means the name was already present;
        // the new list has already replaced the old one when the exception is raised.
        if (binGroups.put(chromName, chromBinGroups) != null) {
            String msg = "Duplicate autosome: " + chromName;
            throw new MsBamCompletionException(msg);
        }
    }

    private void putBinGroups(
            MsBamGenderedChrom genderedChrom,
            String chromName,
            ArrayList<MsBamBinGroup> chromBinGroups) {
        // The list map is written first; with the short-circuit OR, the name map is left untouched
        // when the list map already held the key, and either duplicate throws.
        if (genderedBinGroups.put(genderedChrom, chromBinGroups) != null
                || genderedChromNames.put(genderedChrom, chromName) != null) {
            String msg = "Duplicate gendered chromosome: " + genderedChrom.name();
            throw new MsBamCompletionException(msg);
        }
    }

    /**
     * Each raw-depth file counts as one row, and the returned warnings come only from the header
     * check of those files.
     */
    List<String> calculateFromRawDepthFiles(MsBamConfig config, MsBamRawBinStarts rawBinStarts)
            throws IOException {
        ArrayList<Path> rawDepthFiles = config.getRawDepthFiles();
        int minBinWidth = config.getMinimumBinWidth();
        boolean allowBinGroupOverlap = config.getAllowBinGroupOverlap();
        int nRawBinRows = rawDepthFiles.size();

        // With no files there are no rows to take medians from, so the calculation stops before
        // any reader is opened.
        if (nRawBinRows == 0) {
            throw new MsBamCompletionException("calc-median: no raw-depth files to calculate median.");
        }

        List<String> warnings;
        // Try-with-resources closes the reader even when merging throws; header check,
        // normalizing-divisor calculation and merge run in this order on one reader, and the
        // creators built next query it for per-gender row counts and median normalizing divisors.
        try (MsBamRawBinColumns rawBinColumns = MsBamRawBinColumns.open(rawDepthFiles)) {
            warnings = rawBinColumns.readAndCheckHeader(config);
            rawBinColumns.readTotalNucsAndCalcNormDivs(organism.genomeSize(), minBinWidth);
            // The configured overlap flag picks the creator kind; in both kinds a gender with no
            // rows gets no creator, which later makes chromosomes needing it be read and skipped.
            EnumMap<MsBamGender, BinGroupsCreator> binGroupsCreators = allowBinGroupOverlap
                    ? createOverlappingBinGroupsCreators(rawBinColumns)
                    : createNearbyBinGroupsCreators(rawBinColumns);
            mergeToTarget(rawBinStarts, rawBinColumns, binGroupsCreators);
        }
        return warnings;
    }

    private EnumMap<MsBamGender,BinGroupsCreator> createNearbyBinGroupsCreators(
            MsBamRawBinColumns rawBinColumns
    ) {
        double minimumNucsPerBin = config.getMinimumNucsPerBin();
        EnumMap<MsBamGender,BinGroupsCreator> binGroupsCreators = new EnumMap<>(MsBamGender.class);
        for (MsBamGender gender : MsBamGender.values()) {
            int nRowsForGender = rawBinColumns.nRows(gender);
            if (nRowsForGender > 0) {
                double medianNormDivForGender = rawBinColumns.getMedianNormalizingDivisor(gender);
                // Moves the threshold onto the scale of the normalized counts, e.g. 1000
                // nucleotides per bin with a median divisor of 2.5 gives a minimum median group
                // count of 400.
                double minimumBinCount = minimumNucsPerBin / medianNormDivForGender;
                // Each gender gets its own merging group sized by its own row count, so creators
                // for different genders never share merge state.
                MsBamMergingBinGroup mergingBinGroup = new MsBamMergingBinGroup(
                        config, nRowsForGender, medianNormDivForGender);
                NearbyBinGroupsCreator binGroupsCreator =
                        new NearbyBinGroupsCreator(mergingBinGroup, minimumBinCount);
                binGroupsCreators.put(gender, binGroupsCreator);
            }
        }
        return binGroupsCreators;
    }

    private EnumMap<MsBamGender,BinGroupsCreator> createOverlappingBinGroupsCreators(
            MsBamRawBinColumns rawBinColumns
    ) {
        int nSysCorrParams = config.getSysCorrParams().size();
        int miniBinWidth = config.getMinimumBinWidth();
        double minNucsPerBin = config.getMinimumNucsPerBin();
        double targetNucsPerBin = config.getTargetNucsPerBin();
        EnumMap<MsBamGender,BinGroupsCreator> binGroupsCreators = new EnumMap<>(MsBamGender.class);
        for (MsBamGender gender : MsBamGender.values()) {
            int nRowsForGender = rawBinColumns.nRows(gender);
            if (nRowsForGender > 0) {
                double medianNormDivForGender = rawBinColumns.getMedianNormalizingDivisor(gender);
                double minBinCount = minNucsPerBin / medianNormDivForGender;
                // Same scaling as the minimum, e.g. a target of 5000 with a median divisor of 2.5
                // gives 2000; a single column at or above this becomes its own high group.
                double targetBinCount = targetNucsPerBin / medianNormDivForGender;
                MsBamMergingBinGroup mergingBinGroup = new MsBamMergingBinGroup(
                        config, nRowsForGender, medianNormDivForGender);
                OverlappingBinGroupsCreator binGroupsCreator =
                        new OverlappingBinGroupsCreator(mergingBinGroup,
                                nSysCorrParams, miniBinWidth, minBinCount, targetBinCount);
                binGroupsCreators.put(gender, binGroupsCreator);
            }
        }
        return binGroupsCreators;
    }

    private void mergeToTarget(
            MsBamRawBinStarts rawBinStarts,
            MsBamRawBinColumns rawBinColumns,
            EnumMap<MsBamGender,BinGroupsCreator> binGroupsCreators
    ) {
        // Chromosomes are visited by index in organism order and the index is passed to every
        // column read; a chromosome with no raw bin starts is skipped without reading anything.
        for (int chromIndex = 0 ; chromIndex < chromosomes.length ; chromIndex++) {
            MsBamChromosome chromosome = chromosomes[chromIndex];
            String chromName = chromosome.name;
            int[] chromBinStarts = rawBinStarts.get(chromName);
            if (chromBinStarts != null && chromBinStarts.length > 0) {
                // X and Y are merged once for all of their gendered variants; any other chromosome
                // is treated as an autosome.
                if (chromosome.isChrX()) {
                    mergeBinsOnGenderedChrom(MsBamGenderedChrom.ALL_X_SET,
                            chromIndex, chromBinStarts, binGroupsCreators, rawBinColumns);
                } else if (chromosome.isChrY()) {
                    mergeBinsOnGenderedChrom(MsBamGenderedChrom.ALL_Y_SET,
                            chromIndex, chromBinStarts, binGroupsCreators, rawBinColumns);
                } else {
                    // Normal autosome
                    mergeBinsOnAutosome(chromIndex, chromBinStarts, binGroupsCreators, rawBinColumns);
                }
            }
        }
    }

    private void mergeBinsOnAutosome(
            int chromIndex,
            int[] chromBinStarts,
            EnumMap<MsBamGender,BinGroupsCreator> allCreators,
            MsBamRawBinColumns rawBinColumns
    ) {
        EnumMap<MsBamGender, BinGroupsCreator> relevantCreators = new EnumMap<>(MsBamGender.class);
        // Autosomes use only the BOTH creator; creators for other genders are ignored here.
        BinGroupsCreator relevantCreator = allCreators.get(MsBamGender.BOTH);
        if (relevantCreator == null) {
            // Without a BOTH creator the chromosome's columns are still read and discarded, so the
            // reader moves past this chromosome before the next one.
            consumeChromRawBinColumns(chromIndex, chromBinStarts, rawBinColumns);
        } else {
            relevantCreators.put(MsBamGender.BOTH, relevantCreator);
            String chromName = chromosomes[chromIndex].name;
            EnumMap<MsBamGender, ArrayList<MsBamBinGroup>> binGroupsByGender =
                    new ChromBinsMerger(chromIndex, chromBinStarts, relevantCreators, rawBinColumns).merge();
            ArrayList<MsBamBinGroup> chromBinGroups = binGroupsByGender.get(MsBamGender.BOTH);
            putBinGroups(chromName, chromBinGroups);
        }
    }

    private void mergeBinsOnGenderedChrom(
            EnumSet<MsBamGenderedChrom> genderedChroms,
            int chromIndex,
            int[] chromBinStarts,
            EnumMap<MsBamGender,BinGroupsCreator> allCreators,
            MsBamRawBinColumns rawBinColumns
    ) {
        // Keeps only the creators whose gender matches one of this chromosome's gendered variants;
        // if none match, the columns are consumed like an unmerged autosome.
        EnumMap<MsBamGender, BinGroupsCreator> relevantCreators = new EnumMap<>(MsBamGender.class);
        for (MsBamGenderedChrom genderedChrom : genderedChroms) {
            MsBamGender gender = genderedChrom.getGender();
            BinGroupsCreator relevantCreator = allCreators.get(gender);
            if (relevantCreator != null) {
                relevantCreators.put(gender, relevantCreator);
            }
        }
        if (relevantCreators.isEmpty()) {
            consumeChromRawBinColumns(chromIndex, chromBinStarts, rawBinColumns);
        } else {
            MsBamChromosome chromosome = chromosomes[chromIndex];
            // Only X gets grouping boundaries, derived from the organism's PAR regions; Y is
            // merged from first to last column without restarts.
            List<GroupingBoundary> groupingBoundaries = chromosome.isChrX()
                    ? GroupingBoundary.createBoundaries(
                            chromosome, chromBinStarts, organism.getParRegionsByChrom())
                    : Collections.emptyList();
            EnumMap<MsBamGender, ArrayList<MsBamBinGroup>> binGroupsByGender =
                    new ChromBinsMerger(chromIndex, chromBinStarts, groupingBoundaries, relevantCreators, rawBinColumns).merge();
            // A gendered variant whose gender produced no list stays absent, so
            // createOrderedChromKeys later leaves it out of the written file.
            for (MsBamGenderedChrom genderedChrom : genderedChroms) {
                MsBamGender gender = genderedChrom.getGender();
                if (binGroupsByGender.containsKey(gender)) {
                    putBinGroups(genderedChrom, chromosome.name, binGroupsByGender.get(gender));
                }
            }
        }
    }

    /**
     * Drives one chromosome through its creators: each raw column is read once for all relevant
     * genders and passed to every creator, so all creators advance through the same bin starts in
     * step.
     */
    private class ChromBinsMerger {
        private final int chromIndex;
        private final int[] chromBinStarts;
        private final List<GroupingBoundary> groupingBoundaries;
        private final EnumMap<MsBamGender, BinGroupsCreator> relevantCreators;
        private final MsBamRawBinColumns rawBinColumns;
        private final String chromName;
        private final Set<MsBamGender> relevantGenders;
        /**
         * Collects the finished groups per gender; at X boundaries one gender may append several
         * finished batches before the final flush.
         */
        private final EnumMap<MsBamGender,ArrayList<MsBamBinGroup>> binGroupsByGender = new EnumMap<>(MsBamGender.class);
        /**
         * Index of the next raw bin start to read: -1 before merging, 1 after the first column is
         * consumed.
         */
        private int binStartsIndex = -1;

        /** Autosome */
        private ChromBinsMerger(
                int chromIndex,
                int[] chromBinStarts,
                EnumMap<MsBamGender, BinGroupsCreator> relevantCreators,
                MsBamRawBinColumns rawBinColumns) {
            this(chromIndex, chromBinStarts, Collections.emptyList(), relevantCreators, rawBinColumns);
        }

        /** Gendered or not */
        private ChromBinsMerger(
                int chromIndex,
                int[] chromBinStarts,
                List<GroupingBoundary> groupingBoundaries,
                EnumMap<MsBamGender, BinGroupsCreator> relevantCreators,
                MsBamRawBinColumns rawBinColumns) {
            this.chromIndex = chromIndex;
            this.chromBinStarts = chromBinStarts;
            this.groupingBoundaries = groupingBoundaries;
            this.relevantCreators = relevantCreators;
            this.rawBinColumns = rawBinColumns;
            this.chromName = chromosomes[chromIndex].name;
            // EnumMap.keySet is a view of the creators map, and this set is also what each
            // readColumns call is asked for.
            this.relevantGenders = relevantCreators.keySet();
        }

        /**
         * The order matters: lists must exist before boundaries append to them, the first column
         * opens every creator, middle columns stop at each boundary, and the tail flushes all
         * creators.
         */
        private EnumMap<MsBamGender,ArrayList<MsBamBinGroup>> merge() {
            initBinGroupsLists();
            allocateEstimatedBinGroups();
            startFirstRawBinColumn();
            continueMiddleRawBinColumns();
            finishRawBinColumns();
            return binGroupsByGender;
        }

        private void initBinGroupsLists() {
            binGroupsByGender.clear();
            for (MsBamGender gender : relevantGenders) {
                binGroupsByGender.put(gender, new ArrayList<>());
            }
        }

        private void allocateEstimatedBinGroups() {
            // Each creator reserves capacity based on the number of raw bins, now that it is known.
            for (BinGroupsCreator creator : relevantCreators.values()) {
                creator.ensureCapacity(chromBinStarts.length);
            }
        }

        private void startFirstRawBinColumn() {
            // Reads column 0 for all relevant genders; mergeToTarget only builds a merger when
            // chromBinStarts is non-empty, so index 0 exists.
            EnumMap<MsBamGender, MsBamRawBinColumn> columnsByGender =
                    rawBinColumns.readColumns(relevantGenders, chromIndex, chromBinStarts[0]);
            for (Map.Entry<MsBamGender, BinGroupsCreator> entry : relevantCreators.entrySet()) {
                MsBamGender gender = entry.getKey();
                BinGroupsCreator creator = entry.getValue();
                String msg = "Merging " + creator.getDescription() + " " + chromName + ":" + gender.getAbbreviation();
                System.out.println(msg);
                creator.startChrom(columnsByGender.get(gender));
            }
            // Column 0 went to startChrom, so ordinary column handling resumes at index 1.
            binStartsIndex = 1;
        }

        private void continueMiddleRawBinColumns() {
            // Any subsequent calls to startChrom(...) mean we're crossing a PAR/Non-PAR boundary
            // and we need to finish one group of sub-columns and start another.
            for (GroupingBoundary boundary : groupingBoundaries) {
                // Boundaries are handled in list order, each continuing from where the previous
                // one stopped, so they must be ascending bin indices within chromBinStarts.
                continueMiddleColumnsToBoundary(boundary.getBinIndex(), boundary.getGenders());
            }
        }

        private void continueMiddleColumnsToBoundary(int boundaryIndex, EnumSet<MsBamGender> boundaryGenders) {
            // Processes columns up to and including boundaryIndex; a boundary at index 0, or at an
            // index already passed, is never reached by this loop, so no restart happens for it.
            while (binStartsIndex <= boundaryIndex) {
                EnumMap<MsBamGender, MsBamRawBinColumn> columnsByGender =
                        rawBinColumns.readColumns(relevantGenders, chromIndex, chromBinStarts[binStartsIndex]);
                for (Map.Entry<MsBamGender, BinGroupsCreator> entry : relevantCreators.entrySet()) {
                    MsBamGender gender = entry.getKey();
                    BinGroupsCreator creator = entry.getValue();
                    // At the boundary column, genders listed for the boundary close and keep their
                    // current groups and start new ones with this column, so no group spans the
                    // boundary, e.g. with a boundary at 50, column 49 ends the old group and 50
                    // begins the new one; other genders just keep merging.
                    if (binStartsIndex == boundaryIndex && boundaryGenders.contains(gender)) {
                        // Both creator kinds return a new list from finishChrom, which matters
                        // because the startChrom call right after clears the creator's own lists.
                        binGroupsByGender.get(gender).addAll(creator.finishChrom(gender));
                        creator.startChrom(columnsByGender.get(gender));
                    } else {
                        creator.addColumn(columnsByGender.get(gender));
                    }
                }
                binStartsIndex++;
            }
        }

        private void finishRawBinColumns() {
            // Reads every column after the last boundary, or from index 1 when there are no
            // boundaries, feeding each to every creator.
            while (binStartsIndex < chromBinStarts.length) {
                EnumMap<MsBamGender, MsBamRawBinColumn> columnsByGender =
                        rawBinColumns.readColumns(relevantGenders, chromIndex, chromBinStarts[binStartsIndex]);
                for (Map.Entry<MsBamGender, BinGroupsCreator> entry : relevantCreators.entrySet()) {
                    MsBamGender gender = entry.getKey();
                    BinGroupsCreator creator = entry.getValue();
                    creator.addColumn(columnsByGender.get(gender));
                }
                binStartsIndex++;
            }
            // The final flush appends each gender's last groups; the printed total counts the
            // gender's whole list, including batches appended at boundaries.
            for (Map.Entry<MsBamGender, BinGroupsCreator> entry : relevantCreators.entrySet()) {
                MsBamGender gender = entry.getKey();
                BinGroupsCreator creator = entry.getValue();
                binGroupsByGender.get(gender).addAll(creator.finishChrom(gender));
                int totalProbes = binGroupsByGender.get(gender).size();
                String msg = "Done " + chromName + ":" + gender.getAbbreviation() + " " + totalProbes + " probes";
                System.out.println(msg);
            }
        }
    }

    /**
     * Reads every column of the chromosome and discards it, so later chromosomes are read from the
     * right place even when nothing is built here.
     */
    private void consumeChromRawBinColumns(
            int chromIndex,
            int[] chromBinStarts,
            MsBamRawBinColumns rawBinColumns
    ) {
        // Only BOTH is requested because the columns are thrown away.
        Set<MsBamGender> relevantGenders = Collections.singleton(MsBamGender.BOTH);
        for (int binStart : chromBinStarts) {
            rawBinColumns.readColumns(relevantGenders, chromIndex, binStart);
        }
    }

    /**
     * Builds non-overlapping groups by extending the current merging group while it accepts the
     * next column; each closed group is kept only if its median count reaches minBinCount.
     */
    @AllArgsConstructor
    static private class NearbyBinGroupsCreator implements BinGroupsCreator {
        /**
         * Reused across startChrom calls, which clear it; finishChrom hands out a copy.
         */
        private final ArrayList<MsBamBinGroup> chromBinGroups = new ArrayList<>();
        private final MsBamMergingBinGroup mergingBinGroup;
        private final double minBinCount;

        @Override
        public String getDescription() {
            return "non-overlapping";
        }

        @Override
        public void ensureCapacity(int nBinStarts) {
            // Allocate one tenth of the number of raw bins.
            chromBinGroups.ensureCapacity(nBinStarts / 10);
        }

        @Override
        public void startChrom(MsBamRawBinColumn firstColumn) {
            chromBinGroups.clear();
            mergingBinGroup.beginGroup(firstColumn);
        }

        @Override
        public void addColumn(MsBamRawBinColumn rawBinColumn) {
            if (mergingBinGroup.wouldAccept(rawBinColumn)) {
                mergingBinGroup.add(rawBinColumn);
            } else {
                // A closed group below the minimum is dropped with all its columns, e.g. a group
                // with median 380 against a minimum of 400 yields nothing; the rejected column
                // then begins the next group either way.
                if (mergingBinGroup.getMedianGroupCount() >= minBinCount) {
                    chromBinGroups.add(mergingBinGroup.makeBinGroup());
                }
                mergingBinGroup.beginGroup(rawBinColumn);
            }
        }

        @Override
        public ArrayList<MsBamBinGroup> finishChrom(MsBamGender gender) {
            if (mergingBinGroup.getMedianGroupCount() >= minBinCount) {
                chromBinGroups.add(mergingBinGroup.makeBinGroup());
            }
            // Copying lets the caller keep the result after the next startChrom clears this list.
            return new ArrayList<>(chromBinGroups);
        }
    }

    /**
     * Splits columns by median count: each column at or above targetBinCount becomes a one-bin
     * high group, and the remaining low columns are merged as in the non-overlapping creator, with
     * high and low groups returned together.
     */
    static private class OverlappingBinGroupsCreator implements BinGroupsCreator {
        private final ArrayList<MsBamBinGroup> loBinGroups = new ArrayList<>();
        private final ArrayList<MsBamBinGroup> hiBinGroups = new ArrayList<>();
        private final MsBamMergingBinGroup mergingBinGroup;
        private final int nSysCorrParams;
        private final int miniBinWidth;
        private final double minBinCount;
        private final double targetBinCount;
        /**
         * Set by startChrom and cleared at the first low column, which then begins a fresh merging
         * group instead of joining the one opened by startChrom.
         */
        boolean isFirstLowRawBin = true;

        OverlappingBinGroupsCreator(MsBamMergingBinGroup mergingBinGroup,
                                    int nSysCorrParams,
                                    int miniBinWidth,
                                    double minBinCount,
                                    double targetBinCount) {
            this.mergingBinGroup = mergingBinGroup;
            this.nSysCorrParams = nSysCorrParams;
            this.miniBinWidth = miniBinWidth;
            this.minBinCount = minBinCount;
            this.targetBinCount = targetBinCount;
        }

        @Override
        public String getDescription() {
            return "overlapping";
        }

        @Override
        public void ensureCapacity(int nBinStarts) {
            // Allocate one tenth of the number of raw bins.
            loBinGroups.ensureCapacity(nBinStarts / 10);
            hiBinGroups.ensureCapacity(nBinStarts / 10);
        }

        @Override
        public void startChrom(MsBamRawBinColumn firstColumn) {
            loBinGroups.clear();
            hiBinGroups.clear();
            isFirstLowRawBin = true;
            mergingBinGroup.beginGroup(firstColumn);
        }

        @Override
        public void addColumn(MsBamRawBinColumn rawBinColumn) {
            double medianCount = mergingBinGroup.medianCountOf(rawBinColumn);
            // A high column becomes a group of exactly one bin whose end is derived from the
            // minimum bin width, e.g. start 1000 with width 500 gives end 1499, carrying this
            // column's median count.
            if (medianCount >= targetBinCount) {
                int start = rawBinColumn.start;
                int[] starts = { start };
                int[] ends = { start + miniBinWidth - 1 };
                hiBinGroups.add(new MsBamBinGroup(medianCount, nSysCorrParams, 1, starts, ends));
            } else if (isFirstLowRawBin) {
                mergingBinGroup.beginGroup(rawBinColumn);
                isFirstLowRawBin = false;
            } else if (mergingBinGroup.wouldAccept(rawBinColumn)) {
                mergingBinGroup.add(rawBinColumn);
            } else {
                if (mergingBinGroup.getMedianGroupCount() >= minBinCount) {
                    loBinGroups.add(mergingBinGroup.makeBinGroup());
                }
                mergingBinGroup.beginGroup(rawBinColumn);
            }
        }

        @Override
        public ArrayList<MsBamBinGroup> finishChrom(MsBamGender gender) {
            // The last low group is kept only if it reaches the minimum; if no low column was
            // seen, the group opened by startChrom is the one tested.
            if (mergingBinGroup.getMedianGroupCount() >= minBinCount) {
                loBinGroups.add(mergingBinGroup.makeBinGroup());
            }
            ArrayList<MsBamBinGroup> chromBinGroups =
                    new ArrayList<>(loBinGroups.size() + hiBinGroups.size());
            // High groups precede low groups, so the result is not in position order;
            // sortByPosition orders each list by start and then end.
            chromBinGroups.addAll(hiBinGroups);
            chromBinGroups.addAll(loBinGroups);
            String msg = gender.name() + ": high=" + hiBinGroups.size() + " low=" + loBinGroups.size();
            System.out.println(msg);
            return chromBinGroups;
        }
    }

    /**
     * Each constant pairs a major.minor version with the exact magic first header line that
     * identifies it, and flags whether the body begins with a binary header and whether X is
     * stored per gender.
     */
    public enum FileFormat {
        VERSION_0_0(0, 0,
                "#MdBam-RefBinGroups-0.0",false,false),
        VERSION_0_1(0, 1,
                "#MsBam-RefBinGroups-0.1",true,false),
        VERSION_0_2(0, 2,
                "#MsBam-RefBinGroups-0.2", true, false),
        VERSION_1_0(1, 0,
                "#MsBam-RefBinGroups-1.0",true,true);

        private final int majorVersion;
        private final int minorVersion;
        private final String magicHeaderLine;
        private boolean hasBinaryHeader;
        private final boolean hasGenderedChrX;

        FileFormat(int majorVersion,
                   int minorVersion,
                   String magicHeaderLine,
                   boolean hasBinaryHeader,
                   boolean hasGenderedChrX) {
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
            this.magicHeaderLine = magicHeaderLine;
            this.hasBinaryHeader = hasBinaryHeader;
            this.hasGenderedChrX = hasGenderedChrX;
        }

        int getMajorVersion() {
            return majorVersion;
        }

        int getMinorVersion() {
            return minorVersion;
        }

        String getMagicHeaderLine() {
            return magicHeaderLine;
        }

        boolean hasBinaryHeader() {
            return hasBinaryHeader;
        }

        boolean hasGenderedChrX() {
            return hasGenderedChrX;
        }

        /**
         * Joins the two numbers with a dot, e.g. VERSION_0_2 gives "0.2".
         */
        public String getVersionString() {
            return majorVersion + "." + minorVersion;
        }

        /**
         * Compares with exact string equality, so any extra whitespace prevents a match; returns
         * null when no constant matches, which callers must handle.
         */
        public static FileFormat fromMagicHeaderLine(String headerLine) {
            FileFormat matchingFileFormat = null;
            for (FileFormat fileFormat : values()) {
                if (fileFormat.getMagicHeaderLine().equals(headerLine)) {
                    matchingFileFormat = fileFormat;
                    break;
                }
            }
            return matchingFileFormat;
        }
    }

    /**
     * Rejects a binary header that disagrees with the format chosen from the text header, or whose
     * parameter count differs from the config, so loaded groups carry the parameter count the
     * config expects.
     */
    private void checkBinaryHeader(
            FileFormat fileFormat,
            MsBamConfig config,
            int majorVersion,
            int minorVersion,
            int nSysCorrParams) {
        if (majorVersion != fileFormat.getMajorVersion()) {
            String msg = "File format text/binary header mismatch (major version):"
                    + majorVersion + " != " + fileFormat.getMajorVersion();
            throw new MsBamCompletionException(msg);
        }
        if (minorVersion != fileFormat.getMinorVersion()) {
            String msg = "File format text/binary header mismatch (minor version):"
                    + minorVersion + " != " + fileFormat.getMinorVersion();
            throw new MsBamCompletionException(msg);
        }
        if (nSysCorrParams != config.getSysCorrParams().size()) {
            String m = "File format text/binary header mismatch (sysCorrParams):"
                + nSysCorrParams + " != " + config.getSysCorrParams().size();
            throw new MsBamCompletionException(m);
        }
    }


    public void readFromDataInputStream(
            DataInputStream dataInputStream,
            FileFormat fileFormat,
            MsBamConfig config) throws IOException {
        int nSysCorrParams = 0;
        // Formats without a binary header leave nSysCorrParams at zero, so their bin-groups are
        // read with no parameter doubles at all.
        if (fileFormat.hasBinaryHeader()) {
            int majorVersion = dataInputStream.readInt();
            int minorVersion = dataInputStream.readInt();
            nSysCorrParams = dataInputStream.readInt();
            checkBinaryHeader(fileFormat, config, majorVersion, minorVersion, nSysCorrParams);
        }
        // Major version 0 identifies sections by chromosome index and major version 1 by
        // serialized chromosome key; any other major version is rejected.
        if (fileFormat.majorVersion == 0) {
            readFromDataInputStreamV0(dataInputStream, nSysCorrParams);
        } else if (fileFormat.majorVersion == 1) {
            readFromDataInputStreamV1(dataInputStream, nSysCorrParams);
        } else {
            String msg = "Unrecognized reference file major version: " + fileFormat.majorVersion;
            throw new MsBamCompletionException(msg);
        }
    }

    /**
     * Sections repeat until a clean end of stream: an int chromosome index, an int group count,
     * then the groups; an end of stream part-way through the index bytes throws instead.
     */
    private void readFromDataInputStreamV0(DataInputStream dataInputStream, int nSysCorrParams) throws IOException {
        byte[] chromIndexBytes = new byte[N_CHROM_INDEX_BYTES];
        while (readAllBytesOrNone(dataInputStream, chromIndexBytes)) {
            int chromIndex = ByteBuffer.wrap(chromIndexBytes).getInt();
            int nChromBinGroups = dataInputStream.readInt();
            ArrayList<MsBamBinGroup> chromBinGroups =
                    readChromBinGroups(dataInputStream, nSysCorrParams, nChromBinGroups);
            // The groups are read before the index check so an out-of-range section is still
            // consumed and the next section starts at the right byte; its data is then dropped
            // with a warning.
            if (chromIndex < chromosomes.length) {
                String chromName = chromosomes[chromIndex].name;
                if (binGroups.put(chromName, chromBinGroups) != null) {
                    String msg = "Reference bin-groups: duplicate chromosome (" + chromName + ")";
                    throw new MsBamCompletionException(msg);
                }
            } else {
                String msg = "Excluding chromosome " + chromIndex
                        + ". Expected " + chromosomes.length + " chromosomes.";
                logger.warning(msg);
            }
        }
    }

    /**
     * Sections repeat until a clean end of stream: an int key length, the key bytes, an int group
     * count, then the groups.
     */
    private void readFromDataInputStreamV1(DataInputStream dataInputStream, int nSysCorrParams) throws IOException {
        byte[] firstChromSectionBytes = new byte[FIRST_CHROM_SECTION_BYTES];
        while (readAllBytesOrNone(dataInputStream, firstChromSectionBytes)) {
            int nChromKeyBytes = ByteBuffer.wrap(firstChromSectionBytes).getInt();
            // A negative length would otherwise reach the array allocation in readByteArray, so it
            // is turned into a reference-reading error.
            checkNonNegative(nChromKeyBytes, "chromosome key length");
            byte[] chromKeyBytes = readByteArray(dataInputStream, nChromKeyBytes);
            int nChromBinGroups = dataInputStream.readInt();
            ArrayList<MsBamBinGroup> chromBinGroups =
                    readChromBinGroups(dataInputStream, nSysCorrParams, nChromBinGroups);
            MsBamChromKey chromKey = MsBamChromKey.fromBytes(chromKeyBytes);
            // The key decides whether the list lands in the autosomal or gendered maps, and a
            // repeated key throws.
            putBinGroups(chromKey, chromBinGroups);
        }
    }

    /**
     * Turns a negative length or count from the file into an MsBamCompletionException rather than
     * letting it reach an array allocation.
     */
    private static void checkNonNegative(int value, String what) {
        if (value < 0) {
            String msg = "Reading MultiScale BAM reference: invalid " + what + " (" + value + ")";
            throw new MsBamCompletionException(msg);
        }
    }

    /**
     * Grows the buffer by doubling only after the bytes so far have arrived, e.g. n = 10000 reads
     * 4096, then grows to 8192, then to 10000; n = 0 returns an empty array without reading.
     */
    private static byte[] readByteArray(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[Math.min(n, READ_CHUNK_ELEMENTS)];
        int pos = 0;
        while (pos < n) {
            if (pos == bytes.length) {
                bytes = Arrays.copyOf(bytes, (int) Math.min(n, 2L * bytes.length));
            }
            in.readFully(bytes, pos, bytes.length - pos);
            pos = bytes.length;
        }
        return bytes;
    }

    /**
     * Same growth as readByteArray, but one int at a time, so an end of stream stops the read
     * before the full claimed size is allocated.
     */
    private static int[] readIntArray(DataInputStream in, int n) throws IOException {
        int[] values = new int[Math.min(n, READ_CHUNK_ELEMENTS)];
        for (int i = 0 ; i < n ; i++) {
            if (i == values.length) {
                values = Arrays.copyOf(values, (int) Math.min(n, 2L * values.length));
            }
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Distinguishes a clean end of stream before the first byte, which returns false, from one
     * part-way through dest, which throws; an empty dest returns true without reading.
     */
    private static boolean readAllBytesOrNone(DataInputStream in, byte[] dest) throws IOException {
        boolean areAllBytesRead = true;
        if (dest.length > 0) {
            // InputStream.read may return fewer bytes than asked, so the loop below keeps reading
            // until dest is full.
            int nRead = in.read(dest);
            if (nRead == -1) {
                areAllBytesRead = false;
            } else {
                while (nRead < dest.length) {
                    int nr = in.read(dest, nRead, dest.length - nRead);
                    if (nr == -1) {
                        String msg = "Reading MultiScale BAM reference: end of file while reading byte sequence";
                        throw new MsBamCompletionException(msg);
                    }
                    nRead += nr;
                }
            }
        }
        return areAllBytesRead;
    }

    /**
     * Each group is laid out as a double median count, nSysCorrParams doubles, an int bin count,
     * then all bin starts followed by all bin ends, matching the order write uses.
     */
    private ArrayList<MsBamBinGroup> readChromBinGroups(
            DataInputStream dataInputStream,
            int nSysCorrParams,
            int nChromBinGroups) throws IOException {
        checkNonNegative(nChromBinGroups, "bin-group count");
        // Capacity is capped so that a large group count does not allocate up front; the list
        // grows as groups are actually read.
        ArrayList<MsBamBinGroup> chromBinGroups =
                new ArrayList<>(Math.min(nChromBinGroups, READ_CHUNK_ELEMENTS));
        for (int cbg = 0 ; cbg < nChromBinGroups ; cbg++) {
            double medianCount = dataInputStream.readDouble();
            double[] sysCorrParams = new double[nSysCorrParams];
            for (int p = 0 ; p < nSysCorrParams ; p++) {
                sysCorrParams[p] = dataInputStream.readDouble();
            }
            int nBins = dataInputStream.readInt();
            checkNonNegative(nBins, "bin count");
            int[] binStarts = readIntArray(dataInputStream, nBins);
            int[] binEnds = new int[nBins];
            for (int b = 0 ; b < nBins ; b++) {
                binEnds[b] = dataInputStream.readInt();
            }
            chromBinGroups.add(new MsBamBinGroup(
                    medianCount, sysCorrParams, nBins, binStarts, binEnds)
            );
        }
        return chromBinGroups;
    }

    /**
     * Sizes one reusable buffer to the largest chromosome section, then writes the text header, a
     * three-int binary header of major version, minor version and parameter count, and one section
     * per key that has bin-groups.
     */
    void write(Path refBinGroupsFile) throws IOException {

        List<MsBamChromKey> orderedChromKeys = createOrderedChromKeys();

        // Generate the text and binary headers
        FileFormat fileFormat = FileFormat.VERSION_1_0;
        int nSysCorrParams = config.getSysCorrParams().size();
        int infoTotalBinGroups = 0;
        // Starts at twelve bytes so the same buffer can also hold the three-int binary header.
        long maxChromBytes = 3 * N_CHROM_INDEX_BYTES;
        for (MsBamChromKey chromKey : orderedChromKeys) {
            byte[] chromKeyBytes = chromKey.asBytes();
            ArrayList<MsBamBinGroup> chromBinGroups = getChromBinGroups(chromKey);
            if (chromBinGroups != null) {
                infoTotalBinGroups += chromBinGroups.size();
                // Section size is the key length int, the key bytes and the group count int, plus
                // each group's share, e.g. a 5-byte key with one group of 2 parameters and 3 bins
                // gives 4+5+4+12+16+24 = 65 bytes.
                long chromBytes = N_CHROM_INDEX_BYTES + chromKeyBytes.length + N_CHROM_INDEX_BYTES;
                for (MsBamBinGroup binGroup : chromBinGroups) {
                    // median count (double) + bin count (int), then doubles per param and a start/end int pair per bin
                    chromBytes += 3 * N_CHROM_INDEX_BYTES
                            + 8L * nSysCorrParams
                            + 8L * binGroup.getNBins();
                }
                // Only the largest section matters because the buffer is cleared and refilled for
                // each section.
                maxChromBytes = Math.max(chromBytes, maxChromBytes);
            }
        }
        config.setInfoTotalBinGroups(infoTotalBinGroups);
        ArrayList<String> headerLines = new ArrayList<>();
        headerLines.add(fileFormat.getMagicHeaderLine());
        config.toLines(headerLines);
        ByteBuffer headerBuffer = MsBamFileUtil.headerLinesToByteBuffer(headerLines);

        // Reference BinGroups file
        if (maxChromBytes > Integer.MAX_VALUE) {
            throw new MsBamCompletionException("Too many reference bin-groups (memory allocation for writing");
        }
        // Heap buffer reused for the binary header and every section; clear before filling and
        // flip before writing switch it between put and channel write.
        ByteBuffer byteBuffer = ByteBuffer.allocate((int) maxChromBytes);
        try (FileOutputStream fos = new FileOutputStream(refBinGroupsFile.toFile());
             FileChannel outChannel = fos.getChannel())
        {
            // Write the text and binary header
            outChannel.write(headerBuffer);
            byteBuffer.clear();
            byteBuffer.putInt(fileFormat.getMajorVersion());
            byteBuffer.putInt(fileFormat.getMinorVersion());
            byteBuffer.putInt(nSysCorrParams);
            byteBuffer.flip();
            outChannel.write(byteBuffer);

            // Write the details.
            // Each chromosome section starts with its variable-length chrom key
            for (MsBamChromKey chromKey : orderedChromKeys) {
                byte[] chromKeyBytes = chromKey.asBytes();
                ArrayList<MsBamBinGroup> chromBinGroups = getChromBinGroups(chromKey);
                // Keys without a stored list, such as autosomes with no raw bins, are skipped here
                // just as in the sizing pass, so the two passes agree.
                if (chromBinGroups != null) {
                    byteBuffer.clear();
                    byteBuffer.putInt(chromKeyBytes.length);
                    for (byte chromKeyByte : chromKeyBytes) {
                        byteBuffer.put(chromKeyByte);
                    }
                    byteBuffer.putInt(chromBinGroups.size());
                    for (MsBamBinGroup binGroup : chromBinGroups) {
                        byteBuffer.putDouble(binGroup.getMedianCount());
                        double[] sysCorrParams = binGroup.getSysCorrParams();
                        // Every group must carry exactly the parameter count written in the binary
                        // header, or the file would not read back as the same groups.
                        if (sysCorrParams.length != nSysCorrParams) {
                            throw new IllegalStateException("sysCorrParams.length != nSysCorrParams");
                        }
                        for (double sysCorrParam : sysCorrParams) {
                            byteBuffer.putDouble(sysCorrParam);
                        }
                        byteBuffer.putInt(binGroup.getNBins());
                        for (int start : binGroup.getBinStarts()) {
                            byteBuffer.putInt(start);
                        }
                        for (int end : binGroup.getBinEnds()) {
                            byteBuffer.putInt(end);
                        }
                    }
                    byteBuffer.flip();
                    outChannel.write(byteBuffer);
                }
            }
        }
    }

    /**
     * Follows organism chromosome order; X and Y expand into their gendered keys, so sections are
     * written in a fixed order regardless of HashMap iteration.
     */
    private List<MsBamChromKey> createOrderedChromKeys() {
        List<MsBamChromKey> chromKeys =
                new ArrayList<>(binGroups.size() + genderedBinGroups.size());
        for (MsBamChromosome chromosome : chromosomes) {
            if (chromosome.isChrX()) {
                chromKeys.addAll(createOrderedChromKeys(MsBamGenderedChrom.ALL_X_LIST));
            } else if (chromosome.isChrY()) {
                chromKeys.addAll(createOrderedChromKeys(MsBamGenderedChrom.ALL_Y_LIST));
            } else {
                // Every autosome gets a key even without bin-groups; getChromBinGroups then
                // returns null and write skips it.
                chromKeys.add(new MsBamChromKey(chromosome.name));
            }
        }
        return chromKeys;
    }

    /**
     * Emits keys in the given enum list order and only for variants that have a stored list,
     * pairing each with its recorded chromosome name.
     */
    private List<MsBamChromKey> createOrderedChromKeys(List<MsBamGenderedChrom> genderedChroms) {
        List<MsBamChromKey> chromKeys = new ArrayList<>(genderedChroms.size());
        for (MsBamGenderedChrom genderedChrom : genderedChroms) {
            ArrayList<MsBamBinGroup> chromBinGroups = genderedBinGroups.get(genderedChrom);
            if (chromBinGroups != null) {
                chromKeys.add(new MsBamChromKey(genderedChromNames.get(genderedChrom), genderedChrom));
            }
        }
        return chromKeys;
    }

    /**
     * Keys without a gendered chromosome are looked up by name; gendered keys by enum. Either map
     * returns null for an absent key.
     */
    private ArrayList<MsBamBinGroup> getChromBinGroups(MsBamChromKey chromKey) {
        MsBamGenderedChrom genderedChrom = chromKey.getGenderedChrom();
        return genderedChrom == null
                ? binGroups.get(chromKey.getChromName())
                :  genderedBinGroups.get(genderedChrom);
    }

    /**
     * A creator is used in this order: ensureCapacity, then startChrom with the first column,
     * addColumn for each further column, and finishChrom; at X boundaries startChrom follows
     * finishChrom again on the same creator.
     */
    private interface BinGroupsCreator {
        String getDescription();
        void ensureCapacity(int nBinStarts);
        void startChrom(MsBamRawBinColumn firstColumn);
        void addColumn(MsBamRawBinColumn rawBinColumn);
        ArrayList<MsBamBinGroup> finishChrom(MsBamGender gender);
    }
}
