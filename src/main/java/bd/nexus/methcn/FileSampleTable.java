package bd.nexus.methcn;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lombok.Value;

/**
 * Table of input samples, one row per sample of a Final Report file; rows can be sorted, so view
 * rows are converted to model rows before removal.
 */
class FileSampleTable extends JTable {

    FileSampleTable(Model tableModel) {
        super(tableModel);
        // Sorting makes view row indices differ from model indices, so callers must convert
        // selected view rows with convertRowIndexToModel before passing them to removeRows.
        setAutoCreateRowSorter(true);
    }

    /**
     * A Final Report file and the name of one sample in it.
     */
    @Value
    static class Row {
        Path file;
        String sample;
    }

    /**
     * Rows in the order they were added; every change fires a table model event.
     */
    static class Model extends AbstractTableModel {
        private static final String[] COLUMN_NAMES = {"File", "Sample"};

        private final ArrayList<Row> rows = new ArrayList<>();

        /**
         * Returns a read-only view of the rows in model order.
         */
        List<Row> getRows() {
            return Collections.unmodifiableList(rows);
        }

        void addRows(List<Row> newRows) {
            // An empty list fires nothing, because an insert event with last index below first
            // index would describe no rows.
            if (!newRows.isEmpty()) {
                // New rows take indices from the old size on, e.g. 5 rows plus 2 added fires rows
                // 5 to 6.
                int firstRow = rows.size();
                rows.addAll(newRows);
                fireTableRowsInserted(firstRow, rows.size() - 1);
            }
        }

        /**
         * Removes the given model rows, from the highest index down so the lower ones stay valid.
         */
        void removeRows(int[] modelRows) {
            // The caller's array is cloned so sorting it does not reorder the caller's copy.
            int[] sortedRows = modelRows.clone();
            Arrays.sort(sortedRows);
            for (int i = sortedRows.length - 1; i >= 0; i--) {
                int row = sortedRows[i];
                rows.remove(row);
                // One event per row, fired right after each removal, so every index matches the
                // list as it stands at that moment.
                fireTableRowsDeleted(row, row);
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Row row = rows.get(rowIndex);
            // Column 0 shows only the file name, not the full path, and every other column index
            // shows the sample.
            return columnIndex == 0 ? row.getFile().getFileName().toString() : row.getSample();
        }
    }
}
