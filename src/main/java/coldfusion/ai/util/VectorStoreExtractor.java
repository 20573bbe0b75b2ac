package coldfusion.ai.util;

import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

/**
 * Utility class for extracting VectorStore instances from various input types.
 * Supports both existing VectorStoreClient objects and Struct configurations.
 */
public class VectorStoreExtractor {

    private VectorStoreExtractor() {
        throw new UnsupportedOperationException(
                "VectorStoreExtractor is a utility class and cannot be instantiated"
        );
    }

    /**
     * Extracts or creates a VectorStore instance from various input types.
     *
     * @param vectorStoreInput A VectorStoreClient, a Struct configuration, or null
     * @return VectorStore instance or null if input is null
     * @throws IllegalArgumentException if input is an invalid type or Struct creation fails
     */
    public static VectorStoreClient extractOrNull(Object vectorStoreInput) {
        if (vectorStoreInput == null) {
            return null;
        }

        // Check if it's already a VectorStore
        if (vectorStoreInput instanceof VectorStoreClient) {
            return (VectorStoreClient) vectorStoreInput;
        }

        // Try to create VectorStore from Struct
        if (vectorStoreInput instanceof Struct) {
            try {
                Struct config = (Struct) vectorStoreInput;
                return (VectorStoreClient) VectorStoreServiceFactory.getInstance().get(VectorStoreConfigurationFactory.INSTANCE.createConfig(config));
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "Failed to create VectorStoreClient from Struct configuration. " +
                                "Ensure 'provider' and 'embeddingModel' are correctly specified. " +
                                "Error: " + e.getMessage(), e
                );
            }
        }

        // Invalid type
        throw new IllegalArgumentException(
                "vectorStore must be a VectorStore object (from vectorStore()) or Struct configuration. " +
                        "Got: " + vectorStoreInput.getClass().getName()
        );
    }

    /**
     * Extracts or creates a VectorStore instance from input, throwing exception if null.
     *
     * @param vectorStoreInput A VectorStoreClient or Struct configuration
     * @return VectorStore instance (never null)
     * @throws IllegalArgumentException if input is null or invalid
     * @throws IllegalStateException if extraction returns null (should never happen)
     */
    public static VectorStoreClient extractRequired(Object vectorStoreInput) {
        if (vectorStoreInput == null) {
            throw new IllegalArgumentException(
                    "vectorStore is required. Provide a VectorStore object (from vectorStore()) " +
                            "or Struct configuration with 'provider' and 'embeddingModel'."
            );
        }

        VectorStoreClient client = extractOrNull(vectorStoreInput);
        if (client == null) {
            // This should never happen given the null check above
            throw new IllegalStateException(
                    "Unexpected null result from extractOrNull() despite non-null input"
            );
        }

        return client;
    }
}
