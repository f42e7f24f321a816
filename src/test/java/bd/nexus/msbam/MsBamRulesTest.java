/*
 * JUnit tests that pin down behaviour across the MsBam pipeline. They cover config lines (round
 * trip, defaults and error text), validation, PAR-region parsing, reading raw-depth files, GC
 * content per bin, how stringent read checks are counted, and how the Swing run button tracks
 * input validity. Files go into a per-test temporary directory. The UI test also needs the small
 * genome build that MsBamTestData writes to disk.
 */
package bd.nexus.msbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsBamRulesTest {

    /**
     * JUnit injects a fresh temporary directory for each test, so files created in one test never
     * reach another.
     */
    @TempDir
    Path dir;

    @Test
    void configLinesRoundTripAndErrors() {
        // Lines are in the order toLines emits them, because the round trip compares the lists in
        // order, not as sets.
        List<String> lines = List.of("bamReferenceOutputFile=/refs/a.msr", "genomeSpecies=Human",
                "genomeBuild=NCBI Build 37", "bamInputFile=/bams/s1.bam", "rawDepthFile=/depth/s1.msd",
                "minimumBinWidth=200", "targetNucsPerBin=60000.0", "allowBinGroupOverlap=true",
                "sysCorrParam=GC1X", "stringentReadCheck=IMPROPER", "builderBuildNumber=7");
        MsBamConfig config = MsBamConfig.fromLines(lines);
        assertEquals(lines, config.toLines());
        assertTrue(config.getAllowBinGroupOverlap());

        // Comment lines and <DEFAULTS> values are accepted. Gender and bamQcBaseqLt30 parse
        // without error but never reach toLines. The default sysCorrParam expands to GCPROBE,
        // GC50KB, GC1X, while stringentReadCheck defaults to an empty list.
        MsBamConfig defaults = MsBamConfig.fromLines(List.of("# comment", "sysCorrParam=<DEFAULTS>",
                "stringentReadCheck=<DEFAULTS>", "Gender=MALE", "bamQcBaseqLt30=1/2"));
        assertEquals(MsBamConfig.DEFAULT_SYS_CORR_PARAMS, defaults.getSysCorrParams());
        assertEquals(List.of(), defaults.getStringentReadChecks());
        assertEquals(List.of("sysCorrParam=GCPROBE", "sysCorrParam=GC50KB", "sysCorrParam=GC1X"),
                defaults.toLines());

        // An unknown key, an unknown enum value and spaces around '=' each throw
        // MsBamCompletionException, with the offending text in parentheses.
        assertEquals("MsBamConfig: unrecognized key (bamFile)", assertThrows(MsBamCompletionException.class,
                () -> MsBamConfig.fromLines(List.of("bamFile=/x.bam"))).getMessage());
        assertEquals("MsBamConfig: unrecognized sysCorrParam (GC2X)", assertThrows(MsBamCompletionException.class,
                () -> MsBamConfig.fromLines(List.of("sysCorrParam=GC2X"))).getMessage());
        assertEquals("MsBamConfig: unable to parse (minimumBinWidth = 100)",
                assertThrows(MsBamCompletionException.class,
                        () -> MsBamConfig.fromLines(List.of("minimumBinWidth = 100"))).getMessage());
    }

    @Test
    void validateAndDefaults() throws Exception {
        // The regions path names a file that does not exist yet. So validate reports the missing
        // output name first, then the missing regions file, and returns null only once both are
        // fixed.
        MsBamConfig config = MsBamConfig.fromLines(List.of("binnableRegionsFile=" + dir.resolve("none.bed")));
        config.setUndefinedValuesToDefaults();
        assertEquals("Must specify name of BAM reference to be created.", config.validate());
        assertEquals(MsBamConfig.DEFAULT_GENOME_BUILD, config.getGenomeBuild());
        config.setBamReferenceOutputFile(dir.resolve("a.msr"));
        assertEquals("Unable to find binnable-regions file (" + dir.resolve("none.bed") + ")", config.validate());
        config.setBinnableRegionsFile(Files.createFile(dir.resolve("none.bed")));
        assertNull(config.validate());
    }

    @Test
    void parRegionsParseInOrderAndRejectOverlap() {
        // Regions arrive out of order and are sorted per chromosome, so start1/end1 is the lower
        // pair. Map keys keep the name as written ("chrX", "Y").
        HashMap<String, MsBamChromPar> pars = MsBamChromPar.loadParRegions(List.of(
                "chrX:154931044-155260560", "chrX:60001-2699520", "Y:10001-2649520", "Y:59034050-59363566"));
        MsBamChromPar x = pars.get("chrX");
        assertEquals(List.of(60001, 2699520, 154931044, 155260560),
                List.of(x.getStart1(), x.getEnd1(), x.getStart2(), x.getEnd2()));
        assertEquals(10001, pars.get("Y").getStart1());

        // 1-100 and 100-200 share base 100, so the ranges count as overlapping. A lone region and
        // a line on chr1 are rejected with their own messages.
        assertEquals("Unexpected PAR region overlap (1-100 100-200)", assertThrows(MsBamCompletionException.class,
                () -> MsBamChromPar.loadParRegions(List.of("chrX:1-100", "chrX:100-200"))).getMessage());
        assertEquals("Expected 2 PAR regions for each chromosome (chrY)", assertThrows(MsBamCompletionException.class,
                () -> MsBamChromPar.loadParRegions(List.of("chrY:1-100"))).getMessage());
        assertEquals("Unable to parse PAR line (chr1:1-100)", assertThrows(MsBamCompletionException.class,
                () -> MsBamChromPar.loadParRegions(List.of("chr1:1-100"))).getMessage());
    }

    @Test
    void rawDepthRecordWithNoBinsIsPassedOver() throws Exception {
        MsBamConfig master = MsBamConfig.fromLines(List.of("sysCorrParam=GC1X"));
        master.setUndefinedValuesToDefaults();
        // Each depth file starts with the magic line plus the master config lines, which
        // readAndCheckHeader then compares against master.
        ArrayList<String> headerLines = new ArrayList<>(List.of("#MdBam-RawDepth-0.1"));
        headerLines.addAll(master.toLines());
        // The same counts on chromosome 1, the first file after a record of chromosome 0 with no bins.
        ArrayList<Path> depthFiles = new ArrayList<>();
        // The second array is the first without its leading two ints, so each file should yield
        // the same count at each start.
        for (int[] ints : new int[][] {{0, 0, 1, 4, 101, 7, 201, 3}, {1, 4, 101, 7, 201, 3}}) {
            Path depthFile = dir.resolve("depth" + depthFiles.size() + ".msd");
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(depthFile))) {
                out.write(MsBamFileUtil.headerLinesToByteBuffer(headerLines).array());
                out.writeLong(1000);
                for (int value : ints) {
                    out.writeInt(value);
                }
            }
            depthFiles.add(depthFile);
        }
        try (MsBamRawBinColumns columns = MsBamRawBinColumns.open(depthFiles)) {
            columns.readAndCheckHeader(master);
            // The calls run in this order: header check, then totals and normalisation, then
            // per-bin columns.
            columns.readTotalNucsAndCalcNormDivs(1e6, 100);
            for (int start : new int[] {101, 201}) {
                double[] counts = columns.readColumns(EnumSet.of(MsBamGender.BOTH), 1, start)
                        .get(MsBamGender.BOTH).counts;
                // counts is indexed by file. Equal values show that the zero-bin record in file 0
                // was skipped without shifting later values.
                assertTrue(counts[1] > 0);
                assertEquals(counts[1], counts[0], 1e-12);
            }
        }
    }

    @Test
    void gcContentIsOfKnownBasesUntilFortyPercentN() {
        // As MsBamSysCorrParams does for each bin group: counts are added, then done() sets them.
        MsBamBinGroup binGroup = new MsBamBinGroup(0, 1, 1, new int[] {1}, new int[] {100});
        MsBamSysCorrGcBin gcBin = new MsBamSysCorrGcBin(binGroup, 0, MsBamConfig.SysCorrParam.GCPROBE, 1000);
        // Read as GC count then N count over the 100-base bin: 35 GC over 100 - 30 = 70 known
        // bases gives 0.5. In the second case 40 Ns reach 40% of the bin, so the value is NaN.
        gcBin.add(35, 30);
        gcBin.done();
        assertEquals(0.5, binGroup.getSysCorrParams()[0], 1e-12);
        gcBin = new MsBamSysCorrGcBin(binGroup, 0, MsBamConfig.SysCorrParam.GCPROBE, 1000);
        gcBin.add(30, 40);
        gcBin.done();
        assertTrue(Double.isNaN(binGroup.getSysCorrParams()[0]));
    }

    @Test
    void readFailingBothStringentChecksIsOneNonusableRead() {
        // Both checks are enabled. The read is paired without the proper-pair flag and is
        // soft-clipped (10S), so it fails both checks yet counts once.
        MsBamReadStats readStats = new MsBamReadStats(new ArrayList<>(List.of(
                MsBamConfig.StringentReadCheck.IMPROPER, MsBamConfig.StringentReadCheck.CLIPPED)));
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 1000));
        SAMRecord read = new SAMRecord(header);
        read.setReferenceIndex(0);
        read.setReadPairedFlag(true);
        read.setAlignmentStart(100);
        read.setCigarString("10S90M");
        // This sets the denominator of the expected "1/1".
        readStats.incrementTotalReads();
        assertFalse(readStats.isRecordValid(read, 0));
        ArrayList<String> lines = new ArrayList<>();
        readStats.getBamQcStats().toLines(lines);
        assertTrue(lines.contains(MsBamQcStats.BAM_QC_NONUSABLE_READS + "=1/1"), lines.toString());
    }

    @Test
    void runButtonFollowsInputValidity() throws Exception {
        // The build must be on disk before loadFromFileSystem scans for it.
        MsBamTestData.ensureGenomeBuild();
        MsBamRefGenomeBuilds genomeBuilds = new MsBamRefGenomeBuilds();
        genomeBuilds.loadFromFileSystem();
        MsBamRefParamModel paramModel = new MsBamRefParamModel(genomeBuilds);
        MsBamRefController controller = new MsBamRefController(paramModel);
        MsBamRefViewPanel viewPanel = new MsBamRefViewPanel(paramModel, controller);
        List<Component> components = new ArrayList<>();
        collect(viewPanel, components);
        // The button is found by its label among every nested component that collect gathered.
        JButton runButton = (JButton) components.stream().filter(c -> c instanceof JButton
                && "Create Multi-Depth Reference".equals(((JButton) c).getText())).findFirst().get();
        // With no inputs, the button stays disabled both before and after the controller gets the
        // view.
        assertFalse(runButton.isEnabled());
        controller.setViewPanel(viewPanel);
        assertFalse(runButton.isEnabled());

        Path bam = Files.createFile(dir.resolve("s.bam"));
        // Adding a file to the list model re-runs validation at once, with no explicit call.
        paramModel.getBamInputFilesParam().getModel().addElement(bam.toFile());
        assertTrue(runButton.isEnabled());

        JTextField binWidthField = (JTextField) components.stream().filter(c -> c instanceof JTextField
                && ((JTextField) c).getDocument() == paramModel.getMinimumBinWidthParam().getModel())
                .findFirst().get();
        // A width of 0 is invalid: the button is disabled and the field turns yellow. Setting 100
        // restores white and enables the button.
        binWidthField.setText("0");
        assertFalse(runButton.isEnabled());
        assertEquals(Color.YELLOW, binWidthField.getBackground());
        binWidthField.setText("100");
        assertTrue(runButton.isEnabled());
        assertEquals(Color.WHITE, binWidthField.getBackground());

        // Custom regions need a readable file; choosing them shows the regions-file panel.
        @SuppressWarnings("unchecked")
        JComboBox<Object> regionsBox = (JComboBox<Object>) components.stream().filter(c -> c instanceof JComboBox
                && ((JComboBox<?>) c).getModel() == paramModel.getBinnableRegionsParam().getModel())
                .findFirst().get();
        // Custom masking without a regions file disables the button until a real file path is
        // entered.
        regionsBox.setSelectedItem(MsBamRefParamModel.BinnableRegionsOption.CUSTOM_MASKING);
        assertFalse(runButton.isEnabled());
        MsBamPipelineTest.setText(paramModel.getRegionsFileParam(),
                Files.createFile(dir.resolve("r.bed")).toString());
        assertTrue(runButton.isEnabled());

        // With the BAM gone and a raw-depth file that was never created, the inputs no longer
        // validate.
        Files.delete(bam);
        paramModel.getRawDepthInputFilesParam().getModel().addElement(dir.resolve("old.msd").toFile());
        assertFalse(runButton.isEnabled());
    }

    /**
     * Depth-first, parent before children, so every descendant of the panel is included.
     */
    private static void collect(Container container, List<Component> components) {
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container) {
                collect((Container) component, components);
            }
        }
    }
}
