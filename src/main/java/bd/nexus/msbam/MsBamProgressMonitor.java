/*
 * Reports progress as consecutive tasks on one 0–1 scale, passing each update to the abstract
 * setProgress methods and echoing task names to standard output.
 */
package bd.nexus.msbam;

import java.io.PrintStream;

abstract class MsBamProgressMonitor {

	private final PrintStream out = System.out;
	private Task currentTask = null;

	abstract void setProgress(double progress);

	abstract void setProgress(double progress, String description);

	Task startTask(String name, double increment) {
		// A new task starts where the previous task ended, or at 0 for the first task.
		double start = currentTask == null ? 0 : currentTask.end;
		currentTask = new Task(name, start, start + increment);
		currentTask.start();
		return currentTask;
	}

	class Task {
		final String name;
		final double start;
		final double end;

		Task(String name, double start, double end) {
			this.name = name;
			this.start = start;
			this.end = end;
		}

		void start() {
			setProgress(start, name);
			if (out != null) {
				out.print(name + "...");
			}
		}

		void updateTask(double taskProgress, String description) {
			// Linear interpolation inside the task's slice: a task spanning 0.10–0.45 at half done
			// reports 0.275.
			double totalProgress = (1 - taskProgress) * start + taskProgress * end;
			setProgress(totalProgress, name + ": " + description);
			if (out != null) {
				out.print(description + "..");
			}
		}

		void done() {
			setProgress(end);
			if (out != null) {
				out.println(".done.");
			}
		}

	}

}
