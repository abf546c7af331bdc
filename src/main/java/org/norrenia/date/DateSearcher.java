/*
 * Serves lookups on an hourly time dimension held in a Lucene index. One shared instance is built
 * lazily. On first use it either opens the index directory beside the jar's folder or, if that
 * directory is absent, fills it from an IDateBuilder. It then copies the index into a RAMDirectory
 * so that searches read from memory. Each search returns at most one document, the first by timeId
 * in ascending or descending order, and createDateDim discards the on-disk index and the instance
 * so that the next build uses a new builder.
 */
package org.norrenia.date;

import java.io.File;
import java.io.IOException;

import org.norrenia.common.util.JarTool;
import org.norrenia.datasource.util.FileUtil;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.exception.NorreNiaIllegalArgumentException;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class DateSearcher {

  private static IDateBuilder dateBuilder = null;
  private IndexWriter indexWriter = null;
  private RAMDirectory ramDirectory = null;
  /**
   * The index lives in an "index" folder inside the parent of the jar's directory, and all
   * instances share it.
   */
  private static String path = 
      new File(JarTool.getJarDir()).getParent()+File.separator+"index";
  /**
   * timeId values are fixed-width digits (yyyyMMddHH), so string order equals time order, and the
   * reverse sort puts the latest hour first.
   */
  private Sort reverseSort = new Sort(new SortField("timeId", SortField.Type.STRING, true));
  private Sort notReverseSort = new Sort(new SortField("timeId", SortField.Type.STRING, false));
  private DirectoryReader directoryReader = null;
  private IndexSearcher indexSearcher = null;
  private static  DateSearcher dateSearcher = null;

  private DateSearcher() {
    this.loadIndex();
  }
  /**
   * Order matters here. The directory must be gone before getInstance runs, because loadIndex
   * writes documents only when the path is absent; with the old index still present it would
   * simply reopen it.
   */
  public static void createDateDim(IDateBuilder dateBuilder) {
    if(FileUtil.hasFile(path)) {
      FileUtil.deleteDirectory(path);
    }
    dateSearcher = null;
    DateSearcher.dateBuilder = dateBuilder;
    getInstance();
    //get a dateSearcher after delete index then create index
  }
  /**
   * With no builder set, this falls back to DefaultDateBuilder, which takes its year range from
   * NorreNiaConfig.
   */
  public static DateSearcher getInstance() {
    if(dateBuilder == null) {
      dateBuilder = new DefaultDateBuilder();
    }
    if(dateSearcher == null) {
      dateSearcher = new DateSearcher();
    }
    return dateSearcher;
  }

  /**
   * Throws when StringUtil.check rejects the text. Terms without a field name go to the "id"
   * field, so a query on an indexed field must name it, as in year:2014.
   */
  public Document search(String queryString, boolean reverse) {
    if(!StringUtil.check(queryString)) {
      throw new NorreNiaIllegalArgumentException("search param error. queryString:"+queryString);
    }
    //parse query string
    Query query = null;
    try {
      Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_4_9);
      QueryParser parser = new QueryParser(Version.LUCENE_4_9, "id", analyzer);
      query = parser.parse(queryString);
    } catch (ParseException e) {
      throw NorreNiaExceptionsHelper.convertToNorreNia(e);
    }
    return this.search(query, reverse);
  }
  /**
   * Asks for one hit sorted by timeId instead of by score. The result is the earliest matching
   * hour, or the latest when reverse is true, and null when nothing matches. The search goes
   * through the shared instance's searcher.
   */
  public Document search(Query query,boolean reverse) {
    if(query == null) {
      throw new IllegalArgumentException("search param error. query is null");
    }
    ScoreDoc[] scoreDocs = null;
    try {
      scoreDocs = dateSearcher.indexSearcher.search(query, 1,
          reverse?reverseSort:notReverseSort).scoreDocs;
      if(scoreDocs.length != 1) {
        return null;
      }
      int docId = scoreDocs[0].doc;
      return dateSearcher.indexSearcher.doc(docId);
    } catch (IOException e) {
      throw NorreNiaExceptionsHelper.convertToNorreNia(e);
    }
  }
  private void loadIndex() {
    Directory directory = null;
    IndexWriterConfig indexWriterConfig = 
        new IndexWriterConfig(Version.LUCENE_4_9, null);
    // CREATE mode starts an empty index, and the writer is used only on the branch where the
    // directory did not exist.
    indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
    try {
      // An existing directory is reused as it is, so changing the builder or the year range has no
      // effect until createDateDim deletes it.
      if(FileUtil.hasFile(path)) {
        directory = FSDirectory.open(new File(path));
      }else{
        directory = FSDirectory.open(new File(path));
        indexWriter = new IndexWriter(directory, indexWriterConfig);
        addDocuments();
        indexWriter.commit();
        indexWriter.close();
      }
      // Copies the whole index into memory; after this the file directory is not read again.
      ramDirectory = new RAMDirectory(directory, IOContext.DEFAULT );
      directoryReader = DirectoryReader.open(ramDirectory);
      indexSearcher = new IndexSearcher(directoryReader);
      // warm up both sort orders
      TermRangeQuery initQuery = TermRangeQuery.newStringRange("timeId", "*", "*", true, true);
      indexSearcher.search(initQuery, 1, reverseSort);
      indexSearcher.search(initQuery, 1, notReverseSort);
    } catch (Exception e) {
      throw NorreNiaExceptionsHelper.convertToNorreNia(e);
    }
  }

  /**
   * Pulls documents until the builder returns null; a write failure stops the loop and is rethrown
   * through NorreNiaExceptionsHelper.
   */
  private void addDocuments(){
    Document document = null;
    while((document = DateSearcher.dateBuilder.read()) != null) {
      try {
        indexWriter.addDocument(document);
      } catch (IOException e) {
        throw NorreNiaExceptionsHelper.convertToNorreNia(e);
      }
    }
  }

}
