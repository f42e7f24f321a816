/*
 * Reads a BED file into per-chromosome lists of regions, then reshapes them in place into sorted,
 * bounded, non-overlapping start/end pairs packed as flat int arrays. The stages share the
 * allRegions lists and must run in order: parse, bound, sort, merge, pack, because merging only
 * compares each region with its kept predecessor. Every dropped or altered entry is reported to a
 * Warnings object that logs it, remembers its kind for warningsSummary, and aborts the whole run
 * once too many warnings occur.
 */
package bd.nexus.msbam;

import htsjdk.tribble.AbstractFeatureReader;
import htsjdk.tribble.FeatureReader;
import htsjdk.tribble.TribbleException;
import htsjdk.tribble.bed.BEDCodec;
import htsjdk.tribble.bed.BEDFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class MsBamBinRegParser {
	/**
	 * Aggregates warnings dynamically as they occur. A process can potentially 
	 * cause thousands of identical warnings, so we don't always want to output
	 * each warning as it can fill the screen. Instead, we emit a summary of 
	 * the warning types instead.
	 */
	private static class Warnings {
		/**
		 * Kinds of adjustment; descriptions() lists them in this declaration order, not in order
		 * of occurrence.
		 */
		private enum Summary {
			UNMATCHED_CHROMOSOME("unrecognized chromosome"),
			REGION_INVERTED("region start greater thant end"),
			REGION_OUTSIDE("region outside of chromosome bounds"),
			REGION_CLIPPED("region clipped to chromosome bounds"),
			REGION_OVERLAP("overlapping regions merged");

			private final String description;

			private Summary(String description) {
				this.description = "binnable-regions: "+description;
			}
		}

		/**
		 * The message prefix for binnable region warnings
		 */
		private static final String WARNING_PREFIX = "Binnable regions (";

		/**
		 * Maximum number of warnings before we give up
		 */
		private static final int MAX_WARNINGS = 100;

		private final Logger logger = Logger.getLogger(getClass().getPackage().getName());
		/**
		 * Records only which kinds occurred, not how often; the count is kept separately in
		 * nWarnings.
		 */
		private final EnumSet<Summary> summaries = EnumSet.noneOf(Summary.class);
		private final Path path;
		private int nWarnings = 0;

		Warnings(Path path) { this.path = path; }

		private void message(Summary summary, String msg) {
			logger.log(Level.INFO, WARNING_PREFIX+path+"): "+msg);
			summaries.add(summary);
			// The post-increment compares the count before this message, so the 102nd message is
			// logged and then throws.
			if (nWarnings++ > MAX_WARNINGS) {
				String error = WARNING_PREFIX+path+"): exceeded maximum ("+MAX_WARNINGS+") warnings: failed to create reference";
				throw new MsBamCompletionException(error);
			}
		}

		private List<String> descriptions() {
			ArrayList<String> descriptions = new ArrayList<String>(summaries.size());
			for (Summary summary : Summary.values()) {
				if (summaries.contains(summary)) {
					descriptions.add(summary.description);
				}
			}
			return descriptions;
		}
	}

	/**
	 * Fields are mutable because the bounding and merging stages swap, clip and extend regions in
	 * place.
	 */
	private static class Region implements Comparable<Region> {
		private int start;
		private int end;

		private Region(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public int compareTo(Region that) {
			// Orders by start, then by end, which is the order the merge stage relies on.
			int cmp = this.start - that.start;
			if (cmp == 0) {
				cmp = this.end - that.end;
			}
			return cmp;
		}
	}

	private final Path path;
	private final Warnings warnings;
	/**
	 * Keys are the known chromosome names; BED lines naming any other chromosome are dropped.
	 */
	private final HashMap<String, ArrayList<Region>> allRegions; // chrom => [ region_0, region_1 ... ]
	private final HashMap<String, Integer> allMaxEnds;

	MsBamBinRegParser(MsBamChromosome[] chromosomes, Path path) {
		this.path = path;
		this.warnings = new Warnings(path);

		this.allRegions = new HashMap<>(chromosomes.length);
		this.allMaxEnds = new HashMap<>(chromosomes.length);

		for (MsBamChromosome chromosome : chromosomes) {
			// put returns the previous value, so a second chromosome with the same name is
			// detected here.
			if (allRegions.put(chromosome.name, new ArrayList<>()) != null) {
				throw new IllegalStateException("Duplicate chromosome ("+chromosome.name+")");
			}

			// Only 0 or 1 is accepted, because the bounding stage uses a fixed lower bound of 1.
			if (chromosome.minStart != 0 && chromosome.minStart != 1) {
				throw new IllegalStateException("Unexpected minStart="+chromosome.minStart+" ("+chromosome.name+")");
			}

			if (allMaxEnds.put(chromosome.name, chromosome.maxEnd) != null) {
				throw new IllegalStateException("Duplicate chromosome ("+chromosome.name+")");
			}
		}
	}

	void parseRawRegionsFromFile() throws IOException {
		if (!Files.exists(path)) {
			throw new MsBamCompletionException("Binnable-regions BED file does not exist ("+path+")");
		}

		if (!Files.isRegularFile(path)) {
			throw new MsBamCompletionException("The specified custom binnable-regions file is not a valid BED file ("+path+")");
		}

		// The false argument means no index file is required to read the BED file.
		try (FeatureReader<BEDFeature> reader = AbstractFeatureReader.getFeatureReader(path.toString(), new BEDCodec(), false)) {
			for (BEDFeature bedFeature : reader.iterator()) {
				String chromName = bedFeature.getContig();
				int start = bedFeature.getStart();
				int end = bedFeature.getEnd();

				// Names are passed through MsBamFileUtil.addChrPrefixIfMissing, and chrMT is
				// mapped to chrM, so they can match the chromosome keys.
				chromName = MsBamFileUtil.addChrPrefixIfMissing(chromName);
				if (chromName.equals("chrMT")) {
					chromName = "chrM";
				}

				ArrayList<Region> chromRegions = allRegions.get(chromName);
				// Each unmatched line counts toward the warning limit, so a file naming many
				// unknown chromosomes can abort the run.
				if (chromRegions == null) {
					String msg = "ignoring line: unrecognized chromosome: "+chromName+" ("+bedFeature.getDescription()+")";
					warnings.message(Warnings.Summary.UNMATCHED_CHROMOSOME, msg);
				}
				else {
					chromRegions.add(new Region(start, end));
				}
			}
		} catch (TribbleException.MalformedFeatureFile e) {
			throw new MsBamCompletionException("HTSJDK library could not parse BED file ("+e.getMessage()+")");
		} catch (TribbleException e) {
			throw new MsBamCompletionException("HTSJDK library could not read BED file ("+e.getMessage()+")");
		}
	}

	void applyChromosomeBoundsToRawRegions() {
		for (Map.Entry<String, ArrayList<Region>> entry : allRegions.entrySet()) {
			String chromName = entry.getKey();
			ArrayList<Region> chromRegions = entry.getValue();

			final int minStart = 1; // region start in our coordinate system is positioned at the leftmost base, never 0 
			final int maxEnd = allMaxEnds.get(chromName);

			for (Iterator<Region> regionIterator = chromRegions.iterator(); regionIterator.hasNext();) {
				Region region = regionIterator.next();

				// Swapped before the bounds checks, so those checks can assume start <= end;
				// 500_100 becomes 100_500, and the message prints the swapped fields to show the
				// old order first.
				if (region.start > region.end) {
					int tmp = region.start;
					region.start = region.end;
					region.end = tmp;

					final String msg = "inverting region start/end: "+chromName+": "+region.end+'_'+region.start+" => "+region.start+'_'+region.end;
					warnings.message(Warnings.Summary.REGION_INVERTED, msg);
				}

				// Removal goes through the iterator so the list can shrink while it is being
				// traversed.
				if (region.start > maxEnd || region.end < minStart) {
					regionIterator.remove();
					String msg = "discarding region: completely outside of chromosome: "+chromName+": "+region.start+'_'+region.end+" outside of "+minStart+'_'+maxEnd;
					warnings.message(Warnings.Summary.REGION_OUTSIDE, msg);
					continue;
				}

				// Partial overlap is clipped; with maxEnd 1000, region 0_1200 becomes 1_1000.
				if (region.start < minStart || region.end > maxEnd) {
					final int oldStart = region.start;
					final int oldEnd = region.end;
					
					if (region.start < minStart) region.start = minStart;
					if (region.end > maxEnd) region.end = maxEnd;
					
					String msg = "clipping region bounds: "+chromName+": "+oldStart+'_'+oldEnd+" => "+region.start+'_'+region.end;
					warnings.message(Warnings.Summary.REGION_CLIPPED, msg);
				}				
			}
		}
	}

	/**
	 * Required before merging, since merging assumes ascending starts.
	 */
	void sortChromosomeRegionsByPosition() {
		for (ArrayList<Region> chromRegions : allRegions.values()) {
			Collections.sort(chromRegions);
		}
	}

	void mergeOverlappingSortedRegions() {
		for (Map.Entry<String, ArrayList<Region>> entry : allRegions.entrySet()) {
			String chromName = entry.getKey();
			ArrayList<Region> chromRegions = entry.getValue();

			// The inner loop consumes the whole list, so the outer loop body runs at most once per
			// chromosome.
			for (Iterator<Region> regionIterator = chromRegions.iterator(); regionIterator.hasNext();) {
				Region prevRegion = regionIterator.next();

				while (regionIterator.hasNext()) {
					Region region = regionIterator.next(); 

					// The +1 also merges touching regions: 1_100 and 101_200 become 1_200.
					if (region.start > prevRegion.end + 1) {
						prevRegion = region;
					}
					else { // overlapping region
						// The later region is removed, and the kept predecessor, still in the
						// list, is extended in place.
						regionIterator.remove();
						int prevEnd = prevRegion.end;
						// max keeps a contained region from shrinking the predecessor: 1_500
						// merged with 100_200 stays 1_500.
						prevRegion.end = Math.max(region.end, prevRegion.end);
						
						String msg = "merging region: "+chromName+": "+region.start+'_'+region.end+" + "+prevRegion.start+'_'+prevEnd+" => "+prevRegion.start+'_'+prevRegion.end;
						warnings.message(Warnings.Summary.REGION_OVERLAP, msg);
					}
				}
			}
		}
	}

	/**
	 * Chromosomes whose lists ended up empty get no entry at all in the result.
	 */
	HashMap<String, int[]> packedBinnableRegions() {
		HashMap<String, int[]> binnableRegions = new HashMap<>(allRegions.size());
		for (Map.Entry<String, ArrayList<Region>> entry : allRegions.entrySet()) {
			String chromName = entry.getKey();
			ArrayList<Region> chromRegions = entry.getValue();

			if (!chromRegions.isEmpty()) {
				// Each region takes two slots, laid out as start_0, end_0, start_1, end_1, ...
				final int[] intbuf = new int[2*chromRegions.size()];

				int n = 0;
				for (Region region : chromRegions) {
					intbuf[n++] = region.start;
					intbuf[n++] = region.end;
				}

				if (binnableRegions.put(chromName, intbuf) != null) {
					throw new IllegalStateException("Duplicate chromosome ("+chromName+")");
				}
			}
		}

		return binnableRegions;
	}

	/**
	 * Returns one description for each kind of warning that occurred during parsing, bounding and
	 * merging.
	 */
	List<String> warningsSummary() {
		return warnings.descriptions();
	}
}
