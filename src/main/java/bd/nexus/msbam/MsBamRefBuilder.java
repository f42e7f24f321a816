/*
 * Starts the reference builder desktop application. main optionally sends standard output and
 * error to a log file, selects the platform look and feel, and then schedules createAndShowGUI on
 * the Swing event thread. createAndShowGUI installs a default uncaught exception handler tied to
 * the same log file and the main frame, and applies the optional icons. It then loads the genome
 * species and builds and wires the parameter model, controller and view panel into the frame
 * before showing it.
 */
package bd.nexus.msbam;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

import org.simplericity.macify.eawt.DefaultApplication;

/**
 * MultiScale BAM reference builder root-level class
 */
public class MsBamRefBuilder
    {
    /**
     * The path is relative, so the log lands in the process's working directory; main writes to it
     * and the exception handler receives the same path.
     */
    private static final Path LOG_FILE_PATH = Paths.get( "multiscalebam.log" );
    private static final String MAC_OS_PREFIX = "Mac";


    private static void createAndShowGUI()
        {
        //Create and set up the window.
        JFrame frame = new JFrame(MsBamRefAppInfo.PRODUCT_NAME);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        // Create uncaught exception handler
        String productInfo = MsBamRefAppInfo.PRODUCT_CODE + " " + MsBamRefAppInfo.PRODUCT_VERSION;
        String buildInfo = Integer.toString( MsBamRefAppInfo.getInstance().getBuildNumber() ); 
        // The handler is installed before the genome builds are loaded, so the exception that
        // loadFromFileSystem throws when no species has builds reaches this handler, with the
        // frame as parent.
        Thread.setDefaultUncaughtExceptionHandler(
                new MsBamExceptionHandler( productInfo, buildInfo, LOG_FILE_PATH, frame ) );

        // Set the application icon image
        URL iconImageURL = ClassLoader.getSystemResource( "msr_ref_icon.png" );
        // Icon resources are optional; when one is missing, the default icon stays in place.
        if( iconImageURL != null )
            {
            frame.setIconImage( Toolkit.getDefaultToolkit().getImage( iconImageURL ) );
            }

        // Set the informational dialog icon image
        URL infoIconURL = ClassLoader.getSystemResource( "msr_ref_icon_64.png" );
        if( infoIconURL != null )
            {
            ImageIcon infoImageIcon = new ImageIcon( infoIconURL );
            UIManager.put("OptionPane.informationIcon", new IconUIResource( infoImageIcon ) );

            // Set the hotspot/dock icon image on Macintosh systems with a specialized API
            String osName = System.getProperty( "os.name" );
            // Only systems whose os.name starts with the Mac prefix take the dock icon step; other
            // platforms skip it.
            if( osName != null && osName.startsWith( MAC_OS_PREFIX ) )
                {
                Image infoImage = infoImageIcon.getImage();
                int imageWidth = infoImage.getWidth( null );
                int imageHeight = infoImage.getHeight( null );

                // The icon is painted into a new ARGB buffer of the same size, which keeps its
                // transparency, and that buffer is handed to the dock icon call.
                BufferedImage bufferedImage =
                new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB );

                bufferedImage.createGraphics().drawImage( infoImage, 0, 0, imageWidth, imageHeight, null );

                new DefaultApplication().setApplicationIconImage( bufferedImage );
                }

            }

        //Create and set up the menu bar.
        frame.setJMenuBar( new MsBamRefMenuBar( frame ) );

        // Initialize the available genome species and corresponding builds
        // as determined by the current resources directory setting.
        MsBamRefGenomeBuilds genomeBuilds = new MsBamRefGenomeBuilds();
        genomeBuilds.loadFromFileSystem();
        
        //Add the components
        MsBamRefParamModel paramModel = new MsBamRefParamModel( genomeBuilds );
        // The controller is built first because the panel takes it, and setViewPanel must follow
        // because the controller enables the run button through the panel.
        MsBamRefController controller = new MsBamRefController( paramModel );
        MsBamRefViewPanel viewPanel = new MsBamRefViewPanel( paramModel, controller );
        controller.setViewPanel( viewPanel );
        frame.add( viewPanel );

        //Display the window.
        frame.pack();
        frame.setVisible( true );

        if( genomeBuilds.isEmpty() )
            {
            String msg = "<html>Unable to load necessary genome builds from file system."
                    + "<br>Restart reference builder with access its resources directory.</html>";
            JOptionPane.showMessageDialog( frame, msg, "File System Resources Unavailable",
                    JOptionPane.ERROR_MESSAGE );
            }
        }

    public static void main( String[] args )
        {
            // Logging is on by default; either the nolog system property or a -nolog argument
            // keeps output on the console.
            if( System.getProperty( "nolog" ) == null
                    && ! Arrays.asList( args ).contains( "-nolog" ) )
                {
                try
                    {
                    // Standard output and error share one stream on a file that is truncated at
                    // each start, so each run's log replaces the previous one.
                    PrintStream out = new PrintStream( Files.newOutputStream( LOG_FILE_PATH ) );
                    System.setOut( out );
                    System.setErr( out );
                    }
                catch( IOException ex )
                    {
                    // System.err has not been replaced at this point, so this message still goes
                    // to the console.
                    System.err.println( "Unable to use log file (" + LOG_FILE_PATH + "): " + ex.getMessage() );
                    }
                }

        try
            {
            // The look and feel is set before the event thread builds any component, so all
            // widgets pick up the platform look; a failure only prints a stack trace and keeps the
            // default look.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            } 
        catch(Exception ex) 
            {
            ex.printStackTrace();
            }

        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater( new Runnable()
            {
            @Override
            public void run() 
                {
                // Swing components must be built on the event dispatch thread.
                createAndShowGUI();
                }
            } );
        }
    }
