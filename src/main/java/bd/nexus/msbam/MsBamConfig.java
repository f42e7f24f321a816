/*
 * Holds the settings for building a BAM reference: input BAM/CRAM files and their raw depth files,
 * output paths, binning limits, QC thresholds, systematic-correction windows and optional read
 * filters. fromLines turns key=value text into an instance, and toLines writes the set fields back
 * in a fixed key order that fromLines reads again. Scalar fields stay null until given, so callers
 * run setUndefinedValuesToDefaults before validate, the unboxing getAllowBinGroupOverlap or the
 * output-path checks. bamInputFiles and rawDepthFiles are parallel lists paired by index, and
 * getRawDepthFileOf, wouldOverwriteRawDepthFiles and deleteExistingRawDepthFiles rely on that
 * pairing.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Mutable settings holder. A null scalar field means "not given": toLines omits it and
 * setUndefinedValuesToDefaults replaces it. List fields start empty and are never null.
 */
public class MsBamConfig {
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final String BAM_EXTENSION = ".bam";
    private static final String CRAM_EXTENSION = ".cram";
    static final String BAMREF_OUTFILE_SUFFIX = ".msr";
    /**
     * Suffixes that getRawDepthFileOf passes to MsBamFileUtil.extractBasename, so an input file
     * and its depth file can be compared by base name.
     */
    static final String[] SAM_EXTENSIONS = { BAM_EXTENSION, CRAM_EXTENSION };
    static final String DEPTH_EXTENSION = ".msd";
    /**
     * Relative path, resolved against the working directory. setUndefinedValuesToDefaults appends
     * species, build and "reference_sequence" to it to form the default genome sequence directory.
     */
    static final Path DEFAULT_ORGANISMS_DIR = Paths.get("storage/resources/Organisms");
    static final String DEFAULT_SPECIES = "Human";
    static final String DEFAULT_GENOME_BUILD = "NCBI Build 37";
    static final Integer DEFAULT_MINIMUM_BIN_WIDTH = 100;
    static final Double DEFAULT_AVERAGE_READ_LENGTH = 100.0;
    static final Double DEFAULT_TARGET_NUCS_PER_BIN = 50000.0;
    private static final Double DEFAULT_MINIMUM_NUCS_PER_BIN = 40000.0;
    static final Integer DEFAULT_MAXIMUM_NEIGHBOR_BIN_GAP = 1000000;
    static final Boolean DEFAULT_ALLOW_BIN_GROUP_OVERLAP = false;
    static final Boolean DEFAULT_BAM_QC_EXCLUDE_FILES = true;
    static final Double DEFAULT_BAM_QC_MAX_BASEQ_LT30 = 0.2;
    static final Double DEFAULT_BAM_QC_MAX_MAPQ_LT30 = 0.2;
    static final Double DEFAULT_BAM_QC_MAX_INVALID_READS = 0.2;
    static final Double DEFAULT_BAM_QC_MAX_NONUSABLE_READS = 0.2;
    /**
     * Appended to the list, in this order, when a sysCorrParam line carries the REQUEST_DEFAULTS
     * value.
     */
    static final List<SysCorrParam> DEFAULT_SYS_CORR_PARAMS = Arrays.asList(SysCorrParam.GCPROBE, SysCorrParam.GC50KB, SysCorrParam.GC1X);
    /**
     * Empty, so a stringentReadCheck=<DEFAULTS> line adds nothing and the log message reports
     * <NONE>.
     */
    static final List<StringentReadCheck> DEFAULT_STRINGENT_READ_CHECKS = Collections.emptyList();
    /**
     * matches() must cover the whole line: a key of one or more ASCII letters or digits, then '=',
     * then any value, which may be empty. A blank line, a space before '=' or an indented comment
     * fails, and fromLines throws on it.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("([A-Za-z0-9]+)=(.*)");
    /**
     * Sentinel value for list keys, handled by addListValue, which expands it into that key's
     * default list.
     */
    static final String REQUEST_DEFAULTS = "<DEFAULTS>";

    /**
     * Scalar paths and strings below are null until parsed, set or defaulted.
     */
    private Path bamReferenceOutputFile = null;
    private Path depthFilesDirectory = null;
    private String genomeSpecies = null;
    private String genomeBuild = null;
    private Path binnableRegionsFile = null;
    /**
     * Parallel to rawDepthFiles: entry f of one pairs with entry f of the other. Duplicates are
     * refused only through addBamInputFile, not through fromLines.
     */
    private final ArrayList<Path> bamInputFiles = new ArrayList<>();
    private final ArrayList<Path> rawDepthFiles = new ArrayList<>();

    /**
     * Binning settings. Null until set, so the Integer and Double boxes can record "not given".
     */
    private Integer minimumBinWidth = null;
    private Double averageReadLength = null;
    private Double targetNucsPerBin = null;
    private Double minimumNucsPerBin = null;
    private Integer maximumNeighborBinGap = null;
    private Boolean allowBinGroupOverlap = null;

    /**
     * QC limits, with defaults of 0.2 for each fraction. They are only stored, written and
     * defaulted here.
     */
    private Boolean bamQcExcludeFiles = null;
    private Double bamQcMaxBaseqLt30 = null;
    private Double bamQcMaxMapqLt30 = null;
    private Double bamQcMaxInvalidReads = null;
    private Double bamQcMaxNonusableReads = null;

    private final ArrayList<Path> logRatioBinsFiles = new ArrayList<>();

    /**
     * Both lists may hold repeats: addListValue does not check for duplicates.
     */
    private final ArrayList<SysCorrParam> sysCorrParams = new ArrayList<>();
    private final ArrayList<StringentReadCheck> stringentReadChecks = new ArrayList<>();
    private Path genomeSequenceDir = null;
    private String builderVersion = null;
    private Integer builderBuildNumber = null;

    /**
     * Round-tripped through fromLines and toLines, and never given a default.
     */
    private Integer infoTotalBinGroups = null;

    /**
     * Each constant derives a window of positions from a bin group. GCPROBE uses the group itself,
     * GC50KB widens it by 25,000 on each side, and GC1X widens it by the group's own length on
     * each side.
     */
    enum SysCorrParam {
        GCPROBE(true) {
            @Override
            int getBinStart(MsBamBinGroup binGroup) {
                return binGroup.getStart();
            }

            @Override
            int getBinEnd(MsBamBinGroup binGroup) {
                return binGroup.getEnd();
            }
        },
        GC50KB(true) {
            @Override
            int getBinStart(MsBamBinGroup binGroup) {
                // There is no clamping, so a group starting at 10,000 gives a window start of
                // -15,000.
                return binGroup.getStart() - 25_000;
            }

            @Override
            int getBinEnd(MsBamBinGroup binGroup) {
                return binGroup.getEnd() + 25_000;
            }
        },
        GC1X(true) {
            @Override
            int getBinStart(MsBamBinGroup binGroup) {
                int start = binGroup.getStart();
                int end = binGroup.getEnd();
                // Example: start 1000, end 1099 (100 positions) gives 2*1000-1099-1 = 900, and
                // getBinEnd gives 2*1099-1000+1 = 1199. The window 900..1199 is three times the
                // group's length. If start > end, both bounds come back unchanged.
                return start > end ? start : 2 * start - end - 1;
            }

            @Override
            int getBinEnd(MsBamBinGroup binGroup) {
                int start = binGroup.getStart();
                int end = binGroup.getEnd();
                return start > end ? end : 2 * end - start + 1;
            }
        };

        /**
         * Passed as true by all three constants.
         */
        private final boolean isGcContent;

        SysCorrParam(boolean isGcContent) {
            this.isGcContent = isGcContent;
        }

        boolean isGcContent() {
            return isGcContent;
        }

        /**
         * Each constant supplies these two bounds, and callers read them as one window.
         */
        abstract int getBinStart(MsBamBinGroup binGroup);
        abstract int getBinEnd(MsBamBinGroup binGroup);
    }

    /**
     * Per-read filters on htsjdk records. toString is overridden to give a counter name, so
     * toLines writes name() instead: fromLines parses with valueOf, which accepts only the
     * constant name such as IMPROPER.
     */
    public enum StringentReadCheck {
        IMPROPER {
            @Override
            public boolean fails(final SAMRecord samRecord) {
                // Unpaired reads never fail this check. Only a paired read lacking the proper-pair
                // flag does.
                return samRecord.getReadPairedFlag() && !samRecord.getProperPairFlag();
            }

            @Override
            public String toString() {
                return "nImproperPairs";
            }

            @Override
            public String processingStatsKey() {
                return "improper_reads";
            }

            @Override
            public String displayString() {
                return "Improper BAM Alignments";
            }
        },
        CLIPPED {
            @Override
            public boolean fails(final SAMRecord samRecord) {
                // htsjdk's unclipped positions include soft- and hard-clipped bases, so a read
                // fails if either end was clipped.
                return samRecord.getAlignmentEnd() != samRecord.getUnclippedEnd() || samRecord.getAlignmentStart() != samRecord.getUnclippedStart();
            }

            @Override
            public String toString() {
                return "nClippedReads";
            }

            @Override
            public String processingStatsKey() {
                return "clipped_reads";
            }

            @Override
            public String displayString() {
                return "Clipped BAM Alignments";
            }
        };

        /**
         * Returns true when the record should be counted by this check.
         */
        public abstract boolean fails(final SAMRecord samRecord);
        public abstract String processingStatsKey();
        public abstract String displayString();
    }

    // empty constructor: use helper methods to provide values
    MsBamConfig() {}

    /**
     * Reads the whole file as UTF-8 before parsing. Read errors surface as IOException, and
     * content errors come from fromLines.
     */
    static MsBamConfig fromTextFile(Path path) throws IOException, MsBamCompletionException {
        return fromLines(Files.readAllLines(path, CHARSET));
    }

    /**
     * Single pass over the lines. Scalar keys overwrite, so the last occurrence wins, while list
     * keys append on every occurrence. Integer.valueOf and Double.valueOf let
     * NumberFormatException through unwrapped. Boolean.valueOf yields false for anything but a
     * case-insensitive "true". Unknown keys throw MsBamCompletionException.
     */
    public static MsBamConfig fromLines(List<String> lines) {
        MsBamConfig cfg = new MsBamConfig();
        for (String line : lines) {
            // Only a '#' in the first column marks a comment. "  # note" goes on to the pattern
            // and fails there.
            if (line.startsWith("#")) continue;
            Matcher m = LINE_PATTERN.matcher(line);
            if (!m.matches()) {
                throw new MsBamCompletionException("MsBamConfig: unable to parse (" + line + ")");
            }
            String key = m.group(1);
            String val = m.group(2);
            switch (key) {
                case "bamReferenceOutputFile":
                    cfg.bamReferenceOutputFile = Paths.get(val);
                    break;
                case "depthFilesDirectory":
                    cfg.depthFilesDirectory = Paths.get(val);
                    break;
                case "genomeSpecies":
                    cfg.genomeSpecies = val;
                    break;
                case "genomeBuild":
                    cfg.genomeBuild = val;
                    break;
                case "binnableRegionsFile":
                    cfg.binnableRegionsFile = Paths.get(val);
                    break;
                case "bamInputFile":
                    // Appends directly, so unlike addBamInputFile a repeated path is kept.
                    // getRawDepthFileOf later rejects it.
                    cfg.bamInputFiles.add(Paths.get(val));
                    break;
                case "rawDepthFile":
                    cfg.rawDepthFiles.add(Paths.get(val));
                    break;
                case "minimumBinWidth":
                    cfg.minimumBinWidth = Integer.valueOf(val);
                    break;
                case "averageReadLength":
                    cfg.averageReadLength = Double.valueOf(val);
                    break;
                case "targetNucsPerBin":
                    cfg.targetNucsPerBin = Double.valueOf(val);
                    break;
                case "minimumNucsPerBin":
                    cfg.minimumNucsPerBin = Double.valueOf(val);
                    break;
                case "maximumNeighborBinGap":
                    cfg.maximumNeighborBinGap = Integer.valueOf(val);
                    break;
                case "allowBinGroupOverlap":
                    cfg.allowBinGroupOverlap = Boolean.valueOf(val);
                    break;
                case "bamQcExcludeFiles":
                    cfg.bamQcExcludeFiles = Boolean.valueOf(val);
                    break;
                case "bamQcMaxBaseqLt30":
                    cfg.bamQcMaxBaseqLt30 = Double.valueOf(val);
                    break;
                case "bamQcMaxMapqLt30":
                    cfg.bamQcMaxMapqLt30 = Double.valueOf(val);
                    break;
                case "bamQcMaxInvalidReads":
                    cfg.bamQcMaxInvalidReads = Double.valueOf(val);
                    break;
                case "bamQcMaxNonusableReads":
                    cfg.bamQcMaxNonusableReads = Double.valueOf(val);
                    break;
                case "logRatioBinsFile":
                    cfg.logRatioBinsFiles.add(Paths.get(val));
                    break;
                case "sysCorrParam":
                    // Each line adds one constant or the whole default list.
                    // "sysCorrParam=<DEFAULTS>" followed by "sysCorrParam=GC1X" leaves GCPROBE,
                    // GC50KB, GC1X, GC1X.
                    addListValue(key, val, cfg.sysCorrParams, SysCorrParam::valueOf, DEFAULT_SYS_CORR_PARAMS);
                    break;
                case "stringentReadCheck":
                    addListValue(key, val, cfg.stringentReadChecks, StringentReadCheck::valueOf, DEFAULT_STRINGENT_READ_CHECKS);
                    break;
                case "genomeSequenceDir":
                    cfg.genomeSequenceDir = Paths.get(val);
                    break;
                case "builderVersion":
                    cfg.builderVersion = val;
                    break;
                case "builderBuildNumber":
                    cfg.builderBuildNumber = Integer.parseInt(val);
                    break;
                case "infoTotalBinGroups":
                    cfg.infoTotalBinGroups = Integer.parseInt(val);
                    break;
                // These keys are accepted and discarded without any output, so files carrying them
                // still load.
                case "bamQcBaseqLt30":
                case "bamQcMapqLt30":
                case "bamQcInvalidReads":
                case "bamQcNonusableReads":
                case "Gender":
                    break; // silently ignored
                // Accepted for older files. A warning goes to standard error and the value is
                // dropped.
                case "maximumBinGroupWidth":
                    System.err.println("WARNING: ignoring legacy parameter: maximumBinGroupWidth");
                    break;
                default:
                    throw new MsBamCompletionException("MsBamConfig: unrecognized key (" + key + ")");
            }
        }
        return cfg;
    }

    /**
     * The sentinel appends every default and logs what was added. Any other value goes through
     * parseValue. Enum valueOf is case-sensitive and throws IllegalArgumentException for an
     * unknown name, which is rewrapped so "gc1x" fails with the key and value in the message.
     */
    private static <V> void addListValue(String key, String value,
                                         List<V> list,
                                         Function<String, V> parseValue,
                                         List<V> defaults) {
        if (value.equals(REQUEST_DEFAULTS)) {
            list.addAll(defaults);
            // For sysCorrParam this logs "GCPROBE, GC50KB, GC1X". toString is used, so
            // StringentReadCheck defaults would print counter names.
            String joined = defaults.isEmpty() ? "<NONE>" :
                defaults.stream().map(Object::toString).collect(Collectors.joining(", "));
            System.out.println("MsBamConfig: adding default values (" + joined + ") to " + key);
            return;
        }
        try {
            list.add(parseValue.apply(value));
        } catch (IllegalArgumentException e) {
            throw new MsBamCompletionException("MsBamConfig: unrecognized " + key + " (" + value + ")");
        }
    }

    Path getBamReferenceOutputFile() {
        return bamReferenceOutputFile;
    }

    void setBamReferenceOutputFile(Path bamReferenceOutputFile) {
        this.bamReferenceOutputFile = bamReferenceOutputFile;
    }

    Path getDepthFilesDirectory() {
        return depthFilesDirectory;
    }

    void setDepthFilesDirectory(Path intermediateFilesDirectory) {
        this.depthFilesDirectory = intermediateFilesDirectory;
    }

    public String getGenomeSpecies() {
        return genomeSpecies;
    }

    void setGenomeSpecies(String genomeSpecies) {
        this.genomeSpecies = genomeSpecies;
    }

    public String getGenomeBuild() {
        return genomeBuild;
    }

    void setGenomeBuild(String genomeBuild) {
        this.genomeBuild = genomeBuild;
    }

    public Path getBinnableRegionsFile() {
        return binnableRegionsFile;
    }

    void setBinnableRegionsFile(Path binnableRegionsFile) {
        this.binnableRegionsFile = binnableRegionsFile;
    }

    /**
     * Returns the live list, so changes made by a caller change this config.
     */
    public ArrayList<Path> getBamInputFiles() {
        return bamInputFiles;
    }

    void addBamInputFile(Path bamInputFile) {
        // Path equality is by path text, so "a.bam" and "./a.bam" both pass this check.
        if (bamInputFiles.contains(bamInputFile)) {
            throw new MsBamCompletionException("Duplicate BAM/CRAM input file (" + bamInputFile + ")");
        }
        bamInputFiles.add(bamInputFile);
    }

    public ArrayList<Path> getRawDepthFiles() {
        return rawDepthFiles;
    }

    void addRawDepthFile(Path rawDepthFile) {
        if (rawDepthFiles.contains(rawDepthFile)) {
            throw new MsBamCompletionException("Duplicate raw depth file (" + rawDepthFile + ")");
        }
        rawDepthFiles.add(rawDepthFile);
    }

    public Integer getMinimumBinWidth() {
        return minimumBinWidth;
    }

    void setMinimumBinWidth(Integer minimumBinWidth) {
        this.minimumBinWidth = minimumBinWidth;
    }

    public Double getAverageReadLength() {
        return averageReadLength;
    }

    void setAverageReadLength(Double averageReadLength) {
        this.averageReadLength = averageReadLength;
    }

    public Double getTargetNucsPerBin() {
        return targetNucsPerBin;
    }

    void setTargetNucsPerBin(Double targetNucsPerBin) {
        this.targetNucsPerBin = targetNucsPerBin;
    }

    public Double getMinimumNucsPerBin() {
        return minimumNucsPerBin;
    }

    void setMinimumNucsPerBin(Double minimumNucsPerBin) {
        this.minimumNucsPerBin = minimumNucsPerBin;
    }

    public Integer getMaximumNeighborBinGap() {
        return maximumNeighborBinGap;
    }

    void setMaximumNeighborBinGap(Integer maximumNeighborBinGap) {
        this.maximumNeighborBinGap = maximumNeighborBinGap;
    }

    /**
     * Unboxes the stored Boolean and so needs the value to be set, for example by
     * setUndefinedValuesToDefaults. A null would throw NullPointerException.
     */
    public boolean getAllowBinGroupOverlap() {
        return allowBinGroupOverlap;
    }

    void setAllowBinGroupOverlap(Boolean allowBinGroupOverlap) {
        this.allowBinGroupOverlap = allowBinGroupOverlap;
    }

    Boolean getBamQcExcludeFiles() {
        return bamQcExcludeFiles;
    }

    void setBamQcExcludeFiles(Boolean bamQcExcludeFiles) {
        this.bamQcExcludeFiles = bamQcExcludeFiles;
    }

    Double getBamQcMaxBaseqLt30() {
        return bamQcMaxBaseqLt30;
    }

    void setBamQcMaxBaseqLt30(Double qcMaxBaseqLt30) {
        this.bamQcMaxBaseqLt30 = qcMaxBaseqLt30;
    }

    Double getBamQcMaxMapqLt30() {
        return bamQcMaxMapqLt30;
    }

    void setBamQcMaxMapqLt30(Double bamQcMaxMapqLt30) {
        this.bamQcMaxMapqLt30 = bamQcMaxMapqLt30;
    }

    Double getBamQcMaxInvalidReads() {
        return bamQcMaxInvalidReads;
    }

    void setBamQcMaxInvalidReads(Double bamQcMaxInvalidReads) {
        this.bamQcMaxInvalidReads = bamQcMaxInvalidReads;
    }

    Double getBamQcMaxNonusableReads() {
        return bamQcMaxNonusableReads;
    }

    void setBamQcMaxNonusableReads(Double bamQcMaxNonusableReads) {
        this.bamQcMaxNonusableReads = bamQcMaxNonusableReads;
    }

    ArrayList<Path> getLogRatioBinsFiles() {
        return logRatioBinsFiles;
    }

    /**
     * Same duplicate rule as addBamInputFile, applied to the list behind logRatioBinsFile lines.
     */
    void addLogRatioBinsFile(Path logRatioBinsFile) {
        if (logRatioBinsFiles.contains(logRatioBinsFile)) {
            throw new MsBamCompletionException("Duplicate log-ratio bins file (" + logRatioBinsFile + ")");
        }
        logRatioBinsFiles.add(logRatioBinsFile);
    }

    ArrayList<SysCorrParam> getSysCorrParams() {
        return sysCorrParams;
    }

    public ArrayList<StringentReadCheck> getStringentReadChecks() {
        return stringentReadChecks;
    }

    /**
     * Refills the existing list, so references taken from getSysCorrParams see the new contents.
     * Passing that same list here would leave it empty, because clear runs first.
     */
    void setSysCorrParams(List<SysCorrParam> sysCorrParams) {
        this.sysCorrParams.clear();
        this.sysCorrParams.addAll(sysCorrParams);
    }

    /**
     * Same in-place refill as setSysCorrParams, with the same rule about passing the list from the
     * getter.
     */
    void setStringentReadChecks(List<StringentReadCheck> stringentReadChecks) {
        this.stringentReadChecks.clear();
        this.stringentReadChecks.addAll(stringentReadChecks);
    }

    Path getGenomeSequenceDir() {
        return genomeSequenceDir;
    }

    void setGenomeSequenceDir(Path genomeSequenceDir) {
        this.genomeSequenceDir = genomeSequenceDir;
    }

    public String getBuilderVersion() {
        return builderVersion;
    }

    void setBuilderVersion(String builderVersion) {
        this.builderVersion = builderVersion;
    }

    public Integer getBuilderBuildNumber() {
        return builderBuildNumber;
    }

    void setBuilderBuildNumber(Integer builderBuildNumber) {
        this.builderBuildNumber = builderBuildNumber;
    }

    public Integer getInfoTotalBinGroups() {
        return infoTotalBinGroups;
    }

    void setInfoTotalBinGroups(Integer infoTotalBinGroups) {
        this.infoTotalBinGroups = infoTotalBinGroups;
    }

    /**
     * Convenience form that starts a fresh list for the overload below.
     */
    ArrayList<String> toLines() {
        ArrayList<String> lines = new ArrayList<>();
        toLines(lines);
        return lines;
    }

    /**
     * Appends one key=value line per set field, and one per list entry, using the keys fromLines
     * accepts. Feeding the result back through fromLines rebuilds the same values. Doubles print
     * like 50000.0, which Double.valueOf reads back.
     */
    void toLines(ArrayList<String> lines) {
        if (bamReferenceOutputFile != null) lines.add("bamReferenceOutputFile=" + bamReferenceOutputFile);
        if (depthFilesDirectory != null) lines.add("depthFilesDirectory=" + depthFilesDirectory);
        if (genomeSpecies != null) lines.add("genomeSpecies=" + genomeSpecies);
        if (genomeBuild != null) lines.add("genomeBuild=" + genomeBuild);
        if (binnableRegionsFile != null) lines.add("binnableRegionsFile=" + binnableRegionsFile);
        for (Path bamInputFile : bamInputFiles) lines.add("bamInputFile=" + bamInputFile);
        for (Path rawDepthFile : rawDepthFiles) lines.add("rawDepthFile=" + rawDepthFile);
        if (minimumBinWidth != null) lines.add("minimumBinWidth=" + minimumBinWidth);
        if (averageReadLength != null) lines.add("averageReadLength=" + averageReadLength);
        if (targetNucsPerBin != null) lines.add("targetNucsPerBin=" + targetNucsPerBin);
        if (minimumNucsPerBin != null) lines.add("minimumNucsPerBin=" + minimumNucsPerBin);
        if (maximumNeighborBinGap != null) lines.add("maximumNeighborBinGap=" + maximumNeighborBinGap);
        if (allowBinGroupOverlap != null) lines.add("allowBinGroupOverlap=" + allowBinGroupOverlap);
        if (bamQcExcludeFiles != null) lines.add("bamQcExcludeFiles=" + bamQcExcludeFiles);
        if (bamQcMaxBaseqLt30 != null) lines.add("bamQcMaxBaseqLt30=" + bamQcMaxBaseqLt30);
        if (bamQcMaxMapqLt30 != null) lines.add("bamQcMaxMapqLt30=" + bamQcMaxMapqLt30);
        if (bamQcMaxInvalidReads != null) lines.add("bamQcMaxInvalidReads=" + bamQcMaxInvalidReads);
        if (bamQcMaxNonusableReads != null) lines.add("bamQcMaxNonusableReads=" + bamQcMaxNonusableReads);
        for (Path logRatioBinsFile : logRatioBinsFiles) lines.add("logRatioBinsFile=" + logRatioBinsFile);
        // Enum toString here equals the constant name, because SysCorrParam does not override it.
        for (SysCorrParam sysCorrParam : sysCorrParams) lines.add("sysCorrParam=" + sysCorrParam);
        for (StringentReadCheck stringentReadCheck : stringentReadChecks) lines.add("stringentReadCheck=" + stringentReadCheck.name());
        if (genomeSequenceDir != null) lines.add("genomeSequenceDir=" + genomeSequenceDir);
        if (builderVersion != null) lines.add("builderVersion=" + builderVersion);
        if (builderBuildNumber != null) lines.add("builderBuildNumber=" + builderBuildNumber);
        if (infoTotalBinGroups != null) lines.add("infoTotalBinGroups=" + infoTotalBinGroups);
    }

    /**
     * Walks every index pair and checks that the base names of the input file and its depth file
     * match, throwing on the first mismatch even for unrelated entries. It remembers the depth
     * file whose input equals samFile. It throws if samFile appears twice or not at all.
     * rawDepthFiles must be at least as long as bamInputFiles.
     */
    Path getRawDepthFileOf(Path samFile) {
        Path rawFile = null;
        for (int f = 0; f < bamInputFiles.size(); f++) {
            Path samInputFile = bamInputFiles.get(f);
            Path rawDepthFile = rawDepthFiles.get(f);
            String bamCoreName = MsBamFileUtil.extractBasename(samInputFile, SAM_EXTENSIONS);
            String rawCoreName = MsBamFileUtil.extractBasename(rawDepthFile, DEPTH_EXTENSION);
            if (!bamCoreName.equals(rawCoreName)) {
                String msg = "BAM/CRAM to raw-depth file name mismatch (" + samInputFile + " != " + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            }
            if (samFile.equals(samInputFile)) {
                // The loop does not stop at the first match, so a second equal entry is caught
                // here.
                if (rawFile != null) {
                    throw new MsBamCompletionException("Duplicate BAM/CRAM file (" + samFile + ")");
                }
                rawFile = rawDepthFile;
            }
        }
        if (rawFile == null) {
            throw new MsBamCompletionException("Unable to match BAM/CRAM file with raw depth file (" + samFile + ")");
        }
        return rawFile;
    }

    /**
     * Returns null when acceptable, or else a message for the user. Because it calls Files.exists
     * on binnableRegionsFile, it expects that field to be non-null, as
     * setUndefinedValuesToDefaults leaves it.
     */
    String validate() {
        if (bamReferenceOutputFile == null) {
            return "Must specify name of BAM reference to be created.";
        }
        if (!Files.exists(binnableRegionsFile)) {
            return "Unable to find binnable-regions file (" + binnableRegionsFile + ")";
        }
        return null;
    }

    private void notifySetToDefault(PrintStream out, String key, String value) {
        // A null stream suppresses the message. setUndefinedValuesToDefaults passes System.out.
        if (out != null) {
            out.println("Setting '" + key + "' to default value (" + value + ")");
        }
    }

    /**
     * Fills each null scalar and logs the value chosen. The lists and bamReferenceOutputFile are
     * left alone, which is why validate checks the output file. genomeSpecies and genomeBuild are
     * filled before genomeSequenceDir because that default is built from them.
     */
    void setUndefinedValuesToDefaults() {
        PrintStream out = System.out;
        if (depthFilesDirectory == null) {
            // Stored as an empty path, while the log shows the MsBamRefParamModel.SAME_AS_BAM
            // label.
            depthFilesDirectory = Paths.get("");
            notifySetToDefault(out, "depthFilesDirectory", MsBamRefParamModel.SAME_AS_BAM);
        }
        if (genomeSpecies == null) {
            genomeSpecies = DEFAULT_SPECIES;
            notifySetToDefault(out, "genomeSpecies", genomeSpecies);
        }
        if (genomeBuild == null) {
            genomeBuild = DEFAULT_GENOME_BUILD;
            notifySetToDefault(out, "genomeBuild", genomeBuild);
        }
        if (binnableRegionsFile == null) {
            // Stored as an empty path rather than null, and logged under the NO_MASKING option's
            // label.
            binnableRegionsFile = Paths.get("");
            notifySetToDefault(out, "binnableRegionsFile", MsBamRefParamModel.BinnableRegionsOption.NO_MASKING.toString());
        }
        if (minimumBinWidth == null) {
            minimumBinWidth = DEFAULT_MINIMUM_BIN_WIDTH;
            notifySetToDefault(out, "minimumBinWidth", Integer.toString(minimumBinWidth));
        }
        if (averageReadLength == null) {
            averageReadLength = DEFAULT_AVERAGE_READ_LENGTH;
            notifySetToDefault(out, "averageReadLength", Double.toString(averageReadLength));
        }
        if (targetNucsPerBin == null) {
            targetNucsPerBin = DEFAULT_TARGET_NUCS_PER_BIN;
            notifySetToDefault(out, "targetNucsPerBin", Double.toString(targetNucsPerBin));
        }
        if (minimumNucsPerBin == null) {
            minimumNucsPerBin = DEFAULT_MINIMUM_NUCS_PER_BIN;
            notifySetToDefault(out, "minimumNucsPerBin", Double.toString(minimumNucsPerBin));
        }
        if (maximumNeighborBinGap == null) {
            maximumNeighborBinGap = DEFAULT_MAXIMUM_NEIGHBOR_BIN_GAP;
            notifySetToDefault(out, "maximumNeighborBinGap", Integer.toString(maximumNeighborBinGap));
        }
        if (allowBinGroupOverlap == null) {
            allowBinGroupOverlap = DEFAULT_ALLOW_BIN_GROUP_OVERLAP;
            notifySetToDefault(out, "allowBinGroupOverlap", Boolean.toString(allowBinGroupOverlap));
        }
        if (bamQcExcludeFiles == null) {
            bamQcExcludeFiles = DEFAULT_BAM_QC_EXCLUDE_FILES;
            notifySetToDefault(out, "bamQcExcludeFiles", Boolean.toString(bamQcExcludeFiles));
        }
        if (bamQcMaxBaseqLt30 == null) {
            bamQcMaxBaseqLt30 = DEFAULT_BAM_QC_MAX_BASEQ_LT30;
            notifySetToDefault(out, "bamQcMaxBaseqLt30", Double.toString(bamQcMaxBaseqLt30));
        }
        if (bamQcMaxMapqLt30 == null) {
            bamQcMaxMapqLt30 = DEFAULT_BAM_QC_MAX_MAPQ_LT30;
            notifySetToDefault(out, "bamQcMaxMapqLt30", Double.toString(bamQcMaxMapqLt30));
        }
        if (bamQcMaxInvalidReads == null) {
            bamQcMaxInvalidReads = DEFAULT_BAM_QC_MAX_INVALID_READS;
            notifySetToDefault(out, "bamQcMaxInvalidReads", Double.toString(bamQcMaxInvalidReads));
        }
        if (bamQcMaxNonusableReads == null) {
            bamQcMaxNonusableReads = DEFAULT_BAM_QC_MAX_NONUSABLE_READS;
            notifySetToDefault(out, "bamQcMaxNonusableReads", Double.toString(bamQcMaxNonusableReads));
        }
        if (genomeSequenceDir == null) {
            // With the defaults this gives storage/resources/Organisms/Human/NCBI Build
            // 37/reference_sequence.
            genomeSequenceDir = DEFAULT_ORGANISMS_DIR.resolve(genomeSpecies).resolve(genomeBuild).resolve("reference_sequence");
            notifySetToDefault(out, "genomeSequenceDir", genomeSequenceDir.toString());
        }
        if (builderVersion == null) {
            builderVersion = MsBamRefAppInfo.PRODUCT_VERSION;
            notifySetToDefault(out, "builderVersion", builderVersion);
        }
        if (builderBuildNumber == null) {
            // Taken from the running application's MsBamRefAppInfo instance and boxed into the
            // Integer field.
            builderBuildNumber = MsBamRefAppInfo.getInstance().getBuildNumber();
            notifySetToDefault(out, "builderBuildNumber", Integer.toString(builderBuildNumber));
        }
    }

    boolean wouldOverwriteReference() {
        // Needs bamReferenceOutputFile to be set, since Files.exists is called on it directly.
        return Files.exists(bamReferenceOutputFile);
    }

    boolean wouldOverwriteRawDepthFiles() {
        boolean wouldOverwrite = false;
        // Checks only the depth files paired with an input file, indexed up to
        // bamInputFiles.size(), and returns true on the first one found on disk.
        for (int f = 0; f < bamInputFiles.size(); f++) {
            Path rawDepthFile = rawDepthFiles.get(f);
            if (Files.exists(rawDepthFile)) {
                wouldOverwrite = true;
                break;
            }
        }
        return wouldOverwrite;
    }

    /**
     * Deletes the paired depth files that exist. An IOException stops the loop with
     * MsBamCompletionException, and files deleted before it stay deleted.
     */
    void deleteExistingRawDepthFiles() {
        for (int f = 0; f < bamInputFiles.size(); f++) {
            Path rawDepthFile = rawDepthFiles.get(f);
            if (Files.exists(rawDepthFile)) {
                try {
                    Files.delete(rawDepthFile);
                } catch (IOException e) {
                    String m = "Unable to delete old intermediate depth file (" + rawDepthFile + ")";
                    throw new MsBamCompletionException(m);
                }
            }
        }
    }
}
