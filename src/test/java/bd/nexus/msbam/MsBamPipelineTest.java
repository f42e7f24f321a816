/*
 * Builds BAM pooled references through the same parameter models the window uses, then checks the
 * outputs. windowModel selects a genome and lists BAMs, and toConfig plus MsBamPipeline produce a
 * .msr reference and .msd raw-depth files. The tests read these back through MsBamTestData and
 * MsBamFileUtil. They cover the plain window path, reuse of existing depth files, custom binnable
 * regions, CRAM against BAM counting, and QC exclusion. The temp directory and three samples are
 * static, written once and shared by all tests, so each test writes to its own file names or
 * subdirectory.
 */
package bd.nexus.msbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsBamPipelineTest {

    @TempDir
    static Path dir;

    static Path female1;
    static Path female2;
    static Path male;

    @BeforeAll
    static void writeSamples() throws Exception {
        // The boolean marks the sample male, and the last argument is null for a BAM or a FASTA
        // path for a CRAM.
        female1 = MsBamTestData.writeSample(dir.resolve("female1.bam"), false, 35, null);
        female2 = MsBamTestData.writeSample(dir.resolve("female2.bam"), false, 35, null);
        male = MsBamTestData.writeSample(dir.resolve("male.bam"), true, 35, null);
    }

    /** The window's models as MsBamRefBuilder joins them, with the given BAMs listed. */
    private static MsBamRefParamModel windowModel(Path refFile, Path... bams) throws Exception {
        // Genome builds are loaded from disk, so the species and build named in MsBamTestData must
        // be there.
        MsBamRefGenomeBuilds genomeBuilds = new MsBamRefGenomeBuilds();
        genomeBuilds.loadFromFileSystem();
        MsBamRefParamModel paramModel = new MsBamRefParamModel(genomeBuilds);
        paramModel.getGenomeSpeciesParam().getModel().setSelectedItem(MsBamTestData.SPECIES);
        // Called between the two selections, so the build choices are refilled for the chosen
        // species before a build is picked.
        paramModel.updateGenomeBuildModel();
        paramModel.getGenomeBuildParam().getModel().setSelectedItem(MsBamTestData.BUILD);
        setText(paramModel.getBamRefOutFileParam(), refFile.toString());
        for (Path bam : bams) {
            paramModel.getBamInputFilesParam().getModel().addElement(bam.toFile());
        }
        return paramModel;
    }

    static void setText(MsBamRefParam<MsBamRefParamDocument> param, String text) throws Exception {
        // Replaces the whole document in one edit, whatever text it held before.
        param.getModel().replace(0, param.getModel().getLength(), text, null);
    }

    private static List<String> run(MsBamConfig config) throws Exception {
        // validate returns null when the config is valid.
        assertNull(config.validate());
        return new MsBamPipeline(config, new MsBamTestData.LastProgress()).createBamReference();
    }

    @Test
    void windowPathCountsBamsAndWritesReadableReference() throws Exception {
        // Given without an extension; the reference is written as window.msr.
        Path refFile = dir.resolve("window");
        MsBamConfig config = windowModel(refFile, female1, female2, male).toConfig();
        // No .msd files exist yet next to these BAMs.
        assertFalse(config.wouldOverwriteRawDepthFiles());
        MsBamTestData.LastProgress progress = new MsBamTestData.LastProgress();
        assertNull(config.validate());
        assertEquals(List.of(), new MsBamPipeline(config, progress).createBamReference());
        // The last progress value reported by this run is 0.90, not 1.0.
        assertEquals(0.90, progress.last, 1e-9);
        // With no raw-depth directory set, each .msd is written beside its BAM under the BAM's
        // base name.
        for (String name : new String[] {"female1.msd", "female2.msd", "male.msd"}) {
            assertTrue(Files.exists(dir.resolve(name)), name);
        }
        assertEquals(List.of("Gender=MALE"), genderLines(dir.resolve("male.msd")));
        assertEquals(List.of("Gender=FEMALE"), genderLines(dir.resolve("female1.msd")));

        MsBamConfig[] readConfig = new MsBamConfig[1];
        MsBamBinGroups binGroups = MsBamTestData.readReference(dir.resolve("window.msr"), readConfig);
        assertEquals(MsBamTestData.BUILD, readConfig[0].getGenomeBuild());
        int total = 0;
        List<ArrayList<MsBamBinGroup>> lists = new ArrayList<>();
        // chr1 and chr2 are looked up by name and the gender-specific chromosomes by enum value.
        lists.add(binGroups.ofChromosome("chr1"));
        lists.add(binGroups.ofChromosome("chr2"));
        for (MsBamGenderedChrom genderedChrom : MsBamGenderedChrom.values()) {
            lists.add(binGroups.ofChromosome(genderedChrom));
        }
        for (ArrayList<MsBamBinGroup> list : lists) {
            assertFalse(list.isEmpty());
            total += list.size();
            for (MsBamBinGroup group : list) {
                // Three correction values per group, each a GC fraction strictly between 0 and 1.
                assertEquals(3, group.getSysCorrParams().length);
                for (double gc : group.getSysCorrParams()) {
                    assertTrue(gc > 0 && gc < 1, "GC " + gc);
                }
            }
        }
        // The recorded total matches the sum over these lists, so no group lies outside them.
        assertEquals(readConfig[0].getInfoTotalBinGroups(), total);
        // Depth 2 over 200 kb at a 50 kb target gives about four groups on chr1.
        assertTrue(binGroups.ofChromosome("chr1").size() >= 3, "chr1 groups");
    }

    @Test
    void reusesExistingRawDepthFilesWithoutCountingAgain() throws Exception {
        Path outDir = Files.createDirectory(dir.resolve("reuse"));
        MsBamRefParamModel model = windowModel(dir.resolve("first.msr"), female1, male);
        // Depth files now go to reuse/ rather than beside the BAMs.
        setText(model.getRawDepthOutDirParam(), outDir.toString());
        run(model.toConfig());
        assertTrue(Files.exists(outDir.resolve("female1.msd")));

        // An emptied BAM would fail counting, so its existing .msd must be taken as it is.
        Path emptied = Files.createDirectory(dir.resolve("emptied")).resolve("female1.bam");
        // An empty file named female1.bam, so its depth-file name matches reuse/female1.msd from
        // the first run.
        Files.createFile(emptied);
        model = windowModel(dir.resolve("reused.msr"), emptied);
        setText(model.getRawDepthOutDirParam(), outDir.toString());
        DefaultListModel<File> depthFiles = model.getRawDepthInputFilesParam().getModel();
        // male.msd is given directly as a raw-depth input, so no BAM is needed for it.
        depthFiles.addElement(outDir.resolve("male.msd").toFile());
        MsBamConfig config = model.toConfig();
        // reuse/ already holds female1.msd, which the config flags as a file it would overwrite.
        assertTrue(config.wouldOverwriteRawDepthFiles());
        assertEquals(List.of(), run(config));
        MsBamBinGroups binGroups = MsBamTestData.readReference(dir.resolve("reused.msr"), new MsBamConfig[1]);
        // Groups for both male Y and female X come from the two reused depth files.
        assertFalse(binGroups.ofChromosome(MsBamGenderedChrom.MALE_Y).isEmpty());
        assertFalse(binGroups.ofChromosome(MsBamGenderedChrom.FEMALE_X).isEmpty());

        // Raw depth files alone, with no BAM at all.
        model = windowModel(dir.resolve("depthOnly.msr"));
        // Only depth files are listed, so there is no BAM at all to count.
        model.getRawDepthInputFilesParam().getModel().addElement(outDir.resolve("female1.msd").toFile());
        model.getRawDepthInputFilesParam().getModel().addElement(outDir.resolve("male.msd").toFile());
        assertEquals(List.of(), run(model.toConfig()));
        assertTrue(Files.exists(dir.resolve("depthOnly.msr")));
    }

    @Test
    void customBinnableRegionsPassOnParserWarnings() throws Exception {
        // Two chr1 regions overlap between 40000 and 50000, "2" has no chr prefix, and chr9 is
        // also listed.
        Path bed = Files.write(dir.resolve("regions.bed"), List.of(
                "chr1\t0\t50000", "chr1\t40000\t90000", "2\t100000\t200000",
                "chr9\t0\t1000", "chrX\t0\t100000", "chrY\t0\t60000"));
        Path outDir = Files.createDirectory(dir.resolve("bed"));
        MsBamRefParamModel model = windowModel(dir.resolve("bed.msr"), female1, male);
        model.getBinnableRegionsParam().getModel()
                .setSelectedItem(MsBamRefParamModel.BinnableRegionsOption.CUSTOM_MASKING);
        setText(model.getRegionsFileParam(), bed.toString());
        setText(model.getRawDepthOutDirParam(), outDir.toString());
        MsBamConfig config = model.toConfig();
        assertEquals(bed, config.getBinnableRegionsFile());
        // The three parser warnings are returned as the run's warning list, one of each kind, in
        // this order.
        assertEquals(List.of(
                "binnable-regions: unrecognized chromosome",
                "binnable-regions: region clipped to chromosome bounds",
                "binnable-regions: overlapping regions merged"), run(config));
        MsBamBinGroups binGroups = MsBamTestData.readReference(dir.resolve("bed.msr"), new MsBamConfig[1]);
        for (MsBamBinGroup group : binGroups.ofChromosome("chr1")) {
            // chr1 groups stay inside the merged region, which ends at 90000.
            assertTrue(group.getEnd() <= 90000, "chr1 group end " + group.getEnd());
        }
        for (MsBamBinGroup group : binGroups.ofChromosome("chr2")) {
            // chr2 groups start after 100000, so the "2" line was applied to chr2.
            assertTrue(group.getStart() > 100000, "chr2 group start " + group.getStart());
        }
    }

    @Test
    void cramIsCountedAgainstReferenceNamedInHeader() throws Exception {
        Path fasta = MsBamTestData.writeCramReference("tiny_ref.fa");
        Path cramDir = Files.createDirectory(dir.resolve("cram"));
        // A CRAM encoded against the FASTA just written, with the same sample content as
        // female1.bam.
        Path cram = MsBamTestData.writeSample(cramDir.resolve("female1.cram"), false, 35, fasta);
        Path bamOut = Files.createDirectory(dir.resolve("bamcount"));
        MsBamRefParamModel model = windowModel(dir.resolve("cram.msr"), cram, male);
        setText(model.getRawDepthOutDirParam(), cramDir.toString());
        assertEquals(List.of(), run(model.toConfig()));

        // The BAM is counted into its own directory, because both inputs produce a file named
        // female1.msd.
        MsBamRefParamModel bamModel = windowModel(dir.resolve("bam.msr"), female1);
        setText(bamModel.getRawDepthOutDirParam(), bamOut.toString());
        run(bamModel.toConfig());
        MsBamConfig config = model.toConfig();
        MsBamChromosome[] chromosomes = MsBamTestData.organism().chromosomes();
        MsBamRawDepthSparse fromCram = MsBamRawDepthSparse.fromRawDepthFile(config, chromosomes,
                cramDir.resolve("female1.msd"));
        MsBamRawDepthSparse fromBam = MsBamRawDepthSparse.fromRawDepthFile(config, chromosomes,
                bamOut.resolve("female1.msd"));
        assertEquals(fromBam.getTotalNucleotides(), fromCram.getTotalNucleotides());
        assertTrue(fromCram.getTotalNucleotides() > 0);
        // Per-chromosome depth arrays must match exactly, not just the totals.
        for (String chrom : MsBamTestData.CHROMOSOMES.keySet()) {
            assertTrue(java.util.Arrays.equals(fromBam.get(chrom), fromCram.get(chrom)), chrom);
        }

        Files.delete(fasta);
        Path unreadable = MsBamTestData.writeSample(cramDir.resolve("other.cram"), false, 35,
                MsBamTestData.writeCramReference("missing_ref.fa"));
        // The reference named in other.cram's header is removed from the build's CRAM_Reference
        // directory, so counting cannot find it.
        Files.delete(MsBamTestData.BUILD_DIR.resolve("CRAM_Reference/missing_ref.fa"));
        MsBamCompletionException e = assertThrows(MsBamCompletionException.class,
                () -> run(windowModel(dir.resolve("none.msr"), unreadable).toConfig()));
        assertTrue(e.getMessage().startsWith("Missing CRAM reference sequences (missing_ref.fa)"), e.getMessage());

        // The extra null argument writes a CRAM whose reference sequences carry no UR tag.
        Path noUri = MsBamTestData.writeSample(cramDir.resolve("nouri.cram"), false, 35,
                MsBamTestData.writeCramReference("nouri_ref.fa"), null);
        e = assertThrows(MsBamCompletionException.class,
                () -> run(windowModel(dir.resolve("nouri.msr"), noUri).toConfig()));
        assertEquals("CRAM reference sequences must have a URI (UR tag)", e.getMessage());
    }

    @Test
    void qcExclusionDropsFailingFilesAndStopsWhenAllFail() throws Exception {
        Path qcDir = Files.createDirectory(dir.resolve("qc"));
        // Written with 10 instead of 35; QC reports every base of this sample below Q30.
        Path lowQuality = MsBamTestData.writeSample(qcDir.resolve("lowq.bam"), false, 10, null);
        MsBamRefParamModel model = windowModel(dir.resolve("qc.msr"), female1, lowQuality, male);
        setText(model.getRawDepthOutDirParam(), qcDir.toString());
        MsBamConfig config = model.toConfig();
        // The returned warnings name the excluded file and the failed threshold.
        assertEquals(List.of("Excluded lowq.bam based on QC:",
                "  100.0% of bases were below Q30 exceeding 20.0% threshold"), run(config));
        // The run removes the excluded BAM from the config's own input list.
        assertEquals(List.of(female1, male), config.getBamInputFiles());

        MsBamRefParamModel allBad = windowModel(dir.resolve("allbad.msr"), lowQuality);
        setText(allBad.getRawDepthOutDirParam(), qcDir.toString());
        // When every input fails QC, the run throws instead of writing a reference.
        MsBamCompletionException e = assertThrows(MsBamCompletionException.class, () -> run(allBad.toConfig()));
        assertEquals("Unable to create reference because all BAM/depth files failed QC", e.getMessage());
        // The details hold the same exclusion lines joined by a newline.
        assertEquals("Excluded lowq.bam based on QC:\n"
                + "  100.0% of bases were below Q30 exceeding 20.0% threshold", e.getDetails());
        assertFalse(Files.exists(dir.resolve("allbad.msr")));
    }

    private static List<String> genderLines(Path msd) throws Exception {
        // Copied into a new list, so removeIf works on a list this method owns; only the Gender=
        // lines are kept.
        List<String> lines = new ArrayList<>(MsBamFileUtil.headerLinesFromFile(msd));
        lines.removeIf(line -> !line.startsWith("Gender="));
        return lines;
    }
}
