/*
 * Fills a shared list of probes from one binary column at a time, pairing each column with the
 * setter that stores its values. The probes list must already hold one empty probe per stored
 * record, since each read consumes exactly one value per list element, in list order.
 */
package bd.nexus.methcn;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RefFileColumnReader {
    private final RefFileDoubleColumn doubleColumn = new RefFileDoubleColumn();
    private final RefFileStringColumn stringColumn = new RefFileStringColumn();
    private final DataInput dataIn;
    private final List<RefFileProbe> probes;

    void readTargetIdColumn() throws IOException {
        stringColumn.read(dataIn, probes, RefFileProbe::setTargetId);
    }

    void readMeanColumn() throws IOException {
        doubleColumn.read(dataIn, probes, RefFileProbe::setMean);
    }

    void readMedianColumn() throws IOException {
        doubleColumn.read(dataIn, probes, RefFileProbe::setMedian);
    }

    void readStdDevColumn() throws IOException {
        doubleColumn.read(dataIn, probes, RefFileProbe::setStdDev);
    }
}
