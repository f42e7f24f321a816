/*
 * Builds a pooled reference from the command line. It loads the config text file named by the
 * single argument, fills in defaults, validates it, reports or removes files that would be
 * overwritten, then runs MsBamPipeline with a progress monitor that ignores updates. Exit codes
 * are 1 for wrong usage, 2 for an invalid config, 3 for MsBamCompletionException and 4 for
 * IOException. Any other exception propagates out of main.
 */
package bd.nexus.msbam;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MsBamCommandLine {

    /**
     * Both overrides discard progress, so nothing is printed while the pipeline runs.
     */
    private static class ProgressMonitor extends MsBamProgressMonitor {
        @Override void setProgress(double progressFraction) { }
        @Override void setProgress(double progressFraction, String borderText) { }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: $ java MsBamCommandLine config.txt");
            System.exit(1);
        }

        try {
            var configPath = Paths.get(args[0]);
            var config = MsBamConfig.fromTextFile(configPath);
            // Defaults are filled in first so that validate checks the completed settings.
            config.setUndefinedValuesToDefaults();

            // A null reason means the config passed validation.
            var reasonInvalid = config.validate();
            if (reasonInvalid != null) {
                System.err.println("Invalid config file: " + reasonInvalid);
                System.exit(2);
            }

            var bamReferenceFile = config.getBamReferenceOutputFile();
            // An existing reference is only reported here, while existing raw depth files are
            // deleted before the pipeline starts.
            if (config.wouldOverwriteReference())  {
                System.out.println("Overwriting existing reference (" + bamReferenceFile + ")");
            }
            if (config.wouldOverwriteRawDepthFiles()) {
                System.out.println("Overwriting existing intermediate depth files (.mdd)");
                config.deleteExistingRawDepthFiles();
            }

            var pipeline = new MsBamPipeline(config, new ProgressMonitor());
            pipeline.createBamReference();
            System.out.println("Successfully created pooled reference '" + bamReferenceFile + "'");
        }
        catch (MsBamCompletionException e) {
            // Something we anticipated has gone wrong
            String details = e.getDetails();
            String msg;
            // Without details, the message gets a generic prefix. With details, the message and
            // details are separated by a blank line.
            if (details == null) {
                msg = "Unable to build reference: " + e.getMessage();
            }
            else {
                msg = e.getMessage() + ":\n\n" + details;
            }
            System.err.println(msg);
            System.exit(3);
        }
        catch (IOException e) {
            System.err.println("Unable to build reference (I/O error): " + e.getMessage());
            System.exit(4);
        }
    }

}
