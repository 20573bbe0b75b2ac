/* Stand-in for the ColdFusion server: an embedding's dimension differs from the vector store's. */
package coldfusion.vectorstore.common.exception;

public class DimensionMismatchException extends RuntimeException {

    public DimensionMismatchException() {
        super("Embedding dimension does not match the dimension of the vectors in the store");
    }

    public DimensionMismatchException(int expected, int actual) {
        super("Embedding dimension " + actual + " does not match the dimension " + expected + " of the vectors in the store");
    }
}
