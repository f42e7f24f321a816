package bd.nexus.msbam;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Value;

/**
 * This module handles the concept of "binnable" regions: for each chromosome,
 * the sorted, non-overlapping list of regions that are eligible for binning.
 *
 * The binnable regions are either the entire chromosomes or are read from a
 * custom BED file. Parsed BED entries are validated against the reference
 * chromosomes:
 *
 * * if a BED entry's chromosome does not match a reference chromosome, then a
 * warning is reported and the entry is discarded
 * * if a BED entry's start pos is greater than its end pos, then a warning is
 * reported and the positions are reversed
 * * if a BED entry's region lies completely outside of a reference chromosome
 * range, then a warning is reported and the entry is discarded
 * * if a BED entry's start or end pos lies outside of but intersects a
 * reference chromosome range, then a warning is reported and the positions are
 * clipped to the chromosome boundary
 * * overlapping regions are merged
 *
 * Binnable regions may further be split on PAR boundaries.
 */
class MsBamBinnableRegions {
	/*
	 * binnableRegions:
	 *   chrom => [start_0, end_0, start_1, end_1, ... ]
	 */
	private HashMap<String, int[]> binnableRegions = new HashMap<>();

	/**
	 * Gives the number of chromosomes in this set
	 *
	 * @return the number of chromosomes in this set
	 */
	int nChromosomes() {
		return binnableRegions.size();
	}

	/**
	 * Returns the set of entries in this registry. That is, a set of map entries
	 * that return the chromosome name as a key and binning regions as the other
	 * element.
	 *
	 * @return the non-null set of map entries and their values
	 */
	Set<Map.Entry<String, int[]>> byChromosome() {
		return binnableRegions.entrySet();
	}

	void makeFromEntireChromosomes(MsBamChromosome[] chromosomes) {
		binnableRegions = new HashMap<>(chromosomes.length);

		for (MsBamChromosome chromosome : chromosomes) {
			// Whole chromosome as one inclusive region from 1 to size.
			final int[] region = { 1, chromosome.size };
			if (binnableRegions.put(chromosome.name, region) != null) {
				throw new IllegalStateException("duplicate chromosome ("+chromosome.name+")");
			}
		}
	}

	/**
	 * The steps must run in this order: bounds checks can reorder regions, and merging needs
	 * sorted input. Returns the distinct warning descriptions.
	 */
	List<String> readFromFile(MsBamChromosome[] chromosomes, Path path) throws IOException {
		MsBamBinRegParser parser = new MsBamBinRegParser(chromosomes, path);

		parser.parseRawRegionsFromFile();
		parser.applyChromosomeBoundsToRawRegions();
		parser.sortChromosomeRegionsByPosition();
		parser.mergeOverlappingSortedRegions();

		this.binnableRegions = parser.packedBinnableRegions();

		return parser.warningsSummary();
	}

	/**
	 * Chromosomes lacking PAR regions or binnable regions are left unchanged.
	 */
	void splitOnParBoundaries(MsBamChromosome[] chromosomes, Map<String, MsBamChromPar> parRegionsByChrom) {
		for (MsBamChromosome chromosome : chromosomes) {
			String chromName = chromosome.name;
			MsBamChromPar chromParRegions = parRegionsByChrom.get(chromName);
			int[] chromBinnableRegions = binnableRegions.get(chromName);
			if (chromParRegions != null && chromBinnableRegions != null) {
				int[] splitBinnableRegions = splitOnParBoundaries(chromParRegions, chromBinnableRegions);
				binnableRegions.put(chromName, splitBinnableRegions);
			}
		}
	}

	@Value
	private static class ParBoundary {
		int leftSide;
		int rightSide;
	}

	@Value
	private static class PlannedSplit {
		ParBoundary parBoundary;
		int regionStartIndex;
	}

	private int[] splitOnParBoundaries(MsBamChromPar chromParRegions, int[] chromBinnableRegions) {
		List<ParBoundary> parBoundaries = createParBoundaries(chromParRegions.getRegions());

		List<PlannedSplit> plannedSplits;
		if (parBoundaries.isEmpty() || chromBinnableRegions.length == 0) {
			plannedSplits = Collections.emptyList();
		}
		else {
			plannedSplits = planSplits(parBoundaries, chromBinnableRegions);
		}

		return plannedSplits.isEmpty()
			? chromBinnableRegions
			: applySplits(plannedSplits, chromBinnableRegions);
	}

	/**
	 * Each PAR region start..end gives two cuts, (start-1, start) and (end, end+1), so the PAR
	 * stays a region of its own, e.g. 10..20 gives 9|10 and 20|21.
	 */
	private List<ParBoundary> createParBoundaries(MsBamChromPar.Region[] parRegions) {
		final List<ParBoundary> parBoundaries;

		if (parRegions.length == 0) {
			parBoundaries = Collections.emptyList();
		}
		else {
			parBoundaries = new ArrayList<>(2*parRegions.length);

			for (MsBamChromPar.Region parRegion : parRegions) {
				int start = parRegion.getStart();
				int end = parRegion.getEnd();

				parBoundaries.add(new ParBoundary(start-1, start));
				parBoundaries.add(new ParBoundary(end, end+1));
			}
		}

		return parBoundaries;
	}

	/**
	 * Assumes the boundaries are ascending. A cut is planned only when its left side is at or
	 * after the remaining region start and its right side is at or before the (inclusive) region
	 * end, so both pieces are non-empty. Several splits may share one region start index.
	 */
	private List<PlannedSplit> planSplits(List<ParBoundary> parBoundaries, int[] chromBinnableRegions) {
		final ArrayList<PlannedSplit> plannedSplits = new ArrayList<>(parBoundaries.size());

		int parIndex = 0;
		ParBoundary parBoundary = parBoundaries.get(parIndex);

		for (int regionStartIndex = 0; regionStartIndex < chromBinnableRegions.length; regionStartIndex += 2) {
			int regionStart = chromBinnableRegions[regionStartIndex];
			int regionEnd = chromBinnableRegions[regionStartIndex + 1];

			while (parBoundary != null && parBoundary.getRightSide() <= regionEnd) {
				if (parBoundary.getLeftSide() < regionStart) {
					++parIndex;
					parBoundary = parIndex < parBoundaries.size()
						? parBoundaries.get(parIndex)
						: null;
				}
				else {
					plannedSplits.add(new PlannedSplit(parBoundary, regionStartIndex));
					// Later cuts in the same region are measured from the remaining right piece.
					regionStart = parBoundary.getRightSide();
				}
			}
		}

		return plannedSplits;
	}

	private int[] applySplits(List<PlannedSplit> plannedSplits, int[] chromBinnableRegions) {
		// Each split adds one start/end pair.
		final int[] splitRegions = new int[chromBinnableRegions.length + 2*plannedSplits.size()];

		int srcIndex = 0;
		int destIndex = 0;

		for (PlannedSplit split : plannedSplits) {
			ParBoundary parBoundary = split.getParBoundary();

			int nToCopy = split.regionStartIndex - srcIndex;
			if (nToCopy > 0) {
				System.arraycopy(chromBinnableRegions, srcIndex, splitRegions, destIndex, nToCopy);

				srcIndex += nToCopy;
				destIndex += nToCopy;
			}

			// Emits the left piece (current start to left side), then moves the source start to
			// the right side so the next split or the final copy continues from there.
			splitRegions[destIndex++] = chromBinnableRegions[srcIndex];
			splitRegions[destIndex++] = parBoundary.getLeftSide();

			// Writes into the input array, which is the map's stored array; it is replaced by the
			// result afterwards.
			chromBinnableRegions[srcIndex] = parBoundary.getRightSide();
		}

		int nToCopy = chromBinnableRegions.length - srcIndex;
		if (nToCopy > 0) {
			System.arraycopy(chromBinnableRegions, srcIndex, splitRegions, destIndex, nToCopy);
		}

		return splitRegions;
	}
}
