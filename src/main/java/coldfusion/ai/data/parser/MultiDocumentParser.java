package coldfusion.ai.data.parser;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.MultiDocument;
import coldfusion.runtime.Struct;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Parser interface for parsing list of documents represented by Struct.
 */
public interface MultiDocumentParser extends DocumentParser {
	/**
	 * Parses the input into a MultiDocument. The parsed documents are taken
	 * from the "documents" key of the Struct returned by parseMultiple; any
	 * other key-value pairs of that Struct become the MultiDocument metadata.
	 *
	 * @param is The input stream containing the document data.
	 *
	 * @param metadata Any relevant metadata for the parser.
	 *
	 * @return The parsed documents as a MultiDocument.
	 */
	@Override
	default CFDocument parse(InputStream is, Map<String, Object> metadata) {
		Struct result = parseMultiple(is, metadata);
		List<CFDocument> documents = (List<CFDocument>) result.remove("documents");
		return new MultiDocument(documents, result);
	}

	/**
	 * Parses a list of documents represented by Struct.
	 *
	 * @param is The input stream containing the document data.
	 *
	 * @param metadata Any relevant metadata for the parser.
	 *
	 * @return The parsed list of documents represented by Struct.
	 */
	Struct parseMultiple(InputStream is, Map<String, Object> metadata);
}
