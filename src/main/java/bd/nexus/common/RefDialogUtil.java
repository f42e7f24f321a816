/*
 * Builds and shows a modal dialog with a summary line, a scrollable read-only text area and an Ok
 * button, sized and centered relative to the parent's window. The size is set first because the
 * centering step reads the dialog's size, so setSize must come before setLocation. Because the
 * dialog is modal, displayMessageDialog returns only after Ok disposes it or the dialog is closed.
 */
package bd.nexus.common;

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

public class RefDialogUtil {
    private static final double DIALOG_RELATIVE_SIZE = .75;
    private static final int DIALOG_MIN_WIDTH = 600;
    private static final int DIALOG_MIN_HEIGHT = 400;

    /*
     * Displays custom message dialog relative to parent component.
     */
    public static void displayMessageDialog(Component parent,
                                            String dialogTitle,
                                            String summaryMessage,
                                            String longMessage) {
        // A parent that is itself a window is used directly; otherwise its nearest enclosing
        // window becomes the owner and the reference for size and position.
        Window parentWindow = parent instanceof Window
                ? ((Window)parent)
                : SwingUtilities.getWindowAncestor(parent);
        JLabel summaryLabel = new JLabel(summaryMessage);
        summaryLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        JTextArea textArea = new JTextArea(longMessage);
        textArea.setEditable(false);
        JButton okButton = new JButton("Ok");
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contentPane.add(summaryLabel, BorderLayout.NORTH);
        contentPane.add(new JScrollPane(textArea), BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        JDialog dialog = new JDialog(parentWindow);
        dialog.setTitle(dialogTitle);
        dialog.setContentPane(contentPane);
        dialog.setModal(true);
        dialog.setSize(getSizeRelativeToParent(parentWindow));
        dialog.setLocation(getCenteredLocation(parentWindow, dialog));
        okButton.addActionListener(e -> dialog.dispose());

        dialog.setVisible(true);
    }

    /**
     * Keeps a 3:2 width-to-height shape at 75% of whichever parent dimension limits it. A 1000x900
     * parent is narrower than 1.5*900=1350, so width is 750 and height 500. A 600x400 parent is
     * not narrower than 600, so height is 300 and width 450, and both are then lifted to the
     * minimums, giving 600x400.
     */
    private static Dimension getSizeRelativeToParent(Window parentWindow) {
        final double relativeSize = DIALOG_RELATIVE_SIZE;
        final double aspectRatio = 1.5;
        final double parentWidth = parentWindow.getWidth();
        final double parentHeight = parentWindow.getHeight();
        final double dialogWidth;
        final double dialogHeight;

        if (parentWidth < aspectRatio * parentHeight) {
            dialogWidth = relativeSize * parentWidth;
            dialogHeight = dialogWidth / aspectRatio;
        } else {
            dialogHeight = relativeSize * parentHeight;
            dialogWidth = aspectRatio * dialogHeight;
        }

        // Minimums apply to each axis separately, so a clamped result may no longer be 3:2 and may
        // be larger than a small parent.
        return new Dimension(
                Math.max(DIALOG_MIN_WIDTH, (int)dialogWidth),
                Math.max(DIALOG_MIN_HEIGHT, (int)dialogHeight)
        );
    }

    /*
     * Centers the dialog over its parent, keeping it at least 5 pixels from the top-left edge.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private static Point getCenteredLocation(Window parent, Window dlg) {
        Dimension pd = parent.getSize();
        Point pLoc = parent.getLocation();
        Dimension dSize = dlg.getSize();
        // Worked example: a parent at (100,100) sized 800x600 with a 600x400 dialog gives
        // x=100+100=200 and y=200. When the dialog is larger than the parent, the halved
        // difference is negative and moves it up and left.
        int xLoc = pLoc.x + (pd.width - dSize.width) / 2;
        int yLoc = pLoc.y + (pd.height - dSize.height) / 2;
        return new Point(Math.max(5, xLoc), Math.max(5, yLoc));
    }
}
