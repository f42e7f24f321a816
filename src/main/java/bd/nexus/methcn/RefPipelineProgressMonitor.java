/*
 * Shows TaskProgressMonitor progress on a Swing progress bar, and puts the current step text in a
 * titled border.
 */
package bd.nexus.methcn;

import bd.nexus.common.TaskProgressMonitor;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

class RefPipelineProgressMonitor extends TaskProgressMonitor {

    private final JProgressBar progressBar;

    RefPipelineProgressMonitor(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    void setVisible(boolean visible) {
        progressBar.setVisible(visible);
    }

    @Override
    public void setProgress(double progressFraction) {
        // Scales the fraction to a percentage and rounds half up by adding 0.5 before truncating:
        // 0.346 → 34.6 + 0.5 = 35.1 → 35. This fits the bar's default 0–100 range.
        int percentage = (int) (0.5 + 100 * progressFraction);
        progressBar.setValue(percentage);
    }

    @Override
    public void setProgress(double progressFraction, String borderText) {
        setProgress(progressFraction);
        Border border = BorderFactory.createTitledBorder(borderText);
        progressBar.setBorder(border);
    }
}
