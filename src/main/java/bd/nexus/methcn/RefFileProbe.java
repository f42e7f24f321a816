/*
 * Mutable record of one probe's target ID and its mean, median and standard deviation; fields stay
 * null or NaN until a column reader or caller sets them.
 */
package bd.nexus.methcn;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
class RefFileProbe {
    @Getter @Setter private String targetId = null;
    @Getter @Setter private double mean = Double.NaN;
    @Getter @Setter private double median = Double.NaN;
    @Getter @Setter private double stdDev = Double.NaN;
}
