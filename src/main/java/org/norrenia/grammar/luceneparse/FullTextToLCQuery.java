/*
 * Every call builds a per-field analyzer map from the table's field map and wraps it in an
 * anonymous QueryParser subclass whose overrides reshape or reject query kinds. It then parses
 * context.getFullText() and passes the Lucene Query to QueryConvert. Parse errors and a null
 * result from QueryConvert are both raised as NorreNiaGrammarParseException carrying the
 * FULL_TEXT_GRAMMAR_PARSE_ERROR message.
 */
package org.norrenia.grammar.luceneparse;

import java.util.HashMap;
import java.util.Map;

import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.model.Constant;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.Version;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Parses the Lucene text of fulltext('...') = true, kept in context.getFullText(), into an
 * Elasticsearch query through QueryConvert. Terms of not_analyzed fields stay as typed; the others
 * go through the standard analyzer. Only the query kinds QueryConvert handles are produced: a
 * phrase becomes an in-order span-near query, a prefix a wildcard query.
 */
public class FullTextToLCQuery {

  public QueryBuilder parse(GrammarContext context) {
    final Map<String, Analyzer> keywordFields = new HashMap<String, Analyzer>();
    for (Map.Entry<String, Map<String, String>> entry : context.getTableModel().getTableInfo().getFieldMap().entrySet()) {
      String index = entry.getValue().get("index");
      // Fields whose index is not_analyzed or no keep their text whole through KeywordAnalyzer;
      // every other field falls back to StandardAnalyzer.
      if ("not_analyzed".equals(index) || "no".equals(index)) {
        keywordFields.put(entry.getKey(), new KeywordAnalyzer());
      }
    }
    Analyzer analyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer(Version.LUCENE_4_9), keywordFields);
    // Terms written without a field prefix are searched in the "id" field.
    QueryParser parser = new QueryParser(Version.LUCENE_4_9, "id", analyzer) {
      @Override
      protected Query getFieldQuery(String field, String queryText, int slop) throws ParseException {
        Query query = super.getFieldQuery(field, queryText, slop);
        // The phrase's terms become span terms, near and in order; the slop is the larger of the
        // typed slop and NEAR_SPAN, so "a b"~5 keeps 5 only when NEAR_SPAN is smaller.
        if (query instanceof PhraseQuery) {
          Term[] terms = ((PhraseQuery) query).getTerms();
          SpanQuery[] clauses = new SpanQuery[terms.length];
          for (int i = 0; i < terms.length; i++) {
            clauses[i] = new SpanTermQuery(terms[i]);
          }
          return new SpanNearQuery(clauses, Math.max(slop, Constant.NEAR_SPAN), true);
        }
        return query;
      }

      @Override
      protected Query getWildcardQuery(String field, String termStr) throws ParseException {
        // The lowercase flag is parser state that persists between calls, so it is set again for
        // each field: keyword fields keep their case, while analyzed fields are lowercased to
        // match StandardAnalyzer's tokens.
        setLowercaseExpandedTerms(!keywordFields.containsKey(field));
        return super.getWildcardQuery(field, termStr);
      }

      @Override
      protected Query getPrefixQuery(String field, String termStr) throws ParseException {
        setLowercaseExpandedTerms(!keywordFields.containsKey(field));
        return super.getPrefixQuery(field, termStr);
      }

      @Override
      protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive,
          boolean endInclusive) throws ParseException {
        setLowercaseExpandedTerms(!keywordFields.containsKey(field));
        return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
      }

      @Override
      protected Query newPrefixQuery(Term prefix) {
        // The term text gets a trailing "*", so name:ab* reaches QueryConvert as a wildcard query
        // on ab*.
        return new WildcardQuery(new Term(prefix.field(), prefix.text() + "*"));
      }

      @Override
      protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
        // Text such as name:abc~ is rejected; Lucene's parse rethrows this as a ParseException,
        // which the catch below converts.
        throw new ParseException("fuzzy query is not supported: " + field + ":" + termStr);
      }
    };
    Query query;
    try {
      query = parser.parse(context.getFullText());
    } catch (ParseException e) {
      // The error-code message is followed by the parser's own description of the fault.
      throw new NorreNiaGrammarParseException(NorreNiaErrorCode.FULL_TEXT_GRAMMAR_PARSE_ERROR.getMessage() + " : "
          + e.getMessage());
    }
    QueryBuilder queryBuilder = new QueryConvert(context).query(query);
    // A null here means QueryConvert produced no builder for the parsed query; the original text
    // is reported.
    if (queryBuilder == null) {
      throw new NorreNiaGrammarParseException(NorreNiaErrorCode.FULL_TEXT_GRAMMAR_PARSE_ERROR.getMessage() + " : "
          + context.getFullText());
    }
    return queryBuilder;
  }
}
