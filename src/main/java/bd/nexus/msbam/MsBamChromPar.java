/*
 * Reads PAR specifications such as "chrX:start-end" or "Y:start-end", one per line, and builds a
 * map from each chromosome name as written to an MsBamChromPar holding its two regions.
 * loadParRegions(Path) reads the file as US-ASCII and passes the lines to loadParRegions(List).
 * That method groups the regex matches by chromosome, and createParRegions then checks and orders
 * each group. A line that does not match, a chromosome without exactly two lines, or overlapping
 * regions all raise MsBamCompletionException.
 */
package bd.nexus.msbam;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * Describes the pseudoautosomal (PAR) region(s) of chromosome.
 */
@EqualsAndHashCode
public class MsBamChromPar {

    // Pattern describing the chromosome and coordinates of a PAR for chrX or
    // chrY
    private static final Pattern PAR_LINE =
        Pattern.compile("((?:chr)?[XY]):(\\d+)-(\\d+)");

    @Value
    public static class Region {
        int start;
        int end;
        
        @ConstructorProperties({"start","end"})
        public Region(int start, int end) {
            this.start = start;
            this.end   = end;
        }
    }
    
    /**
     * Always holds two entries. When built by createParRegions, index 0 is the lower region.
     */
    private final Region[] regions;
    
    /**
     * Region 0 comes from the first pair and region 1 from the second. Ordering and overlap are
     * checked only in createParRegions, not here.
     */
    public MsBamChromPar(int start1, int end1, int start2, int end2) {
        regions = new Region[] {
            new Region(start1, end1),
            new Region(start2, end2),
        };
    }
    
    Region[] getRegions() {
        return regions;
    }

    /**
     * The numbered accessors read regions 0 and 1 of the array.
     */
    int getStart1() {
        return regions[0].getStart();
    }

    int getEnd1() {
        return regions[0].getEnd();
    }

    int getStart2() {
        return regions[1].getStart();
    }

    int getEnd2() {
        return regions[1].getEnd();
    }

    // Load PAR regions from a text file, one region per line
    static HashMap<String,MsBamChromPar> loadParRegions(Path parRegionsFile) throws IOException {
        var parRegionsLines = Files.readAllLines(parRegionsFile, StandardCharsets.US_ASCII);
        return loadParRegions(parRegionsLines);
    }

    static HashMap<String,MsBamChromPar> loadParRegions(List<String> parRegionsLines) {
        // Organize PAR specifications into lists of start/end (expect 2) specifications by
        // chromosome name
        var matchersByChrom = new HashMap<String,ArrayList<Matcher>>(parRegionsLines.size() / 2);
        for (var parRegionsLine : parRegionsLines) {
            var matcher = createParMatcher(parRegionsLine);
            // Group 1 is the name including any "chr" prefix, so "X" and "chrX" lines form
            // separate groups and separate map keys.
            matchersByChrom.computeIfAbsent(matcher.group(1), k -> new ArrayList<>()).add(matcher);
        }
        
        // Create the chromosome name to PAR mapping
        var parRegionsByChrom = new HashMap<String,MsBamChromPar>(matchersByChrom.size());
        for (var entry : matchersByChrom.entrySet()) {
            parRegionsByChrom.put(entry.getKey(), createParRegions(entry));
        }
        
        return parRegionsByChrom;
    }
    
    private static Matcher createParMatcher(String parRegionsLine) {
        var matcher = PAR_LINE.matcher(parRegionsLine);
        // matches() requires the whole line to fit the pattern, so blank lines and lines with
        // spaces or extra columns also throw.
        if (!matcher.matches()) {
            var msg = "Unable to parse PAR line (" + parRegionsLine + ")";
            throw new MsBamCompletionException(msg);
        }
        return matcher;
    }
    
    private static MsBamChromPar createParRegions(Map.Entry<String, ArrayList<Matcher>> entry) {
        var matchers = entry.getValue();
        // Requires exactly two lines per chromosome, so one line and three lines both fail.
        if (matchers.size() != 2) {
            var msg = "Expected 2 PAR regions for each chromosome (" + entry.getKey() + ")";
            throw new MsBamCompletionException(msg);
        }            
        
        // The digit groups are unsigned. A value above the int range makes parseInt throw
        // NumberFormatException rather than MsBamCompletionException.
        int start1 = Integer.parseInt(matchers.get(0).group(2));
        int end1   = Integer.parseInt(matchers.get(0).group(3));
        int start2 = Integer.parseInt(matchers.get(1).group(2));
        int end2   = Integer.parseInt(matchers.get(1).group(3));

        // Closed intervals overlap when the larger start is not past the smaller end. For 10-20
        // and 20-30, 20 <= 20, so regions whose ends touch are rejected.
        if (Math.max(start1, start2) <= Math.min(end1, end2)) {
            var msg = "Unexpected PAR region overlap (" + start1 + "-" + end1 + " " + start2 + "-" + end2 + ")";
            throw new MsBamCompletionException(msg);
        }

        // Ensure order is start1-end1, start2-end2
        if (end2 < start1) {
            int tmp = start1;
            start1 = start2;
            start2 = tmp;
            
            tmp  = end1;
            end1 = end2;
            end2 = tmp;
        }
        
        return new MsBamChromPar(start1, end1, start2, end2);
    }
}
