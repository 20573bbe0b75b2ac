package coldfusion.ai.rag.retriever;

import coldfusion.ai.AiUtils;
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CFVectorStoreContentRetriever implements ContentRetriever {

    private final VectorStoreClient vectorStoreClient;
    private final EmbeddingModel embeddingModel;
    private final int maxResults;
    private final double minScore;
    private final Map<String, Object> metadataFilter;

    // Monitoring context
    private volatile PhaseTracker phaseTracker;
    private volatile DocumentJourneyTracker journeyTracker;

    /**
     * Constructs a new CFVectorStoreContentRetriever with specified configuration.
     *
     * @param vectorStoreClient the vector store client for searching
     * @param embeddingModel the embedding model for generating query vectors
     * @param maxResults maximum number of results to retrieve (must be positive)
     * @param minScore minimum similarity score threshold (0.0 to 1.0)
     * @param metadataFilter optional metadata filter applied to all queries (null for no filter)
     * @throws IllegalArgumentException if any parameter is invalid
     */
    public CFVectorStoreContentRetriever(
        VectorStoreClient vectorStoreClient,
        EmbeddingModel embeddingModel,
        int maxResults,
        double minScore,
        Map<String, Object> metadataFilter) {
        if (vectorStoreClient == null) {
            throw new IllegalArgumentException(RAGException.getMessage("CFVS_RETRIEVER_VECTOR_CLIENT_NULL"));
        }
        if (embeddingModel == null) {
            throw new IllegalArgumentException(RAGException.getMessage("CFVS_RETRIEVER_EMBEDDING_MODEL_NULL"));
        }
        if (maxResults <= 0) {
            throw new IllegalArgumentException(String.format("maxResults must be positive, got: %d", maxResults));
        }
        if (minScore < 0.0 || minScore > 1.0) {
            throw new IllegalArgumentException(String.format("minScore must be between 0.0 and 1.0, got: %.2f", minScore));
        }

        this.vectorStoreClient = vectorStoreClient;
        this.embeddingModel = embeddingModel;
        this.maxResults = maxResults;
        this.minScore = minScore;
        this.metadataFilter = metadataFilter;

        if (metadataFilter != null && !metadataFilter.isEmpty()) {
            RAGLogger.logDebug("CFVectorStoreContentRetriever", "INIT",
                "CFVS_RETRIEVER_CREATED_WITH_FILTER", maxResults, minScore, metadataFilter.size());
        } else {
            RAGLogger.logDebug("CFVectorStoreContentRetriever", "INIT",
                "CFVS_RETRIEVER_CREATED", maxResults, minScore);
        }
    }

   
    /**
     * Propagates the PhaseTracker used for monitoring to this instance.
     *
     * @param tracker PhaseTracker instance
     * @see coldfusion.ai.rag.monitor.PhaseTracker
     * @see coldfusion.ai.rag.monitor.DocumentJourneyTracker
     */
    public void propagatePhaseTracker(PhaseTracker tracker) {
        this.phaseTracker = tracker;
    }

    /**
     * Gets the PhaseTracker.
     * Checks the monitoring context first, falls back to instance variable.
     *
     * @return PhaseTracker instance or null if not set
     */
    private PhaseTracker resolvePhaseTracker() {
        PhaseTracker tracker = RAGMonitoringContext.getPhaseTracker();
        return tracker != null ? tracker : phaseTracker;
    }

    /**
     * Propagates DocumentJourneyTracker for recording retrieval journey events.
     *
     * <p>Records which documents were retrieved and their relevance scores.</p>
     *
     * @param tracker DocumentJourneyTracker instance for tracking document journeys
     * @see coldfusion.ai.rag.monitor.DocumentJourneyTracker
     */
    public void propagateDocumentJourneyTracker(DocumentJourneyTracker tracker) {
        this.journeyTracker = tracker;
    }

    /**
     * Resolves DocumentJourneyTracker with fallback pattern.
     *
     * @return DocumentJourneyTracker instance or null if not set
     */
    private DocumentJourneyTracker resolveJourneyTracker() {
        DocumentJourneyTracker tracker = RAGMonitoringContext.getJourneyTracker();
        return tracker != null ? tracker : journeyTracker;
    }

    /**
     * Clears monitoring context after phase completes.
     */
    public void clearMonitoringReferences() {
        this.phaseTracker = null;
        this.journeyTracker = null;
    }

    @Override
    public List<Content> retrieve(Query query) {
        long startTime = System.currentTimeMillis();

        // Validate query
        if (query == null) {
            throw new IllegalArgumentException(RAGException.getMessage("CFVS_RETRIEVER_QUERY_NULL"));
        }
        String queryText = AiUtils.extractRawUserMessageText(UserMessage.from(query.text()));
        if (queryText == null || queryText.trim().isEmpty()) {
            RAGLogger.logWarn("CFVectorStoreContentRetriever", "RETRIEVE",
                "CFVS_RETRIEVER_EMPTY_QUERY");
            return new ArrayList<>();
        }

        RAGLogger.logDebug("CFVectorStoreContentRetriever", "RETRIEVE",
            "CFVS_RETRIEVER_SEARCH_START", queryText.length(), maxResults, minScore);

        // Start monitoring phase
        PhaseTracker tracker = resolvePhaseTracker();
        try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "retrieval")) {
            try {
                // Set retrieval-specific metadata
                phase.setVectorStore(vectorStoreClient.getClass().getSimpleName());
                phase.setTopK(maxResults);
                phase.setEmbeddingModel(embeddingModel.getClass().getSimpleName());

                RAGLogger.logDebug("CFVectorStoreContentRetriever", "EMBED",
                    "CFVS_RETRIEVER_EMBED_QUERY", queryText.length());

                // Generate embedding for query text
                Struct embeddingResult = embeddingModel.embed(queryText);

                // Extract token count for embedding operation
                int tokenCount = 0;
                Object tokenUsageObj = embeddingResult.get("tokenUsage");
                if (tokenUsageObj instanceof Struct) {
                    Object totalTokens = ((Struct) tokenUsageObj).get("totalTokenCount");
                    if (totalTokens instanceof Number) {
                        tokenCount = ((Number) totalTokens).intValue();
                    }
                }
                phase.setTokenCount(tokenCount);

                // Get the embeddings object - keep as is for VectorStoreClient
                Object embeddingsObj = embeddingResult.get("embeddings");
                if (embeddingsObj == null) {
                    throw new IllegalArgumentException("Embedding result missing 'embeddings' field");
                }

                // Build search query struct with filter support
                Map<String, Object> searchQuery = new Struct();
                searchQuery.put("embedding", embeddingsObj);
                searchQuery.put("topK", maxResults);
                searchQuery.put("minScore", minScore);

                // Apply metadata filter if present (pre-filtering at search time)
                if (metadataFilter != null && !metadataFilter.isEmpty()) {
                    searchQuery.put("filter", metadataFilter); // Use "filter" key (not "metadataFilter")
                    RAGLogger.logDebug("CFVectorStoreContentRetriever", "RETRIEVE",
                        "CFVS_RETRIEVER_FILTER_APPLIED", metadataFilter.size());
                }

                // Execute search
                Array results = vectorStoreClient.search(searchQuery);

                // Convert results to LangChain4j Content
                List<Content> contents = convertToContent(results);

                long duration = System.currentTimeMillis() - startTime;

                // Set retrieval metrics
                phase.setResultsCount(contents.size());
                phase.setDocCount(contents.size());  // Number of documents retrieved

                // Track retrieval journey for document tracking
                DocumentJourneyTracker jTracker = resolveJourneyTracker();
                if (jTracker != null && !contents.isEmpty()) {
                    populateRetrievalJourney(jTracker, contents);
                }

                // Calculate avgScore from retrieved content
                if (!contents.isEmpty()) {
                    double scoreSum = contents.stream()
                        .mapToDouble(c -> {
                            Object scoreVal = c.textSegment().metadata().toMap().get("__cf_internal_score__");
                            return scoreVal instanceof Number ? ((Number) scoreVal).floatValue() : 0.0;
                        })
                        .sum();
                    phase.setAvgScore((float) (scoreSum / contents.size()));
                }

                if (contents.isEmpty()) {
                    RAGLogger.logWarn("CFVectorStoreContentRetriever", "RETRIEVE",
                        "CFVS_RETRIEVER_NO_RESULTS", minScore);
                } else {
                    RAGLogger.logDebug("CFVectorStoreContentRetriever", "RETRIEVE",
                        "CFVS_RETRIEVER_SEARCH_COMPLETE", contents.size(), duration);
                }

                return contents;

            } catch (Exception e) {
                long duration = System.currentTimeMillis() - startTime;
                RAGLogger.logError("CFVectorStoreContentRetriever", "RETRIEVE",
                    "CFVS_RETRIEVER_SEARCH_FAILED", e, duration, e.getMessage());
                phase.recordError("RetrievalError", e.getMessage());
                throw new RAGException("Failed to retrieve content: " + RAGException.sanitizeApiMessage(e.getMessage()), e);
            }
        } finally {
            clearMonitoringReferences();
        }
    }

    /**
     * Extracts the embedding vector from the Struct returned by EmbeddingModel.embed().
     *
     * @param embeddingResult the Struct containing the embedding result
     * @return the embedding vector as float array
     * @throws IllegalArgumentException if embedding extraction fails
     */
    private float[] extractEmbedding(Struct embeddingResult) {
        if (embeddingResult == null) {
            throw new IllegalArgumentException("Embedding result cannot be null");
        }

        Object embeddingsObj = embeddingResult.get("embeddings");
        if (embeddingsObj == null) {
            throw new IllegalArgumentException("Embedding result missing 'embeddings' field");
        }

        // Handle both float[] and Array types
        if (embeddingsObj instanceof float[]) {
            return (float[]) embeddingsObj;
        }

        if (embeddingsObj instanceof Array) {
            Array array = (Array) embeddingsObj;
            float[] result = new float[array.size()];
            for (int i = 0; i < array.size(); i++) {
                Object value = array.get(i);
                if (!(value instanceof Number)) {
                    throw new IllegalArgumentException("Embedding array contains non-numeric value at index " + i);
                }
                result[i] = ((Number) value).floatValue();
            }
            return result;
        }

        throw new IllegalArgumentException("Embeddings field must be float[] or Array, got: " + embeddingsObj.getClass().getName());
    }

    /**
     * Populates DocumentJourneyTracker with retrieval results for document tracking.
     *
     * <p>Records which documents were retrieved, their relevance scores, and chunk statistics.</p>
     *
     * @param jTracker DocumentJourneyTracker instance to populate
     * @param contents List of retrieved Content objects with scores
     */
    private void populateRetrievalJourney(DocumentJourneyTracker jTracker, List<Content> contents) {
        // Group contents by document ID (extracted from metadata)
        Map<String, List<Content>> byDocId = new LinkedHashMap<>();
        String sourceNodeId = vectorStoreClient.getClass().getSimpleName();

        for (Content c : contents) {
            TextSegment seg = c.textSegment();

            // Extract document ID from metadata
            // Try multiple common field names for document identification
            String docId = seg.metadata().getString("doc_id");
            if (docId == null) {
                String path = seg.metadata().getString("path");
                if (path == null) {
                    path = seg.metadata().getString("fileName");
                }
                if (path == null) {
                    path = seg.metadata().getString("file_name");
                }
                if (path != null) {
                    docId = DocumentJourneyTracker.generateDocId(path);
                }
            }

            if (docId != null) {
                byDocId.computeIfAbsent(docId, k -> new ArrayList<>()).add(c);
            }
        }

        // Update DocumentJourneyTracker for each unique document
        int rank = 1;
        for (Map.Entry<String, List<Content>> entry : byDocId.entrySet()) {
            String docId = entry.getKey();
            List<Content> docContents = entry.getValue();

            // Calculate max score for this document
            float topScore = (float) docContents.stream()
                .mapToDouble(c -> {
                    Object scoreVal = c.textSegment().metadata().toMap().get("__cf_internal_score__");
                    return scoreVal instanceof Number ? ((Number) scoreVal).floatValue() : 0.0;
                })
                .max()
                .orElse(0.0);

            // Calculate average chunk size
            int avgChars = (int) docContents.stream()
                .mapToInt(c -> c.textSegment().text().length())
                .average()
                .orElse(0.0);

            // Get document filename from first content for tracking
            String docName = docContents.get(0).textSegment().metadata().getString("fileName");
            if (docName == null) {
                docName = docContents.get(0).textSegment().metadata().getString("file_name");
            }

            // Ensure document is tracked
            jTracker.trackDocument(docId, docName, null, null);

            // Update retrieval phase
            jTracker.updateRetrievalResult(docId, topScore, rank++, sourceNodeId);
            jTracker.updateRetrievalSegmentStats(docId, docContents.size(), avgChars);
        }
    }

    /**
     * Converts ColdFusion Array of search results to LangChain4j Content list.
     * Extracts TextSegment content and metadata from each result Struct.
     *
     * @param results the Array containing search results
     * @return List of Content objects
     * @throws RAGException if conversion fails
     */
    private List<Content> convertToContent(Array results) {
        if (results == null || results.size() == 0) {
            return new ArrayList<>();
        }

        List<Content> contents = new ArrayList<>(results.size());

        try {
            for (int i = 0; i <= results.size() - 1; i++) {
                Object item = results.get(i);

                // Each result should be a Struct with text, metadata, score and id
                if (!(item instanceof Struct)) {
                    RAGLogger.logWarn("CFVectorStoreContentRetriever", "CONVERT",
                        "CFVS_RETRIEVER_CONVERSION_FAILED", "Result item is not a Struct at index " + i);
                    continue;
                }

                Struct resultStruct = (Struct) item;

                // Extract segment text
                String text = (String) resultStruct.get("text" );
                if (text == null || text.isEmpty()) {
                    continue;
                }

                // Build TextSegment metadata
                Map<String, Object> originalMetadata = (Map<String, Object>) resultStruct.get("metadata");
                Map<String, Object> enrichedMetadata = new HashMap<>();

                // Add original metadata if present
                if (originalMetadata != null) {
                    enrichedMetadata.putAll(originalMetadata);
                }

                // Add score to metadata
                Object score = resultStruct.get("score");
                if (score instanceof Number) {
                    enrichedMetadata.put("__cf_internal_score__", score);
                }

                // Add ID if present
                Object id = resultStruct.get("id");
                if (id != null) {
                    enrichedMetadata.put("__cf_internal_id__", id.toString());
                }

                // Create TextSegment with metadata
                TextSegment textSegment = TextSegment.from(text, new Metadata(enrichedMetadata));
                Content content = Content.from(textSegment);
                contents.add(content);
            }

            return contents;

        } catch (Exception e) {
            RAGLogger.logError("CFVectorStoreContentRetriever", "CONVERT",
                "CFVS_RETRIEVER_CONVERSION_FAILED", e, 0, e.getMessage());
            throw new RAGException("Failed to convert search results to Content: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        if (metadataFilter != null && !metadataFilter.isEmpty()) {
            return String.format("CFVectorStoreContentRetriever{maxResults=%d, minScore=%.2f, filter=%s}",
                maxResults, minScore, metadataFilter);
        } else {
            return String.format("CFVectorStoreContentRetriever{maxResults=%d, minScore=%.2f}",
                maxResults, minScore);
        }
    }
}
