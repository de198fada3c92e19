package ro.dalvetec.textsearch.heuristic;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Default configuration for documents that don't match any DTD rules.
 */
public class HeuristicShredderConfiguration extends XMLShredderConfiguration{
    /**
     * Meant for documents with no known grammar. Element roles come only from local names,
     * whatever their namespace, so no schema-specific mapping applies.
     */
    public HeuristicShredderConfiguration(){
        /* Heuristics based on element name
         *  
         * Default provider:
         * 
         * title - store as title
         * abstract - store as description 
         * shortdesc - store as description 
         * sourceDesc - store as description 
         * description - store as description 
        */ 
        setStorageTypeProvider(new HeuristicElementStorageTypeProvider());
        
        //Do not filter out any attributes
        setAttributeFilter(null);
    }
}
