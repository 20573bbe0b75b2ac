package coldfusion.ai.data.adapter;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.SegmentIngestionException;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.log.Logger;
import coldfusion.runtime.OleDateTime;
import coldfusion.vectorstore.common.exception.VectorStoreInvalidFilterException;
import coldfusion.vectorstore.common.filter.VectorStoreFilterParser;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter utility to convert between CF abstractions and LangChain4j models.
 */
public final class LangChain4jAdapter {

    private LangChain4jAdapter() {
        throw new UnsupportedOperationException(RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }

    // --- CFDocument Conversions ---

    public static Document toLangChain(CFDocument cfDoc) {
        if (cfDoc == null) return null;

        Metadata metadata = new Metadata();
        for (Map.Entry<String, Object> entry : cfDoc.getMetadata().entrySet()) {
            metadata.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        return Document.from(cfDoc.getText(), metadata);
    }

    public static CFDocument fromLangChain(Document lcDoc) {
        if (lcDoc == null) return null;

        Map<String, Object> metadata = new HashMap<>();
        if (lcDoc.metadata() != null) {
            lcDoc.metadata().toMap().forEach(metadata::put);
        }

        return new CFDocument(lcDoc.text(), metadata);
    }

    public static List<Document> toLangChain(List<CFDocument> cfDocs) {
        if (cfDocs == null) return new ArrayList<Document>();

        List<Document> lcDocs = new ArrayList<Document>();
        for (CFDocument cfDoc : cfDocs) {
            lcDocs.add(toLangChain(cfDoc));
        }
        return lcDocs;
    }

    public static List<CFDocument> fromLangChainDocuments(List<Document> lcDocs) {
        if (lcDocs == null) return new ArrayList<CFDocument>();

        List<CFDocument> cfDocs = new ArrayList<CFDocument>();
        for (Document lcDoc : lcDocs) {
            cfDocs.add(fromLangChain(lcDoc));
        }
        return cfDocs;
    }

    // --- CFTextSegment Conversions ---

    public static TextSegment toLangChain(CFTextSegment cfSegment) {
        if (cfSegment == null) return null;

        Metadata metadata = new Metadata();
        for (Map.Entry<String, Object> entry : cfSegment.getMetadata().entrySet()) {
            metadata.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        return TextSegment.from(cfSegment.getText(), metadata);
    }

    public static CFTextSegment fromLangChain(TextSegment lcSegment) {
        if (lcSegment == null) return null;

        Map<String, Object> metadata = new HashMap<>();
        if (lcSegment.metadata() != null) {
            lcSegment.metadata().toMap().forEach(metadata::put);
        }

        return new CFTextSegment(lcSegment.text(), metadata);
    }

    public static List<TextSegment> toLangChainSegments(List<CFTextSegment> cfSegments) {
        if (cfSegments == null) return new ArrayList<TextSegment>();

        List<TextSegment> lcSegments = new ArrayList<TextSegment>();
        for (CFTextSegment cfSegment : cfSegments) {
            lcSegments.add(toLangChain(cfSegment));
        }
        return lcSegments;
    }

    public static List<CFTextSegment> fromLangChainSegments(List<TextSegment> lcSegments) {
        if (lcSegments == null) return new ArrayList<CFTextSegment>();

        List<CFTextSegment> cfSegments = new ArrayList<CFTextSegment>();
        for (TextSegment lcSegment : lcSegments) {
            cfSegments.add(fromLangChain(lcSegment));
        }
        return cfSegments;
    }

    /**
     * Splits a single CF document into segments using recursive strategy.
     */
    public static List<CFTextSegment> splitDocument(CFDocument cfDocument, int chunkSize, int chunkOverlap, String[] separators, String splitterType) {
        DocumentSplitter lcSplitter = DocumentSplitters.recursive(chunkSize, chunkOverlap);
        return splitDocuments(List.of(cfDocument), lcSplitter, splitterType, chunkOverlap);
    }

    /**
     * Splits a single CF document using a pre-built LangChain4j splitter.
     */
    public static List<CFTextSegment> splitDocument(CFDocument cfDocument, DocumentSplitter lcSplitter, int chunkOverlap, String[] separators, String splitterType) {
        return splitDocuments(List.of(cfDocument), lcSplitter, splitterType, chunkOverlap);
    }

    /**
     * Splits a list of CF documents using recursive strategy with LangChain4j.
     *
     * @param cfDocuments
     *            List of CF documents to split
     * @param chunkSize
     *            Segment size in characters
     * @param chunkOverlap
     *            Overlap between segments
     * @param separators
     *            Array of separators (not used by the recursive splitter)
     * @param splitterType
     *            The type of splitter used
     * @return List of split CF segments
     */
    public static List<CFTextSegment> splitDocuments(List<CFDocument> cfDocuments, int chunkSize, int chunkOverlap, String[] separators, String splitterType) {
        DocumentSplitter lcSplitter = DocumentSplitters.recursive(chunkSize, chunkOverlap);
        return splitDocuments(cfDocuments, lcSplitter, splitterType, chunkOverlap);
    }

    /**
     * Splits a list of CF documents using a pre-built LangChain4j splitter and enriches metadata.
     *
     * @param cfDocuments
     *            List of CF documents to split
     * @param langChain4jSplitter
     *            Pre-built LangChain4j document splitter
     * @param splitterType
     *            The type of splitter used
     * @param chunkOverlap
     *            Overlap between segments (used for metadata tracking)
     * @return List of split CF segments
     */
    public static List<CFTextSegment> splitDocuments(List<CFDocument> cfDocuments, DocumentSplitter langChain4jSplitter, String splitterType, int chunkOverlap) {
        if (cfDocuments == null || cfDocuments.isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("ADAPTER_DOCUMENTS_NULL_OR_EMPTY"));
        }
        if (langChain4jSplitter == null) {
            throw new IllegalArgumentException(RAGException.getMessage("ADAPTER_SPLITTER_NULL"));
        }

        List<CFTextSegment> allSegments = new ArrayList<CFTextSegment>();
        OleDateTime timestamp = new OleDateTime(System.currentTimeMillis());
        int globalSegmentIndex = 0;
        int charOffset = 0; // Track cumulative character offset

        for (int i = 0; i < cfDocuments.size(); i++) {
            CFDocument cfDoc = cfDocuments.get(i);

            if (cfDoc.getText() == null || cfDoc.getText().isEmpty()) {
                continue;
            }

            Document lcDoc = toLangChain(cfDoc);
            List<TextSegment> lcSegments = langChain4jSplitter.split(lcDoc);

            charOffset = 0;

            for (int j = 0; j < lcSegments.size(); j++) {
                TextSegment lcSegment = lcSegments.get(j);
                CFTextSegment cfSegment = fromLangChain(lcSegment);
                Map<String, Object> metadata = new HashMap<String, Object>(cfSegment.getMetadata());

                int segmentLength = cfSegment.getText().length();

                // Enrich metadata
                metadata.put("splitterType", splitterType);
                metadata.put("splitTimestamp", timestamp.toString());

                // Propagate doc_id
                Map<String, Object> docMeta = cfDoc.getMetadata();
                String docPath = (String) docMeta.getOrDefault("path", docMeta.getOrDefault("fileName", docMeta.get("file_name")));
                if (docPath != null) {
                    metadata.put("doc_id", DocumentJourneyTracker.generateDocId(docPath));
                }

                metadata.put("documentIndex", i);
                metadata.put("chunkIndex", j);
                metadata.put("globalSegmentIndex", globalSegmentIndex++);
                metadata.put("totalChunks", lcSegments.size());
                metadata.put("chunkSize", segmentLength);
                metadata.put("chunkOverlap", chunkOverlap);
                metadata.put("startOffset", charOffset);
                metadata.put("endOffset", charOffset + segmentLength);

                allSegments.add(new CFTextSegment(cfSegment.getText(), metadata));

                // Adjust offset for overlap
                charOffset += (segmentLength - chunkOverlap);
                if (charOffset < 0)
                    charOffset = 0; // Safety
            }
        }

        return allSegments;
    }

    /**
     * Splits a single CF document using a pre-built LangChain4j splitter and enriches metadata.
     *
     * @param cfDoc
     *            The document to split
     * @param langChain4jSplitter
     *            Pre-configured LangChain4j DocumentSplitter
     * @param splitterType
     *            The type of splitter used
     * @param chunkOverlap
     *            Character/token overlap between chunks
     * @return List of split segments with enriched metadata
     */
    public static List<CFTextSegment> splitDocument(CFDocument cfDoc, DocumentSplitter langChain4jSplitter, String splitterType, int chunkOverlap) {
        if (langChain4jSplitter == null) {
            throw new IllegalArgumentException(RAGException.getMessage("ADAPTER_SPLITTER_NULL"));
        }

        List<CFTextSegment> allSegments = new ArrayList<CFTextSegment>();

        if (cfDoc.getText() == null || cfDoc.getText().isEmpty()) {
            return allSegments;
        }

        OleDateTime timestamp = new OleDateTime(System.currentTimeMillis());
        int globalSegmentIndex = 0;
        int charOffset = 0; // Track cumulative character offset
        Document lcDoc = toLangChain(cfDoc);
        List<TextSegment> lcSegments = langChain4jSplitter.split(lcDoc);

        for (int j = 0; j < lcSegments.size(); j++) {
            TextSegment lcSegment = lcSegments.get(j);
            CFTextSegment cfSegment = fromLangChain(lcSegment);
            Map<String, Object> metadata = new HashMap<String, Object>(cfSegment.getMetadata());

            int segmentLength = cfSegment.getText().length();

            // Enrich metadata
            metadata.put("splitterType", splitterType);
            metadata.put("splitTimestamp", timestamp.toString());
            metadata.put("chunkIndex", j);
            metadata.put("globalSegmentIndex", globalSegmentIndex++);
            metadata.put("totalChunks", lcSegments.size());
            metadata.put("chunkSize", segmentLength);
            metadata.put("chunkOverlap", chunkOverlap);
            metadata.put("startOffset", charOffset);
            metadata.put("endOffset", charOffset + segmentLength);

            allSegments.add(new CFTextSegment(cfSegment.getText(), metadata));

            // Adjust offset for overlap
            charOffset += (segmentLength - chunkOverlap);
            if (charOffset < 0)
                charOffset = 0; // Safety
        }

        return allSegments;
    }

    /**
     * Converts a list of CF text segments to LangChain4j segments.
     *
     * @param cfSegments
     *            The CF segments to convert
     * @return List of LangChain4j TextSegments
     */
    public static List<TextSegment> convertToLangChain4jSegments(List<CFTextSegment> cfSegments) {
        if (cfSegments == null || cfSegments.isEmpty()) {
            throw new SegmentIngestionException(RAGException.getMessage("INGEST_SEGMENTS_NULL"));
        }

        List<TextSegment> segments = new ArrayList<TextSegment>(cfSegments.size());

        for (CFTextSegment cfSegment : cfSegments) {
            Metadata metadata = Metadata.from(cfSegment.getMetadata());
            TextSegment segment = TextSegment.from(cfSegment.getText(), metadata);
            segments.add(segment);
        }

        return segments;
    }

    /**
     * Creates a ContentRetriever for RAG-based retrieval using LangChain4j.
     *
     * @param embeddingModel
     *            The embedding model to use
     * @param embeddingStore
     *            The embedding store to retrieve from
     * @param maxResults
     *            Maximum number of results to retrieve
     * @param minScore
     *            Minimum similarity score threshold
     * @return ContentRetriever instance
     */
    public static ContentRetriever createContentRetriever(EmbeddingModel embeddingModel, EmbeddingStore<TextSegment> embeddingStore, int maxResults, double minScore) {
        return createContentRetriever(embeddingModel, embeddingStore, maxResults, minScore, null);
    }

    /**
     * Creates a ContentRetriever for RAG-based retrieval using LangChain4j with metadata filtering.
     *
     * @param embeddingModel
     *            The embedding model to use
     * @param embeddingStore
     *            The embedding store to retrieve from
     * @param maxResults
     *            Maximum number of results to retrieve
     * @param minScore
     *            Minimum similarity score threshold
     * @param filterConfig
     *            Optional filter configuration map (can be null)
     * @return ContentRetriever instance
     * @throws IllegalArgumentException
     *             if embeddingModel or embeddingStore is null
     */
    public static ContentRetriever createContentRetriever(EmbeddingModel embeddingModel, EmbeddingStore<TextSegment> embeddingStore, int maxResults, double minScore,
            Map<String, Object> filterConfig) {

        if (embeddingModel == null) {
            throw new IllegalArgumentException(RAGException.getMessage("EMBEDDING_MODEL_NULL"));
        }

        if (embeddingStore == null) {
            throw new IllegalArgumentException(RAGException.getMessage("EMBEDDING_STORE_NULL"));
        }

        Filter filter = buildFilter(filterConfig);

        EmbeddingStoreContentRetriever.EmbeddingStoreContentRetrieverBuilder builder = EmbeddingStoreContentRetriever.builder().embeddingStore(embeddingStore)
                .embeddingModel(embeddingModel).maxResults(maxResults).minScore(minScore);

        if (filter != null) {
            builder.filter(filter);
        }

        return builder.build();
    }

    /**
     * Converts a ColdFusion filter map to a LangChain4j Filter using VectorStoreFilterParser.
     *
     * @param filterConfig
     *            Map containing filter conditions
     * @return LangChain4j Filter instance, or null if filterConfig is null or empty
     * @throws IllegalArgumentException
     *             if filter configuration is invalid
     */
    public static Filter buildFilter(Map<String, Object> filterConfig) {
        if (filterConfig == null || filterConfig.isEmpty()) {
            return null;
        }

        try {
            Logger logger = Logger.getLogger(LangChain4jAdapter.class.getName());
            VectorStoreFilterParser parser = new VectorStoreFilterParser(logger);
            return parser.parseFilter(filterConfig);
        } catch (VectorStoreInvalidFilterException e) {
            throw new IllegalArgumentException("Invalid filter configuration: " + e.getMessage(), e);
        }
    }

}
