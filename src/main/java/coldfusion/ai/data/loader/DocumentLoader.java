/*
 * Contract for loading documents from CFML: results come back as a runtime Array, statistics as a
 * Struct, and close throws no checked exceptions.
 */
package coldfusion.ai.data.loader;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

public interface DocumentLoader extends AutoCloseable {
    Array loadDocuments(Struct config);
    Struct getStats();
    @Override
    void close();
}
