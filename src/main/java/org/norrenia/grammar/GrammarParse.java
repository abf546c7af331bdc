package org.norrenia.grammar;

/**
 * Implementations fill the given context in place.
 */
public interface GrammarParse {
    
    /**
     * build the grammar relation model.
     */
    public void parse(GrammarContext context);

}
