/*
 * Builds the Swing form for making a methylation reference file. It has an output-file chooser, a
 * genome build picker, a table of input files and their samples, a run button, and a progress bar
 * that starts hidden. Three models are made once: the output path document, the file-sample table
 * model and the genome build combo model. They are shared by RefParamValidator, whose listeners
 * switch each section's valid or invalid display, and by RefParamModel, which is handed to the run
 * action. Each builder adds its editable controls to disableWhenRunning, and sample rows come from
 * parsing only the header of each chosen file.
 */
package bd.nexus.methcn;

import bd.nexus.common.FilePanel;
import bd.nexus.common.RefConstants;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

class RefUiPanel extends JPanel
{
    private static final String REF_OUT_TITLE =
            "Reference Output File";

    private static final String REF_OUT_TOOLTIP =
            "Location to save reference output file";

    private static final String REF_OUT_DESCRIPTION =
            "Methylation Reference File (.mrf)";

    private static final FileFilter REF_OUT_FILE_FILTER =
            new FileNameExtensionFilter(REF_OUT_DESCRIPTION, RefFile.EXTENSION);

    private static final String REF_OUT_CLEAR_VALUE = "";

    private static final String SAMPLE_TITLE =
            "Sample Input Files";

    /**
     * A single chooser serves both the output-file panel and the sample panel, so its current
     * directory carries over between them.
     */
    private final JFileChooser fileChooser;

    /**
     * Filled by the make methods during construction and read by disableBeforeRun.
     */
    private final ArrayList<JComponent> disableWhenRunning;

    RefUiPanel(GenomeBuild[] availableBuilds) {
        // One growing column and five rows, matching the five add calls in initComponents. The
        // third row holds the sample table and takes the extra height.
        super(new MigLayout("", "[grow]", "[][][grow][][]"));
        fileChooser = new JFileChooser();
        // Both fields must be set before initComponents, because the panel builders use the
        // chooser and add to this list.
        disableWhenRunning = new ArrayList<>();
        initComponents(availableBuilds);
    }

    private void initComponents(GenomeBuild[] availableBuilds) {
        Document refOutModel = new PlainDocument();
        FileSampleTable.Model inFileSampleModel = new FileSampleTable.Model();
        ComboBoxModel<GenomeBuild> genomeBuildModel =
                new DefaultComboBoxModel<>(availableBuilds);
        // The same three model objects go to both the validator and RefParamModel, so both hold
        // exactly what the controls edit.
        RefParamValidator paramValidator =
                new RefParamValidator(refOutModel, inFileSampleModel, genomeBuildModel);
        FilePanel filePanel = makeRefOutFilePanel(refOutModel, paramValidator);
        add(filePanel, "growx, wrap");
        JPanel genomePanel = makeGenomePanel(genomeBuildModel, paramValidator);
        add(genomePanel, "growx, wrap");
        FileSamplePanel samplePanel = makeFileSamplePanel(inFileSampleModel, paramValidator);
        add(samplePanel, "grow, wrap");
        JProgressBar progressBar = makeProgressBar();
        // The monitor wraps the still-hidden bar; the bar itself is added below the footer, as the
        // last row.
        RefPipelineProgressMonitor progressMonitor = new RefPipelineProgressMonitor(progressBar);
        RefParamModel paramModel =
                new RefParamModel(refOutModel, inFileSampleModel, genomeBuildModel);
        JPanel footerPanel = makeFooterPanel(paramModel, paramValidator, progressMonitor);
        add(footerPanel, "grow, wrap");
        // hidemode 2 lets the bar take no space while it is invisible.
        add(progressBar, "hidemode 2, grow, wrap");
        setPreferredSize(new Dimension(500, 450));
    }

    /**
     * Returns only the components that were enabled beforehand. A caller that re-enables this list
     * therefore leaves already-disabled controls as they were.
     */
    List<JComponent> disableBeforeRun() {
        List<JComponent> enableAfterRun = new ArrayList<>();
        for (JComponent component : disableWhenRunning) {
            if (component.isEnabled()) {
                enableAfterRun.add(component);
                component.setEnabled(false);
            }
        }
        return enableAfterRun;
    }

    private FilePanel makeRefOutFilePanel(Document textFieldModel, RefParamValidator paramValidator) {
        FilePanel filePanel = new FilePanel(fileChooser);
        filePanel.setBorderTitle(REF_OUT_TITLE);
        filePanel.setToolTipText(REF_OUT_TOOLTIP);
        filePanel.setSelectBehavior(JFileChooser.FILES_ONLY, REF_OUT_FILE_FILTER,
                true);
        filePanel.setClearBehavior(REF_OUT_CLEAR_VALUE);
        filePanel.setModel(textFieldModel);
        // Sets the initial state once; after that the listener refreshes it each time the
        // validator notifies its listeners.
        filePanel.setValid(paramValidator.isRefOutValid());
        paramValidator.addListener(() -> filePanel.setValid(paramValidator.isRefOutValid()));
        disableWhenRunning.addAll(filePanel.getDisableWhenRunning());
        return filePanel;
    }

    private JPanel makeGenomePanel(ComboBoxModel<GenomeBuild> genomeBuildModel,
                                   RefParamValidator paramValidator) {
        JPanel genomePanel = new JPanel(new MigLayout("", "[]", "[]"));
        genomePanel.setBorder(BorderFactory.createTitledBorder(""));
        // Validity is checked only once here, with no listener, so this panel's content is fixed
        // at construction. When it is invalid no combo box exists, and nothing is added to
        // disableWhenRunning.
        if (paramValidator.isGenomeBuildValid()) {
            JComboBox<GenomeBuild> genomeBuildComboBox = new JComboBox<>(genomeBuildModel);
            genomePanel.add(new JLabel("Genome Build:"));
            genomePanel.add(genomeBuildComboBox);
            disableWhenRunning.add(genomeBuildComboBox);
        } else {
            genomePanel.add(new JLabel("Valid genome build is not available."));
            genomePanel.setBackground(RefConstants.INVALID_INPUT_COLOR);
        }
        return genomePanel;
    }

    private FileSamplePanel makeFileSamplePanel(FileSampleTable.Model tableModel,
                                                RefParamValidator paramValidator) {
        // parseFileHeaders is the callback that turns chosen files into table rows.
        FileSamplePanel fileSamplePanel = new FileSamplePanel(SAMPLE_TITLE, tableModel, fileChooser,
                this::parseFileHeaders);
        // Same pattern as the output panel: an initial validity state, then a listener to keep it
        // current.
        fileSamplePanel.setValid(paramValidator.areInFileSamplesValid());
        paramValidator.addListener(() -> fileSamplePanel.setValid(
                paramValidator.areInFileSamplesValid()));
        disableWhenRunning.addAll(fileSamplePanel.getDisableWhenRunning());
        return fileSamplePanel;
    }

    private JProgressBar makeProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // Hidden at first; the hidemode constraint on its row keeps the empty slot from taking
        // space.
        progressBar.setVisible(false);
        return progressBar;
    }

    private JPanel makeFooterPanel(RefParamModel paramModel, RefParamValidator paramValidator,
                                   RefPipelineProgressMonitor progressMonitor) {
        JPanel footerPanel = new JPanel(new MigLayout("hidemode 1", "[grow]", "[][]"));
        footerPanel.setBorder(BorderFactory.createTitledBorder(""));
        RefPipelineRunAction runPipelineAction =
                new RefPipelineRunAction(paramModel, paramValidator, progressMonitor, this);
        footerPanel.add(new JButton(runPipelineAction), "center, wrap");
        return footerPanel;
    }

    /**
     * Each file yields one row per sample name in its header, and all of those rows share the
     * file's path. For example, a file listing three samples adds three rows. An empty array gives
     * an empty list, and one parser instance is reused for every file.
     */
    private List<FileSampleTable.Row> parseFileHeaders(File[] files) {
        ArrayList<FileSampleTable.Row> tableRows = new ArrayList<>();
        FinalReportParser finalReportParser = new FinalReportParser();
        for (File file : files) {
            Path filePath = file.toPath();
            // Only the header is parsed, so the report body is not read when files are selected.
            FinalReport finalReport = finalReportParser.parseHeaderOnly(filePath);
            for (String sampleName : finalReport.getSampleNames()) {
                tableRows.add(new FileSampleTable.Row(filePath, sampleName));
            }
        }
        return tableRows;
    }

}
