/*
 * Reports an uncaught throwable both on standard error and in a dialog over the parent frame. An
 * MsBamCompletionException is shown as a plain information message, or through MsBamDialogUtil's
 * scrolling dialog when it carries details. Any other throwable prints a bug trace with product
 * and build info and shows an error message naming the log file.
 */
package bd.nexus.msbam;

import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Uncaught exception handler that displays an error message in a dialog.
 */
class MsBamExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String productInfo;
    private final String buildInfo;
    private final Path logFilePath;
    private final JFrame parentFrame;

    MsBamExceptionHandler(String productInfo, String buildInfo, Path logFilePath,
            JFrame parentFrame) {
        this.productInfo = productInfo;
        this.buildInfo = buildInfo;
        this.logFilePath = logFilePath;
        this.parentFrame = parentFrame;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (throwable instanceof MsBamCompletionException) {
                MsBamCompletionException completionException =
                        (MsBamCompletionException) throwable;
                String details = completionException.getDetails();
                if (details == null) {
                    showSimpleCompletionException(completionException.getMessage());
                } else {
                    showDetailedCompletionException(
                            completionException.getMessage(), details);
                }
            } else {
                showNonCompletionThrowable(throwable);
            }
        } catch (Exception e) {
            System.err.println("MsBamExceptionHandler generated exception itself: "
                    + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void showSimpleCompletionException(String message) {
        // The information dialog reuses the parent frame's title.
        String title = parentFrame.getTitle();
        int type = JOptionPane.INFORMATION_MESSAGE;

        System.err.println("Unable to complete (CompletionException): " + message);
        JOptionPane.showMessageDialog(parentFrame, message, title, type);
    }

    private void showDetailedCompletionException(String message, String details) {
        System.err.println(message + " (CompletionException):\n" + details);
        MsBamDialogUtil.displayMessageDialog(
                parentFrame, "Unable to Complete", message + ":", details);
    }

    private void showNonCompletionThrowable(Throwable throwable) {
        String title = "Software Problem Detected";
        String message = "Unexpected exception was thrown.\n"
                + "Please, send the file\n"
                + logFilePath
                + "\nto support@vendor.example";
        int type = JOptionPane.ERROR_MESSAGE;

        // The start and end markers bracket the product, build and stack trace on standard error.
        System.err.println("* START BUG TRACE *");
        System.err.println(productInfo);
        System.err.println("Build " + buildInfo);
        throwable.printStackTrace();
        System.err.println("* END BUG TRACE *");
        System.err.flush();
        JOptionPane.showMessageDialog(parentFrame, message, title, type);
    }
}
