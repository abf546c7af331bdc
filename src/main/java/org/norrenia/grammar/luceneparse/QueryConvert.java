/*
 * Translates a parsed Lucene query tree into an equivalent Elasticsearch query builder tree.
 * query() dispatches on the Lucene query type and builds term, range, wildcard and regexp builders
 * directly. It hands boolean and span-near nodes to booleanQuery() and nearQuery(), which walk
 * their children, and booleanQuery() calls back into query() for each non-boolean child. A leaf or
 * span-near query whose field the context's SqlExamine reports as a child field is wrapped in a
 * nested query on Constant.NESTED_NAME. Boolean nodes are never wrapped themselves, so nesting is
 * decided leaf by leaf.
 */
package org.norrenia.grammar.luceneparse;

import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.examine.SqlExamine;
import org.norrenia.grammar.model.Constant;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.SpanNearQueryBuilder;
import org.elasticsearch.index.query.SpanTermQueryBuilder;

public class QueryConvert {
  /**
   * Supplies the SqlExamine that decides which fields need nested wrapping.
   */
  private GrammarContext context;

  public QueryConvert(GrammarContext context) {
    this.context = context;
  }

  /**
   * Returns the builder for one Lucene node, or null when its type is none of the six handled
   * here; booleanQuery() turns that null into a parse error.
   */
  public QueryBuilder query(Query q) {
    QueryBuilder queryBuilder = null;
    if (q instanceof BooleanQuery) {
      queryBuilder = QueryBuilders.boolQuery();
      booleanQuery((BooleanQuery) q, (BoolQueryBuilder) queryBuilder);
    } else if (q instanceof SpanNearQuery) {
      queryBuilder = QueryBuilders.spanNearQuery();
      nearQuery((SpanNearQuery) q, (SpanNearQueryBuilder) queryBuilder);
      // The check uses the field of the span-near query as a whole; the span terms inside are
      // built by nearQuery() without their own nested check.
      if (context.getSqlExamine().checkChildField(((SpanNearQuery) q).getField())) {
         queryBuilder = QueryBuilders.nestedQuery(Constant.NESTED_NAME, queryBuilder);
      }
    } else if (q instanceof TermQuery) {
        Term term = ((TermQuery) q).getTerm();
        // The term text becomes an Elasticsearch term query unchanged.
        queryBuilder = QueryBuilders.termQuery(term.field(), term.text());
        if (context.getSqlExamine().checkChildField(term.field())) {
          queryBuilder = QueryBuilders.nestedQuery(Constant.NESTED_NAME, queryBuilder);
        }
    } else if (q instanceof TermRangeQuery) {
        TermRangeQuery rangeQuery = (TermRangeQuery) q;
        // Inclusivity is copied first and every bound setter below keeps it, so the branches only
        // decide which ends get a value. Example: a lower term "a", no upper term and
        // includesLower true reach gte("a") only.
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(rangeQuery.getField()).includeLower(rangeQuery.includesLower())
                .includeUpper(rangeQuery.includesUpper());
        // Range terms are BytesRef values, decoded as UTF-8 strings for Elasticsearch.
        if (rangeQuery.getLowerTerm() == null && rangeQuery.getUpperTerm() != null) {
          if (rangeQuery.includesUpper()) {
            rangeQueryBuilder.lte(rangeQuery.getUpperTerm().utf8ToString());
          } else {
            rangeQueryBuilder.lt(rangeQuery.getUpperTerm().utf8ToString());
          }
        } else if (rangeQuery.getLowerTerm() != null && rangeQuery.getUpperTerm() == null) {
          if (rangeQuery.includesLower()) {
            rangeQueryBuilder.gte(rangeQuery.getLowerTerm().utf8ToString());
          } else {
            rangeQueryBuilder.gt(rangeQuery.getLowerTerm().utf8ToString());
          }
        } else if (rangeQuery.getLowerTerm() != null) {
          // Both bounds are present here. from/to keep the inclusivity chosen above. With both
          // ends open, no bound is set.
          rangeQueryBuilder.from(rangeQuery.getLowerTerm().utf8ToString()).to(rangeQuery.getUpperTerm().utf8ToString());
        }
        if (context.getSqlExamine().checkChildField(rangeQuery.getField())) {
          queryBuilder = QueryBuilders.nestedQuery(Constant.NESTED_NAME, rangeQueryBuilder);
        } else {
          queryBuilder = rangeQueryBuilder;
        }
    } else if (q instanceof NumericRangeQuery) {
        NumericRangeQuery rangeQuery = (NumericRangeQuery) q;
        Number min = rangeQuery.getMin();
        Number max = rangeQuery.getMax();

        // Unlike the term-range branch, min and max go to from() and to() unchanged, null
        // included, with whatever Number subtype the Lucene query holds.
        queryBuilder = QueryBuilders.rangeQuery(rangeQuery.getField())
                .from(min)
                .to(max)
                .includeLower(rangeQuery.includesMin())
                .includeUpper(rangeQuery.includesMax());
        if (context.getSqlExamine().checkChildField(rangeQuery.getField())) {
          queryBuilder = QueryBuilders.nestedQuery(Constant.NESTED_NAME, queryBuilder);
        }
    } else if (q instanceof WildcardQuery) {
        WildcardQuery wildcardQuery = (WildcardQuery) q;
        queryBuilder = QueryBuilders.wildcardQuery(wildcardQuery.getField(), wildcardQuery.getTerm().text());
        if (context.getSqlExamine().checkChildField(wildcardQuery.getField())) {
          queryBuilder = QueryBuilders.nestedQuery(Constant.NESTED_NAME, queryBuilder);
        }
    } else if (q instanceof RegexpQuery) {
        RegexpQuery regexQuery = (RegexpQuery) q;
        // Passing the query's own field keeps the field prefix out of the text, so the pattern
        // sits between slashes.
        String regex = regexQuery.toString(regexQuery.getField());
        // SqlExamine checks the slash-wrapped form, before the slashes are removed.
        SqlExamine.checkFullTextRegex(regex);
        // strip the surrounding slashes of the regex
        regex = regex.substring(1, regex.length() - 1);
        queryBuilder = QueryBuilders.regexpQuery(regexQuery.getField(), regex);
        if (context.getSqlExamine().checkChildField(regexQuery.getField())) {
          queryBuilder = QueryBuilders.nestedQuery(Constant.NESTED_NAME, queryBuilder);
        }
    }
    return queryBuilder;
  }

  /**
   * Mirrors the Lucene boolean tree one level per recursion. Clauses with an occur value other
   * than SHOULD, MUST or MUST_NOT are dropped, and a clause of a kind query() does not handle
   * fails the parse.
   */
  private void booleanQuery(BooleanQuery q, BoolQueryBuilder queryBuilder) {
    BooleanClause[] clauses = q.getClauses();
    for (BooleanClause clause : clauses) {
      if (clause.getQuery() instanceof BooleanQuery) {
        // The child bool builder is attached before the recursion fills it; it is the same object,
        // so clauses added later still show up in the parent.
        BoolQueryBuilder esBooleanQuery = QueryBuilders.boolQuery();
        if (clause.getOccur() == BooleanClause.Occur.SHOULD) {
          queryBuilder.should(esBooleanQuery);
        } else if (clause.getOccur() == BooleanClause.Occur.MUST) {
          queryBuilder.must(esBooleanQuery);
        } else if (clause.getOccur() == BooleanClause.Occur.MUST_NOT) {
          queryBuilder.mustNot(esBooleanQuery);
        }
        // Recursion goes straight to booleanQuery(), so nested boolean nodes never pass through
        // query() and never get a nested wrapper of their own.
        booleanQuery((BooleanQuery) clause.getQuery(), esBooleanQuery);
      } else {
        // Leaves go through query(), which may already have wrapped them in a nested query.
        QueryBuilder clauseBuilder = query(clause.getQuery());
        if (clauseBuilder == null) {
          throw new NorreNiaGrammarParseException(NorreNiaErrorCode.FULL_TEXT_GRAMMAR_PARSE_ERROR.getMessage() + " : "
              + clause.getQuery());
        }
        if (clause.getOccur() == BooleanClause.Occur.SHOULD) {
          queryBuilder.should(clauseBuilder);
        } else if (clause.getOccur() == BooleanClause.Occur.MUST) {
          queryBuilder.must(clauseBuilder);
        } else if (clause.getOccur() == BooleanClause.Occur.MUST_NOT) {
          queryBuilder.mustNot(clauseBuilder);
        }
      }
    }
  }

  /**
   * Copies slop and order flag, then mirrors each sub-span: span-near children recurse into a
   * fresh builder, span terms become span-term builders, and any other span type is skipped
   * without error.
   */
  private void nearQuery(SpanNearQuery q, SpanNearQueryBuilder queryBuilder) {
    SpanQuery[] clauses = q.getClauses();
    queryBuilder.slop(q.getSlop());
    queryBuilder.inOrder(q.isInOrder());
    for (SpanQuery squery : clauses) {
      if (squery instanceof SpanNearQuery) {
        SpanNearQuery nearQuery = (SpanNearQuery) squery;
        SpanNearQueryBuilder nearBuilder = QueryBuilders.spanNearQuery();
        // Attached before nearQuery() fills it, as in booleanQuery(); the parent holds the same
        // builder object.
        queryBuilder.clause(nearBuilder);
        nearQuery(nearQuery, nearBuilder);
      } else if (squery instanceof SpanTermQuery) {
        Term term = ((SpanTermQuery) squery).getTerm();
        SpanTermQueryBuilder spanTermBuilder = QueryBuilders.spanTermQuery(term.field(), term.text());
        queryBuilder.clause(spanTermBuilder);
      }
    }
  }

  private static void main(String[] args) {
  }

  private static void testNear() {
    SpanQuery spanQuery1 = new SpanTermQuery(new Term("content", "移"));
    SpanQuery spanQuery2 = new SpanTermQuery(new Term("content", "动"));
    SpanNearQuery nearQuery = new SpanNearQuery(new SpanQuery[]{spanQuery1, spanQuery2}, 0, true);
    SpanQuery spanQuery3 = new SpanTermQuery(new Term("content", "你"));
    SpanQuery spanQuery4 = new SpanTermQuery(new Term("content", "好"));
    SpanNearQuery nearQuery1 = new SpanNearQuery(new SpanQuery[]{spanQuery3, spanQuery4}, 0, true);
    // The outer span joins the two inner two-term spans with slop 10, in order.
    SpanNearQuery nearQuery2 = new SpanNearQuery(new SpanQuery[]{nearQuery, nearQuery1}, 10, true);
    SpanNearQueryBuilder queryBuilder = QueryBuilders.spanNearQuery();
    System.out.println(queryBuilder);
  }

  private static void testBoolean() {
    // Two SHOULD term clauses, the shape booleanQuery() maps to two should clauses.
    BooleanQuery bquer = new BooleanQuery();
    Query termQuery = new TermQuery(new Term("content", "人民"));
    bquer.add(termQuery, BooleanClause.Occur.SHOULD);

    Query termQuery1 = new TermQuery(new Term("content", "共和"));
    bquer.add(termQuery1, BooleanClause.Occur.SHOULD);
    BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
    System.out.println(queryBuilder);
  }
}
