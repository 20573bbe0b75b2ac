/* Stand-in for the ColdFusion server: simple RAG service interface (implemented by the AI plug-in). */
package coldfusion.osgi.services;

import coldfusion.runtime.Struct;
import coldfusion.runtime.async.Future;

public interface SimpleRAGService {

    SimpleRAGService build();

    Struct ingest();

    Future ingestAsync();

    Struct ask(String message);

    Struct chat(String message);

    Struct chat(String message, String userId);

    Struct getConfiguration();

    Struct getStatistics();
}
