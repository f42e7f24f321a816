/*
 * Emits one binary column at a time for a list of probes, pairing each column with the getter that
 * supplies its values. Each column writes exactly one value per probe in list order, so a reader
 * can line the columns up only if that order is the same for all of them.
 */
package bd.nexus.methcn;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RefFileColumnWriter {
    private final RefFileDoubleColumn doubleColumn = new RefFileDoubleColumn();
    private final RefFileStringColumn stringColumn = new RefFileStringColumn();
    private final DataOutput dataOut;
    private final List<RefFileProbe> probes;

    void writeTargetIdColumn() throws IOException {
        stringColumn.write(dataOut, probes, RefFileProbe::getTargetId);
    }

    void writeMeanColumn() throws IOException {
        doubleColumn.write(dataOut, probes, RefFileProbe::getMean);
    }

    void writeMedianColumn() throws IOException {
        doubleColumn.write(dataOut, probes, RefFileProbe::getMedian);
    }

    void writeStdDevColumn() throws IOException {
        doubleColumn.write(dataOut, probes, RefFileProbe::getStdDev);
    }
}
