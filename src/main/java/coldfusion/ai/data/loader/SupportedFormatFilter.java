package coldfusion.ai.data.loader;

import coldfusion.ai.data.parser.ParserSelector;
import coldfusion.ai.rag.exception.RAGException;

/**
 * Decides which files a document loader picks up: those whose extension is
 * handled by a parser registered in the ParserRegistry (built-in or custom).
 */
public final class SupportedFormatFilter {

    private SupportedFormatFilter() {
        throw new UnsupportedOperationException(RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }

    /**
     * Check if a file extension is handled by a registered parser.
     *
     * @param extension File extension, with or without leading dot
     * @return true if a registered parser supports it
     */
    public static boolean isExtensionSupported(String extension) {
        return ParserSelector.isExtensionSupported(extension);
    }
}
