/*
 * Builds the Swing form for one run: a two-column grid of parameter widgets under an output-file
 * field, with a footer that holds a run button and a progress bar, all placed once in the
 * constructor. Each widget is bound to a model taken from the parameter model (combo box models,
 * text documents, check-box actions, file-list models), so user edits go straight into those
 * models while controller listeners are attached to react to them. Single-file fields and
 * multi-file lists are built by two inner panel classes, which share one file chooser owned by the
 * outer panel and reconfigure it before each dialog. After construction the controller can show or
 * hide the regions-file field, enable the run button and reach the progress bar.
 */
package bd.nexus.msbam;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

// This class organizes components into a panel, uses a FilePanel inner class to deal with file selection, and provides methods for "getting" and "setting" components.
class MsBamRefViewPanel extends JPanel {

    /**
     * Shared by every Browse and Add Files button; each action sets the mode and filter again
     * before showing it, and the chooser keeps its current directory from one dialog to the next.
     */
    private final JFileChooser fileChooser = new JFileChooser();
    /**
     * Held in a field, unlike the other single-file panels, so setRegionsFilePanelVisible can
     * reach the same instance after construction.
     */
    private final FilePanel regionsFilePanel;
    private final JButton runButton;
    private final JProgressBar progressBar;

    MsBamRefViewPanel(MsBamRefParamModel paramModel, MsBamRefController controller) {
        // Two growing columns; the rows hold the output-file panel, then the two column panels in
        // the growing middle row, then the footer.
        super(new MigLayout("","[grow][grow]","[][grow][]"));
        regionsFilePanel = new FilePanel();
        runButton = new JButton();
        progressBar = new JProgressBar();

        // hidemode 1 gives invisible components zero size, so hiding the regions-file panel
        // collapses its row instead of leaving a blank gap.
        JPanel leftColumnPanel = new JPanel(new MigLayout("hidemode 1","[shrink 0, left][grow]","[]push[]push[]20:push[]push[]push[]push[]10:push[]push[]20:push[]"));
        JPanel rightColumnPanel = new JPanel(new MigLayout("hidemode 1","[grow]","[grow]20[grow]"));
        JPanel footerPanel = new JPanel(new MigLayout("hidemode 1","[grow]","[][]"));

        leftColumnPanel.setBorder(BorderFactory.createEtchedBorder());
        rightColumnPanel.setBorder(BorderFactory.createEtchedBorder());
        footerPanel.setBorder(BorderFactory.createEtchedBorder());

        // Add file panels, labeled combo boxes, labeled text fields, and labeled check boxes
        addFilePanel(this, paramModel.getBamRefOutFileParam(), controller.getBamRefOutFileListener());
        {
            // The species label spans both columns and splits that cell four ways, so the species
            // label and box and the build label and box share one row, which the build box's
            // "wrap" ends.
            addLabeledComboBox(leftColumnPanel, paramModel.getGenomeSpeciesParam(), controller.getGenomeSpeciesListener(), "span 2, split 4", "");
            // The build box gets no listener; null skips the addActionListener step.
            addLabeledComboBox(leftColumnPanel, paramModel.getGenomeBuildParam(), null, "", "wrap");
        }
        addLabeledComboBox(leftColumnPanel, paramModel.getBinnableRegionsParam(), controller.getBinnableRegionsListener(), "", "wrap");
        // Passes the field instance rather than a fresh panel so its visibility can be toggled
        // later.
        addFilePanel(leftColumnPanel, paramModel.getRegionsFileParam(), controller.getRegionsFileListener(), regionsFilePanel);
        setRegionsFilePanelVisible(controller.isRegionsFileNeeded());   // Immediately set visibility
        // Each text field shares its document with the parameter, and the listener is also handed
        // the field itself.
        addLabeledTextField(leftColumnPanel, paramModel.getMinimumBinWidthParam(), controller.getMinimumBinWidthListener());
        addLabeledTextField(leftColumnPanel, paramModel.getAverageReadLengthParam(), controller.getAverageReadLengthListener());
        addLabeledTextField(leftColumnPanel, paramModel.getTargetReadsPerBinParam(), controller.getTargetReadsPerBinListener());
        addLabeledTextField(leftColumnPanel, paramModel.getMaximumNeighborBinGapParam(), controller.getMaximumNeighborBinGapListener());
        // Check boxes get no controller listener; the parameter's Action drives the box, so
        // clicking it runs that action.
        addLabeledCheckBox(leftColumnPanel, paramModel.getAllowBinGroupOverlapParam());
        addLabeledCheckBox(leftColumnPanel, paramModel.getBamQcExcludeFilesParam());
        addFilePanel(leftColumnPanel, paramModel.getRawDepthOutDirParam(), controller.getRawDepthOutDirListener());
        add(leftColumnPanel, "grow");

        // Each list panel is bound to its parameter's DefaultListModel, so files added or removed
        // here change the model directly.
        addFilesPanel(rightColumnPanel, paramModel.getBamInputFilesParam(), controller.getBamInputFilesListener());
        addFilesPanel(rightColumnPanel, paramModel.getRawDepthInputFilesParam(), controller.getRawDepthInputFilesListener());
        add(rightColumnPanel, "grow, wrap");

        // The footer also uses hidemode 1, so the progress bar takes no space while it is hidden.
        addRunButton(footerPanel, controller.getRunButtonAction());
        addProgressBar(footerPanel);
        add(footerPanel, "span 2, growx");
    }

    /**
     * Callable at any time after construction; it affects only the panel passed in at setup, not
     * other file panels.
     */
    void setRegionsFilePanelVisible(boolean isVisible) {
        regionsFilePanel.setVisible(isVisible);
        revalidate();   // Visibility does not take effect until "validated"
    }

    /**
     * Only toggles the enabled state; the button's text and behavior come from the controller's
     * run action.
     */
    void setRunButtonEnabled(boolean isEnabled) {
        this.runButton.setEnabled(isEnabled);
    }

    /**
     * The bar starts hidden with its percentage string painted, so a caller has to make it visible
     * before progress shows.
     */
    JProgressBar getProgressBar() {
        return progressBar;
    }

    // "Add" methods will be run only once (in constructor)
    private void addLabel(JPanel parentPanel, MsBamRefParam<?> param) {
        // Same as the three-argument form with empty layout constraints.
        addLabel(parentPanel, param, "");
    }

    /**
     * When the parameter has no name, nothing is added, so the next component takes this cell; a
     * tooltip is set only for a non-empty description.
     */
    private void addLabel(JPanel parentPanel, MsBamRefParam<?> param, String layoutConstraints) {
        String labelText = param.getName();
        if (labelText != null && !labelText.isEmpty()) {
            JLabel label = new JLabel(labelText);
            String toolTipText = param.getDescription();
            if (toolTipText != null && !toolTipText.isEmpty()) {
                label.setToolTipText(toolTipText);
            }
            parentPanel.add(label, layoutConstraints);
        }
    }

    /**
     * The box uses the parameter's own model, so the selection is stored there; the listener, when
     * given, receives every action event of the box.
     */
    private <T> void addLabeledComboBox(JPanel parentPanel, MsBamRefParam<ComboBoxModel<T>> param, ActionListener actionListener, String labelConstraints, String comboBoxConstraints) {
        addLabel(parentPanel, param, labelConstraints);
        JComboBox<T> comboBox = new JComboBox<>();
        comboBox.setModel(param.getModel());
        if (actionListener != null) {
            comboBox.addActionListener(actionListener);
        }
        parentPanel.add(comboBox, comboBoxConstraints);
    }

    /**
     * Setting the parameter's document on the field makes typed text land in the model; the
     * listener is registered on that same document, so it hears typing and any other change to the
     * model.
     */
    private void addLabeledTextField(JPanel parentPanel, MsBamRefParam<MsBamRefParamDocument> param, MsBamRefController.TextFieldListener textFieldListener) {
        addLabel(parentPanel, param);
        JTextField textField = new JTextField();
        textField.setDocument(param.getModel());
        if (textFieldListener != null) {
            textField.getDocument().addDocumentListener(textFieldListener);
            textFieldListener.setTextField(textField);
        }
        parentPanel.add(textField, "growx, wrap");
    }

    /**
     * The check box comes first and its label after it, both in one split cell spanning two
     * columns; the label ends the row.
     */
    private void addLabeledCheckBox(JPanel parentPanel, MsBamRefParam<? extends Action> param) {
        Action action = param.getModel();
        parentPanel.add(new JCheckBox(action), "span 2, split 2");
        addLabel(parentPanel, param, "wrap");
    }

    private void addRunButton(JPanel parentPanel, Action runButtonAction) {
        // setAction copies the action's enabled state, so the button is disabled after it; it stays
        // disabled until setRunButtonEnabled is called.
        this.runButton.setAction(runButtonAction);
        this.runButton.setEnabled(false);   // Initially disabled
        // Centered in the footer's single column and ends the row, so the progress bar goes on the
        // next row.
        parentPanel.add(this.runButton, "center, wrap");
    }

    private void addProgressBar(JPanel parentPanel) {
        this.progressBar.setStringPainted(true);
        parentPanel.add(this.progressBar, "growx");
        // Hidden only after being added, so it keeps its place in the layout and appears there
        // once made visible.
        this.progressBar.setVisible(false);
    }

    /**
     * For file fields that need no later access, a fresh panel is made and dropped after setup.
     */
    private void addFilePanel(JPanel parentPanel, MsBamRefParamFile<? extends Document> param, MsBamRefController.TextFieldListener textFieldListener) {
        addFilePanel(parentPanel, param, textFieldListener, new FilePanel());
    }

    /**
     * setModel runs before the listener is attached, so the listener lands on the parameter's
     * document; reversing the order would leave it on the field's discarded default document.
     */
    private void addFilePanel(JPanel parentPanel, MsBamRefParamFile<? extends Document> param, MsBamRefController.TextFieldListener textFieldListener, FilePanel filePanel) {
        String borderTitle = param.getName();
        if (borderTitle != null && !borderTitle.isEmpty()) {
            filePanel.setBorderTitle(borderTitle);
        }
        String toolTipText = param.getDescription();
        if (toolTipText != null && !toolTipText.isEmpty()) {
            filePanel.setToolTipText(toolTipText);
        }
        // The output flag chooses between a save dialog and an open dialog for Browse.
        filePanel.setSelectBehavior(param.getSelectionMode(), param.getFileFilter(), param.getIsForOutput());
        filePanel.setClearBehavior(param.getClearValue());
        filePanel.setModel(param.getModel());

        if (textFieldListener != null) {
            filePanel.textField.getDocument().addDocumentListener(textFieldListener);
            textFieldListener.setTextField(filePanel.textField);
        }
        // Spans two columns because the left column panel and the outer panel each have two.
        parentPanel.add(filePanel, "span 2, growx, wrap");
    }

    /**
     * A growing text field followed by Browse and Clear buttons; the text lives in whatever
     * document setModel installs.
     */
    private class FilePanel extends JPanel {
        private final JTextField textField;
        private final JButton selectButton;
        private final JButton clearButton;

        private FilePanel() {
            super(new MigLayout("","[grow][][]","[]"));
            this.textField = new JTextField();
            this.selectButton = new JButton();
            this.clearButton = new JButton();

            add(this.textField, "growx");
            add(this.selectButton);
            add(this.clearButton);
        }

        // Called by addFilePanel() only
        private void setBorderTitle(String title) {
            setBorder(BorderFactory.createTitledBorder(title));
        }

        // Called by addFilePanel() only
        private void setSelectBehavior(int selectionMode, FileFilter fileFilter, boolean isSaveDialog) {
            // The action's name gives the button its "Browse..." text.
            this.selectButton.setAction(new SelectFileAction(selectionMode, fileFilter, isSaveDialog));
        }

        // Called by addFilePanel() only
        private void setClearBehavior(String clearValue) {
            // Clear writes the parameter's clear value, which need not be an empty string.
            this.clearButton.setAction(new ClearTextFieldAction(clearValue));
        }

        // Called by addFilePanel() only
        private void setModel(Document document) {
            // Listeners on the field's previous document are not carried over, so callers attach
            // listeners only after this call.
            this.textField.setDocument(document);
        }

        // This class handles button presses
        private class SelectFileAction extends AbstractAction {
            private final int selectionMode;
            private final FileFilter fileFilter;
            private final boolean isSaveDialog;

            SelectFileAction(int selectionMode, FileFilter fileFilter, boolean isSaveDialog) {
                super("Browse...");
                this.selectionMode = selectionMode;
                this.fileFilter = fileFilter;
                this.isSaveDialog = isSaveDialog;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Drops filters that earlier presses added, leaving only the accept-all filter
                // before this panel's filter is set.
                MsBamRefViewPanel.this.fileChooser.resetChoosableFileFilters();
                // One file only, since getSelectedFile is read below.
                MsBamRefViewPanel.this.fileChooser.setMultiSelectionEnabled(false);
                MsBamRefViewPanel.this.fileChooser.setFileSelectionMode(this.selectionMode);
                MsBamRefViewPanel.this.fileChooser.setFileFilter(this.fileFilter);
                int status = (this.isSaveDialog)
                             ? MsBamRefViewPanel.this.fileChooser.showSaveDialog(MsBamRefViewPanel.this)
                             : MsBamRefViewPanel.this.fileChooser.showOpenDialog(MsBamRefViewPanel.this);
                // Cancel or an error leaves the field unchanged.
                if (status == JFileChooser.APPROVE_OPTION) {
                    // The following line triggers event firing (via the document listener attached to the text field)
                    FilePanel.this.textField.setText(MsBamRefViewPanel.this.fileChooser.getSelectedFile().getAbsolutePath());
                }
            }
        }

        // This class handles button presses
        private class ClearTextFieldAction extends AbstractAction {
            /**
             * Written into the field as is, including when it is empty.
             */
            private final String clearValue;
            ClearTextFieldAction(String clearValue) {
                super("Clear");
                this.clearValue = clearValue;
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes through the shared document, so listeners fire just as they do after
                // Browse.
                FilePanel.this.textField.setText(this.clearValue);
            }
        }
    }

    /**
     * setModel runs before addListener because addListener registers on whatever model the list
     * holds at that moment; the listener also gets the JList so it can read the list component.
     */
    private void addFilesPanel(JPanel parentPanel, MsBamRefParamFile<DefaultListModel<File>> param, MsBamRefController.FileListListener actionListener) {
        FilesPanel filesPanel = new FilesPanel();
        String borderTitle = param.getName();
        if (borderTitle != null && !borderTitle.isEmpty()) {
            filesPanel.setBorderTitle(borderTitle);
        }
        String toolTipText = param.getDescription();
        if (toolTipText != null && !toolTipText.isEmpty()) {
            filesPanel.setToolTipText(toolTipText);
        }
        filesPanel.setAddFilesBehavior(param.getSelectionMode(), param.getFileFilter(), param.getIsForOutput());
        filesPanel.setModel(param.getModel());

        if (actionListener != null) {
            filesPanel.addListener(actionListener);
            actionListener.setFileListComponent(filesPanel.getFileListComponent());
        }
        parentPanel.add(filesPanel, "span 2, growx, wrap");
    }

    /**
     * A scrolling file list with Add Files and Remove Selected Files buttons beneath it; the list
     * model comes from setModel.
     */
    private class FilesPanel extends JPanel {
        private final JList<File> fileListComponent;
        private final JButton addFilesButton;

        private FilesPanel() {
            super(new MigLayout("","[grow]","[grow][]"));
            this.fileListComponent = new JList<>();
            this.addFilesButton = new JButton();

            // The list takes the growing row; the two buttons share the row below through "split
            // 2".
            add(new JScrollPane(this.fileListComponent), "grow, wrap");
            add(this.addFilesButton, "split 2");
            add(new JButton(new RemoveFilesAction()), "");
            // The model keeps full File objects; only the displayed text is shortened.
            this.fileListComponent.setCellRenderer(new FileNameOnlyRenderer());     // Display only filename portion of file path
        }

        /**
         * Handed to the controller's list listener in addFilesPanel.
         */
        JList<File> getFileListComponent() {
            return fileListComponent;
        }

        // Called by addFilesPanel() only
        private void setBorderTitle(String title) {
            setBorder(BorderFactory.createTitledBorder(title));
        }

        // Called by addFilesPanel() only
        private void setAddFilesBehavior(int selectionMode, FileFilter fileFilter, boolean isSaveDialog) {
            this.addFilesButton.setAction(new AddFilesAction(selectionMode, fileFilter, isSaveDialog));
        }

        // Called by addFilesPanel() only
        private void setModel(DefaultListModel<File> fileListModel) {
            // A DefaultListModel is required because the add and remove actions cast back to it in
            // order to change it.
            this.fileListComponent.setModel(fileListModel);
        }

        /**
         * Registered on the current model only; a later setModel would leave this listener on the
         * old model.
         */
        private void addListener(ListDataListener listDataListener) {
            this.fileListComponent.getModel().addListDataListener(listDataListener);
        }

        // This class handles button presses
        private class AddFilesAction extends AbstractAction {
            private final int selectionMode;
            private final FileFilter fileFilter;
            private final boolean isSaveDialog;

            AddFilesAction(int selectionMode, FileFilter fileFilter, boolean isSaveDialog) {
                super("Add Files");
                this.selectionMode = selectionMode;
                this.fileFilter = fileFilter;
                this.isSaveDialog = isSaveDialog;
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // With multi-selection on, getSelectedFiles below returns every chosen file.
                MsBamRefViewPanel.this.fileChooser.setMultiSelectionEnabled(true);
                MsBamRefViewPanel.this.fileChooser.setFileSelectionMode(this.selectionMode);
                MsBamRefViewPanel.this.fileChooser.setFileFilter(this.fileFilter);
                int status = (this.isSaveDialog)
                             ? MsBamRefViewPanel.this.fileChooser.showSaveDialog(MsBamRefViewPanel.this)
                             : MsBamRefViewPanel.this.fileChooser.showOpenDialog(MsBamRefViewPanel.this);
                if (status == JFileChooser.APPROVE_OPTION) {
                    // We know this list model will always hold files.
                    @SuppressWarnings("unchecked")
                    final DefaultListModel<File> fileListModel = (DefaultListModel<File>) FilesPanel.this.fileListComponent.getModel();
                    // Files already listed are skipped by File.equals: with a.bam listed and a.bam
                    // and b.bam chosen, only b.bam is added, and each add notifies the model's
                    // listeners.
                    for (File file : MsBamRefViewPanel.this.fileChooser.getSelectedFiles()) {
                        if (! fileListModel.contains(file)) {
                            fileListModel.addElement(file);
                        }
                    }
                }
            }
        }

        // This class handles button presses
        private class RemoveFilesAction extends AbstractAction {
            /**
             * Removes every selected entry from the list model; with nothing selected it changes
             * nothing.
             */
            RemoveFilesAction() {
                super("Remove Selected Files");
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // We know this list model will always hold files.
                @SuppressWarnings("unchecked")
                final DefaultListModel<File> fileListModel = (DefaultListModel<File>) FilesPanel.this.fileListComponent.getModel();
                // Remove files in descending index order so the remaining indices stay valid
                int[] indices = FilesPanel.this.fileListComponent.getSelectedIndices();
                // With indices 1 and 3 selected in a list of five, removing 3 and then 1 takes out
                // both intended files; removing 1 first would shift the old index 3 down to 2.
                Arrays.sort(indices);
                for (int idx = indices.length-1; idx >= 0; --idx) {
                    fileListModel.remove(indices[idx]);
                }
            }
        }

        /**
         * Shows only the last path element, so a file at /data/run1/s1.bam is listed as s1.bam.
         */
        private class FileNameOnlyRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The superclass sets colors, selection look and toString text; for File values
                // only the text is then replaced.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof File) label.setText(((File) value).getName());
                return label;
            }
        }
    }
}
