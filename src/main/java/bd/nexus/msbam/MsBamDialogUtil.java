/*
 * Shows a modal message dialog with a summary line, a scrollable read-only text area and an Ok
 * button, sized relative to the parent's window and centred on it. Because the dialog is modal,
 * displayMessageDialog blocks until the dialog is closed, and the Ok button disposes it.
 */
package bd.nexus.msbam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class MsBamDialogUtil {
    private static final double DIALOG_RELATIVE_SIZE = 0.75; // to parent
    private static final int DIALOG_MIN_WIDTH = 600;
    private static final int DIALOG_MIN_HEIGHT = 400;

    public static void displayMessageDialog(Component parent, String dialogTitle,
            String summaryMessage, String longMessage) {
        // A component that is not a window is mapped to its enclosing window, which supplies the
        // size and position used below.
        Window parentWindow = parent instanceof Window
                ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);

        JLabel summaryLabel = new JLabel(summaryMessage);
        summaryLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        JTextArea textArea = new JTextArea(longMessage);
        textArea.setEditable(false);
        JButton okButton = new JButton("Ok");
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(summaryLabel, BorderLayout.NORTH);
        contentPane.add(new JScrollPane(textArea), BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Create the dialog
        JDialog dialog = new JDialog(parentWindow);
        dialog.setTitle(dialogTitle);
        dialog.setContentPane(contentPane);
        dialog.setModal(true);
        // The size must be set before the location, since getCenteredLocation reads the dialog's
        // current size.
        dialog.setSize(getSizeRelativeToParent(parentWindow));
        dialog.setLocation(getCenteredLocation(parentWindow, dialog));

        // Attach the listener
        okButton.addActionListener(e -> {
            dialog.dispose(); // Close the dialog when the button is pressed
        });

        // Show the dialog
        dialog.setVisible(true);
    }

    /**
     * Keeps a 1.5 width-to-height ratio at 0.75 of the parent's limiting side. Parent 1200x1000:
     * 1200 < 1500, so 900x600. Parent 2000x800: height 600, width 900. Parent 600x400: 450x300,
     * raised to the 600x400 minimum.
     */
    private static Dimension getSizeRelativeToParent(Window parentWindow) {
        double relativeSize = DIALOG_RELATIVE_SIZE;
        double aspectRatio = 1.5; // Width/Height

        // Parent dimensions:
        double parentWidth = parentWindow.getWidth();
        double parentHeight = parentWindow.getHeight();

        // If parent is wide, relativeSize times height; else relativeSize times width:
        double dialogWidth;
        double dialogHeight;
        if (parentWidth < aspectRatio * parentHeight) {
            dialogWidth = relativeSize * parentWidth;
            dialogHeight = dialogWidth / aspectRatio;
        } else {
            dialogHeight = relativeSize * parentHeight;
            dialogWidth = aspectRatio * dialogHeight;
        }

        // But no smaller than min size:
        return new Dimension(
                Math.max(DIALOG_MIN_WIDTH, (int) dialogWidth),
                Math.max(DIALOG_MIN_HEIGHT, (int) dialogHeight)
        );
    }

    /**
     * Centres the dialog on the parent in screen coordinates; when the dialog is larger than the
     * parent the offset goes negative, and each resulting coordinate is kept at 5 or more.
     */
    private static Point getCenteredLocation(Window parent, Window dlg) {
        Dimension pd = parent.getSize();
        Point pLoc = parent.getLocation();
        Dimension dSize = dlg.getSize();
        int xLoc = pLoc.x + (pd.width - dSize.width) / 2;
        int yLoc = pLoc.y + (pd.height - dSize.height) / 2;
        return new Point(Math.max(5, xLoc), Math.max(5, yLoc));
    }
}
