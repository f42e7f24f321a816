/*
 * Enumerates the columns of binary probe data in a methylation CN reference file, each tied to a
 * fixed ID number stored in the file. Each constant forwards write and read to the matching method
 * of RefFileColumnWriter or RefFileColumnReader, so callers can loop over columns without
 * switching on them. The writer emits columns in declaration order, while the reader looks up each
 * stored ID through columnsByIdNumber and reads columns in the order the file lists them.
 */
package bd.nexus.methcn;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
enum RefFileColumn {
    TARGET_ID(0) {
        @Override
        void write(RefFileColumnWriter writer) throws IOException {
            writer.writeTargetIdColumn();
        }

        @Override
        void read(RefFileColumnReader reader) throws IOException {
            reader.readTargetIdColumn();
        }
    },
    MEAN(1) {
        @Override
        void write(RefFileColumnWriter writer) throws IOException {
            writer.writeMeanColumn();
        }

        @Override
        void read(RefFileColumnReader reader) throws IOException {
            reader.readMeanColumn();
        }
    },
    MEDIAN(2) {
        @Override
        void write(RefFileColumnWriter writer) throws IOException {
            writer.writeMedianColumn();
        }

        @Override
        void read(RefFileColumnReader reader) throws IOException {
            reader.readMedianColumn();
        }
    },
    STD_DEV(3) {
        @Override
        void write(RefFileColumnWriter writer) throws IOException {
            writer.writeStdDevColumn();
        }

        @Override
        void read(RefFileColumnReader reader) throws IOException {
            reader.readStdDevColumn();
        }
    };

    /**
     * Number written into the binary header to identify the column; reading depends on it staying
     * unique and stable across files.
     */
    private final int idNumber;

    abstract void write(RefFileColumnWriter writer) throws IOException;

    abstract void read(RefFileColumnReader reader) throws IOException;

    /**
     * Builds a fresh ID-to-column map on each call; a repeated ID throws IllegalStateException
     * instead of letting a later constant replace an earlier one.
     */
    static Map<Integer, RefFileColumn> columnsByIdNumber() {
        HashMap<Integer, RefFileColumn> columnsByIdNumber = new HashMap<>(RefFileColumn.values().length);
        for (RefFileColumn column : RefFileColumn.values()) {
            if (columnsByIdNumber.put(column.getIdNumber(), column) != null) {
                throw new IllegalStateException("Duplicate column ID number (" + column.getIdNumber() + ')');
            }
        }
        return columnsByIdNumber;
    }
}
