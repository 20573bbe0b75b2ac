package coldfusion.ai.document;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;

import java.util.concurrent.Callable;

/**
 * Callable task for asynchronous segment ingestion
 * Follows the same pattern as TextSegmentTransformationCallable for FusionContext and scope handling
 */
class SegmentIngestionCallable implements Callable<Struct> {

    private final Array segments;
    private final Struct config;
    private final String userId;
    private final long startTime;
    
    private FusionContext fusionContext;
    private NeoPageContext pageContext;

    SegmentIngestionCallable(Array segments, Struct config, String userId, long startTime, 
                            FusionContext fusionContext, NeoPageContext pageContext) {
        this.segments = segments;
        this.config = config;
        this.userId = userId;
        this.startTime = startTime;
        
        try {
            // Clone contexts so the worker thread gets its own copies
            this.pageContext = (NeoPageContext) pageContext.clone();
            this.fusionContext = (FusionContext) fusionContext.clone();
            this.fusionContext.hiddenScope = (Scope) fusionContext.hiddenScope.clone();
            this.pageContext.setFusionContext(this.fusionContext);
        } catch (Exception e) {
            // If cloning fails, use the original contexts
            this.pageContext = pageContext;
            this.fusionContext = fusionContext;
        }
    }

    @Override
    public Struct call() throws Exception {
        try {
            // Set up thread context
            FusionContext.setCurrent(this.fusionContext);
            this.fusionContext.pageContext = this.pageContext;
            this.pageContext.setFusionContext(this.fusionContext);
            
            // Mark as async thread
            this.fusionContext.setAsyncThread(true);

            // Extract configuration
            Object vectorStoreClient = config.get("vectorStore");
            
            // Build options for ingest
            Struct options = new Struct();
            if (config.containsKey("batchSize")) {
                options.put("batchSize", config.get("batchSize"));
            }
            if (config.containsKey("continueOnError")) {
                options.put("continueOnError", config.get("continueOnError"));
            }

            // Call the core service method within the prepared context
            DocumentProcessingServiceImpl service = DocumentProcessingServiceImpl.getInstance();
            
            Struct result = service.ingest(segments, vectorStoreClient, options);
            
            return result;
            
        } finally {
            // Ensure context cleanup
            this.fusionContext.setAsyncThread(false);
            this.pageContext = null;
            this.fusionContext = null;
            FusionContext.setCurrent(null);
        }
    }
}
