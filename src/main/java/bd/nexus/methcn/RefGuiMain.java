package bd.nexus.methcn;

import bd.nexus.common.RefExceptionHandler;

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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

import org.simplericity.macify.eawt.DefaultApplication;

public class RefGuiMain {
    private static final Path LOG_FILE_PATH = Paths.get("methcnref.log");
    private static final String MAC_OS_PREFIX = "Mac";
    private static final String LOGGING_FORMAT_KEY =
            "java.util.logging.SimpleFormatter.format";
    private static final String LOGGING_FORMAT_VALUE =
            "[%1$tF %1$tT.%1$tL] %5$s%n";

    private static void createAndShowGUI() {
        // Create and set up the window.
        JFrame frame = new JFrame(RefAppInfo.PRODUCT_NAME);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        String productInfo = RefAppInfo.PRODUCT_CODE + " " + RefAppInfo.PRODUCT_VERSION;
        String buildInfo = Integer.toString(RefAppInfo.getInstance().getBuildNumber());
        // Installed before the window is shown, so uncaught exceptions on any thread go to this
        // handler with the frame as owner.
        Thread.setDefaultUncaughtExceptionHandler(new RefExceptionHandler(productInfo, buildInfo,
                LOG_FILE_PATH, frame));

        // Set the app icon for the frame.
        URL iconImageURL = ClassLoader.getSystemResource("methcnref_icon.png");
        if (iconImageURL != null) {
            frame.setIconImage(Toolkit.getDefaultToolkit().getImage(iconImageURL));
        }

        // Set the app icon for JOptionPane message dialogs.
        URL infoIconURL = ClassLoader.getSystemResource("methcnref_icon_64.png");
        if (infoIconURL != null) {
            ImageIcon infoImageIcon = new ImageIcon(infoIconURL);
            UIManager.put("OptionPane.informationIcon", new IconUIResource(infoImageIcon));
            String osName = System.getProperty("os.name");
            // On macOS the dock icon is also set through the macify library, which takes a
            // BufferedImage, so the icon is drawn into one.
            if ((osName != null) && osName.startsWith(MAC_OS_PREFIX)) {
                Image infoImage = infoImageIcon.getImage();
                // Width and height may be -1 if the image is not loaded yet; ImageIcon loads it
                // synchronously, so real sizes are expected here.
                int imageWidth = infoImage.getWidth(null);
                int imageHeight = infoImage.getHeight(null);
                BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight,
                        BufferedImage.TYPE_INT_ARGB);
                bufferedImage.createGraphics().drawImage(infoImage, 0, 0, imageWidth, imageHeight,
                        null);
                new DefaultApplication().setApplicationIconImage(bufferedImage);
            }
        }

        // Set the menu bar for the frame.
        frame.setJMenuBar(new RefMenuBar(frame));

        GenomeBuild[] availableBuilds = GenomeBuild.readAvailableBuilds();
        RefUiPanel uiPanel = new RefUiPanel(availableBuilds);

        // Add content to the window.
        frame.add(uiPanel);

        // Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // Set the desired format for log messages (ISO 8601 date and time).
        if (System.getProperty(LOGGING_FORMAT_KEY) == null) {
            System.setProperty(LOGGING_FORMAT_KEY, LOGGING_FORMAT_VALUE);
        }

        // Redirect output and error streams to a log file as a reasonable default
        // except in cases where we find the text "-nolog" on the command line or
        // the system property "nolog" is set.
        if (System.getProperty("nolog") == null) {
            boolean noLog = Arrays.asList(args).contains("-nolog");
            if (!noLog) {
                try {
                    // The log file is overwritten on each start; if it cannot be opened, output
                    // stays on the console.
                    PrintStream out = new PrintStream(Files.newOutputStream(LOG_FILE_PATH));
                    System.setOut(out);
                    System.setErr(out);
                } catch (IOException e) {
                    System.err.println("Unable to use log file (" + LOG_FILE_PATH + "): " +
                            e.getMessage());
                }
            }
        }

        // Set "nice" system look-and-feel.
        try {
            // A look-and-feel failure is only logged, and the GUI continues with the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(RefGuiMain::createAndShowGUI);
    }
}
