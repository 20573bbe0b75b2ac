package coldfusion.ai.batch.adapter;

import coldfusion.ai.batch.BatchItem;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.RAGException;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch item adapter for text segments generated from documents.
 * Wraps a list of CFTextSegment objects for batch processing.
 */
public class SegmentBatchItem implements BatchItem<List<CFTextSegment>> {

    private final String id;
    private List<CFTextSegment> segments;

    /**
     * Create empty segment batch item with an identifier.
     *
     * @param id Identifier of the item
     */
    public SegmentBatchItem(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SEGMENT_ITEM_ID_NULL"));
        }
        this.id = id;
        this.segments = new ArrayList<>();
    }

    /**
     * Create segment batch item with identifier and segments.
     *
     * @param id Identifier of the item
     * @param segments Initial list of segments
     */
    public SegmentBatchItem(String id, List<CFTextSegment> segments) {
        this(id);
        if (segments != null) {
            this.segments = new ArrayList<>(segments);
        }
    }

    /**
     * Get unique identifier.
     *
     * @return Identifier string
     */
    @Override
    public String getIdentifier() {
        return id;
    }

    /**
     * Get list of text segments.
     *
     * @return List of segments
     */
    @Override
    public List<CFTextSegment> getData() {
        return segments;
    }

    /**
     * Set list of text segments.
     *
     * @param segments List of segments to set
     */
    @Override
    public void setData(List<CFTextSegment> segments) {
        this.segments = segments != null ? segments : new ArrayList<>();
    }

    /**
     * Set text segments (alternative setter).
     *
     * @param segments List of segments to set
     */
    public void setSegments(List<CFTextSegment> segments) {
        setData(segments);
    }

    /**
     * Get text segments (alternative getter).
     *
     * @return List of segments
     */
    public List<CFTextSegment> getSegments() {
        return getData();
    }

    /**
     * Add a single segment.
     *
     * @param segment Segment to add
     */
    public void addSegment(CFTextSegment segment) {
        if (segment != null) {
            this.segments.add(segment);
        }
    }

    /**
     * Add multiple segments.
     *
     * @param segments Segments to add
     */
    public void addSegments(List<CFTextSegment> segments) {
        if (segments != null) {
            this.segments.addAll(segments);
        }
    }

    /**
     * Get number of segments.
     *
     * @return Segment count
     */
    public int getSegmentCount() {
        return segments.size();
    }

    /**
     * Check if this item contains any segments.
     *
     * @return true if segments list is empty
     */
    public boolean isEmpty() {
        return segments.isEmpty();
    }

    @Override
    public String toString() {
        return String.format("SegmentBatchItem[id=%s, segments=%d]", id, segments.size());
    }
}
