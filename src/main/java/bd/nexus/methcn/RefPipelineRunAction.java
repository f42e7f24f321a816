/*
 * A single Swing action serves as the Generate button and, while a run is active, as its Cancel
 * button. The action's NAME value decides what a click does. The action is enabled only when the
 * validator reports all parameters valid, and it re-checks on every validity change. Generate
 * builds and checks a RefConfig, asks before overwriting, disables the panel, shows progress and
 * starts a RefPipelineWorker. The finish callback re-enables the panel and restores the Generate
 * name.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

class RefPipelineRunAction extends AbstractAction
        implements RefParamValidator.Listener {

    private static final String ACTION_NAME_GENERATE = "Generate Methylation Reference";
    private static final String ACTION_NAME_CANCEL = "Cancel";

    /**
     * Passed to each RefPipeline. Cancel sets it, and every launch clears it.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    private final RefParamModel paramModel;
    private final RefParamValidator paramValidator;
    private final RefPipelineProgressMonitor progressMonitor;
    private final RefUiPanel uiPanel;


    RefPipelineRunAction(
            RefParamModel paramModel,
            RefParamValidator paramValidator,
            RefPipelineProgressMonitor progressMonitor,
            RefUiPanel uiPanel) {

        super(ACTION_NAME_GENERATE);

        this.paramModel = paramModel;
        this.paramValidator = paramValidator;
        this.progressMonitor = progressMonitor;
        this.uiPanel = uiPanel;

        setEnabled(paramValidator.areAllParamsValid());
        paramValidator.addListener(this);
    }

    @Override
    public void validityChanged() {
        setEnabled(paramValidator.areAllParamsValid());
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Dispatches on the current name, which setCancelMode switches between the two constants.
        // Any other name is a programming error.
        final String actionName = (String) getValue(AbstractAction.NAME);
        if (ACTION_NAME_GENERATE.equals(actionName)) {
            actionPerformedGenerate();
        } else if (ACTION_NAME_CANCEL.equals(actionName)) {
            actionPerformedCancel();
        } else {
            throw new IllegalStateException(
                    "Unexpected action name (" + actionName + ")");
        }
    }

    private void setCancelMode(boolean isCancel) {
        putValue(AbstractAction.NAME, isCancel ? ACTION_NAME_CANCEL : ACTION_NAME_GENERATE);
    }

    private void actionPerformedGenerate() {

        // Guards against the action firing while the inputs are invalid: the button is disabled
        // and the run is refused with an exception.
        if (!paramValidator.areAllParamsValid()) {
            setEnabled(false);
            throw new RefCompletionException("Input settings are not valid");
        }

        RefConfig pipelineConfig = paramModel.toPipelineConfig();
        // A second, configuration-level check. A reason, if present, is shown in a dialog and
        // nothing runs.
        Optional<String> optReasonInvalid = pipelineConfig.validate();
        if (optReasonInvalid.isPresent()) {
            JOptionPane.showMessageDialog(uiPanel, optReasonInvalid.get());

        } else if (isOverwriteOk(pipelineConfig.getReferenceOutputFile())) {
            launchPipeline(pipelineConfig);
        }
    }

    private void actionPerformedCancel() {
        // Only raises the flag. The pipeline stops at its next check, and the UI is restored when
        // the worker finishes.
        isCancelled.set(true);
    }

    private boolean isOverwriteOk(Path refOutFile) {
        boolean isOverwriteOk = true;
        // No prompt is shown for a file that does not exist yet. Answering No leaves nothing
        // started.
        if (Files.exists(refOutFile)) {
            String msg = "'" + refOutFile + "' already exists.  Do you want to overwrite?";
            int choice = JOptionPane.showConfirmDialog(uiPanel, msg, "Confirm", JOptionPane.YES_NO_OPTION);
            isOverwriteOk = choice == JOptionPane.YES_OPTION;
        }
        return isOverwriteOk;
    }

    private void launchPipeline(RefConfig config) {

        // Clears any cancel left over from an earlier run; otherwise the new pipeline would stop
        // before its first step.
        isCancelled.set(false);
        RefPipeline pipeline = new RefPipeline(config, progressMonitor, isCancelled);

        // disableBeforeRun returns the components it disabled, and exactly these are re-enabled
        // afterwards.
        List<JComponent> enableAfterRun = uiPanel.disableBeforeRun();
        setCancelMode(true);

        // Run by the worker's done(), which SwingWorker calls on the event dispatch thread, so
        // touching Swing state here is on the right thread.
        Runnable onPipelineFinished = () -> {
            enableAfterRun.forEach(component -> component.setEnabled(true));
            progressMonitor.setVisible(false);
            setCancelMode(false);
        };

        String completionMessage = "Successfully created pooled reference '"
                + config.getReferenceOutputFile() + "'";

        RefPipelineWorker worker
                = new RefPipelineWorker(pipeline, completionMessage, uiPanel, onPipelineFinished);
        progressMonitor.setVisible(true);
        worker.execute();
    }
}
