/*
 * Runs MsBamCommandLine as a separate Java process to check its exit codes and console messages.
 * It uses config files written the way the tool reads them: key=value lines, with "#" comments and
 * repeated keys for each input. One test also calls MsBamFileUtil.main inside this JVM with
 * System.out captured, and checks both the printed header and the file it writes.
 */
package bd.nexus.msbam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsBamCommandLineTest {

    @TempDir
    Path dir;

    /**
     * Combined stdout and stderr of the most recent process run.
     */
    private String output;

    /** Runs the command line in its own JVM from the test working directory; returns the exit code. */
    private int runCommandLine(String... args) throws Exception {
        // Uses the running JVM's java executable and classpath, so the child process sees the same
        // compiled classes.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MsBamCommandLine.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout puts error messages in the same captured text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full output pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * Each call rewrites config.txt, replacing any earlier content, with a comment line, the
     * species and build first, then the given lines.
     */
    private Path config(String... lines) throws Exception {
        List<String> all = new ArrayList<>(List.of("# test config", "genomeSpecies=" + MsBamTestData.SPECIES,
                "genomeBuild=" + MsBamTestData.BUILD));
        all.addAll(List.of(lines));
        return Files.write(dir.resolve("config.txt"), all);
    }

    @Test
    void buildsReferenceFromConfigFile() throws Exception {
        Path female = MsBamTestData.writeSample(dir.resolve("f.bam"), false, 35, null);
        Path male = MsBamTestData.writeSample(dir.resolve("m.bam"), true, 35, null);
        Path ref = dir.resolve("cli.msr");
        // Each bamInputFile is followed by its rawDepthFile, pairing f.bam with f.msd and m.bam
        // with m.msd.
        Path config = config("bamReferenceOutputFile=" + ref,
                "bamInputFile=" + female, "rawDepthFile=" + dir.resolve("f.msd"),
                "bamInputFile=" + male, "rawDepthFile=" + dir.resolve("m.msd"),
                "sysCorrParam=<DEFAULTS>");
        assertEquals(0, runCommandLine(config.toString()), output);
        // minimumBinWidth is absent from the config, so the tool reports its default.
        assertTrue(output.contains("Setting 'minimumBinWidth' to default value (100)"), output);
        assertTrue(output.contains("Successfully created pooled reference '" + ref + "'"), output);
        assertTrue(Files.exists(dir.resolve("f.msd")) && Files.exists(dir.resolve("m.msd")));
        MsBamConfig[] written = new MsBamConfig[1];
        MsBamTestData.readReference(ref, written);
        assertEquals(List.of(female, male), written[0].getBamInputFiles());
        // <DEFAULTS> expands to these three correction parameters, in this order.
        assertEquals(List.of(MsBamConfig.SysCorrParam.GCPROBE, MsBamConfig.SysCorrParam.GC50KB,
                MsBamConfig.SysCorrParam.GC1X), written[0].getSysCorrParams());
    }

    @Test
    void exitCodesForUsageInvalidConfigAndExpectedFailure() throws Exception {
        // Exit 1 with no arguments: only the usage line is printed.
        assertEquals(1, runCommandLine());
        assertTrue(output.contains("Usage: $ java MsBamCommandLine config.txt"), output);

        // Exit 2 for a config that parses but fails validation, here for lacking an output
        // reference.
        assertEquals(2, runCommandLine(config("sysCorrParam=GC1X").toString()));
        assertTrue(output.contains("Invalid config file: Must specify name of BAM reference to be created."), output);

        Path bam = MsBamTestData.writeSample(dir.resolve("s1.bam"), false, 35, null);
        // s1.bam is paired with s2.msd, so the names disagree.
        Path mismatched = config("bamReferenceOutputFile=" + dir.resolve("x.msr"),
                "bamInputFile=" + bam, "rawDepthFile=" + dir.resolve("s2.msd"), "sysCorrParam=GC1X");
        // Exit 3 is the build-time failure, reported with both mismatched paths.
        assertEquals(3, runCommandLine(mismatched.toString()));
        assertTrue(output.contains("Unable to build reference: BAM/CRAM to raw-depth file name mismatch ("
                + bam + " != " + dir.resolve("s2.msd") + ")"), output);
    }

    @Test
    void fileUtilMainRoundTripsHeaderLines() throws Exception {
        Path testFile = dir.resolve("test.bin");
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flushing UTF-8 stream, so all printed text is in the buffer when main returns.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            MsBamFileUtil.main(new String[] {testFile.toString()});
        } finally {
            // Restored in finally, so a failing main does not leave System.out redirected for
            // later tests.
            System.setOut(stdout);
        }
        assertEquals("#MdBam-RawDepth-0.0\norganism=Human\n",
                captured.toString(StandardCharsets.UTF_8));
        // The file holds the same two header lines followed by a NUL byte, which the printed
        // output does not include.
        assertEquals("#MdBam-RawDepth-0.0\norganism=Human\n\0", Files.readString(testFile));
    }
}
