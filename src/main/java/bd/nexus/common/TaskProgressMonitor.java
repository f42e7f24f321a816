/*
 * Splits overall progress into consecutive tasks and maps each task's own 0-to-1 progress onto its
 * slice before passing it to the subclass's setProgress methods, logging each step. Only the
 * latest task is kept, so tasks must be started in order, and a new task begins at the previous
 * one's end even if done was never called.
 */
package bd.nexus.common;

import java.util.logging.Logger;

public abstract class TaskProgressMonitor {
    private final Logger logger = Logger.getLogger(getClass().getPackage().getName());
    private Task currentTask = null;

    public abstract void setProgress(double progress);

    public abstract void setProgress(double progress, String label);

    /**
     * Each new task starts where the previous one ended. For example, increments 0.3 then 0.5 give
     * ranges 0 to 0.3 and 0.3 to 0.8. Nothing caps the sum; {@link #reset()} starts again at 0.
     */
    public void reset() {
        currentTask = null;
    }

    public Task startTask(String name, double increment) {
        double start = currentTask == null ? 0 : currentTask.end;
        currentTask = new Task(name, start, start + increment);
        currentTask.start();

        return currentTask;
    }

    public class Task {
        final String name;
        final double start;
        final double end;

        public Task(String name, double start, double end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }

        public void start() {
            setProgress(start, name);
            logger.info("Progress start: " + name);
        }

        public void updateTask(double taskProgress, String description) {
            // Linear interpolation between start and end: for a task from 0.3 to 0.8, taskProgress
            // 0.5 gives 0.5*0.3 + 0.5*0.8 = 0.55. Values outside 0 to 1 are passed on unclamped.
            double totalProgress = (1.0 - taskProgress) * start + taskProgress * end;
            setProgress(totalProgress, name + ": "+ description);
            logger.info("Progress update: " + description);
        }

        public void done() {
            setProgress(end);
            logger.info("Progress done: " + name);
        }
    }
}
