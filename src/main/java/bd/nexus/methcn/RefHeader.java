/*
 * Immutable value, built with a builder, that groups the product version, build number, creation
 * date, configuration and statistics.
 */
package bd.nexus.methcn;

import java.util.Date;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RefHeader {

    String productVersion;
    Integer buildNumber;
    Date creationDate;
    RefConfig config;
    RefStats stats;
}
