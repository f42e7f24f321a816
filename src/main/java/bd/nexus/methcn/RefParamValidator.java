/*
 * Decides whether the output path, the file/sample table and the genome list hold usable values.
 * It notifies registered listeners whenever the path text or the table changes, so they can query
 * again. It keeps no validity state: each check reads the models afresh. The path check touches
 * the file system on every call.
 */
package bd.nexus.methcn;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

class RefParamValidator {

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final Document refOutModel;
    private final FileSampleTable.Model inFileSampleModel;
    private final ComboBoxModel<GenomeBuild> genomeBuildModel;


    RefParamValidator(
            Document refOutModel,
            FileSampleTable.Model inFileSampleModel,
            ComboBoxModel<GenomeBuild> genomeBuildModel) {

        this.refOutModel = refOutModel;
        this.inFileSampleModel = inFileSampleModel;
        this.genomeBuildModel = genomeBuildModel;
        // Model listeners are attached once, at construction, and never removed, so the validator
        // reacts to edits from the moment it exists.
        addListenersToModels();
    }

    private void addListenersToModels() {
        refOutModel.addDocumentListener(new SimpleDocumentListener(this::notifyListeners));
        inFileSampleModel.addTableModelListener(e -> notifyListeners());
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        listeners.forEach(Listener::validityChanged);
    }

    boolean isRefOutValid() {
        String text = RefParamModel.extractDocumentText(refOutModel);

        boolean isValid;
        // Empty or whitespace-only text is rejected before any file system access.
        if (text == null || text.trim().isEmpty()) {
            isValid = false;
        } else {
            // The extension is appended first, so "out" is checked as the file the pipeline would
            // actually write.
            text = RefFile.ensureFileExtension(text);
            isValid = isValidOutputPath(text);
        }
        return isValid;
    }

    boolean isGenomeBuildValid() {
        // Checks only that the combo box has entries, not that one is selected.
        return genomeBuildModel.getSize() > 0;
    }

    boolean areInFileSamplesValid() {
        return inFileSampleModel.getRowCount() > 0;
    }

    boolean areAllParamsValid() {
        // The && short-circuits, so once the path check fails, the table and genome checks are
        // skipped.
        return isRefOutValid()
                && areInFileSamplesValid()
                && isGenomeBuildValid();
    }

    /**
     * Cases: an existing regular file is valid (overwrite is confirmed later); an existing
     * directory or other non-regular entry is invalid; a missing file is valid if its parent is an
     * existing directory, or if it has no parent, as with a bare relative name like "ref" resolved
     * against the working directory; text that Paths.get rejects is invalid.
     */
    private boolean isValidOutputPath(String text) {
        boolean isValid;
        try {
            Path path = Paths.get(text);
            if (Files.isRegularFile(path)) {
                isValid = true;
            } else if (Files.exists(path)) {
                isValid = false;
            } else {
                Path parent = path.getParent();
                isValid = parent == null || Files.isDirectory(parent);
            }
        } catch (InvalidPathException e) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Funnels all three DocumentListener callbacks (insert, remove and attribute change) into one
     * Runnable.
     */
    private static class SimpleDocumentListener implements DocumentListener {

        private final Runnable changeNotifier;

        SimpleDocumentListener(Runnable changeNotifier) {
            this.changeNotifier = changeNotifier;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            changeNotifier.run();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changeNotifier.run();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            changeNotifier.run();
        }
    }

    interface Listener {

        void validityChanged();
    }
}
