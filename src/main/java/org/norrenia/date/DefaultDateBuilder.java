/*
 * Produces the hourly date documents that fill the time index. There is one document per hour,
 * counted in UTC, from 00:00 on 1 January of fromYear up to, but not including, 00:00 on 1 January
 * of toYear+1. All documents are built in the constructor, and read() hands them out once, in time
 * order.
 */
package org.norrenia.date;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;

public class DefaultDateBuilder implements IDateBuilder {

	private MyCalender myCalender = null;
	private int fromYear;
	private int toYear;
	
	private List<Document> documentList;
	private Iterator<Document> documentItr;

	/**
	 * If toYear is below fromYear no document is made; years outside 1900..2100 throw from
	 * MyCalender.
	 */
	public DefaultDateBuilder(int fromYear,int toYear) {
		this.fromYear = fromYear;
		this.toYear = toYear;
		initDocuments();
	}
	
	public DefaultDateBuilder() {
		this.fromYear = NorreNiaConfig.fromYear;
		this.toYear = NorreNiaConfig.toYear;
		initDocuments();
	}

	@Override
	public Document read() {
		// Single pass: after the last document every call returns null, and nothing resets the
		// iterator.
		if(documentItr.hasNext()) {
			return documentItr.next();
		}else {
			return null;
		}
	}
	// one document per hour from fromYear through toYear, kept in memory
	private void initDocuments() {
		
		this.myCalender = new MyCalender(fromYear);
		documentList =  new ArrayList<Document>();
		// Stops once the calendar reaches the first hour of the following year, so a single year
		// gives 365 × 24 = 8760 documents, or 8784 in a leap year.
		while(Integer.parseInt(myCalender.getYear())< (toYear + 1)) {
			documentList.add(this.getDocument());
			myCalender.addHour();
		}
		documentItr = documentList.iterator();		
	}
	private Document getDocument(){
		Document document = new Document();
		try {
			// For example, 5 March 2014 at 07:00 gives "2014030507", and the same value is stored
			// as both timeId and childTimeId.
			String id = myCalender.getFormatYear() + myCalender.getFormatMonth() + myCalender.getFormatDay() + myCalender.getFormatHour();
			// StringField indexes each value as one untokenized term, so a search must match the
			// whole string.
			document.add(new StringField("timeId", id ,  Field.Store.YES));
			document.add(new StringField("childTimeId",  id, Field.Store.YES));
			document.add(new StringField("year", myCalender.getFormatYear(), Field.Store.YES));
			document.add(new StringField("month", myCalender.getFormatMonth(), Field.Store.YES));
			document.add(new StringField("day", myCalender.getFormatDay(), Field.Store.YES));
			document.add(new StringField("hour", myCalender.getFormatHour(), Field.Store.YES));
			document.add(new StringField("quarter", myCalender.getFormatQuarter(), Field.Store.YES));
			document.add(new StringField("weekOfMonth", myCalender.getFormatWeekOfMonth(), Field.Store.YES));
			document.add(new StringField("weekOfYear", myCalender.getFormatWeekOfYear(), Field.Store.YES));
			
			return document;
		} catch (Exception e) {
			throw NorreNiaExceptionsHelper.convertToNorreNia(e);
		}
		
	}
}
