/*
 * Presents an InternalDocumentLoader as a DocumentLoader for CFML. Loading asks the delegate for a
 * full list and converts it to a runtime Array, while getStats and close are passed straight to
 * the delegate.
 */
package coldfusion.ai.data.loader;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.List;

public class DocumentLoaderWrapper implements DocumentLoader {

    private final InternalDocumentLoader delegate;

    public DocumentLoaderWrapper(InternalDocumentLoader delegate) {
        // The delegate is stored without a null check, so a null delegate surfaces only when a
        // method is called on this wrapper.
        this.delegate = delegate;
        CFLogs.SERVER_LOG.debug("[DocumentLoaderWrapper] Wrapper created");
    }

    @Override
    public Array loadDocuments(Struct config) {

        CFLogs.SERVER_LOG.debug("[DocumentLoaderWrapper] loadDocuments() called from CFML");

        // The whole list is loaded before it is converted, so every document is held in memory at
        // once.
        List<CFDocument> cfDocs = delegate.loadDocumentsInternal(config);

        return CFTypeConverter.cfDocumentsToArray(cfDocs);
    }

    @Override
    public Struct getStats() {
        return delegate.getStats();
    }

    @Override
    public void close() {
        CFLogs.SERVER_LOG.debug("[DocumentLoaderWrapper] Closing wrapper and delegating to internal loader");
        delegate.close();
    }
}
