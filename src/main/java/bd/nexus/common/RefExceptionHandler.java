/*
 * Turns uncaught throwables into messages on the given frame and also writes them to standard
 * error. RefCompletionException counts as an expected failure: without details it gets a plain
 * information box titled like the frame, and with details it gets the scrollable message dialog.
 * Anything else is printed as a delimited trace with product and build lines, then reported as a
 * software problem that names the log file path. If showing any of these fails, the handler prints
 * that failure and exits the process with status 1.
 */
package bd.nexus.common;

import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class RefExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String productInfo;
    private final String buildInfo;
    private final Path logFilePath;
    private final JFrame parentFrame;

    public RefExceptionHandler(String productInfo, String buildInfo, Path logFilePath, JFrame parentFrame) {
        this.productInfo = productInfo;
        this.buildInfo = buildInfo;
        this.logFilePath = logFilePath;
        this.parentFrame = parentFrame;
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        try {
            // instanceof also matches subclasses, so they get the same treatment.
            if (throwable instanceof RefCompletionException) {
                RefCompletionException ce = (RefCompletionException) throwable;
                String details = ce.getDetails();

                if (details == null) {
                    showSimpleCompletionException(ce.getMessage());
                } else {
                    showDetailedCompletionException(ce.getMessage(), details);
                }
            } else {
                showNonCompletionThrowable(throwable);
            }
        } catch (Exception e) {
            System.err.println("RefExceptionHandler generated exception itself: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void showSimpleCompletionException(String message) {
        String title = parentFrame.getTitle();
        int type = JOptionPane.INFORMATION_MESSAGE;
        System.err.println("Unable to complete (CompletionException): " + message);

        JOptionPane.showMessageDialog(parentFrame, message, title, type);
    }

    private void showDetailedCompletionException(String message, String details) {
        System.err.println(message + " (CompletionException):\n" + details);

        RefDialogUtil.displayMessageDialog(parentFrame, "Unable to Complete", message + ":", details);

    }

    private void showNonCompletionThrowable(Throwable throwable) {
        String title = "Software Problem Detected";
        // The path is only shown to the user; this method writes the trace only to System.err.
        String message = "Unexpected exception was thrown.\n"
                + "Please, send the file\n" + logFilePath
                + "\nto support@vendor.example";
        int type = JOptionPane.ERROR_MESSAGE;

        System.err.println("* START BUG TRACE *");
        System.err.println(productInfo);
        System.err.println("Build " + buildInfo);
        throwable.printStackTrace();
        System.err.println("* END BUG TRACE *");
        // Flushing pushes the whole trace out before the modal dialog blocks this thread.
        System.err.flush();

        JOptionPane.showMessageDialog(parentFrame, message, title, type);
    }

}
