/*
 * Writes or reads a column of doubles, one 8-byte DataOutput double per list element in list
 * order, moving values through the supplied getter or setter; for example, a two-element list
 * takes 16 bytes.
 */
package bd.nexus.methcn;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

class RefFileDoubleColumn {
    <T> void write(DataOutput out,
            List<T> objects,
            ToDoubleFunction<T> toDoubleFunction) throws IOException {
        for (T object : objects) {
            out.writeDouble(toDoubleFunction.applyAsDouble(object));
        }
    }

    <T> void read(DataInput in,
            List<T> objects,
            ObjDoubleConsumer<T> objDoubleConsumer) throws IOException {
        for (T object : objects) {
            objDoubleConsumer.accept(object, in.readDouble());
        }
    }
}
