/*
 * Fills a fresh, uniquely named index with 2002 documents and checks what ESRetriever returns for
 * offset 1 with size -1: every hit but the first. The index is deleted in finally even when the
 * test fails.
 */
package com.calvodex.rmp.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ESRetrieverTest {

	@Test
	void aRangeOfSizeMinusOneFromASmallOffsetReturnsEveryHitAfterIt() throws Exception {
		// The returned session is ignored; the call is made only for its side effect.
		ProgramUnderTest.admin();
		String index = "test_retriever_" + System.nanoTime();
		ESIndexer.createIndexWithRetry(index, null);
		try {
			ESIndexer indexer = new ESIndexer("test-retriever");
			for (int i = 0; i < 2002; i++) {
				indexer.indexDocument(new ESIndexer.Document(index, "_doc", "d" + i).setSource(Collections.singletonMap("N", i)));
			}
			indexer.close();
			// Without the refresh, just-indexed documents may not yet be visible to search.
			ESIndexer.refreshIndex(index);

			ESRetriever retriever = new ESRetriever(index);
			retriever.setRange(1, -1);
			// 2002 documents minus the one skipped by offset 1 leaves 2001.
			assertEquals(2001, retriever.executeAndRetrieveHits().size());
		} finally {
			ESIndexer.deleteIndex(index);
		}
	}
}
