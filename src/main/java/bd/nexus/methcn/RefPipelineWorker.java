/*
 * Runs the pipeline off the event dispatch thread and reports the outcome once it finishes. An
 * IOException from the pipeline is wrapped as RefCompletionException. In done, which runs on the
 * dispatch thread, the finish callback runs first. Failures are then rethrown unchecked.
 * Otherwise, an empty warning list shows the success message and a non-empty one shows a
 * cancellation dialog with the warnings joined by newlines.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;
import bd.nexus.common.RefDialogUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class RefPipelineWorker extends SwingWorker<List<String>, Object> {

    private final RefPipeline pipeline;
    private final String completionMessage;
    private final JComponent dialogParent;
    private final Runnable onPipelineFinished;


    RefPipelineWorker(
            RefPipeline pipeline,
            String completionMessage,
            JComponent dialogParent,
            Runnable onPipelineFinished) {

        this.pipeline = pipeline;
        this.completionMessage = completionMessage;
        this.dialogParent = dialogParent;
        this.onPipelineFinished = onPipelineFinished;
    }

    @Override
    protected List<String> doInBackground() {
        try {
            return pipeline.createReference();
        } catch (IOException ioException) {
            throw new RefCompletionException(ioException);
        }
    }

    @Override
    public void done() {

        List<String> warnings;
        try {
            // done runs only after doInBackground has returned or thrown, so get() returns at
            // once.
            warnings = get();

        } catch (InterruptedException iex) {
            throw new RuntimeException(iex);  //shouldn't happen

        } catch (ExecutionException ee) {
            // Runtime causes, such as RefCompletionException, are rethrown unchanged; any other
            // cause is wrapped.
            Throwable t = ee.getCause();
            if (t instanceof RuntimeException) {
                throw ((RuntimeException) t);
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            // In finally, so the panel is restored even when the run failed, and before any dialog
            // opens.
            onPipelineFinished.run();
        }

        if (warnings.isEmpty()) {
            JOptionPane.showMessageDialog(dialogParent, completionMessage);
        } else {
            String summaryMessage = "Reference creation was cancelled:";
            String detailedMessage = String.join("\n", warnings);

            RefDialogUtil.displayMessageDialog(
                    dialogParent, "Cancelled", summaryMessage, detailedMessage);
        }
    }
}
