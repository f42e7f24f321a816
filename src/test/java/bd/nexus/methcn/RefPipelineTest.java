/*
 * Runs the methylation reference pipeline end to end through the same Swing models the window
 * edits: an output-path document, the sample table model and a one-entry genome combo. Each test
 * writes synthetic Final Reports and adds their samples as table rows. RefParamModel then turns
 * the models into a RefConfig, and RefPipeline builds the .mrf. Tests read the file back with
 * RefFileReader in stream order (format, header, probes), or check the progress bar, cancellation
 * and error messages. JUnit makes a new instance per test, so the model fields start empty each
 * time, and @BeforeEach rewrites both reports.
 */
package bd.nexus.methcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bd.nexus.common.RefCompletionException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JProgressBar;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefPipelineTest {

    @TempDir
    Path dir;

    private Path reportA;
    private Path reportB;
    /**
     * Holds the typed output path; a test types "pooled" and gets pooled.mrf, while
     * "autosomal.mrf" stays autosomal.mrf.
     */
    private final PlainDocument refOutModel = new PlainDocument();
    private final FileSampleTable.Model sampleModel = new FileSampleTable.Model();
    /**
     * DefaultComboBoxModel selects the first array element, so a genome build is already chosen
     * without any test touching it.
     */
    private final DefaultComboBoxModel<GenomeBuild> genomeModel = new DefaultComboBoxModel<>(
            new GenomeBuild[] {new GenomeBuild(Paths.get("Human/GRCh37"), "Human", "GRCh37")});

    @BeforeEach
    void writeReports() throws Exception {
        // Fixed seeds make the intensities repeat across runs; in A only the third sample, A3, is
        // male.
        reportA = FinalReportFiles.write(dir.resolve("a.txt"), List.of("A1", "A2", "A3"),
                new boolean[] {false, false, true}, false, 1);
        // B's probe lines are written Y first. The reference still starts at chr1 probe 0, so B's
        // line order must not set the probe order.
        reportB = FinalReportFiles.write(dir.resolve("b.txt"), List.of("B1", "B2"),
                new boolean[] {false, false}, true, 2);
    }

    /** As RefUiPanel.parseFileHeaders: one row per sample of each chosen file. */
    private void addFiles(Path... files) {
        List<FileSampleTable.Row> rows = new ArrayList<>();
        for (Path file : files) {
            // Sample names come from the header alone, in column order, so file A yields rows A1,
            // A2, A3.
            for (String sample : new FinalReportParser().parseHeaderOnly(file).getSampleNames()) {
                rows.add(new FileSampleTable.Row(file, sample));
            }
        }
        sampleModel.addRows(rows);
    }

    private RefPipeline pipeline(AtomicBoolean isCancelled, JProgressBar progressBar) {
        RefConfig config = new RefParamModel(refOutModel, sampleModel, genomeModel).toPipelineConfig();
        // An empty Optional means valid; an invalid setup fails here instead of inside
        // createReference.
        assertFalse(config.validate().isPresent());
        // The pipeline reads the shared flag to decide whether to stop.
        return new RefPipeline(config, new RefPipelineProgressMonitor(progressBar), isCancelled);
    }

    @Test
    void generatesReferenceFromWindowModelsAndReadsItBack() throws Exception {
        // The validator reads the live models, so later edits to the table and document change
        // what areAllParamsValid returns.
        RefParamValidator validator = new RefParamValidator(refOutModel, sampleModel, genomeModel);
        // Rows are now 0 A1, 1 A2, 2 A3, 3 B1, 4 B2; removeRows sorts {4, 1} and removes 4 before
        // 1, so index 1 still points at A2.
        addFiles(reportA, reportB);
        // Remove Selected Files: drop A2 and B2, leaving rows A1, A3, B1.
        sampleModel.removeRows(new int[] {4, 1});
        // A later row of file A is merged into A's entry, ahead of file B.
        sampleModel.addRows(List.of(new FileSampleTable.Row(reportA, "A2")));
        // Still invalid only because no output path has been typed.
        assertFalse(validator.areAllParamsValid());
        refOutModel.insertString(0, dir.resolve("pooled").toString(), null);
        assertTrue(validator.areAllParamsValid());

        JProgressBar progressBar = new JProgressBar();
        // An empty warning list means the run completed without warnings.
        assertEquals(List.of(), pipeline(new AtomicBoolean(false), progressBar).createReference());
        assertEquals(100, progressBar.getValue());

        Path refFile = dir.resolve("pooled.mrf");
        RefFileReader reader = new RefFileReader();
        try (InputStream in = Files.newInputStream(refFile)) {
            RefFileFormat format = reader.readFileFormat(in);
            assertEquals(RefFileFormat.VERSION_1_0, format);
            RefHeader header = reader.readHeader(in, format);
            RefConfig config = header.getConfig();
            // The stored config records the resolved .mrf path, not the typed "pooled".
            assertEquals(refFile, config.getReferenceOutputFile());
            assertEquals(List.of(
                    new RefInputFile(reportA, List.of(new RefInputSample("A1"), new RefInputSample("A3"),
                            new RefInputSample("A2"))),
                    new RefInputFile(reportB, List.of(new RefInputSample("B1")))), config.getInputFiles());
            // Stats follow the input-file grouping: file A's samples in row order, then B1. A3 is
            // the one written as male.
            List<String> statsOrder = header.getStats().getSamples().stream()
                    .map(s -> s.getFileName() + ":" + s.getSampleName() + ":" + s.getEstimatedGender())
                    .collect(Collectors.toList());
            assertEquals(List.of("a.txt:A1:Female", "a.txt:A3:Male", "a.txt:A2:Female", "b.txt:B1:Female"),
                    statsOrder);
            // 24 chromosomes times 4 probes gives 96 loci.
            assertEquals(FinalReportFiles.PROBE_COUNT, header.getStats().getProbeLocusCount());

            List<RefFileProbe> probes = reader.readProbes(in, format);
            assertEquals(FinalReportFiles.PROBE_COUNT, probes.size());
            // The header's average must equal the mean of the finite per-probe standard deviations
            // only, so non-finite values are excluded from it.
            assertEquals(probes.stream().mapToDouble(RefFileProbe::getStdDev)
                    .filter(Double::isFinite).average().getAsDouble(), header.getStats().getAvgStdDev(), 1e-12);
            // The first probe is cg01000 and the last cg24003, the same order as file A.
            assertEquals(FinalReportFiles.targetId(1, 0), probes.get(0).getTargetId());
            assertEquals(FinalReportFiles.targetId(24, FinalReportFiles.PROBES_PER_CHROMOSOME - 1),
                    probes.get(probes.size() - 1).getTargetId());
            // Normalized autosome intensities sit near 1.
            assertEquals(1.0, probes.get(0).getMedian(), 0.15);
            // -1 shows the probe list is the last thing in the file.
            assertEquals(-1, in.read());
        }
    }

    @Test
    void autosomeOnlyReportsGiveFemaleSamples() throws Exception {
        Path autosomal = dir.resolve("autosomal.txt");
        // Dropping lines that start with cg23 and cg24 removes every X and Y probe while keeping
        // the header lines.
        Files.write(autosomal, Files.readAllLines(reportA).stream()
                .filter(line -> !line.startsWith("cg23") && !line.startsWith("cg24"))
                .collect(Collectors.toList()));
        addFiles(autosomal);
        refOutModel.insertString(0, dir.resolve("autosomal.mrf").toString(), null);
        assertEquals(List.of(), pipeline(new AtomicBoolean(false), new JProgressBar()).createReference());
        try (InputStream in = Files.newInputStream(dir.resolve("autosomal.mrf"))) {
            RefFileReader reader = new RefFileReader();
            RefHeader header = reader.readHeader(in, reader.readFileFormat(in));
            // With no X or Y data, every sample is estimated Female.
            assertTrue(header.getStats().getSamples().stream()
                    .allMatch(s -> s.getEstimatedGender().equals("Female")));
            // 22 autosomes times 4 probes gives 88 loci.
            assertEquals(22 * FinalReportFiles.PROBES_PER_CHROMOSOME, header.getStats().getProbeLocusCount());
        }
    }

    @Test
    void secondRunThroughOneMonitorStartsFromZero() throws Exception {
        addFiles(reportA);
        refOutModel.insertString(0, dir.resolve("twice.mrf").toString(), null);
        RefConfig config = new RefParamModel(refOutModel, sampleModel, genomeModel).toPipelineConfig();
        List<Integer> values = new ArrayList<>();
        JProgressBar progressBar = new JProgressBar();
        // Records each value change, so the list shows the order in which the bar moved.
        progressBar.addChangeListener(e -> values.add(progressBar.getValue()));
        RefPipelineProgressMonitor monitor = new RefPipelineProgressMonitor(progressBar);
        new RefPipeline(config, monitor, new AtomicBoolean(false)).createReference();
        assertEquals(100, progressBar.getValue());
        // Clearing here leaves only the second run's values in the list.
        values.clear();
        // The same monitor is reused, so this run must first pull the bar back below 100.
        new RefPipeline(config, monitor, new AtomicBoolean(false)).createReference();
        // A bar left at 100 fires no change event, so an empty list is a failure too.
        assertTrue(!values.isEmpty() && values.get(0) < 100, values.toString());
        assertEquals(100, progressBar.getValue());
    }

    @Test
    void cancelledPipelineReturnsItsMessageAndWritesNothing() throws Exception {
        addFiles(reportA);
        refOutModel.insertString(0, dir.resolve("cancelled.mrf").toString(), null);
        // The flag is already set, so the run stops before reading probes and reports that as a
        // returned message, not an exception.
        List<String> warnings = pipeline(new AtomicBoolean(true), new JProgressBar()).createReference();
        assertEquals(List.of("Reading probes: cancelled before starting."), warnings);
        // A cancelled run leaves no .mrf behind.
        assertFalse(Files.exists(dir.resolve("cancelled.mrf")));
    }

    @Test
    void probeReaderRejectsMissingSampleAndMissingTargetId() throws Exception {
        refOutModel.insertString(0, dir.resolve("bad.mrf").toString(), null);
        // B1 exists only in report B, yet validate still passes at pipeline(); the missing sample
        // is caught only when probes are read.
        sampleModel.addRows(List.of(new FileSampleTable.Row(reportA, "B1")));
        RefCompletionException e = assertThrows(RefCompletionException.class,
                () -> pipeline(new AtomicBoolean(false), new JProgressBar()).createReference());
        assertEquals("Sample (B1) not found in file (" + reportA + ")", e.getMessage());

        Path renamed = dir.resolve("renamed.txt");
        // A copy of B whose probe cg05001 is renamed, so one of its TargetIDs differs from those
        // in file A.
        Files.write(renamed, Files.readAllLines(reportB).stream()
                .map(line -> line.replace(FinalReportFiles.targetId(5, 1), "cgRENAMED"))
                .collect(Collectors.toList()));
        // Clears the single bad row before adding a valid A1 row and the renamed file's B1.
        sampleModel.removeRows(new int[] {0});
        sampleModel.addRows(List.of(new FileSampleTable.Row(reportA, "A1"),
                new FileSampleTable.Row(renamed, "B1")));
        e = assertThrows(RefCompletionException.class,
                () -> pipeline(new AtomicBoolean(false), new JProgressBar()).createReference());
        assertEquals("Missing TargetID (cgRENAMED) in FinalReport file (" + renamed + ")", e.getMessage());
        // Neither failed run left an output file.
        assertFalse(Files.exists(dir.resolve("bad.mrf")));
    }
}
