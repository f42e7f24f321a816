/*
 * Builds the frame's menu bar with a File menu holding Quit and a Help menu holding About. Each
 * item is backed by an inner Action, and the About dialog is positioned relative to the frame
 * passed to the constructor.
 */
package bd.nexus.msbam;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * MultiScale BAM reference builder menu bar
 */
class MsBamRefMenuBar extends JMenuBar
    {
    /**
     * Parent for the About dialog.
     */
    private final JFrame dialogParentComponent;

    /**
     * Constructs the MultiScale BAM reference builder menu bar.
     * 
     * @param dialogParentComponent component used as parent for displayed dialogs
     */
    MsBamRefMenuBar( JFrame dialogParentComponent )
        {
        this.dialogParentComponent = dialogParentComponent;
        
        JMenu fileMenu = new JMenu( "File" );
        fileMenu.add( new JMenuItem( new QuitAction() ) );
        add( fileMenu );

        JMenu helpMenu = new JMenu( "Help" );
        helpMenu.add( new JMenuItem( new AboutAction() ) );
        add( helpMenu );
        }

    private class QuitAction extends AbstractAction
        {
        private QuitAction()
            {
            super( "Quit" );
            }

        @Override
        public void actionPerformed( ActionEvent e )
            {
            // Ends the JVM directly with status 0, without going through the frame's close
            // handling.
            System.exit( 0 );
            }
        }

    private class AboutAction extends AbstractAction
        {
        private AboutAction()
            {
            super( "About" );
            }

        @Override
        public void actionPerformed( ActionEvent e )
            {
            // HTML markup puts the product name, version and build number on separate lines of the
            // dialog.
            String message = "<html>"
                    + MsBamRefAppInfo.PRODUCT_NAME + "<br>"
                    + "Version: " + MsBamRefAppInfo.PRODUCT_VERSION + "<br>"
                    + "Build: " + MsBamRefAppInfo.getInstance().getBuildNumber() + "<br>"
                    + "&copy; 2022 Acme Labs, Inc. All Rights Reserved."
                    + "</html>";

            // INFORMATION_MESSAGE picks up the information icon that startup puts in UIManager
            // when its resource is found.
            JOptionPane.showMessageDialog( dialogParentComponent , message, "About",
                    JOptionPane.INFORMATION_MESSAGE );
            }
        }
    }
