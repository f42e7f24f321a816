/*
 * Checks validation and parsing rules on their own, without running a pipeline. It covers
 * output-path validity together with listener notifications. It also covers each header error
 * FinalReportParser raises and how it skips probe lines that are too short.
 */
package bd.nexus.methcn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bd.nexus.common.RefCompletionException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RefRulesTest {

    @TempDir
    Path dir;

    @Test
    void outputPathValidity() throws Exception {
        PlainDocument refOut = new PlainDocument();
        RefParamValidator validator = new RefParamValidator(refOut, new FileSampleTable.Model(),
                new DefaultComboBoxModel<>());
        // A one-element array, so the lambda can count notifications.
        int[] notified = {0};
        validator.addListener(() -> notified[0]++);
        // A directory named existing.mrf, so typing "existing" resolves to a directory and is
        // rejected.
        Files.createDirectory(dir.resolve("existing.mrf"));
        String[][] cases = {
                {"   ", "false"},
                {dir.resolve("existing").toString(), "false"},   // ".mrf" is added: a directory
                {dir.resolve("missing/ref").toString(), "false"},
                {dir.resolve("new").toString(), "true"},
        };
        for (String[] c : cases) {
            // Clearing an empty document fires nothing, so the first case adds one change and each
            // later case adds two: 4 + 3 = 7 notifications.
            refOut.remove(0, refOut.getLength());
            refOut.insertString(0, c[0], null);
            // Blank text, a directory, and a missing parent directory are invalid; a new name in
            // an existing directory is valid.
            assertEquals(Boolean.parseBoolean(c[1]), validator.isRefOutValid(), c[0]);
        }
        assertEquals(2 * cases.length - 1, notified[0]);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "''|Final Report file is empty.",
            "[Header]\\nTargetID\\tCHR\\tS.Intensity|Unable to find start of Sample Methylation Profile.",
            "[Sample Methylation Profile]|Sample Methylation Profile is empty (not even column headers).",
            "[Sample Methylation Profile]\\n\\nTargetID\\tCHR\\tS.Intensity|Methylation profile header line is empty.",
            "[Sample Methylation Profile]\\nCHR\\tS.Intensity|No \"TargetID\" column found in Final Report file (CHR\tS.Intensity)",
            "[Sample Methylation Profile]\\nTargetID\\tS.Intensity|No \"CHR\" column found in Final Report file (TargetID\tS.Intensity)",
            "[Sample Methylation Profile]\\nTargetID\\tCHR|No \"*.Intensity\" columns found in Final Report file (TargetID\tCHR)",
            "[Sample Methylation Profile]\\nTargetID\\tCHR\\tCHR\\tS.Intensity|Multiple \"CHR\" column headers (TargetID\tCHR\tCHR\tS.Intensity)",
            "[Sample Methylation Profile]\\nTargetID\\tCHR\\tS.Intensity\\tS.Intensity|Multiple \"S.Intensity\" column headers (TargetID\tCHR\tS.Intensity\tS.Intensity)",
    })
    void finalReportParserRejectsNonReports(String content, String message) throws Exception {
        // The CSV values carry literal backslash-n and backslash-t, which are turned into real
        // newlines and tabs. The expected messages end with the header line as written in the
        // file.
        Path file = Files.writeString(dir.resolve("report.txt"),
                content.replace("\\n", "\n").replace("\\t", "\t"));
        RefCompletionException e = assertThrows(RefCompletionException.class,
                () -> new FinalReportParser().parseHeaderOnly(file));
        assertEquals(message, e.getMessage());
    }

    @Test
    void finalReportParserSkipsShortProbeLines() throws Exception {
        // cg2 has one intensity for two samples, so it is too short.
        Path file = Files.write(dir.resolve("short.txt"), List.of("[Sample Methylation Profile]",
                "TargetID\tCHR\tS1.Intensity\tS2.Intensity", "cg1\t1\t10\t20", "cg2\t1\t10", "cg3\tX\t5\t6"));
        // Unlike parseHeaderOnly, parseAll also reads the probe lines.
        FinalReport report = new FinalReportParser().parseAll(file);
        assertEquals(List.of("S1", "S2"), report.getSampleNames());
        assertEquals(2, report.getProbes().size());
        // The skipped cg2 leaves cg3 as the second probe; index 1 of its intensities is S2's
        // value, 6.0.
        assertEquals("cg3", report.getProbes().get(1).getTargetId());
        assertEquals(6.0, report.getProbes().get(1).getIntensities()[1]);
    }
}
