/* Stand-in for the ColdFusion server: monitoring record of one document's way through a RAG pipeline. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RagDocumentJourney {
    private final String docId;
    private final String docName;
    private Long fileSize;
    private String fileType;
    private String sourceNode;
    private String ingestStatus;
    private boolean hasError;
    private String errorMessage;
    private int ingestSegmentsFailed;
    private SegmentStats segmentStats;
    private float retrieveScore;
    private int retrieveRank;

    public RagDocumentJourney(String docId, String docName) {
        this.docId = docId;
        this.docName = docName;
    }

    @Getter
    @Setter
    public static class SegmentStats {
        private int totalCount;
        private int avgSizeChars;
        private int minSizeChars;
        private int maxSizeChars;
        private int overlapChars;
    }
}
