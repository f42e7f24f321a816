/*
 * Writes or reads a column of strings with DataOutput.writeUTF and DataInput.readUTF, each string
 * carrying a two-byte length prefix, one per list element in list order via the supplied getter or
 * setter.
 */
package bd.nexus.methcn;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

class RefFileStringColumn {
    <T> void write(DataOutput out, List<T> objects, Function<T, String> toStringFunction)
            throws IOException {
        for (T object : objects) {
            out.writeUTF(toStringFunction.apply(object));
        }
    }

    <T> void read(DataInput in, List<T> objects, BiConsumer<T, String> biConsumer)
            throws IOException {
        for (T object : objects) {
            biConsumer.accept(object, in.readUTF());
        }
    }
}
