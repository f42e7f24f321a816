package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Immutable value: a bin index at which a new group starts, with the genders it applies to. The
 * public constructor always uses the male-only set.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
final class GroupingBoundary {
	/**
	 * Shared by every boundary built through the one-argument constructor, so the set must never
	 * be modified.
	 */
	private static final EnumSet<MsBamGender> MALE_SET = EnumSet.of(MsBamGender.MALE);

	GroupingBoundary(int binIndex) {
		this(binIndex, MALE_SET);
	}

	int binIndex;
	EnumSet<MsBamGender> genders;

	/**
	 * Creates a list of grouping boundaries by searching only for 
	 * applicable boundaries in the specified <code>chromosome</code>.
	 *
	 * @param chromosome the chromosome to search
	 * @param chromBinStarts the bin start positions of the chromosome
	 * @param parRegionsByChrom the PAR regions keyed by chromosome name
	 * @return a non-null (possibly empty) list
	 */
	static List<GroupingBoundary> createBoundaries(MsBamChromosome chromosome, int[] chromBinStarts, Map<String, MsBamChromPar> parRegionsByChrom) {
		final List<GroupingBoundary> groupingBoundaries;

		final MsBamChromPar parRegions = parRegionsByChrom.get(chromosome.name);
		if (parRegions == null || chromBinStarts.length < 2) {
			groupingBoundaries = Collections.<GroupingBoundary>emptyList();
		}
		else {
			final MsBamChromPar.Region[] regions = parRegions.getRegions();

			// Each PAR region gives two candidate starts: its first base and the base after its
			// end.
			final HashSet<Integer> uniqueStarts = new HashSet<>(2*regions.length);
			for (MsBamChromPar.Region region : regions) {
				for (int regionStart : new int[] { region.getStart(), region.getEnd()+1 }) {
					// Only starts strictly inside the chromosome split anything; a start at
					// minStart or at or past maxEnd is dropped.
					if (chromosome.minStart < regionStart && regionStart < chromosome.maxEnd) {
						// Two regions giving the same start, e.g. one ending at 99 and another
						// starting at 100, abort completion.
						if (!uniqueStarts.add(regionStart)) {
							String msg = "Duplicate PAR region starts ("+regionStart+")";
							throw new MsBamCompletionException(msg);
						}
					}
				}
			}

			final int[] regionStarts = uniqueStarts.stream().mapToInt(Integer::intValue).sorted().toArray();
			groupingBoundaries = new ArrayList<>(regionStarts.length);

			// Both indices only move forward, so all starts are matched to bins in one pass over
			// the sorted arrays.
			int binIndexLo = 0;
			int binIndexHi = 0;

			for (int regionStart : regionStarts) {
				// Find the first bin whose start is at or after this region start.
				while (binIndexHi < chromBinStarts.length && chromBinStarts[binIndexHi] < regionStart) {
					++binIndexHi;
				}
				// No bin starts at or after this point, so no later start can produce a boundary
				// either.
				if (binIndexHi == chromBinStarts.length) {
					break;
				}
				else if (binIndexLo < binIndexHi) {
					groupingBoundaries.add(new GroupingBoundary(binIndexHi));
					binIndexLo = binIndexHi;
				}
			}
		}

		return groupingBoundaries;
	}
}
