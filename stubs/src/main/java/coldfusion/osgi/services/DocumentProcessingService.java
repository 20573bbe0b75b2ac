/* Stand-in for the ColdFusion server: document processing service interface (implemented by the AI plug-in). */
package coldfusion.osgi.services;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;

import java.util.List;

public interface DocumentProcessingService {

    Array load(Object config);

    Future loadAsync(Struct config);

    Object lazyLoad(Struct config);

    Array split(Array documents, Struct options);

    Array split(Array documents);

    Array transform(Array documents, UDFMethod transformerUDF);

    Future transformAsync(Array documents, UDFMethod transformerUDF);

    Array transformSegments(Array segments, UDFMethod transformerUDF);

    Future transformSegmentsAsync(Array segments, UDFMethod transformerUDF);

    Struct ingest(Array segments, Object vectorStoreClient, Struct options);

    Struct ingest(Array segments, Object vectorStoreClient);

    Future ingestAsync(Array segments, Object vectorStoreClient, Struct options);

    Future ingestAsync(Array segments, Object vectorStoreClient);

    void registerCustomParser(String type, Struct config);

    void unRegisterCustomParser(String type);

    void close();

    List<CFDocument> loadDocumentsInternal(Struct config);

    List<CFTextSegment> splitDocumentsInternal(List<CFDocument> cfDocuments, Struct config);

    Struct ingestSegmentsInternal(List<CFTextSegment> cfSegments, Struct config);

    Struct processDocumentPipeline(Object source, Struct config);
}
