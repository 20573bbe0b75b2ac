/*
 * Contract for ingestors: ingest a segment list, report running stats, and close without checked
 * exceptions.
 */
package coldfusion.ai.data.ingest;

import coldfusion.ai.data.document.CFTextSegment;

import java.util.List;

public interface InternalEmbeddingStoreIngestor extends AutoCloseable {

    IngestionResult ingest(List<CFTextSegment> segments);

    IngestionStats getStats();

    @Override
    void close();
}
