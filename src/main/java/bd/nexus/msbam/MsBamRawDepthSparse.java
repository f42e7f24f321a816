package bd.nexus.msbam;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

// A subclass of HashMap that represents the mini bin arrays in a raw depth-of-coverage file.
// File layout after the header lines: totalNucleotides (long), then per chromosome
// chromIndex (int), binArrayLength (int) and binArrayLength ints.
class MsBamRawDepthSparse extends HashMap<String, int[]> {

    private final long totalNucleotides;

    private MsBamRawDepthSparse(int nChromosomesEstimate, long totalNucleotides) {
        super(nChromosomesEstimate);
        this.totalNucleotides = totalNucleotides;
    }

    static MsBamRawDepthSparse fromRawDepthFile(MsBamConfig config, MsBamChromosome[] chromosomes,
                                                Path inPath) throws IOException {
        MsBamRawDepthSparse rawDepthSparse;

        //Open an input-stream and a file channel over the file from Path inPath, and gets the file size
        try (FileInputStream fis = new FileInputStream(inPath.toFile())) {
            try (FileChannel inChannel = fis.getChannel()) {
                long fileSize = inChannel.size();
                // A single MappedByteBuffer is limited to Integer.MAX_VALUE bytes.
                if (fileSize > Integer.MAX_VALUE) {
                    throw new MsBamCompletionException(
                            "File is too large to map (" + fileSize + "): " + inPath
                    );
                }

                //Sets "byteBuffer" to the contents of the file as a ByteBuffer
                ByteBuffer byteBuffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);

                // Processes the headerLines from the ByteBuffer
                ArrayList<String> headerLines = MsBamFileUtil.headerLinesFromByteBuffer(byteBuffer);
                // Same magic line as checked in MsBamRawBinColumns.
                if (headerLines.isEmpty() || !headerLines.get(0).equals(MsBamRawDepthTree.MAGIC_HEADER_LINE)) {
                    throw new MsBamCompletionException(
                            "Unexpected magic header (" + (headerLines.isEmpty() ? "" : headerLines.get(0)) + ")"
                    );
                }

                MsBamConfig depthConfig = MsBamConfig.fromLines(headerLines);
                if (!depthConfig.getGenomeSpecies().equals(config.getGenomeSpecies())) {
                    throw new MsBamCompletionException("Genome species mismatch: " + inPath);
                } else if (!depthConfig.getGenomeBuild().equals(config.getGenomeBuild())) {
                    throw new MsBamCompletionException("Genome build mismatch: " + inPath);
                }

                // Initializes rawDepthSparse as an instance of MsBamRawDepthSparse
                rawDepthSparse = new MsBamRawDepthSparse(chromosomes.length, byteBuffer.getLong());

                // The rest of the file is read as ints
                IntBuffer intBuffer = byteBuffer.asIntBuffer();

                System.out.print(inPath + "...");

                while (intBuffer.hasRemaining()) {
                    int chromIndex = intBuffer.get();
                    // Number of ints in the bin array of this chromosome
                    int binArrayLength = intBuffer.get();
                    // binArrayLength / 2 is the number of start/count pairs.
                    System.out.print (chromosomes[chromIndex].name + ":" + (binArrayLength / 2) + "..");

                    int[] binArray = new int[binArrayLength];
                    // Throws BufferUnderflowException if the file ends before the array is
                    // complete.
                    intBuffer.get(binArray);
                    // A chromosome index that appears twice is rejected rather than overwritten.
                    if (rawDepthSparse.put(chromosomes[chromIndex].name, binArray) != null) {
                        throw new MsBamCompletionException(
                                "Expected mini-bins files to be sorted (" + inPath + ")"
                        );
                    }
				}
				System.out.println(".done.");
            }
        }

		// Every chromosome gets an entry, empty when it has no bins, so get() never returns null
		// for a known chromosome.
		for (MsBamChromosome chromosome : chromosomes) {
			String chromName = chromosome.name;
			int[] bins = rawDepthSparse.get(chromName);
			if (bins == null) rawDepthSparse.put(chromName, new int[0]);
		}

		return rawDepthSparse;
	}

    long getTotalNucleotides() {
        return totalNucleotides;
    }

}
