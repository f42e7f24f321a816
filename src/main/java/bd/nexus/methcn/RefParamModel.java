/*
 * Turns the current contents of three Swing models into a RefConfig: the output-path document, the
 * file/sample table and the genome combo box. toPipelineConfig pulls each piece through a private
 * converter. Table rows are grouped by file, so each input file carries the list of its samples in
 * table order.
 */
package bd.nexus.methcn;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class RefParamModel {

    private final Document refOutModel;
    private final FileSampleTable.Model inFileSampleModel;
    private final ComboBoxModel<GenomeBuild> genomeBuildModel;


    RefConfig toPipelineConfig() {
        // Expects a genome build to be selected. A null selection would throw NullPointerException
        // on getSpeciesName below.
        GenomeBuild genome = toPipelineGenome();
        return RefConfig.builder()
                .referenceOutputFile(toPipelineRefOutFile())
                .genomeSpecies(genome.getSpeciesName())
                .genomeBuild(genome.getBuildName())
                .inputFiles(toPipelineSampleFiles())
                .build();
    }

    private Path toPipelineRefOutFile() {
        String refOutText = extractDocumentText(refOutModel);
        // The extension is added the same way the validator adds it, so the path that passed
        // validation is the path that gets written.
        refOutText = RefFile.ensureFileExtension(refOutText);
        return Paths.get(refOutText);
    }

    private GenomeBuild toPipelineGenome() {
        // The cast is needed because ComboBoxModel.getSelectedItem returns Object.
        return (GenomeBuild) genomeBuildModel.getSelectedItem();
    }

    private List<RefInputFile> toPipelineSampleFiles() {
        // LinkedHashMap keeps files in the order they first appear. For example, rows (f1,S1),
        // (f2,S2), (f1,S3) give f1→[S1,S3] and f2→[S2].
        LinkedHashMap<Path, ArrayList<String>> sampleNamesByFile = new LinkedHashMap<>();
        // One creator is shared across the loop, and computeIfAbsent calls it only for a file not
        // yet seen.
        Function<Path, ArrayList<String>> sampleArrayCreator = file -> new ArrayList<>();
        for (FileSampleTable.Row row : inFileSampleModel.getRows()) {
            Path file = row.getFile();
            ArrayList<String> sampleNames
                    = sampleNamesByFile.computeIfAbsent(file, sampleArrayCreator);
            sampleNames.add(row.getSample());
        }
        ArrayList<RefInputFile> sampleFiles = new ArrayList<>();
        for (Map.Entry<Path, ArrayList<String>> entry : sampleNamesByFile.entrySet()) {
            Path file = entry.getKey();
            List<RefInputSample> samples = entry.getValue().stream().map(RefInputSample::new)
                    .collect(Collectors.toList());
            sampleFiles.add(new RefInputFile(file, samples));
        }
        return sampleFiles;
    }

    /**
     * Reads the whole document from offset 0. The checked BadLocationException is wrapped in an
     * unchecked one, so callers such as the validator need no throws clause.
     */
    static String extractDocumentText(Document document) {
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
