/*
 * Declares a contract that turns a query string into CFContent results, with an options overload
 * and a type label.
 */
package coldfusion.ai.rag.retrieval;

import coldfusion.ai.rag.content.CFContent;
import coldfusion.runtime.Struct;

import java.util.List;

public interface CFContentRetriever {

    List<CFContent> retrieve(String query);

    /**
     * By default the options struct is ignored and the call goes to the one-argument retrieve.
     */
    default List<CFContent> retrieve(String query, Struct options) {
        return retrieve(query);
    }

    default String getType() {
        return "vector";
    }
}
