package bd.nexus.msbam;

import htsjdk.samtools.SAMRecord;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

class MsBamReadStats {
    // Limit on the number of warnings for a BAM file before giving up.
    private static final int MAX_WARNINGS = 1000;

    // Warnings about chromosomes or references that could not be used while parsing a BAM file.
    // The declaration order is the order in which warnings are reported.
    enum Warning {
        UNMATCHED_CHROMOSOMES("Chromosome ignored", "Chromosomes ignored"),
        UNMATCHED_REFERENCE("Reference ignored", "References ignored"),
        SHORT_CHROMOSOMES("Chromosome too short", "Chromosomes too short"),
        LONG_CHROMOSOMES("Chromosome too long", "Chromosomes too long"),
        ;

        // text used to describe a single (singular, in MsBamReadStats error message)
        // chromosome with this warning.
        private final String singleDescription;

        // text used to describe multiple (plural, in MsBamReadStats error message)
        // chromosomes with this warning.
        private final String multipleDescription;

        Warning(String singleDescription, String multipleDescription) {
            this.singleDescription = singleDescription;
            this.multipleDescription = multipleDescription;
        }

        // returns a warning message for BAM file-specific chromosome set
        String message(Path path, List<String> chroms) {
            ArrayList<String> sorted = new ArrayList<>(chroms);
            // The sort works on a copy, so the caller's list keeps its order.
            Collections.sort(sorted, CHROMOSOME_COMPARATOR);
            int nChromosomes = sorted.size();
            if (nChromosomes == 0) {
                throw new IllegalStateException("Warning should always have at least one chromosome");
            }
            StringBuilder msg = new StringBuilder();
            msg.append("BAM file (").append(path).append(") ");
            msg.append(nChromosomes > 1 ? multipleDescription : singleDescription);
            msg.append(':');
            for (String chrom : sorted) {
                msg.append(' ').append(chrom);
            }
            return msg.toString();
        }

        private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
        private static final Comparator<String> CHROMOSOME_COMPARATOR = new Comparator<String>() {
            // Sorts chroms with "chr" prefix first; within each group, non-numeric names come
            // before numeric ones, and numeric names are sorted by value.
            @Override
            public int compare(String s0, String s1) {
                // Example order: chrX, chr2, chr10, X, 3. Names with the "chr" prefix come first,
                // then non-numeric names, and digit-only names are compared numerically.
                boolean isBare0 = !s0.startsWith("chr");
                boolean isBare1 = !s1.startsWith("chr");
                int cmp = Boolean.compare(isBare0, isBare1);
                if (cmp == 0) {
                    String str0 = isBare0 ? s0 : s0.substring(3);
                    String str1 = isBare1 ? s1 : s1.substring(3);
                    boolean isDigits0 = DIGITS_PATTERN.matcher(str0).matches();
                    boolean isDigits1 = DIGITS_PATTERN.matcher(str1).matches();
                    cmp = Boolean.compare(isDigits0, isDigits1);
                    if (cmp == 0) {
                        cmp = isDigits0
                            ? Long.compare(Long.parseLong(str0), Long.parseLong(str1))
                                : str0.compareTo(str1);
                    }
                }
                return cmp;
            }
        };

        // returns a general warning message for the chromosome set
        private String message(Collection<String> chroms) {
            int nChromosomes = chroms.size();
            if (nChromosomes == 0) {
                throw new IllegalStateException("Warning should always have at least one chromosome");
            }
            // Only the first chromosome in comparator order is named; a trailing "..." indicates
            // that there are more.
            String firstChrom = Collections.min(chroms, CHROMOSOME_COMPARATOR);
            StringBuilder msg = new StringBuilder();
            msg.append(nChromosomes > 1 ? multipleDescription : singleDescription);
            msg.append(": ").append(firstChrom);
            if (nChromosomes > 1) {
                msg.append(" ...");
            }
            return msg.toString();
        }
    }

    // Chromosomes reported per warning type, and the number of warnings issued
    private final EnumMap<Warning, HashSet<String>> warnings = new EnumMap<>(Warning.class);
    private int nWarnings = 0;

    private long nTotalReads = 0L;         // total reads seen
    private long nDuplicateReadFlag = 0L;  // PCR or optical duplicate reads
    private long nNotPrimaryAlignmentFlag = 0L;  // secondary alignments
    private long nReadUnmappedFlag = 0L;   // unmapped reads
    private long nUndefRefSeq = 0L;        // reads without a reference index
    private long nUnmappedRefSeq = 0L;     // reads whose reference maps to no local chromosome
    private long nBadStart = 0L;           // reads with alignment start of 0
    private long nBadEnd = 0L;             // reads with alignment end of 0
    private long nBadLength = 0L;          // reads whose alignment end < start

    private long[] stringentCounts;
    private ArrayList<MsBamConfig.StringentReadCheck> stringentReadChecks;

    private long qcBaseqLt30 = 0L;
    private long qcBaseqTotal = 0L;
    private long qcMapqLt30 = 0L;
    private long qcMapqTotal = 0L;

    MsBamReadStats(ArrayList<MsBamConfig.StringentReadCheck> stringentReadChecks) {
        this.stringentReadChecks = stringentReadChecks;
        stringentCounts = new long[stringentReadChecks.size()];
    }

    void incrementTotalReads() {
        ++nTotalReads;
    }

    void incrementUnmappedRefSeq() {
        ++nUnmappedRefSeq;
    }

    long getTotalReads() {
        return nTotalReads;
    }

    void incrementQualityCounts(SAMRecord samRecord) {
        // Mapping quality is tallied only for mapped reads, while base qualities are tallied for
        // every read, including those later rejected.
        if (!samRecord.getReadUnmappedFlag()) {
            final int mapq = samRecord.getMappingQuality();
            // 255 means the mapping quality is unavailable
            if (mapq != 255) {
                ++qcMapqTotal;
                if (mapq < 30) ++qcMapqLt30;
            }
        }
        final byte[] baseQualities = samRecord.getBaseQualities();
        if (baseQualities != null) {
            qcBaseqTotal += baseQualities.length;
            for (byte baseQuality : baseQualities) {
                if (baseQuality < 30) ++qcBaseqLt30;
            }
        }
    }

    MsBamQcStats getBamQcStats() {
        return new MsBamQcStats(qcBaseqLt30, qcBaseqTotal, qcMapqLt30, qcMapqTotal, nInvalidReads(), nNonusableReads(), nTotalReads);
    }

    /**
     * Checks whether a record is valid and tallies the reason for rejecting it.
     * Invalid criteria, checked in order:
     *  1) duplicate reads
     *  2) non-primary alignment
     *  3) unmapped reads
     *  4) no reference index (-1)
     *  5) alignment start of 0
     *  6) alignment end of 0
     *  7) alignment end before start
     * Reads passing these are then checked against the stringent read checks.
     * Returns true for "valid"
     * @param samRecord to be checked
     * @param refIndex  of the samRecord
     */
    boolean isRecordValid(SAMRecord samRecord, int refIndex) {
        boolean isValid = false;

        int alnStart = samRecord.getAlignmentStart();
        int alnEnd = samRecord.getAlignmentEnd();

        // The checks run in order, so a read is counted under only its first matching reason.
        if (samRecord.getDuplicateReadFlag()) {
            ++nDuplicateReadFlag;
        } else if (samRecord.getNotPrimaryAlignmentFlag()) {
            ++nNotPrimaryAlignmentFlag;
        } else if (samRecord.getReadUnmappedFlag()) {
            ++nReadUnmappedFlag;
        } else if (refIndex == -1) {
            ++nUndefRefSeq;
        } else if (alnStart == 0) {
            ++nBadStart;
        } else if (alnEnd == 0) {
            ++nBadEnd;
        } else if (alnEnd < alnStart) {
            ++nBadLength;
        } else {
            isValid = true;
        }

        // Only manage stringent valid counts for the reads that pass other logic:
        return isValid && isRecordValidStringent(samRecord);
    }

    private boolean isRecordValidStringent(SAMRecord samRecord) {
        boolean isValid = true;
        // As in isRecordValid, a read is counted under only its first failing check, so the
        // nonusable total counts it once.
        for (int i = 0; i < stringentReadChecks.size(); ++i) {
            MsBamConfig.StringentReadCheck check = stringentReadChecks.get(i);
            if (check.fails(samRecord)) {
                isValid = false;
                ++stringentCounts[i];
                break;
            }
        }
        return isValid;
    }

    private long nInvalidReads() {
        // Invalid reads exclude the duplicate, secondary and unmapped flags and the stringent
        // checks. Those are counted only in nNonusableReads.
        return (nUndefRefSeq + nUnmappedRefSeq +
                nBadStart + nBadEnd + nBadLength);
    }

    private long nNonusableReads() {
        long nNonusableReads = (nDuplicateReadFlag + nNotPrimaryAlignmentFlag +
                nReadUnmappedFlag + nUndefRefSeq + nUnmappedRefSeq +
                    nBadStart + nBadEnd + nBadLength);
        for (long count : stringentCounts) {
            nNonusableReads += count;
        }
        return nNonusableReads;
    }

    // Accepted/total reads in millions, for progress display
    String makeSummary() {
        // Integer division truncates both figures, so 1,999,999 shows as 1M.
        long nAccepted = nTotalReads - nNonusableReads();
        return (nAccepted / 1000000L) + "M/" + (nTotalReads / 1000000L) + "M";
    }

    private ArrayList<String> makeLines() {
        ArrayList<String> lines = new ArrayList<>(8);
        lines.add("nReads: " + nTotalReads);
        lines.add("nDuplicateReadFlag: " + nDuplicateReadFlag);
        lines.add("nNotPrimaryAlignmentFlag: " + nNotPrimaryAlignmentFlag);
        lines.add("nReadUnmappedFlag: " + nReadUnmappedFlag);
        lines.add("nUndefRefSeq: " + nUndefRefSeq);
        lines.add("nUnmappedRefSeq: " + nUnmappedRefSeq);
        lines.add("nBadStart: " + nBadStart);
        lines.add("nBadEnd: " + nBadEnd);
        lines.add("nBadLength: " + nBadLength);
        for (int i = 0; i < stringentReadChecks.size(); ++i) {
            lines.add(stringentReadChecks.get(i).toString() + ": " + stringentCounts[i]);
        }
        return lines;
    }

    // Prints the read counts, one per line.
    void write(PrintStream out) {
        for (String line : makeLines()) {
            out.println(line);
        }
    }

    void warn(Warning warning, Path path, ArrayList<String> chromosomes) {
        // Each call prints its message immediately, and the chromosomes are also accumulated so
        // warnings() can summarize them later.
        System.out.println(warning.message(path, chromosomes));
        HashSet<String> allChromosomes = warnings.get(warning);
        if (allChromosomes == null) {
            allChromosomes = new HashSet<>();
            warnings.put(warning, allChromosomes);
        }
        allChromosomes.addAll(chromosomes);
        // The test uses the count before the increment, so the exception is raised on the 1002nd
        // call.
        if (nWarnings++ > MAX_WARNINGS) {
            String msg = "BAMFile (" + path + "): exceeded maximum (" + MAX_WARNINGS + ") warnings: failed to create reference";
            throw new MsBamCompletionException(msg);
        }
    }

    List<String> warnings() {
        ArrayList<String> warningMessages = new ArrayList<>(warnings.size());
        // Iterating the enum values reports warnings in declaration order rather than map order.
        for (Warning warning : Warning.values()) {
            HashSet<String> allChromosomes = warnings.get(warning);
            if (allChromosomes != null) {
                warningMessages.add(warning.message(allChromosomes));
            }
        }
        return warningMessages;
    }
}
