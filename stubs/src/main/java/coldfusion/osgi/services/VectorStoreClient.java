/* Stand-in for the ColdFusion server: a vector store client as CFML pages and the AI plug-in use it. */
package coldfusion.osgi.services;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.runtime.Array;

import java.util.List;
import java.util.Map;

public interface VectorStoreClient {

    /** Adds one item ({@code id}, {@code text}, {@code embedding}, {@code metadata}); returns its id. */
    Object add(Map<String, Object> item);

    /** Adds items; returns their ids in order. */
    Array addAll(List<Map<String, Object>> items);

    /** Searches by {@code embedding} or {@code text}, with {@code topK}, {@code minScore}, {@code filter}. */
    Array search(Map<String, Object> query);

    void delete(String id);

    /** Deletes the items with the ids of a list, or those matching a filter struct. */
    void deleteAll(Object idsOrFilter);

    void deleteCollection();

    VectorStoreConfiguration getConfiguration();
}
