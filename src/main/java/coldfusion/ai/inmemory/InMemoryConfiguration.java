/*
 * Configuration for the in-memory vector store; it only adds the fixed collection identifier to
 * the inherited settings.
 */
package coldfusion.ai.inmemory;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;

public class InMemoryConfiguration extends VectorStoreConfiguration {

    @Override
    public String getCollectionIdentifier() {
        return "inmemory";
    }

    @Override
    public String toString() {
        return "InMemoryConfiguration{} " + super.toString();
    }
}
