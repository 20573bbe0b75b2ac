/*
 * Runs a segment transformation on a worker thread. The constructor takes private copies of the
 * caller's page and fusion contexts, and call installs them as the thread's current context. call
 * then invokes DocumentProcessingServiceImpl.transformSegments with the UDF from the config struct
 * and tears the context down afterwards.
 */
package coldfusion.ai.document;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.Callable;

class TextSegmentTransformationCallable implements Callable<Array> {

    private final Array segments;
    private final Struct config;
    private final String userId;
    private final long startTime;
    
    private FusionContext fusionContext;
    private NeoPageContext pageContext;

    TextSegmentTransformationCallable(Array segments, Struct config, String userId, long startTime, 
                                    FusionContext fusionContext, NeoPageContext pageContext) {
        this.segments = segments;
        this.config = config;
        this.userId = userId;
        this.startTime = startTime;
        
        try {
            // Clone contexts so the worker thread gets its own copies
            this.pageContext = (NeoPageContext) pageContext.clone();
            this.fusionContext = (FusionContext) fusionContext.clone();
            // Gives the copy its own clone of the hidden scope, so it does not share the caller's
            // scope object.
            this.fusionContext.hiddenScope = (Scope) fusionContext.hiddenScope.clone();
            // Points the cloned page context at the cloned fusion context, so the copies refer to
            // each other.
            this.pageContext.setFusionContext(this.fusionContext);
        } catch (Exception e) {
            // If cloning fails, use the original contexts
            this.pageContext = pageContext;
            // Any failure, even after some clones succeeded, falls back to both originals, which
            // the worker then shares with the caller.
            this.fusionContext = fusionContext;
        }
    }

    @Override
    public Array call() throws Exception {
        try {
            // Set up thread context
            FusionContext.setCurrent(this.fusionContext);
            // The two links are set again on the worker thread, so the pair is consistent
            // whichever constructor path ran.
            this.fusionContext.pageContext = this.pageContext;
            this.pageContext.setFusionContext(this.fusionContext);
            
            // Mark as async thread
            this.fusionContext.setAsyncThread(true);

            // Extract configuration
            UDFMethod transformerUDF = (UDFMethod) config.get("transformerUDF");

            // Call the core service method within the prepared context
            DocumentProcessingServiceImpl service = DocumentProcessingServiceImpl.getInstance();

            // The UDF is read from config under the key transformerUDF; if it is absent, null is
            // passed on.
            Array result = service.transformSegments(segments, transformerUDF);

            return result;

        } finally {
            // Ensure context cleanup
            this.fusionContext.setAsyncThread(false);
            // Clearing the fields makes the instance single-use: after one call its contexts are
            // gone.
            this.pageContext = null;
            this.fusionContext = null;
            // Leaves the worker thread with no current context, so it does not carry this one into
            // later work.
            FusionContext.setCurrent(null);
        }
    }
}
