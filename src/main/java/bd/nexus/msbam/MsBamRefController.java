/*
 * Validates the builder's input parameters as they change and launches the reference pipeline in
 * the background. The view panel attaches the listeners handed out by the getters to its fields,
 * lists and combo boxes. Each change recolors the affected component, then rechecks every
 * parameter to decide whether the run button is enabled. The run action turns the parameter model
 * into a config, asks about overwrites, disables the panel and starts a SwingWorker; its progress
 * callbacks update the progress bar on the event thread, and its completion re-enables the panel
 * and reports the result. setViewPanel must be called before any listener fires, since every
 * update goes through viewPanel.
 */
package bd.nexus.msbam;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * MultiScale BAM reference builder controller
 */
class MsBamRefController
    {
    /**
     * The BAM and raw depth lists together must hold at least this many files; either list alone
     * may be empty.
     */
    private final static int MIN_INPUT_FILES = 1;
    /**
     * Background for a field that passes its check; the invalid color marks one that fails.
     */
    private final Color VALID_INPUT_COLOR = Color.WHITE;
    private final Color INVALID_INPUT_COLOR = Color.YELLOW;
    
    /**
     * Convenience base class for attached to parameter GUI component documents
     */
    abstract class TextFieldListener implements DocumentListener
        {
        /**
         * Set by the view panel when it attaches the listener; update dereferences it, so it must
         * be set before the document changes.
         */
        JTextField textField = null;

        void setTextField( JTextField textField )
            {
            this.textField = textField;
            }
        
        /**
         * Attribute changes leave the text as it was, so they cannot change validity.
         */
        @Override
        public void changedUpdate( DocumentEvent e )
            {
            // Nothing to do here
            }

        @Override
        public void insertUpdate( DocumentEvent e )
            {
            update();
            }

        @Override
        public void removeUpdate( DocumentEvent e )
            {
            update();
            }
        
        abstract void update();
        }

    /**
     * Convenience base class for attached to parameter GUI component lists
     */
    abstract class FileListListener implements ListDataListener
        {
        /**
         * Set by the view panel; updateBackground recolors this component.
         */
        JList fileListComponent = null;
        
        void setFileListComponent( JList fileListComponent )
            {
            this.fileListComponent = fileListComponent;
            }

        @Override
        public void contentsChanged( ListDataEvent e )
            {
            updateBackground();
            }

        /**
         * Additions and removals are routed through contentsChanged, so a subclass override of
         * that method also handles them.
         */
        @Override
        public void intervalAdded( ListDataEvent e )
            {
            contentsChanged( e );
            }

        @Override
        public void intervalRemoved( ListDataEvent e )
            {
            contentsChanged( e );
            }

        abstract void updateBackground();
        }

    /*
     * Parameter GUI component listeners/actions
     */

    private final ActionListener genomeSpeciesListener = new ActionListener()
        {
        @Override
        public void actionPerformed( ActionEvent event )
            {
            paramModel.updateGenomeBuildModel();
            }
        };
    
    private final ActionListener binnableRegionsListener = new ActionListener()
        {
        @Override
        public void actionPerformed( ActionEvent event )
            {
            // The regions file field is shown only while the custom masking option is selected.
            viewPanel.setRegionsFilePanelVisible( isRegionsFileNeeded() );

            // Update manually as well so that the file name text field background
            // reflects the current state of the application.
            regionsFileListener.update();

            updateRunButtonEnabled();
            }
        
        };

    private final TextFieldListener minimumBinWidthListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            // Each text listener follows the same pattern: recolor its own field, then recheck all
            // inputs, since a single invalid field is enough to disable the run button.
            textField.setBackground( isMinimumBinWidthValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final TextFieldListener averageReadLengthListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            textField.setBackground( isAverageReadLengthValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final TextFieldListener targetReadsPerBinListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            textField.setBackground( isTargetReadsPerBinValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final TextFieldListener maximumNeighborBinGapListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            textField.setBackground( isMaximumNeighborBinGapValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final TextFieldListener bamRefOutFileListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            textField.setBackground( isBamRefOutFileValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final TextFieldListener regionsFileListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            // This check passes whenever custom masking is not selected, so switching away from
            // that option also clears the warning color.
            textField.setBackground( isRegionsFileValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final TextFieldListener rawDepthOutDirListener = new TextFieldListener()
        {
        @Override
        void update()
            {
            textField.setBackground( isRawDepthOutDirValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            updateRunButtonEnabled();
            }
        };

    private final FileListListener bamInputFilesListener = new FileListListener()
        {
        @Override
        public void contentsChanged( ListDataEvent e )
            {
            updateBackground();
            // Both lists count toward one shared minimum, so a change here can flip the other
            // list's color too. For example, with both lists empty each one is invalid; adding one
            // BAM file brings the total to 1, and both turn valid.
            rawDepthInputFilesListener.updateBackground();
            updateRunButtonEnabled();
            }

        @Override
        public void updateBackground()
            {
            fileListComponent.setBackground( areBamInputFilesValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            }
        };

    private final FileListListener rawDepthInputFilesListener = new FileListListener()
        {
        @Override
        public void contentsChanged( ListDataEvent e )
            {
            updateBackground();
            // Mirror of the BAM list listener, for the same shared minimum.
            bamInputFilesListener.updateBackground();
            updateRunButtonEnabled();
            }

        @Override
        public void updateBackground()
            {
            fileListComponent.setBackground( areRawDepthInputFilesValid() ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR );
            }
        };

    private final Action runButtonAction = new AbstractAction( "Create Multi-Depth Reference" )
        {
        @Override
        public void actionPerformed( ActionEvent e )
            {
            // Runs on the event thread; the long work is handed off to a SwingWorker.
            launchBackgroundProcessing();
            }
        };

    /*
     * Other member data
     */

    private final MsBamRefParamModel paramModel;
    /**
     * Null until setViewPanel is called; the listeners and updateRunButtonEnabled dereference it.
     */
    private MsBamRefViewPanel viewPanel = null;

    /**
     * Constructs the MultiScale BAM reference builder controller.
     * 
     * @param paramModel parameter model for use by controller
     */
    MsBamRefController( MsBamRefParamModel paramModel )
        {
        this.paramModel = paramModel;
        }

    /**
     * Associate the given view panel with this controller
     * 
     * @param viewPanel  view panel to be controlled
     */
    void setViewPanel( MsBamRefViewPanel viewPanel )
        {
        this.viewPanel = viewPanel;
        // Sets the run button's initial state from the current model values.
        updateRunButtonEnabled();
        }

    /*
     * Public accessor methods (used to attach listeners to view panel components)
     */

    ActionListener getGenomeSpeciesListener()
        {
        return genomeSpeciesListener;
        }

    ActionListener getBinnableRegionsListener()
        {
        return binnableRegionsListener;
        }

    TextFieldListener getMinimumBinWidthListener()
        {
        return minimumBinWidthListener;
        }

    TextFieldListener getAverageReadLengthListener()
        {
        return averageReadLengthListener;
        }

    TextFieldListener getTargetReadsPerBinListener()
        {
        return targetReadsPerBinListener;
        }

    TextFieldListener getMaximumNeighborBinGapListener()
        {
        return maximumNeighborBinGapListener;
        }

    TextFieldListener getBamRefOutFileListener()
        {
        return bamRefOutFileListener;
        }

    TextFieldListener getRegionsFileListener()
        {
        return regionsFileListener;
        }

    TextFieldListener getRawDepthOutDirListener()
        {
        return rawDepthOutDirListener;
        }

    FileListListener getBamInputFilesListener()
        {
        return bamInputFilesListener;
        }

    FileListListener getRawDepthInputFilesListener()
        {
        return rawDepthInputFilesListener;
        }

    Action getRunButtonAction()
        {
        return runButtonAction;
        }

    /*
     * Validation helper methods
     */

    boolean isRegionsFileNeeded()
        {
        // Only the custom masking option requires a user-supplied regions file.
        MsBamRefParamModel.BinnableRegionsOption option =
                (MsBamRefParamModel.BinnableRegionsOption)
                paramModel.getBinnableRegionsParam().getModel().getSelectedItem();
        return option == MsBamRefParamModel.BinnableRegionsOption.CUSTOM_MASKING;
        }
    
    private boolean isSpecifiedAndReadable( String text )
        {
        try
            {
            // Null text, empty text and a path that cannot be read all count as not specified.
            return text != null && ! text.isEmpty() && Files.isReadable( Paths.get( text ) );
            }
        catch( InvalidPathException e )
            {
            // Text that is not a valid path, for example one containing a NUL character.
            return false;
            }
        }
    
    /**
     * Parses the field's whole text as an int and checks it against an inclusive range. Blank
     * text, surrounding spaces, a fraction or a value beyond int range throws
     * NumberFormatException and counts as invalid. For example, with the range 1 to
     * Integer.MAX_VALUE, '0' fails and '12' passes.
     */
    private boolean isIntegerValid( MsBamRefParam<MsBamRefParamDocument> param,
            int minValue, int maxValue )
        {
        boolean isValid = true;
        
        String text = param.getModel().getText();
        try
            {
            int value = Integer.parseInt( text );
            if( value < minValue || value > maxValue )
                {
                isValid = false;
                }
            }
        catch( NumberFormatException e )
            {
            isValid = false;
            }

        return isValid;
        }
    
    /**
     * Same as isIntegerValid but uses Double.parseDouble, which also accepts forms such as '1e3'
     * and trims surrounding whitespace; both bounds are inclusive.
     */
    private boolean isDoubleValid( MsBamRefParam<MsBamRefParamDocument> param,
            double minValue, double maxValue )
        {
        boolean isValid = true;
        
        String text = param.getModel().getText();
        try
            {
            double value = Double.parseDouble( text );
            if( value < minValue || value > maxValue )
                {
                isValid = false;
                }
            }
        catch( NumberFormatException e )
            {
            isValid = false;
            }

        return isValid;
        }
    
    /**
     * An empty list counts as readable; the callers check the minimum count separately. The loop
     * stops at the first unreadable file and prints its path to standard output, which main may
     * have redirected to the log file.
     */
    private boolean isInputFileListReadable( DefaultListModel<File> fileListModel )
        {
        boolean isReadable = true;

        int nFiles = fileListModel.size();
        for( int f = 0; f < nFiles; f++ )
            {
            File file = fileListModel.elementAt( f );
            if( ! Files.isReadable( file.toPath() ) )
                {
                System.out.println( "Not readable (" + file.toPath() + ")" );
                isReadable = false;
                break;
                }
            }

        return isReadable;
        }
    
    /*
     * Validation methods for individual GUI component parameters
     */

    private boolean isGenomeSpeciesValid()
        {
        return paramModel.getGenomeSpeciesParam().getModel().getSelectedItem() != null;
        }

    private boolean isGenomeBuildValid()
        {
        return paramModel.getGenomeBuildParam().getModel().getSelectedItem() != null;
        }
    
    private boolean isMinimumBinWidthValid()
        {
        return isIntegerValid( paramModel.getMinimumBinWidthParam(), 1, Integer.MAX_VALUE );
        }

    private boolean isAverageReadLengthValid()
        {
        // Average read length must be at least 1, while target reads per bin may be 0.
        return isDoubleValid( paramModel.getAverageReadLengthParam(), 1., Double.MAX_VALUE );
        }

    private boolean isTargetReadsPerBinValid()
        {
        return isDoubleValid( paramModel.getTargetReadsPerBinParam(), 0., Double.MAX_VALUE );
        }

    private boolean isMaximumNeighborBinGapValid()
        {
        return isIntegerValid( paramModel.getMaximumNeighborBinGapParam(), 1, Integer.MAX_VALUE );
        }

    private boolean isBamRefOutFileValid()
        {
        // Only non-empty text is required; the file does not have to exist, since it is an output.
        return ! paramModel.getBamRefOutFileParam().getModel().getText().isEmpty();
        }

    private boolean isRegionsFileValid()
        {
        // When custom masking is not selected the file is not needed, so any text is accepted.
        return isSpecifiedAndReadable( paramModel.getRegionsFileParam().getModel().getText() )
               || ! isRegionsFileNeeded();
        }

    private boolean isRawDepthOutDirValid()
        {
        boolean isRawDepthOutDirValid;
        
        try
            {
            String text = paramModel.getRawDepthOutDirParam().getModel().getText();
            // The SAME_AS_BAM marker text is accepted as it stands; any other text must name an
            // existing directory. Text that Paths.get cannot turn into a path throws
            // InvalidPathException and counts as invalid.
            isRawDepthOutDirValid = MsBamRefParamModel.SAME_AS_BAM.equals( text )
                    || Files.isDirectory( Paths.get( text ) );
            }
        catch( InvalidPathException e )
            {
            isRawDepthOutDirValid = false;
            }
        
        return isRawDepthOutDirValid;
        }

    private boolean areBamInputFilesValid()
        {
        DefaultListModel<File> bamFileList =
                paramModel.getBamInputFilesParam().getModel();
        DefaultListModel<File> depthFileList =
                paramModel.getRawDepthInputFilesParam().getModel();

        // Combines the readability of this list alone with the shared total. For example, one
        // readable BAM file and no depth files gives 1 + 0 >= 1, so both list checks pass.
        return isInputFileListReadable( bamFileList )
               && bamFileList.size() + depthFileList.size() >= MIN_INPUT_FILES;
        }

    private boolean areRawDepthInputFilesValid()
        {
        DefaultListModel<File> bamFileList =
                paramModel.getBamInputFilesParam().getModel();
        DefaultListModel<File> depthFileList =
                paramModel.getRawDepthInputFilesParam().getModel();

        return isInputFileListReadable( depthFileList )
               && bamFileList.size() + depthFileList.size() >= MIN_INPUT_FILES;
        }

    /*
     * Other internal helper methods
     */

    private void updateRunButtonEnabled()
        {
        // The checks are chained with short-circuit &&, so evaluation stops at the first failing
        // parameter. The list checks access the file system, and this method runs on every
        // listener update.
        boolean isAllInputValid = this.isGenomeSpeciesValid()
                && this.isGenomeBuildValid()
                && this.isMinimumBinWidthValid()
                && this.isAverageReadLengthValid()
                && this.isTargetReadsPerBinValid()
                && this.isMaximumNeighborBinGapValid()
                && this.isBamRefOutFileValid()
                && this.isRegionsFileValid()
                && this.isRawDepthOutDirValid()
                && this.areBamInputFilesValid()
                && this.areRawDepthInputFilesValid();

        viewPanel.setRunButtonEnabled( isAllInputValid );
        }

    private void launchBackgroundProcessing()
        {
        MsBamConfig config = paramModel.toConfig();
        Path bamRefOutFile = config.getBamReferenceOutputFile();

        // A null result means the config passed; any other value is the message shown to the user,
        // and nothing runs.
        String reasonInvalid = config.validate();
        if( reasonInvalid != null )
            {
            JOptionPane.showMessageDialog( viewPanel, reasonInvalid );            
            }
        else
            {
            boolean shouldRunPipeline = true;
            // Declining to overwrite the reference output cancels the run.
            if( config.wouldOverwriteReference() )
                {
                String msg = "'" + bamRefOutFile + "' already exisits.  Do you want to overwrite?";
                int choice = JOptionPane.showConfirmDialog( viewPanel, msg, "Confirm",
                        JOptionPane.YES_NO_OPTION );
                if( choice != JOptionPane.YES_OPTION )
                    {
                    shouldRunPipeline = false;
                    }
                }

            if( shouldRunPipeline )
                {
                // Here declining does not cancel the run: the existing depth files are kept and
                // the pipeline still runs, and only a yes deletes them first.
                if( config.wouldOverwriteRawDepthFiles() )
                    {
                    String msg = "<html>Intermediate depth file(s) already exist for reference '" + bamRefOutFile
                            + "'.<br>Do you want to overwrite?</html>";
                    int choice = JOptionPane.showConfirmDialog( viewPanel, msg, "Confirm",
                            JOptionPane.YES_NO_OPTION );
                    if( choice == JOptionPane.YES_OPTION )
                        {
                        config.deleteExistingRawDepthFiles();
                        }
                    }

                MsBamPipeline pipeline = new MsBamPipeline( config, new ProgressMonitor() );

                String completionMessage = "Successfully created pooled reference '" + bamRefOutFile + "'";
                PipelineWorker worker = new PipelineWorker( pipeline, completionMessage );

                // The inputs are disabled and the progress bar shown before the worker starts, so
                // a second run cannot be launched while one is active.
                setActive( viewPanel, false );
                worker.execute();
                }
            }
        }

    /**
     * Runs the pipeline off the event thread and returns its warning list as the result. done,
     * which runs on the event thread, re-enables the panel and then either reports the result or
     * rethrows the failure.
     */
    private class PipelineWorker extends SwingWorker<List<String>,Object>
        {
        private final MsBamPipeline pipeline;
        private final String completionMessage;

        PipelineWorker( MsBamPipeline pipeline, String completionMessage )
            {
            this.pipeline = pipeline;
            this.completionMessage = completionMessage;
            }

        @Override
        protected List<String> doInBackground()
            {
            try
                {
                // The IOException is wrapped in the unchecked MsBamCompletionException because
                // this doInBackground declares no checked exceptions; SwingWorker keeps it as the
                // cause of the ExecutionException thrown by get.
                return pipeline.createBamReference();
                }
            catch( IOException ioException )
                {
                throw new MsBamCompletionException( ioException );
                }
            }

        @Override
        public void done()
            {
            List<String> warnings;

            try
                {
                // done runs on the event thread after doInBackground has returned or thrown, so
                // get does not block here.
                warnings = get();
                }
            catch( InterruptedException iex )
                {
                throw new RuntimeException( iex );
                }
            catch( ExecutionException ee )
                {
                // Unwraps the pipeline's failure; rethrown on the event thread, it reaches the
                // default uncaught exception handler installed at startup.
                Throwable t = ee.getCause();
                if( t instanceof RuntimeException )
                    {
                    throw (RuntimeException)t;
                    }
                else
                    {
                    throw new RuntimeException( t );
                    }
                }
            finally
                {
                // Runs whether get succeeded or threw, so the panel is re-enabled even after a
                // failed run.
                setActive( viewPanel, true );
                }

            // An empty warning list gives a plain success message; otherwise the warnings are
            // joined one per line into the detail text.
            if( warnings.isEmpty() )
                {
                JOptionPane.showMessageDialog( viewPanel, completionMessage );
                }
            else
                {
                String summaryMessage = "<html>" + completionMessage + "<br>but with warnings (see log for details):</html>";
                String detailedMessage = String.join( "\n", warnings );
                MsBamDialogUtil.displayMessageDialog( viewPanel, "Warning", summaryMessage, detailedMessage );
                }
                
            }
        }

    private class ProgressMonitor extends MsBamProgressMonitor
        {
        @Override
        void setProgress( double progressFraction )
            {
            // Rounds to the nearest whole percent: 0.237 gives 0.5 + 23.7 = 24.2, which the cast
            // truncates to 24, and 0.996 gives 100.1, which becomes 100.
            int percentage = (int) ( 0.5 + 100.0 * progressFraction ); 
            // The pipeline reports from the worker thread; the bar is changed on the event thread.
            SwingUtilities.invokeLater( () -> viewPanel.getProgressBar().setValue( percentage ) );
            }

        @Override
        void setProgress( double progressFraction, String borderText )
            {
            setProgress( progressFraction );

            // Update progress bar border string for current task
            Border border = BorderFactory.createTitledBorder( borderText );
            // The border is built on the pipeline's thread but, like the bar's value, applied only
            // on the event thread.
            SwingUtilities.invokeLater( () -> viewPanel.getProgressBar().setBorder( border ) );
            }
        }
    
    /**
     * Traverses through the component hierarchy in the given panel and
     * sets the 'enabled' property accordingly for all components; the
     * progress bar is then handled separately.
     * 
     * @param panel          one or more GUI components into which to descend
     * @param active         flag to set the corresponding 'enabled' property
     */
    private void setActive( JPanel panel, boolean active )
        {
        // Only JPanel children are descended into; any other component, including a container such
        // as a scroll pane, is enabled or disabled as a whole.
        for( Component component : panel.getComponents() )
            {
            if( component instanceof JPanel )
                {
                setActive( (JPanel)component, active );
                }
            else
                {
                component.setEnabled( active );
                }
            }

        // Handle progress bar separately, whose enabled
        // and visibility properties show inverse behavior
        if( panel == viewPanel )
            {
            // Re-evaluate the run button when reactivating
            if( active )
                {
                // Reactivation recomputes the run button rather than leaving the state the loop
                // above set, which ignores input validity.
                updateRunButtonEnabled();
                }

            // The progress bar is enabled and visible exactly while the rest of the panel is
            // disabled; only the outermost call, on viewPanel itself, reaches this step.
            JProgressBar progressBar = viewPanel.getProgressBar();
            progressBar.setEnabled( ! active );
            progressBar.setVisible( ! active );
            }
        }
    }
