/*
 * Holds four QC ratios for a BAM as numerator/denominator pairs, writes them as "key=n/d" header
 * lines and reads them back from a depth file's header. excludeDepthFile checks each defined ratio
 * against its configured maximum and returns one reason per ratio that is exceeded. A 0/0 ratio
 * means undefined: it is never written and never causes exclusion, and a key missing from a file
 * reads back as 0/0.
 */
package bd.nexus.msbam;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Summary statistics for a BAM used for quality control tests and exclusion.
 */
class MsBamQcStats {

	/**
	 * These keys are both the header line prefixes written by toLines and the prefixes matched by
	 * ofDepthFile.
	 */
	static final String BAM_QC_BASEQ_LT30 = "bamQcBaseqLt30";
	static final String BAM_QC_MAPQ_LT30 = "bamQcMapqLt30";
	static final String BAM_QC_INVALID_READS = "bamQcInvalidReads";
	static final String BAM_QC_NONUSABLE_READS = "bamQcNonusableReads";

	private static final String EQUALS = "=";
	private static final Pattern FRACTION_PATTERN = Pattern.compile("(\\d+)/(\\d+)");
	/**
	 * Shared 0/0 value used for any ratio not found in a file.
	 */
	private static final Fraction FRACTION_UNDEFINED = new Fraction(); // 0/0

	private final Fraction qcBaseqLt30;
	private final Fraction qcMapqLt30;
	private final Fraction qcInvalidReads;
	private final Fraction qcNonusableReads;

	MsBamQcStats(Fraction qcBaseqLt30, Fraction qcMapqLt30, Fraction qcInvalidReads, Fraction qcNonusableReads) {
		this.qcBaseqLt30 = qcBaseqLt30;
		this.qcMapqLt30 = qcMapqLt30;
		this.qcInvalidReads = qcInvalidReads;
		this.qcNonusableReads = qcNonusableReads;
	}

	/**
	 * Invalid and nonusable reads share the total read count as their denominator.
	 */
	MsBamQcStats(long qcBaseqLt30, long qcBaseqTotal, long qcMapqLt30, long qcMapqTotal, long nInvalidReads, long nNonusableReads, long nTotalReads) {
		this(new Fraction(qcBaseqLt30, qcBaseqTotal), new Fraction(qcMapqLt30, qcMapqTotal), new Fraction(nInvalidReads, nTotalReads),
				new Fraction(nNonusableReads, nTotalReads));
	}

	/**
	 * The checks are independent, so one file can collect up to four reasons. A null threshold
	 * disables its check, and the test is strictly greater: 3/10 against a threshold of 0.25 gives
	 * "30.0% of bases were below Q30 exceeding 25.0% threshold", while 0.25 would pass.
	 */
	List<String> excludeDepthFile(MsBamConfig config) {
		ArrayList<String> excludeReasons = new ArrayList<>();

		Double threshold = config.getBamQcMaxBaseqLt30();
		if (qcBaseqLt30.isDefined() && threshold != null && qcBaseqLt30.asDouble() > threshold) {
			String mPct = asPercent(qcBaseqLt30.asDouble());
			String tPct = asPercent(threshold);
			excludeReasons.add(mPct + " of bases were below Q30 exceeding " + tPct + " threshold");
		}

		threshold = config.getBamQcMaxMapqLt30();
		if (qcMapqLt30.isDefined() && threshold != null && qcMapqLt30.asDouble() > threshold) {
			String mPct = asPercent(qcMapqLt30.asDouble());
			String tPct = asPercent(threshold);
			excludeReasons.add(mPct + " of mappings were below Q30 exceeding " + tPct + " threshold");
		}

		threshold = config.getBamQcMaxInvalidReads();
		if (qcInvalidReads.isDefined() && threshold != null && qcInvalidReads.asDouble() > threshold) {
			String mPct = asPercent(qcInvalidReads.asDouble());
			String tPct = asPercent(threshold);
			excludeReasons.add(mPct + " of records were invalid exceeding " + tPct + " threshold");
		}

		threshold = config.getBamQcMaxNonusableReads();
		if (qcNonusableReads.isDefined() && threshold != null && qcNonusableReads.asDouble() > threshold) {
			String mPct = asPercent(qcNonusableReads.asDouble());
			String tPct = asPercent(threshold);
			excludeReasons.add(mPct + " of records were nonusable exceeding " + tPct + " threshold");
		}

		return excludeReasons;
	}

	private String asPercent(double value) {
		// One decimal place, for example 0.1234 becomes "12.3%".
		return String.format("%.1f%%", 100 * value);
	}

	/**
	 * Appends only defined ratios, so a 0/0 ratio leaves no line and reads back as undefined.
	 */
	void toLines(ArrayList<String> lines) {
		if (qcBaseqLt30.isDefined()) {
			lines.add(BAM_QC_BASEQ_LT30 + EQUALS + qcBaseqLt30);
		}
		if (qcMapqLt30.isDefined()) {
			lines.add(BAM_QC_MAPQ_LT30 + EQUALS + qcMapqLt30);
		}
		if (qcInvalidReads.isDefined()) {
			lines.add(BAM_QC_INVALID_READS + EQUALS + qcInvalidReads);
		}
		if (qcNonusableReads.isDefined()) {
			lines.add(BAM_QC_NONUSABLE_READS + EQUALS + qcNonusableReads);
		}
	}

	static MsBamQcStats ofDepthFile(Path depthFilePath) throws IOException {
		Fraction qcBaseqLt30 = FRACTION_UNDEFINED;
		Fraction qcMapqLt30 = FRACTION_UNDEFINED;
		Fraction qcInvalidReads = FRACTION_UNDEFINED;
		Fraction qcNonusableReads = FRACTION_UNDEFINED;

		// If a key occurs more than once in the header, the last occurrence wins.
		for (String line : MsBamFileUtil.headerLinesFromFile(depthFilePath)) {
			if (line.startsWith(BAM_QC_BASEQ_LT30 + EQUALS)) {
				qcBaseqLt30 = parseFraction(BAM_QC_BASEQ_LT30, line);
			}
			if (line.startsWith(BAM_QC_MAPQ_LT30 + EQUALS)) {
				qcMapqLt30 = parseFraction(BAM_QC_MAPQ_LT30, line);
			}
			if (line.startsWith(BAM_QC_INVALID_READS + EQUALS)) {
				qcInvalidReads = parseFraction(BAM_QC_INVALID_READS, line);
			}
			if (line.startsWith(BAM_QC_NONUSABLE_READS + EQUALS)) {
				qcNonusableReads = parseFraction(BAM_QC_NONUSABLE_READS, line);
			}
		}

		return new MsBamQcStats(qcBaseqLt30, qcMapqLt30, qcInvalidReads, qcNonusableReads);
	}

	private static Fraction parseFraction(String prefix, String line) {
		// The skip of prefix length plus one drops both the key and the "=" sign. The whole
		// remainder must be digits/digits, so "12/400" parses but signs, spaces or decimals throw.
		// A value "5/0" is rejected by the Fraction constructor, while "0/0" reads back as
		// undefined.
		String fractionText = line.substring(prefix.length() + 1);
		Matcher m = FRACTION_PATTERN.matcher(fractionText);
		if (m.matches()) {
			return new Fraction(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
		} else {
			String msg = "Unable to parse fraction (" + fractionText + ") from line (" + line + ")";
			throw new MsBamCompletionException(msg);
		}
	}

	private static class Fraction {
		private final long numerator;
		private final long denominator;

		private Fraction(long numerator, long denominator) {
			this.numerator = numerator;
			this.denominator = denominator;

			// Only 0/0 may have a zero denominator, which keeps asDouble from dividing a nonzero
			// value by zero on any defined fraction.
			if (numerator != 0 && denominator == 0) {
				throw new IllegalArgumentException("Expected 0/0 instead of " + numerator + "/0");
			}
		}

		private Fraction() {
			this(0, 0);
		}

		private boolean isDefined() {
			return denominator != 0;
		}

		private double asDouble() {
			return (double) numerator / denominator;
		}

		@Override
		public String toString() {
			return numerator + "/" + denominator;
		}
	}

}
