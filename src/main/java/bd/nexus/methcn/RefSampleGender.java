/*
 * Three gender states, each with a display label exposed through a Lombok-generated getter.
 */
package bd.nexus.methcn;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
enum RefSampleGender
{
    UNDEFINED("Undefined"),
    MALE("Male"),
    FEMALE("Female");

    private final String displayText;
}
