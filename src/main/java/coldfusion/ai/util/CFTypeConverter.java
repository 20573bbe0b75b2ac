package coldfusion.ai.util;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Utility class for type conversion between Java types and ColdFusion types
 * (Array, Struct, String). This class handles the mapping of CFDocument and
 * CFTextSegment objects to/from CF-native data structures.
 */
public final class CFTypeConverter {

    private CFTypeConverter() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    // ========== CFDocument Conversions ==========

    /**
     * Converts a List of CFDocument objects to a ColdFusion Array of Structs.
     * Each document is converted using {@link #cfDocumentToStruct(CFDocument)}.
     *
     * @param documents List of CF documents to convert
     * @return ColdFusion Array containing document structs with 'text' and 'metadata' keys. Returns empty Array if list is empty.
     */
    public static Array cfDocumentsToArray(List<CFDocument> documents) {
        CFLogs.SERVER_LOG.debug("[CFTypeConverter] Converting " + documents.size() + " documents to CF Array");
        Array result = new Array();

        for (CFDocument doc : documents) {
            Struct docStruct = cfDocumentToStruct(doc);
            result.add(docStruct);
        }

        return result;
    }

    /**
     * Converts a CFDocument to a ColdFusion Struct.
     * Maps the document text, metadata and error state to CF Struct format.
     *
     * @param document CF document to convert
     * @return ColdFusion Struct with 'text' (String), 'metadata' (Struct) and
     * 'success' keys, plus 'error' when the document has an error. Returns
     * null if document is null.
     */
    public static Struct cfDocumentToStruct(CFDocument document) {
        if (document == null) {
            return null;
        }

        Struct result = new Struct();
        result.put("text", document.getText());
        result.put("metadata", mapToStruct(document.getMetadata()));

        // Always include success flag - inverse of hasError
        result.put("success", !document.hasError());

        if (document.hasError()) {
            result.put("error", document.getErrorTrace());
        }

        return result;
    }

    /**
     * Converts a ColdFusion Struct to a CFDocument object.
     *
     * @param struct ColdFusion Struct containing 'text' (String) and optional
     * 'metadata' (Struct) keys
     * @return CFDocument created from the struct data
     */
    public static CFDocument structToCFDocument(Struct struct) {
        String text = (String) struct.get("text");
        Map<String, Object> metadata = new HashMap<>();

        if (struct.containsKey("metadata")) {
            Object metadataObj = struct.get("metadata");
            if (metadataObj instanceof Struct) {
                metadata = structToMap((Struct) metadataObj);
            }
        }

        return new CFDocument(text, metadata);
    }

    /**
     * Validates a Struct returned by a UDF: it must be non-null and hold a
     * String 'text' field; 'metadata', if present and non-null, must be a
     * Struct. Empty or very large text is only logged as a warning.
     *
     * @param struct ColdFusion Struct from UDF
     * @param componentType kind of component being validated
     * @throws IllegalArgumentException if validation fails
     */
    private static void validateUDFResultStruct(Struct struct, String componentType) {
        if (struct == null) {
            String errorMsg = RAGException.getMessage("UDF_RESULT_NULL");
            RAGLogger.logError("CFTypeConverter", "VALIDATE", "UDF_RESULT_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        // Validate text field
        if (!struct.containsKey("text")) {
            String errorMsg = RAGException.getMessage("UDF_MISSING_TEXT_FIELD");
            RAGLogger.logError("CFTypeConverter", "VALIDATE", "UDF_MISSING_TEXT_FIELD");
            throw new IllegalArgumentException(errorMsg);
        }

        Object textObj = struct.get("text");
        if (textObj == null) {
            String errorMsg = RAGException.getMessage("UDF_TEXT_NULL");
            RAGLogger.logError("CFTypeConverter", "VALIDATE", "UDF_TEXT_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        if (!(textObj instanceof String)) {
            String errorMsg = RAGException.getMessage("UDF_TEXT_WRONG_TYPE", textObj.getClass().getSimpleName());
            RAGLogger.logError("CFTypeConverter", "VALIDATE", "UDF_TEXT_WRONG_TYPE", textObj.getClass().getSimpleName());
            throw new IllegalArgumentException(errorMsg);
        }

        String text = (String) textObj;
        if (text.isEmpty()) {
            RAGLogger.logWarn("CFTypeConverter", "VALIDATE", "UDF_TEXT_EMPTY");
        }

        if (text.length() > 1_048_576) {  // 1MB warning threshold
            RAGLogger.logWarn("CFTypeConverter", "VALIDATE", "UDF_TEXT_VERY_LARGE", text.length());
        }

        // Validate metadata field
        if (struct.containsKey("metadata")) {
            Object metadataObj = struct.get("metadata");
            if (metadataObj != null && !(metadataObj instanceof Struct)) {
                String errorMsg = RAGException.getMessage("UDF_METADATA_WRONG_TYPE", metadataObj.getClass().getSimpleName());
                RAGLogger.logError("CFTypeConverter", "VALIDATE", "UDF_METADATA_WRONG_TYPE", metadataObj.getClass().getSimpleName());
                throw new IllegalArgumentException(errorMsg);
            }
        }
    }

    /**
     * Validates and converts a ColdFusion Struct to a CFDocument object.
     *
     * @param struct ColdFusion Struct from UDF containing document data
     * @return Converted and validated CFDocument
     * @throws IllegalArgumentException if validation fails
     */
    public static CFDocument structToCFDocumentValidated(Struct struct) {
        try {
            // Validate input
            validateUDFResultStruct(struct, "Document");

            String text = (String) struct.get("text");
            Map<String, Object> metadata = new HashMap<>();

            if (struct.containsKey("metadata")) {
                Object metadataObj = struct.get("metadata");
                if (metadataObj instanceof Struct) {
                    metadata = structToMap((Struct) metadataObj);
                }
            }

            CFDocument document = new CFDocument(text, metadata);
            return document;

        } catch (IllegalArgumentException e) {
            throw e; // Re-throw validation errors as-is
        } catch (Exception e) {
            String errorMsg = RAGException.getMessage("DOC_TRANSFORM_VALIDATION_FAILED", e.getMessage());
            RAGLogger.logError("CFTypeConverter", "VALIDATE", "DOC_TRANSFORM_VALIDATION_FAILED", e.getMessage());
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    // ========== Common Helper Methods ==========

    /**
     * Generic method to process ColdFusion Array and convert each element to a
     * target type.
     *
     * @param <T> Target type after conversion
     * @param array ColdFusion Array to process
     * @param processor Function to convert each element (null results are
     * filtered out)
     * @return List of converted elements. Returns empty list if array is null
     * or empty.
     */
    private static <T> List<T> processArray(Array array, Function<Object, T> processor) {
        List<T> result = new ArrayList<>();
        if (array == null || array.size() == 0) {
            return result;
        }

        for (int i = 0; i < array.size(); i++) {
            T processed = processor.apply(array.get(i));
            if (processed != null) {
                result.add(processed);
            }
        }
        return result;
    }

    // ========== CFDocument List Conversions ==========

    /**
     * Converts a ColdFusion Array of Structs to a List of CFDocument objects.
     * Non-Struct elements are silently skipped.
     *
     * @param array ColdFusion Array containing document structs
     * @return List of CFDocument objects. Returns empty list if array is null
     * or empty.
     */
    public static List<CFDocument> arrayToDocumentList(Array array) {
        return processArray(array,
                item -> item instanceof Struct ? structToCFDocument((Struct) item) : null);
    }

    /**
     * Converts a ColdFusion Array to a List of source path strings.
     *
     * @param array ColdFusion Array containing source path strings
     * @return List of source path strings
     * @throws IllegalArgumentException if any element is a nested Array or not a String
     */
    public static List<String> arrayToSourcePathList(Array array) {
        List<String> result = new ArrayList<>();
        if (array == null || array.size() == 0) {
            return result;
        }

        for (int i = 0; i < array.size(); i++) {
            Object element = array.get(i);
            if (element instanceof Array) {
                throw new IllegalArgumentException(
                        RAGException.getMessage("SIMPLE_RAG_NESTED_ARRAY_NOT_ALLOWED")
                );
            }

            if (element instanceof String) {
                result.add((String) element);
                continue;
            }

            String typeName = element == null ? "null" : element.getClass().getName();
            throw new IllegalArgumentException(
                    RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_ELEMENT_INVALID", typeName)
            );
        }

        return result;
    }

    // ========== CFTextSegment Conversions ==========

    /**
     * Converts a List of CFTextSegment objects to a ColdFusion Array of
     * Structs. Each segment is converted using
     * {@link #cfSegmentToStruct(CFTextSegment)}.
     *
     * @param segments List of text segments to convert
     * @return ColdFusion Array containing segment structs. Returns empty Array
     * if list is empty.
     */
    public static Array cfSegmentsToArray(List<CFTextSegment> segments) {
        CFLogs.SERVER_LOG.debug("[CFTypeConverter] Converting " + segments.size() + " segments to CF Array");
        Array result = new Array();

        for (CFTextSegment segment : segments) {
            Struct segmentStruct = cfSegmentToStruct(segment);
            result.add(segmentStruct);
        }

        return result;
    }

    /**
     * Converts a CFTextSegment to a ColdFusion Struct.
     * Maps all segment properties (text and metadata) to CF Struct format.
     *
     * @param segment CF text segment to convert
     * @return ColdFusion Struct with 'text' (String) and 'metadata' (Struct)
     * keys.
     */
    public static Struct cfSegmentToStruct(CFTextSegment segment) {
        Struct result = new Struct();
        result.put("text", segment.getText());
        result.put("metadata", mapToStruct(segment.getMetadata()));

        return result;
    }

    /**
     * Converts a ColdFusion Struct to a CFTextSegment object.
     *
     * @param struct ColdFusion Struct containing 'text' (String) and optional
     * 'metadata' (Struct) keys
     * @return CFTextSegment created from the struct data
     */
    public static CFTextSegment structToCFSegment(Struct struct) {
        String text = (String) struct.get("text");
        Map<String, Object> metadata = new HashMap<>();

        if (struct.containsKey("metadata")) {
            Object metadataObj = struct.get("metadata");
            if (metadataObj instanceof Struct) {
                metadata = structToMap((Struct) metadataObj);
            }
        }

        return new CFTextSegment(text, metadata);
    }

    /**
     * Validates and converts a ColdFusion Struct to a CFTextSegment object.
     *
     * @param struct ColdFusion Struct from UDF containing segment data
     * @return Converted and validated CFTextSegment
     * @throws IllegalArgumentException if validation fails
     */
    public static CFTextSegment structToCFSegmentValidated(Struct struct) {
        try {
            // Validate input
            validateUDFResultStruct(struct, "TextSegment");

            String text = (String) struct.get("text");
            Map<String, Object> metadata = new HashMap<>();

            if (struct.containsKey("metadata")) {
                Object metadataObj = struct.get("metadata");
                if (metadataObj instanceof Struct) {
                    metadata = structToMap((Struct) metadataObj);
                }
            }

            return new CFTextSegment(text, metadata);

        } catch (IllegalArgumentException e) {
            throw e; // Re-throw validation errors as-is
        } catch (Exception e) {
            String errorMsg = RAGException.getMessage("SEG_TRANSFORM_VALIDATION_FAILED", e.getMessage());
            RAGLogger.logError("CFTypeConverter", "VALIDATE", "SEG_TRANSFORM_VALIDATION_FAILED", e.getMessage());
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    // ========== Generic Conversions ==========

    /**
     * Converts a Java Map to a ColdFusion Struct. Used for converting metadata
     * and other map-based data structures.
     *
     * @param map Java Map to convert
     * @return ColdFusion Struct with all key-value pairs copied from the map.
     * Returns empty Struct if map is null.
     */
    public static Struct mapToStruct(Map<String, Object> map) {
        Struct result = new Struct();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Converts a ColdFusion Struct to a Java Map. Used for converting metadata
     * and other struct-based data structures.
     *
     * @param struct ColdFusion Struct to convert
     * @return Java Map with all non-null key-value pairs copied from the struct.
     * Returns empty Map if struct is null.
     */
    public static Map<String, Object> structToMap(Struct struct) {
        Map<String, Object> map = new HashMap<>();
        if (struct != null) {
            for (Object keyObj : struct.keySet()) {
                String key = keyObj.toString();
                Object value = struct.get(key);
                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Converts a ColdFusion Array of strings to a Java List.
     *
     * @param array ColdFusion Array containing string values
     * @return Java List of toString() converted values, null elements skipped.
     * Returns empty list if array is null or empty.
     */
    public static List<String> arrayToStringList(Array array) {
        return processArray(array, item -> item != null ? item.toString() : null);
    }

    /**
     * Converts a Java List of strings to a ColdFusion Array.
     *
     * @param list Java List of strings to convert
     * @return ColdFusion Array containing the string elements
     */
    public static Array stringListToArray(List<String> list) {
        Array result = new Array();
        for (String item : list) {
            result.add(item);
        }
        return result;
    }

    // ========== Text Segment List Conversions ==========

    /**
     * Converts a Java List of TextSegment objects to a ColdFusion Array of
     * Structs. Each segment is converted to a Struct with 'text' and 'metadata'
     * keys.
     *
     * @param segments List of text segments to convert (can be null or empty)
     * @return ColdFusion Array of structs. Returns empty Array if segments is
     * null or empty.
     */
    public static Array segmentListToArray(List<CFTextSegment> segments) {
        Array result = new Array();
        if (segments == null || segments.isEmpty()) {
            return result;
        }

        for (CFTextSegment segment : segments) {
            result.add(segmentToStruct(segment));
        }

        return result;
    }

    /**
     * Converts a ColdFusion Array to a List of TextSegment objects.
     *
     * @param array ColdFusion Array containing segment structs
     * @return List of TextSegment objects. Returns empty list if array is null
     * or empty. Segments without 'text' field are skipped.
     */
    public static List<CFTextSegment> arrayToSegmentList(Array array) {
        return processArray(array,
                item -> item instanceof Struct ? structToSegment((Struct) item) : null);
    }

    /**
     * Converts a TextSegment to a ColdFusion Struct. Used for internal Array
     * conversions.
     *
     * @param segment TextSegment to convert
     * @return Struct with 'text' and 'metadata' keys
     */
    private static Struct segmentToStruct(CFTextSegment segment) {
        Struct struct = new Struct();
        struct.put("text", segment.getText());
        struct.put("metadata", mapToStruct(segment.getMetadata()));
        return struct;
    }

    /**
     * Converts a Struct to a TextSegment. Used for internal conversions.
     *
     * @param struct Struct containing 'text' and optional 'metadata' keys
     * @return TextSegment, or null if struct has no 'text' key
     */
    private static CFTextSegment structToSegment(Struct struct) {
        if (!struct.containsKey("text")) {
            CFLogs.SERVER_LOG.warn("Struct missing 'text' field, skipping segment conversion");
            return null;
        }

        String text = struct.get("text").toString();
        Map<String, Object> metadata = null;

        if (struct.containsKey("metadata") && struct.get("metadata") instanceof Struct) {
            metadata = structToMap((Struct) struct.get("metadata"));
        }

        return new CFTextSegment(text, metadata);
    }
}
