package coldfusion.ai.data.parser.config;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * Immutable configuration for PDF document parsing.
 *
 * <p>This class encapsulates all configuration options for parsing PDF files.
 * Use the fluent builder API for construction.</p>
 *
 * <p>Features:</p>
 * <ul>
 *   <li><b>Extraction Types:</b> Text or XML-formatted output</li>
 *   <li><b>Document Protection:</b> Password-protected PDF support</li>
 *   <li><b>Page Control:</b> Extract specific pages or page ranges</li>
 *   <li><b>Image Handling:</b> Extract embedded images</li>
 *   <li><b>Character Encoding:</b> Configurable output encoding</li>
 * </ul>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * // Using default configuration
 * PDFParserConfig config = PDFParserConfig.defaultConfig();
 *
 * // Custom configuration using builder
 * PDFParserConfig config = PDFParserConfig.builder()
 *     .pages("1-10")
 *     .extractionType("xml")
 *     .addQuads(true)
 *     .build();
 * }</pre>
 */
public final class PDFParserConfig implements ParserConfig {
    public static final String CONFIG_PASSWORD = "password";
    public static final String CONFIG_PAGES = "pages";
    public static final String CONFIG_EXTRACTION_TYPE = "extractionType";
    public static final String CONFIG_ADD_QUADS = "addQuads";
    public static final String CONFIG_HONOR_SPACES = "honorSpaces";
    public static final String CONFIG_USE_STRUCTURE = "useStructure";
    public static final String CONFIG_CHARSET = "charset";
    public static final String CONFIG_EXTRACT_IMAGES = "extractImages";
    public static final String CONFIG_IMAGE_DESTINATION = "imageDestination";
    public static final String CONFIG_IMAGE_PREFIX = "imagePrefix";
    public static final String CONFIG_IMAGE_FORMAT = "imageFormat";
    public static final String DEFAULT_EXTRACTION_TYPE = "text";
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final boolean DEFAULT_ADD_QUADS = false;
    public static final boolean DEFAULT_HONOR_SPACES = true;
    public static final boolean DEFAULT_USE_STRUCTURE = false;
    public static final boolean DEFAULT_EXTRACT_IMAGES = false;
    public static final String DEFAULT_IMAGE_PREFIX = "";
    public static final String DEFAULT_IMAGE_FORMAT = "png";

    private final String password;
    private final String pages;
    private String extractionType = DEFAULT_EXTRACTION_TYPE;
    private boolean addQuads = DEFAULT_ADD_QUADS;
    private boolean honorSpaces = DEFAULT_HONOR_SPACES;
    private boolean useStructure = DEFAULT_USE_STRUCTURE;
    private String charset = DEFAULT_CHARSET;
    private boolean extractImages = DEFAULT_EXTRACT_IMAGES;
    private final String imageDestination;

    private String imagePrefix = DEFAULT_IMAGE_PREFIX;
    private String imageFormat = DEFAULT_IMAGE_FORMAT;

    private PDFParserConfig(Builder builder) {
        this.password = builder.password;
        this.pages = builder.pages;
        this.extractionType = builder.extractionType;
        this.addQuads = builder.addQuads;
        this.honorSpaces = builder.honorSpaces;
        this.useStructure = builder.useStructure;
        this.charset = builder.charset;
        this.extractImages = builder.extractImages;
        this.imageDestination = builder.imageDestination;
        this.imagePrefix = builder.imagePrefix;
        this.imageFormat = builder.imageFormat;
    }

    public String getPassword() {
        return password;
    }

    public String getPages() {
        return pages;
    }

    public String getExtractionType() {
        return extractionType;
    }

    public boolean isAddQuads() {
        return addQuads;
    }

    public boolean isHonorSpaces() {
        return honorSpaces;
    }

    public boolean isUseStructure() {
        return useStructure;
    }

    public String getCharset() {
        return charset;
    }

    public boolean isExtractImages() {
        return extractImages;
    }

    public String getImageDestination() {
        return imageDestination;
    }

    public String getImagePrefix() {
        return imagePrefix;
    }

    public String getImageFormat() {
        return imageFormat;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        if (password != null) {
            struct.put(CONFIG_PASSWORD, password);
        }
        if (pages != null) {
            struct.put(CONFIG_PAGES, pages);
        }
        struct.put(CONFIG_EXTRACTION_TYPE, extractionType);
        struct.put(CONFIG_ADD_QUADS, addQuads);
        struct.put(CONFIG_HONOR_SPACES, honorSpaces);
        struct.put(CONFIG_USE_STRUCTURE, useStructure);
        struct.put(CONFIG_CHARSET, charset);
        struct.put(CONFIG_EXTRACT_IMAGES, extractImages);
        if (imageDestination != null) {
            struct.put(CONFIG_IMAGE_DESTINATION, imageDestination);
        }
        struct.put(CONFIG_IMAGE_PREFIX, imagePrefix);
        struct.put(CONFIG_IMAGE_FORMAT, imageFormat);
        return struct;
    }

    @Override
    public void validate() {
        if (!imageFormat.equals("jpeg") && !imageFormat.equals("png") && !imageFormat.equals("tiff")) {
            throw new IllegalArgumentException("imageFormat must be one of: jpeg, png, tiff");
        }
        if (!extractionType.equals("text") && !extractionType.equals("xml")) {
            throw new IllegalArgumentException("extractionType must be 'text' or 'xml'");
        }
    }

    @Override
    public String getDescription() {
        return String.format("PDFParserConfig(pages=%s, extractImages=%s, charset=%s)",
            pages != null ? pages : "all",
            extractImages,
            charset);
    }

    /**
     * Creates a default configuration:
     * <ul>
     *   <li>Extraction type: text</li>
     *   <li>No password</li>
     *   <li>All pages</li>
     *   <li>Character spacing handling enabled</li>
     *   <li>Image extraction disabled</li>
     *   <li>Character encoding: UTF-8</li>
     * </ul>
     *
     * @return Default configuration
     */
    public static PDFParserConfig defaultConfig() {
        return builder().build();
    }

    /**
     * Creates a new builder for constructing configuration.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a configuration from a map of properties.
     * Uses {@link PDFParserConfigConsumer} to deserialize.
     *
     * @param config Map containing configuration properties
     * @return Configured PDFParserConfig instance
     */
    public static PDFParserConfig fromStruct(Map config) {
        return PDFParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /**
     * Builder for PDFParserConfig with fluent API.
     */
    public static final class Builder {
        private String password;
        private String pages;
        private String extractionType = DEFAULT_EXTRACTION_TYPE;
        private boolean addQuads = DEFAULT_ADD_QUADS;
        private boolean honorSpaces = DEFAULT_HONOR_SPACES;
        private boolean useStructure = DEFAULT_USE_STRUCTURE;
        private String charset = DEFAULT_CHARSET;
        private boolean extractImages = DEFAULT_EXTRACT_IMAGES;
        private String imageDestination;
        private String imagePrefix = DEFAULT_IMAGE_PREFIX;
        private String imageFormat = DEFAULT_IMAGE_FORMAT;

        private Builder() {
            // Use static factory methods to create builders
        }

        /**
         * Password for encrypted PDFs.
         */
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Pages to extract (e.g., "1-5" for pages 1-5, or null for all pages).
         */
        public Builder pages(String pages) {
            this.pages = pages;
            return this;
        }

        /**
         * Extraction type: "text" or "xml".
         */
        public Builder extractionType(String extractionType) {
            this.extractionType = extractionType;
            return this;
        }

        /**
         * Whether to add quad information in XML extraction.
         */
        public Builder addQuads(boolean addQuads) {
            this.addQuads = addQuads;
            return this;
        }

        /**
         * Whether to honor character spacing in PDF.
         */
        public Builder honorSpaces(boolean honorSpaces) {
            this.honorSpaces = honorSpaces;
            return this;
        }

        /**
         * Whether to use structure-aware text extraction.
         */
        public Builder useStructure(boolean useStructure) {
            this.useStructure = useStructure;
            return this;
        }

        /**
         * Character encoding for output.
         */
        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Whether to extract embedded images.
         */
        public Builder extractImages(boolean extractImages) {
            this.extractImages = extractImages;
            return this;
        }

        /**
         * Directory to save extracted images.
         */
        public Builder imageDestination(String imageDestination) {
            this.imageDestination = imageDestination;
            return this;
        }

        /**
         * Prefix for extracted image filenames.
         */
        public Builder imagePrefix(String imagePrefix) {
            this.imagePrefix = imagePrefix;
            return this;
        }

        /**
         * Image format for extraction. Must be one of: jpeg, png, tiff.
         * Defaults to "png" if not specified.
         */
        public Builder imageFormat(String imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        /**
         * Builds the configuration with validation.
         *
         * @return Immutable PDFParserConfig instance
         * @throws IllegalArgumentException if parameters are invalid
         */
        public PDFParserConfig build() {
            PDFParserConfig config = new PDFParserConfig(this);
            config.validate();
            return config;
        }
    }
}
