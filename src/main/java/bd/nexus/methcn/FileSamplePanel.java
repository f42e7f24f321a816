/*
 * Shows a titled table of input files with buttons to add and remove them, all working on a table
 * model the caller owns. Adding opens the chooser for several text files, hands them to the
 * caller's header parser and appends the returned rows. Removing maps the selected view rows to
 * model indices before deleting them. The table and both buttons are collected so the caller can
 * disable them together, and setValid tints the area behind the table.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

class FileSamplePanel extends JPanel {
    private final JScrollPane scrollPane = new JScrollPane();
    private final ArrayList<JComponent> disableWhenRunning = new ArrayList<>();

    FileSamplePanel(String title,
                    FileSampleTable.Model tableModel,
                    JFileChooser fileChooser,
                    Function<File[], List<FileSampleTable.Row>> headerParser) {

        // One growing column; the first row holds the table and takes extra height, and the second
        // holds the buttons.
        super(new MigLayout("", "[grow]", "[grow][]"));

        initComponents(title, tableModel, fileChooser, headerParser);
    }

    void setValid(boolean isValid) {
        // The tint is set on the viewport, so it shows in the space the table rows don't fill
        // rather than behind the cells.
        scrollPane.getViewport().setBackground(isValid ? Color.WHITE : RefConstants.INVALID_INPUT_COLOR);
    }

    List<JComponent> getDisableWhenRunning() {
        // Returns the live list, so any change a caller makes to it changes this panel's list too.
        return disableWhenRunning;
    }

    private void initComponents(String title,
                                FileSampleTable.Model tableModel,
                                JFileChooser fileChooser,
                                Function<File[], List<FileSampleTable.Row>> headerParser) {

        setBorder(BorderFactory.createTitledBorder(title));

        FileSampleTable table = new FileSampleTable(tableModel);
        scrollPane.getViewport().setView(table);

        add(scrollPane, "grow, wrap");

        // Passing the panel as parent places the chooser over it.
        JButton addButton = new JButton(new AddAction(tableModel, fileChooser, this, headerParser));
        JButton removeButton = new JButton(new RemoveAction(table, tableModel));

        // split 2 puts both buttons into the single cell of the second row.
        add(addButton, "split 2");
        add(removeButton, "");

        disableWhenRunning.add(table);
        disableWhenRunning.add(addButton);
        disableWhenRunning.add(removeButton);
    }

    private static class AddAction extends AbstractAction {
        private static final FileNameExtensionFilter FILE_FILTER
                = new FileNameExtensionFilter("Illumina Final Report (.txt)", "txt");
        private final FileSampleTable.Model tableModel;
        private final JFileChooser fileChooser;
        private final Component parentComponent;
        private final Function<File[], List<FileSampleTable.Row>> headerParser;

        private AddAction(FileSampleTable.Model tableModel,
                          JFileChooser fileChooser,
                          Component parentComponent,
                          Function<File[], List<FileSampleTable.Row>> headerParser) {
            super("Add Files");
            this.tableModel = tableModel;
            this.fileChooser = fileChooser;
            this.parentComponent = parentComponent;
            this.headerParser = headerParser;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The chooser is passed in and may carry another user's settings, so multi-selection,
            // mode and filter are set again on every click.
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setFileFilter(FILE_FILTER);
            int status = fileChooser.showOpenDialog(parentComponent);

            if (status == JFileChooser.APPROVE_OPTION) {
                File[] selectedFiles = fileChooser.getSelectedFiles();
                // The parser runs on the event thread, so the UI waits until it returns; its list
                // is appended as is.
                List<FileSampleTable.Row> tableRows = headerParser.apply(selectedFiles);
                tableModel.addRows(tableRows);
            }
        }
    }

    private static class RemoveAction extends AbstractAction implements ListSelectionListener {
        private final FileSampleTable table;
        private final FileSampleTable.Model tableModel;

        private RemoveAction(FileSampleTable table,
                             FileSampleTable.Model tableModel) {
            super("Remove Selected Files");
            this.table = table;
            this.tableModel = tableModel;

            // The selection listener keeps the button disabled whenever no rows are selected; the
            // first updateEnabled call covers the empty starting selection.
            table.getSelectionModel().addListSelectionListener(this);
            updateEnabled();
        }

        private void updateEnabled() {
            setEnabled(table.getSelectedRows().length > 0);
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            updateEnabled();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int[] selectedRows = table.getSelectedRows();

            for (int i = 0; i < selectedRows.length; i++) {
                // Selected indices are view indices; once the table is sorted or filtered, view
                // row 0 may be model row 3, so each one is converted before removal.
                selectedRows[i] = table.convertRowIndexToModel(selectedRows[i]);
            }

            tableModel.removeRows(selectedRows);
        }
    }
}
