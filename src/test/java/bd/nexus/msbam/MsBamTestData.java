/*
 * Writes a tiny genome build on disk (sequences, cytoband.txt, PAR_Regions.txt) and synthetic
 * BAM/CRAM samples aligned to it, then reads written references back. The build is written at most
 * once per JVM: a non-empty SEQUENCES map marks it done, and the sample and FASTA writers take
 * bases from that map. For this reason every writer calls ensureGenomeBuild first. A fixed random
 * seed gives the same bases on every run.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A tiny genome build in the test working directory, and BAM/CRAM files of 100-base reads on it.
 * A female sample has no chrY reads; a male one has half the chrX depth and reads on chrY.
 */
class MsBamTestData {

    static final String SPECIES = "Human";
    static final String BUILD = "Tiny Build";
    /**
     * The path is relative, so files land under the test working directory.
     */
    static final Path BUILD_DIR = Paths.get("storage/resources/Organisms", SPECIES, BUILD);
    /**
     * Insertion order fixes chromosome order in the SAM header, the cytoband file and the FASTA.
     */
    static final Map<String, Integer> CHROMOSOMES = new LinkedHashMap<>();

    static {
        CHROMOSOMES.put("chr1", 200_000);
        CHROMOSOMES.put("chr2", 150_000);
        CHROMOSOMES.put("chrX", 120_000);
        CHROMOSOMES.put("chrY", 80_000);
    }

    private static final int READ_LENGTH = 100;
    /**
     * Bases are kept in memory so samples and FASTA reuse exactly what was written to disk.
     */
    private static final Map<String, byte[]> SEQUENCES = new LinkedHashMap<>();

    /** Writes the genome build once: cytoband.txt, PAR_Regions.txt and the sequences. */
    static synchronized void ensureGenomeBuild() throws IOException {
        // Because the method is synchronized, concurrent callers cannot write the build twice.
        if (!SEQUENCES.isEmpty()) {
            return;
        }
        Random random = new Random(37);
        Files.createDirectories(BUILD_DIR.resolve("reference_sequence"));
        List<String> cytoband = new ArrayList<>();
        for (Map.Entry<String, Integer> chrom : CHROMOSOMES.entrySet()) {
            byte[] bases = new byte[chrom.getValue()];
            for (int i = 0; i < bases.length; i++) {
                // GC-richer towards the chromosome end, so GC content differs between groups
                double gcFraction = 0.3 + 0.3 * i / bases.length;
                bases[i] = (byte) (random.nextDouble() < gcFraction
                        ? (random.nextBoolean() ? 'G' : 'C') : (random.nextBoolean() ? 'A' : 'T'));
            }
            SEQUENCES.put(chrom.getKey(), bases);
            // Raw base bytes only: no header line or newlines.
            Files.write(BUILD_DIR.resolve("reference_sequence").resolve(chrom.getKey()), bases);
            // Two bands split at the midpoint, e.g. chr1 is 1-100000 and 100001-200000.
            cytoband.add(chrom.getKey() + "\t1\t" + chrom.getValue() / 2 + "\tp11\tgneg");
            cytoband.add(chrom.getKey() + "\t" + (chrom.getValue() / 2 + 1) + "\t" + chrom.getValue() + "\tq11\tgneg");
        }
        Files.write(BUILD_DIR.resolve("cytoband.txt"), cytoband);
        // Each chromosome gets two regions that lie within its length (chrX 120000, chrY 80000)
        // and do not overlap.
        Files.write(BUILD_DIR.resolve("PAR_Regions.txt"), List.of(
                "chrX:1001-10000", "chrX:110001-119000", "chrY:1001-10000", "chrY:70001-79000"));
    }

    static MsBamOrganism organism() throws IOException {
        ensureGenomeBuild();
        return MsBamOrganism.getFor(SPECIES, BUILD);
    }

    /** Writes the reference as FASTA with its .fai index under the build's CRAM_Reference. */
    static Path writeCramReference(String fileName) throws IOException {
        ensureGenomeBuild();
        Path fasta = BUILD_DIR.resolve("CRAM_Reference").resolve(fileName);
        Files.createDirectories(fasta.getParent());
        StringBuilder text = new StringBuilder();
        List<String> index = new ArrayList<>();
        for (Map.Entry<String, byte[]> chrom : SEQUENCES.entrySet()) {
            text.append('>').append(chrom.getKey()).append('\n');
            // Columns: name, length, offset of the first base, 60 bases per line, and 61 bytes per
            // line with the newline. Offset equals text.length() after the header line, because
            // ASCII chars are one byte each.
            index.add(chrom.getKey() + "\t" + chrom.getValue().length + "\t" + text.length() + "\t60\t61");
            String bases = new String(chrom.getValue(), StandardCharsets.US_ASCII);
            for (int i = 0; i < bases.length(); i += 60) {
                text.append(bases, i, Math.min(bases.length(), i + 60)).append('\n');
            }
        }
        Files.writeString(fasta, text);
        // The .fai index sits beside the FASTA under the same name plus ".fai".
        Files.write(Paths.get(fasta + ".fai"), index);
        return fasta;
    }

    /**
     * Writes a coordinate-sorted BAM (or a CRAM on {@code cramReference}, whose @SQ lines then
     * carry its URI) with reads every 50 bases: depth 2 on autosomes.
     */
    static Path writeSample(Path file, boolean male, int baseQuality, Path cramReference) throws IOException {
        return writeSample(file, male, baseQuality, cramReference,
                cramReference == null ? null : "file:///refs/" + cramReference.getFileName());
    }

    /** As above, with the given URI (none when null) on the @SQ lines. */
    static Path writeSample(Path file, boolean male, int baseQuality, Path cramReference, String uri)
            throws IOException {
        ensureGenomeBuild();
        SAMFileHeader header = new SAMFileHeader();
        // Reads are added by chromosome, then by increasing start, so the presorted flag (true)
        // below matches the declared order.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        for (Map.Entry<String, Integer> chrom : CHROMOSOMES.entrySet()) {
            SAMSequenceRecord sequence = new SAMSequenceRecord(chrom.getKey(), chrom.getValue());
            if (uri != null) {
                sequence.setAttribute(SAMSequenceRecord.URI_TAG, uri);
            }
            header.addSequence(sequence);
        }
        SAMFileWriterFactory factory = new SAMFileWriterFactory();
        try (SAMFileWriter writer = cramReference == null
                ? factory.makeBAMWriter(header, true, file)
                : factory.makeCRAMWriter(header, true, file, cramReference)) {
            int n = 0;
            for (Map.Entry<String, byte[]> chrom : SEQUENCES.entrySet()) {
                boolean isX = chrom.getKey().equals("chrX");
                boolean isY = chrom.getKey().equals("chrY");
                if (isY && !male) {
                    continue;
                }
                // On autosomes 100-base reads every 50 bases cover each base twice, apart from the
                // first 50. Male X/Y use step 100, which halves that to depth 1.
                int step = (male && (isX || isY)) ? 100 : 50;
                byte[] bases = chrom.getValue();
                // A read must fit inside the chromosome, e.g. on chr1 (200000) the last start is
                // 199901, giving 3999 reads.
                for (int start = 1; start + READ_LENGTH - 1 <= bases.length; start += step) {
                    SAMRecord read = new SAMRecord(header);
                    // The counter is not reset per chromosome, so read names are unique across the
                    // whole file.
                    read.setReadName("read" + n++);
                    read.setReferenceName(chrom.getKey());
                    read.setAlignmentStart(start);
                    read.setCigarString(READ_LENGTH + "M");
                    read.setMappingQuality(60);
                    // Bases are copied straight from the reference, so every read matches it
                    // exactly.
                    read.setReadBases(Arrays.copyOfRange(bases, start - 1, start - 1 + READ_LENGTH));
                    byte[] qualities = new byte[READ_LENGTH];
                    Arrays.fill(qualities, (byte) baseQuality);
                    read.setBaseQualities(qualities);
                    writer.addAlignment(read);
                }
            }
        }
        return file;
    }

    /** Reads a written .msr back as the reference reader does: header lines, format, bin groups. */
    static MsBamBinGroups readReference(Path msrFile, MsBamConfig[] configOut) throws IOException {
        try (InputStream in = Files.newInputStream(msrFile);
             DataInputStream dataIn = new DataInputStream(in)) {
            ArrayList<String> headerLines = MsBamFileUtil.headerLinesFromInputStream(dataIn);
            // The format comes from the first header line only, while the config is parsed from
            // all header lines.
            MsBamBinGroups.FileFormat format = MsBamBinGroups.FileFormat.fromMagicHeaderLine(headerLines.get(0));
            MsBamConfig config = MsBamConfig.fromLines(headerLines);
            MsBamBinGroups binGroups = new MsBamBinGroups(config, organism());
            binGroups.readFromDataInputStream(dataIn, format, config);
            configOut[0] = config;
            return binGroups;
        }
    }

    /** A progress monitor that keeps the last fraction it was given. */
    static class LastProgress extends MsBamProgressMonitor {
        /**
         * -1 means no progress has been reported yet.
         */
        double last = -1;

        @Override
        void setProgress(double progress) {
            last = progress;
        }

        @Override
        void setProgress(double progress, String description) {
            last = progress;
        }
    }
}
