package coldfusion.ai.data.parser;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.runtime.Struct;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Parser turning the content of one source (file, URL body, archive entry)
 * into a CFDocument. Parsers are created through the {@link ParserRegistry}.
 */
public interface DocumentParser {

    /**
     * Parses the input into a document.
     *
     * @param inputStream The input stream containing the document data.
     * @param metadata    Source metadata (fileName, path, ...) to carry into the document.
     * @return The parsed document.
     */
    CFDocument parse(InputStream inputStream, Map<String, Object> metadata);

    /**
     * @return File extensions this parser handles, lowercase with a leading dot (e.g. ".txt").
     */
    Set<String> getSupportedExtensions();

    /**
     * @return Parser name for logging and identification.
     */
    String getParserName();

    /**
     * @return Descriptive information about the parser.
     */
    Struct getMetadata();

    /**
     * @return The configuration the parser is running with.
     */
    Struct getConfiguration();

    /**
     * Releases the parser; a closed parser rejects further parsing.
     */
    void close();

    /**
     * Checks whether this parser handles files with the given extension.
     *
     * @param extension File extension, with or without leading dot (case-insensitive)
     * @return true if the extension is one of {@link #getSupportedExtensions()}
     */
    default boolean supports(String extension) {
        if (extension == null || extension.trim().isEmpty()) {
            return false;
        }
        String ext = extension.trim().toLowerCase();
        return getSupportedExtensions().contains(ext.startsWith(".") ? ext : "." + ext);
    }
}
