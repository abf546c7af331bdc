/*
 * A source of Lucene documents for the time index, where read returns null once none remain.
 */
package org.norrenia.date;

import org.apache.lucene.document.Document;

public interface IDateBuilder {

	public Document read();
}
