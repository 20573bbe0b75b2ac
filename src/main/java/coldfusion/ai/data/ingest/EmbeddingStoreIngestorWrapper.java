/*
 * Adapts an InternalEmbeddingStoreIngestor to ColdFusion runtime types. ingest converts a
 * ColdFusion Array of segments into a Java list via CFTypeConverter, hands it to the delegate and
 * returns the delegate's result as a Struct. getStats and close pass straight through to the same
 * delegate.
 */
package coldfusion.ai.data.ingest;

import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.SegmentIngestionException;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.List;

public class EmbeddingStoreIngestorWrapper implements AutoCloseable {

    private final InternalEmbeddingStoreIngestor delegate;

    public EmbeddingStoreIngestorWrapper(InternalEmbeddingStoreIngestor delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException(RAGException.getMessage("DELEGATE_NULL", "ingestor"));
        }
        this.delegate = delegate;
    }

    public Struct ingest(Array segments) {
        try {
            // Null and empty arrays are both rejected here, so an empty array never reaches the
            // delegate.
            if (segments == null || segments.size() == 0) {
                throw new SegmentIngestionException(RAGException.getMessage("INGEST_SEGMENTS_NULL"));
            }

            // Convert ColdFusion Array to Java List
            List<CFTextSegment> segmentList = CFTypeConverter.arrayToSegmentList(segments);

            // Perform ingestion
            IngestionResult result = delegate.ingest(segmentList);
            return result.toStruct();

        } catch (IllegalStateException | SegmentIngestionException e) {
            throw e;
        } catch (Exception e) {
            throw new SegmentIngestionException(RAGException.getMessage("INGEST_FAILED"), e);
        }
    }

    public Struct getStats() {
        return delegate.getStats().toStruct();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
