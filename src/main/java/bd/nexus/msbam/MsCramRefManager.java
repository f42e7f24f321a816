/*
 * Opens a SAM, BAM or CRAM file with silent validation to learn its type, and for CRAM only works
 * out a reference filename from the URI tag that every sequence record in the header must share.
 * From that name it builds a plain and a gzip candidate, each listing the index files it needs. It
 * keeps the candidates whose files all exist under the CRAM_Reference subdirectory of the build
 * directory, then sets a ReferenceSource for the first one kept (plain before gzip) on the
 * caller's SamReaderFactory. Any failure along the way ends in MsBamCompletionException.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.cram.ref.CRAMReferenceSource;
import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Resolves CRAM reference sets from a local reference directory.
 */
@AllArgsConstructor
class MsCramRefManager {

    /**
     * Relative directory name; create resolves it against the build directory to form cramRefDir.
     */
    private final static Path CRAM_REF_DIR = Paths.get("CRAM_Reference");

    private final static String CRAM_REF_INDEX_SUFFIX = ".fai";

    private final static String CRAM_REF_GZIP_SUFFIX = ".gz";

    private final static String CRAM_REF_GZIP_INDEX_SUFFIX = ".gzi";

    /**
     * The suffix length, 3, is subtracted from a gzip name to get the plain name.
     */
    private final static int CRAM_REF_GZIP_SUFFIX_LEN = CRAM_REF_GZIP_SUFFIX.length();

    /**
     * SILENT keeps the header-only probe from failing on record validation problems, since only
     * the type and header are read.
     */
    private final static ValidationStringency VALIDATION_STRINGENCY = ValidationStringency.SILENT;

    /**
     * Root directory against which every candidate content and index filename is resolved.
     */
    private final Path cramRefDir;

    static MsCramRefManager create(Path buildDir) {
        return new MsCramRefManager(buildDir.resolve(CRAM_REF_DIR));
    }

    /**
     * Non-CRAM files leave the factory unchanged; it must be called before the caller opens
     * samFile with this factory.
     */
    void addCramRefToReaderIfNeeded(SamReaderFactory readerFactory, Path samFile) {
        procureCramRefSourceIfNeeded(samFile).ifPresent(readerFactory::referenceSource);
    }

    private Optional<CRAMReferenceSource> procureCramRefSourceIfNeeded(Path samFile) {
        // A fresh default factory is used for the probe rather than the caller's, so the probe
        // does not depend on the caller's settings.
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(VALIDATION_STRINGENCY);
        // Try-with-resources closes the probe reader once the type and header have been read.
        try (SamReader reader = readerFactory.open(samFile)) {
            SamReader.Type fileType = reader.type();
            if (fileType == SamReader.Type.CRAM_TYPE) {
                SAMFileHeader samHeader = reader.getFileHeader();
                return Optional.of(procureCramRefSource(samFile, samHeader));
            } 
            else {
                return Optional.empty();
            }
        }
        catch (IOException ioException) {
            String msg = "Unable to read header of BAM/CRAM file:\n" + samFile +
                "\nbecause: " + ioException.getMessage();
            throw new MsBamCompletionException(msg);
        }
    }


    private CRAMReferenceSource procureCramRefSource(Path samFile, SAMFileHeader header) {
        String filenameFromHeader = cramRefFilenameFromHeader(header);
        
        List<CramRefFile> potentialRefFiles = assemblePotentialRefFiles(filenameFromHeader);
        List<CramRefFile> availableRefFiles = selectAvailableRefFiles(potentialRefFiles, samFile);

        if (availableRefFiles.isEmpty()) {
            String msg = "Missing CRAM reference sequences (" + filenameFromHeader + ")\n" +
                "that are needed to read CRAM file:\n" + samFile;
            throw new MsBamCompletionException(msg);
        }

        // Because the candidate order is preserved, index 0 is the plain file whenever both the
        // plain and gzip sets are complete.
        String contentFilename = availableRefFiles.get(0).getContentFilename();
        Path contentRefFile = safelyResolveCramRefPath(contentFilename, samFile);
        return new ReferenceSource(contentRefFile);
    }

    /**
     * The filename comes from the CRAM header, so characters that the file system rejects raise
     * InvalidPathException; this is turned into a completion error.
     */
    private Path safelyResolveCramRefPath(String filename, Path samFile) {
        try {
            return cramRefDir.resolve(filename);
        } catch (InvalidPathException pathException) {
            String msg = "Characters not allowed in CRAM reference sequences filename (" + filename + ")\n" +
            " for filename in CRAM file:\n" + samFile;
            throw new MsBamCompletionException(msg);
        }
    }

    private String cramRefFilenameFromHeader(SAMFileHeader header) {
        List<SAMSequenceRecord> refSeqs = refSeqsFromHeader(header);
        String uriTag = uriTagFromRefSeqs(refSeqs);
        return filenameFromUriTag(uriTag);
    }
    
    private List<SAMSequenceRecord> refSeqsFromHeader(SAMFileHeader header) {
        List<SAMSequenceRecord> refSeqs = header.getSequenceDictionary().getSequences();
        // Rejecting an empty dictionary also ensures that the first next() call in
        // uriTagFromRefSeqs has a record to return.
        if (refSeqs.isEmpty()) {
            String msg = "CRAM file does not have any reference sequences";
            throw new MsBamCompletionException(msg);
        }
        return refSeqs;
    }

    private String uriTagFromRefSeqs(List<SAMSequenceRecord> refSeqs) {
        Iterator<SAMSequenceRecord> refSeqsIterator = refSeqs.iterator();
        // The first record's URI sets the value every other record must match; it must have one.
        String uriTag = refSeqsIterator.next().getAttribute(SAMSequenceRecord.URI_TAG);  
        if (uriTag == null) {
            String msg = "CRAM reference sequences must have a URI (" + SAMSequenceRecord.URI_TAG + " tag)";
            throw new MsBamCompletionException(msg);
        }

        while (refSeqsIterator.hasNext()) {
            SAMSequenceRecord refSeq = refSeqsIterator.next();
            String uriTagToCheck = refSeq.getAttribute(SAMSequenceRecord.URI_TAG);
            // A record without the tag gives null, which never equals the first URI, so missing
            // tags are rejected here as mismatches.
            if (! uriTag.equals(uriTagToCheck)) {
                String msg = "All CRAM reference sequences must have same URI (" +
                    uriTag + " != " + uriTagToCheck + ")";
                throw new MsBamCompletionException(msg);
            }
        }
        return uriTag;
    }

    
    /**
     * Takes the last path segment of the URI tag as the reference filename.
     * If there is no slash, or the tag ends with a slash, the whole tag is used.
     */
    private String filenameFromUriTag(String uriTag) {
        int slashIndex = uriTag.lastIndexOf('/');
        // Just in case there is any sort of useful filename there, like
        //   file://blah/my_ref_file.fasta.gz
        return (
            (slashIndex == -1 || slashIndex == uriTag.length() - 1 ) ? 
                uriTag : uriTag.substring(slashIndex + 1)
        );
    }


    /**
     * Assembles possible filenames for a local reference sequence set based on the
     * filename got from the CRAM file header.
     * Returned in order of preference.
     * It is not required or expected that any of these files actually exist.
     */
    private List<CramRefFile> assemblePotentialRefFiles(String filenameFromHeader) {
        String plainFilename;
        String gzipFilename;

        // Assumes the filename from the header names either a gzip file or a plain file.
        if (filenameFromHeader.endsWith(CRAM_REF_GZIP_SUFFIX)) {
            // For "ref.fa.gz" (length 9), plainEnd is 9 - 3 = 6, giving "ref.fa".
            int plainEnd = filenameFromHeader.length() 
                           - CRAM_REF_GZIP_SUFFIX_LEN;
            plainFilename = filenameFromHeader.substring(0, plainEnd);
            gzipFilename = filenameFromHeader;
        }
        else {
            plainFilename = filenameFromHeader;
            gzipFilename = filenameFromHeader + CRAM_REF_GZIP_SUFFIX;
        }

        // Plain comes first and gzip second; selectAvailableRefFiles keeps this order, and the
        // first complete candidate is chosen.
        return Arrays.asList(
            assemblePlainRefFile(plainFilename),
            assembleGzipRefFile(gzipFilename)
        );
    }

    /**
     * A plain reference needs only its .fai index, e.g. ref.fa and ref.fa.fai.
     */
    private CramRefFile assemblePlainRefFile(String contentFilename) {
        List<String> indexFilenames = Collections.singletonList(
            contentFilename + CRAM_REF_INDEX_SUFFIX
        );
        return new CramRefFile(contentFilename, indexFilenames);
    }

    /**
     * A gzip reference needs both ref.fa.gz.fai and ref.fa.gz.gzi besides ref.fa.gz itself.
     */
    private CramRefFile assembleGzipRefFile(String contentFilename) {
        List<String> indexFilenames = Arrays.asList(
            contentFilename + CRAM_REF_INDEX_SUFFIX,
            contentFilename + CRAM_REF_GZIP_INDEX_SUFFIX
        );
        return new CramRefFile(contentFilename, indexFilenames);
    }


    /**
     * A candidate is kept only if its content file and all its index files exist; checking stops
     * at the first missing file, and a bad filename throws instead of skipping.
     */
    private List<CramRefFile> selectAvailableRefFiles(List<CramRefFile> potentialRefFiles, Path samFile) {
        ArrayList<CramRefFile> availableRefFiles = new ArrayList<>(potentialRefFiles.size());
        for (CramRefFile potentialRefFile : potentialRefFiles) {
            boolean areAllFilesAvailable = true;

            for (String filename : potentialRefFile.getAllFilenames()) {
                Path fullPath = safelyResolveCramRefPath(filename, samFile);
                if (! Files.exists(fullPath)) {
                    areAllFilesAvailable = false;
                    break;
                }
            }

            if (areAllFilesAvailable) {
                availableRefFiles.add(potentialRefFile);
            }
        }
        return availableRefFiles;
    }


    /**
     * Pairs the content filename that is handed to ReferenceSource with the full list of files
     * that must all exist for the candidate to be usable.
     */
    private static class CramRefFile {

        @Getter
        private final String contentFilename;

        @Getter
        private final List<String> allFilenames;

        CramRefFile(String contentFilename, List<String> indexFilenames) {
            this.contentFilename = contentFilename;
            // The content file is placed first, followed by the index files in the order they were
            // given.
            allFilenames = new ArrayList<>(1 + indexFilenames.size());
            allFilenames.add(contentFilename);
            allFilenames.addAll(indexFilenames);
        }
    }
}
