/*
 * Lays out a path text field beside a browse button and a clear button, which the caller
 * configures before use. The buttons get their actions only through setSelectBehavior and
 * setClearBehavior, so until those run they have no label and do nothing. The field's content
 * lives in a Document the caller supplies with setModel, and both actions write into whichever
 * model is attached. The JFileChooser is passed in, and each browse resets its filters and mode,
 * so settings left by another user of the same chooser do not carry over.
 */
package bd.nexus.common;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

public class FilePanel extends JPanel {
    private final JTextField textField = new JTextField();
    private final JButton selectButton = new JButton();
    private final JButton clearButton = new JButton();
    private final JFileChooser fileChooser;

    public FilePanel(JFileChooser fileChooser) {
        // Three columns: the first grows to take extra width (the text field uses growx), and the
        // other two keep the buttons' preferred sizes; there is one row.
        super(new MigLayout("", "[grow][][]", "[]"));

        this.fileChooser = fileChooser;

        add(textField, "growx");
        add(selectButton);
        add(clearButton);
    }

    /**
     * Builds a new fixed-size list on each call, so adding or removing entries throws
     * UnsupportedOperationException.
     */
    public List<JComponent> getDisableWhenRunning() {
        return Arrays.asList(textField, selectButton, clearButton);
    }

    public void setBorderTitle(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Each call replaces the button's action, which also sets its label to Browse...;
     * selectionMode takes a JFileChooser constant such as FILES_ONLY, and fileFilter becomes the
     * chooser's active filter.
     */
    public void setSelectBehavior(int selectionMode, FileFilter fileFilter, boolean isSaveDialog) {
        selectButton.setAction(new SelectFileAction(selectionMode, fileFilter, isSaveDialog));
    }

    /**
     * The action writes clearValue to the field exactly as given, so it can be an empty string or
     * a default path.
     */
    public void setClearBehavior(String clearValue) {
        clearButton.setAction(new ClearTextFieldAction(clearValue));
    }

    /**
     * Both actions write through setText, so they update whatever document is attached when they
     * run, not the one present when they were created.
     */
    public void setModel(Document document) {
        textField.setDocument(document);
    }

    /**
     * A valid field is set to plain white, not restored to the look-and-feel default background.
     */
    public void setValid(boolean isValid) {
        textField.setBackground(isValid ? Color.WHITE : RefConstants.INVALID_INPUT_COLOR);
    }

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
            // Resetting removes filters left by an earlier browse; setFileFilter then adds this
            // action's filter back and selects it.
            fileChooser.resetChoosableFileFilters();
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileSelectionMode(selectionMode);
            fileChooser.setFileFilter(fileFilter);
            int status = isSaveDialog ?
                    fileChooser.showSaveDialog(FilePanel.this) :
                    fileChooser.showOpenDialog(FilePanel.this);

            // Cancel or error leaves the field unchanged; on approve, the absolute path replaces
            // its text and so updates the attached document.
            if (status == JFileChooser.APPROVE_OPTION) {
                textField.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    private class ClearTextFieldAction extends AbstractAction {
        private final String clearValue;

        ClearTextFieldAction(String clearValue) {
            super("Clear");

            this.clearValue = clearValue;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            textField.setText(clearValue);
        }
    }
}
