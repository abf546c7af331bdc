package org.norrenia.grammar.cache;

import java.util.LinkedHashMap;

import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.util.MD5Util;
import org.norrenia.grammar.GrammarContext;

/**
 * cache GrammarContext instances keyed by the MD5 of their SQL text.
 * 
 */
public class SqlCache {

    /**
     * Keyed by the MD5 of the SQL text, so equal text shares one context.
     */
    private static LinkedHashMap<String, GrammarContext> sqlHashMap = new LinkedHashMap<String, GrammarContext>();

    /**
     *  get the cached GrammarContext for the SQL text, or null
     */
    public static synchronized GrammarContext getGrammarContext(String sqlText) {
        String encSql = MD5Util.EncodeAsUTF8(sqlText);
        return sqlHashMap.get(encSql);
    }

    /**
     * put context into sqlHashMap; the whole cache is cleared once it reaches the configured size
     */
    public static synchronized void putGrammarContext(GrammarContext context) {
        // A size of zero or less turns caching off.
        if (NorreNiaConfig.sqlCacheCount <= 0) {
            return;
        }
        // When full, every entry is dropped, not only the oldest. For example, with size 100, the
        // 101st put first empties the map.
        if (sqlHashMap.size() >= NorreNiaConfig.sqlCacheCount) {
            sqlHashMap.clear();
        }

        String encSql = MD5Util.EncodeAsUTF8(context.getSqlText());
        // The first context stored for a text is kept. Later ones are ignored.
        if (!sqlHashMap.containsKey(encSql)) {
            sqlHashMap.put(encSql, context);
        }

    }
    
    /**
     * clear HashMap when need 
     */
    public static synchronized void clearCache() {
        sqlHashMap.clear();
    }

}
