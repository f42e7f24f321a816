/*
 * Builds a menu bar with a File menu and a Help menu. Each menu item is backed by an
 * AbstractAction, and the action's name supplies the item's label.
 */
package bd.nexus.methcn;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

class RefMenuBar extends JMenuBar {

    private final JFrame dialogParentComponent;

    RefMenuBar(JFrame dialogParentComponent) {
        this.dialogParentComponent = dialogParentComponent;

        JMenu fileMenu = new JMenu("File");
        fileMenu.add(new JMenuItem(new QuitAction()));
        add(fileMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new JMenuItem(new AboutAction()));
        add(helpMenu);
    }

    /**
     * Static nested class, since quitting needs no state from the menu bar. System.exit(0) ends
     * the whole JVM with status 0 and asks for no confirmation.
     */
    private static class QuitAction extends AbstractAction {

        private QuitAction() {
            super("Quit");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            System.exit(0);
        }
    }

    /**
     * Inner, non-static class, because it needs the enclosing menu bar's dialogParentComponent to
     * place the dialog.
     */
    private class AboutAction extends AbstractAction {

        private AboutAction() {
            super("About");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the build number is read at run time; the version and year are constants.
            String message = "<html>"
                    + RefAppInfo.PRODUCT_NAME
                    + "<br>Version: " + RefAppInfo.PRODUCT_VERSION
                    + "<br>Build: " + RefAppInfo.getInstance().getBuildNumber()
                    + "<br>&copy; " + RefAppInfo.COPYRIGHT_DATE + " Sample Labs, Inc.</html>";
            JOptionPane.showMessageDialog(dialogParentComponent, message,
                    "About", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
