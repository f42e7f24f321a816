package bd.nexus.msbam;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * MultiScale BAM reference genome species and builds.
 */
class MsBamRefGenomeBuilds
    {
    private final HashMap<String,String[]> buildsForSpecies;

    /**
     * Constructs a set of genome species and builds.
     */
    MsBamRefGenomeBuilds()
        {
        buildsForSpecies = new HashMap<>();
        }

    /**
     * Interrogates the file system to determine the available offline resources
     * for genome species/build binnable region calculations.
     */
    void loadFromFileSystem()
        {
        // Cleared first so a reload replaces the previous contents instead of merging into them.
        buildsForSpecies.clear();

        for( String genomeSpecies : MsBamOrganism.organismNames() )
            {
            String[] genomeBuilds = MsBamOrganism.organismBuilds( genomeSpecies );
            // Species with no builds are left out so they never appear as a choice.
            if( genomeBuilds.length > 0 )
                {
                // put returns the earlier value when the name was already present, so a repeated
                // species name throws instead of replacing silently.
                if( buildsForSpecies.put( genomeSpecies, genomeBuilds ) != null )
                    {
                    throw new MsBamCompletionException( "Duplicate genome species (" + genomeSpecies + ")" );
                    }
                }
            }

        if( buildsForSpecies.isEmpty() )
            {
            throw new MsBamCompletionException(
                    "No genome species/builds are available: incorrect resources directory setting?");
            }
        }

    /**
     * Returns true if and only if this genome species/build data model is empty.
     * 
     * @return true only if empty
     */
    boolean isEmpty()
        {
        return buildsForSpecies.isEmpty();
        }

    /**
     * Returns the available genome species as a sorted vector to facilitate
     * the construction of combo box model components.
     *  
     * @return sorted genome species
     */
    Vector<String> availableSpecies()
        {
        // Sorted because HashMap key order is unspecified; the result is a fresh vector that
        // callers may change freely.
        Vector<String> speciesList = new Vector<>( buildsForSpecies.keySet() );
        Collections.sort( speciesList );
        return speciesList;
        }
    
    /**
     * Returns the set of builds available for the given species.
     * @param species  species query
     * @return builds supported for the species
     */
    String[] getBuildsForSpecies( String species )
        {
        // Returns null for an unknown species or one left out for having no builds.
        return buildsForSpecies.get( species );
        }
    }
