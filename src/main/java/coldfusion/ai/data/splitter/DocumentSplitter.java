package coldfusion.ai.data.splitter;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

public interface DocumentSplitter extends AutoCloseable {
    /**
     * Splits documents into text segments.
     * Chunk size and overlap are configured on the splitter.
     *
     * @param documents CF Array of CFDocument instances
     * @return CF Array of CFTextSegment instances
     */
    Array split(Array documents);

    Struct getConfiguration();

    @Override
    void close();
}
