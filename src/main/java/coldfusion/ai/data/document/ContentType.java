package coldfusion.ai.data.document;

/**
 * Enumeration of supported content types for multi-modal document content blocks.
 * 
 * <p>
 * ContentType defines the semantic type of a content block within a multi-modal
 * document.
 * </p>
 * 
 * @see CFContentBlock
 */
public enum ContentType {

    TEXT("text", "Plain text content", false, true),

    HTML("html", "HTML markup content", false, true),

    TABLE("table", "Structured tabular data", true, false),

    IMAGE("image", "Raster or vector images", true, false),

    CHART("chart", "Data visualizations and charts", true, false),

    DIAGRAM("diagram", "Flow charts and diagrams", true, false),

    CODE("code", "Source code blocks", false, true),

    EQUATION("equation", "Mathematical equations", true, false),

    METADATA("metadata", "Structured metadata", true, false),

    HEADING("heading", "Document headings and titles", false, true),

    LIST("list", "Ordered or unordered lists", false, true),

    UNKNOWN("unknown", "Unknown or generic content", false, true);

    private final String code;
    private final String description;
    private final boolean structured;
    private final boolean splittable;

    /**
     * Private constructor for enum values.
     * 
     * @param code        Lowercase string code
     * @param description Human-readable description
     * @param structured  Whether this type represents structured data
     * @param splittable  Whether content can be split during chunking
     */
    ContentType(String code, String description, boolean structured, boolean splittable) {
        this.code = code;
        this.description = description;
        this.structured = structured;
        this.splittable = splittable;
    }

    /**
     * @return Lowercase string code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return Human-readable description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check if this type represents structured data (tables, charts, etc.)
     * 
     * @return true if structured, false otherwise
     */
    public boolean isStructured() {
        return structured;
    }

    /**
     * Check if content of this type can be split during chunking.
     * 
     * @return true if splittable, false otherwise
     */
    public boolean isSplittable() {
        return splittable;
    }

    /**
     * Parse a string code to ContentType.
     * 
     * @param code String code (case-insensitive)
     * @return Matching ContentType or UNKNOWN if not found
     */
    public static ContentType fromCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return UNKNOWN;
        }

        String normalizedCode = code.trim().toLowerCase();

        for (ContentType type : values()) {
            if (type.code.equals(normalizedCode)) {
                return type;
            }
        }

        return UNKNOWN;
    }

    /**
     * Check if a string code represents a valid content type.
     * 
     * @param code String code to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValid(String code) {
        return fromCode(code) != UNKNOWN;
    }

    @Override
    public String toString() {
        return code;
    }
}
