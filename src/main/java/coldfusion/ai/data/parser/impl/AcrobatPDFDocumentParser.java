/*
 * Turns a PDF into a CFDocument by extracting its text with PDFDocOperation and, when the
 * PDFParserConfig asks for it, extracting page images into a per-file folder that become IMAGE
 * content blocks. Both public parse methods take every extraction option from the config fixed at
 * construction and pass them to parseInternal; the Struct overload only adds its metadata entry. A
 * shared AtomicBoolean marks the parser closed, after which parse calls throw
 * IllegalStateException. Image extraction failures are recorded in metadata, while other failures
 * are rethrown, with messages mentioning password or permission mapped to
 * IllegalArgumentException.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFContentBlock;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.ContentType;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.config.PDFParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.PDFService;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Document parser using ColdFusion's PDF toolkit for PDF extraction.
 *
 * This parser leverages Adobe's PDF toolkit which provides:
 * - Password-protected PDF support
 * - Page-specific extraction
 * - PDF permission checking
 * - Structured text extraction
 *
 */
public class AcrobatPDFDocumentParser implements DocumentParser {

    /**
     * Only .pdf is reported to callers that choose a parser by extension.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".pdf");
    /**
     * Resolved once at class load: when java.io.tmpdir is set, the ColdFusionRag/Images folder
     * beneath it is created with any missing parents and its absolute path replaces the raw
     * property value.
     */
    private static String DEFAULT_TEMP_DIR = System.getProperty("java.io.tmpdir");
    static {
        if (DEFAULT_TEMP_DIR != null && !DEFAULT_TEMP_DIR.isEmpty()) {
            File temp = new File(DEFAULT_TEMP_DIR+File.separator+"ColdFusionRag"+File.separator+"Images");
            temp.mkdirs();
            DEFAULT_TEMP_DIR = temp.getAbsolutePath().toString();
        }
    }

    private final PDFParserConfig config;
    /**
     * Set once by close() and read by checkNotClosed(); being atomic, concurrent close calls flip
     * it only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Fetched when the instance is created; parseInternal fetches again with the true flag if this
     * is null.
     */
    private PDFService pdfService = ServiceFactory.getPDFService();

    /**
     * Creates AcrobatPdfDocumentParser with the default config.
     */
    public AcrobatPDFDocumentParser() {
        this(PDFParserConfig.defaultConfig());
    }

    /**
     * Creates AcrobatPdfDocumentParser with specified configuration.
     *
     * @param config PDF parser configuration; null falls back to PDFParserConfig.defaultConfig()
     */
    public AcrobatPDFDocumentParser(PDFParserConfig config) {
        this.config = config != null ? config : PDFParserConfig.defaultConfig();
        CFLogs.SERVER_LOG.debug("[AcrobatPdfDocumentParser] Initialized with Adobe PDF toolkit (V2.0 - Multimodal Support)");
    }

    /**
     * Creates AcrobatPdfDocumentParser from a Struct configuration.
     *
     * @param config PDF parser configuration as Struct
     */
    public AcrobatPDFDocumentParser(Struct config) {
        this(PDFParserConfig.fromStruct(config));
    }

    /**
     * Password, pages and the other options still come from this.config; the struct is read only
     * for a metadata map, which is copied so the caller's map is not modified. A null struct, or
     * one without metadata, gives empty metadata, which matters when extractImages is on because
     * parseInternal then needs fileName and path.
     */
    public CFDocument parse(InputStream inputStream, Struct config) {
        checkNotClosed();

        Map<String, Object> metadata = new HashMap<>();
        if(config != null && config.containsKey("metadata")) {
            Map<String, Object> metadataMap = (Map<String, Object>)config.get("metadata");
            metadata.putAll(metadataMap);
        }
        // The password is logged only as *** or none, and a null page range as all.
        CFLogs.SERVER_LOG.debug(String.format(
            "[AcrobatPdfDocumentParser] Parsing PDF with config: password=%s, pages=%s, type=%s, charset=%s, extractImages=%s",
            this.config.getPassword() != null ? "***" : "none",
            this.config.getPages() != null ? this.config.getPages() : "all",
            this.config.getExtractionType(),
            this.config.getCharset(),
            this.config.isExtractImages()));

        // Identical to the Map overload's call; only the source of the metadata differs.
        return parseInternal(inputStream, metadata,
            this.config.getPassword(),
            this.config.getPages(),
            this.config.getExtractionType(),
            this.config.isAddQuads(),
            this.config.isHonorSpaces(),
            this.config.isUseStructure(),
            this.config.getCharset(),
            this.config.isExtractImages(),
            this.config.getImageDestination(),
            this.config.getImagePrefix(),
            this.config.getImageFormat());
    }


    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();
        CFLogs.SERVER_LOG.debug("[AcrobatPdfDocumentParser] Parsing PDF document with ColdFusion PDF toolkit");

        // Use configuration parameters
        return parseInternal(inputStream, metadata,
            config.getPassword(),
            config.getPages(),
            config.getExtractionType(),
            config.isAddQuads(),
            config.isHonorSpaces(),
            config.isUseStructure(),
            config.getCharset(),
            config.isExtractImages(),
            config.getImageDestination(),
            config.getImagePrefix(),
            config.getImageFormat());
    }


    /**
     * Internal parse method that handles the actual PDF extraction
     */
    private CFDocument parseInternal(InputStream inputStream, Map<String, Object> metadata,
                                     String password, String pages, String extractionType, boolean addQuads,
                                     boolean honorSpaces, boolean useStructure, String charset, boolean extractImages, String imageDestination, String imagePrefix,  String imageFormat) {
        // Checked here as well as in both public methods.
        checkNotClosed();

        Path tempPdfFile = null;

        try {
            // Ensure PDF Service is initialized
            if (pdfService == null) {
                pdfService = ServiceFactory.getPDFService(true);
            }

            // Create PDF operation object
            PDFDocOperation pdfOperation = new PDFDocOperation();

            // Extract text using ColdFusion PDF toolkit
            String extractedText = pdfOperation.extractText(
                inputStream,
                password,
                pages,
                extractionType,
                addQuads,
                honorSpaces,
                useStructure,
                charset
            );

            // Null or whitespace-only text becomes an empty string, so a blank PDF still yields a
            // document with textLength 0 instead of an error.
            if (extractedText == null || extractedText.trim().isEmpty()) {
                CFLogs.SERVER_LOG.warn("[AcrobatPdfDocumentParser] No text extracted from PDF");
                extractedText = "";
            }

            // Add useful metadata
            Map<String, Object> enrichedMetadata = new HashMap<>(metadata);
            // The copy leaves the caller's map unchanged; a null metadata map makes the copy
            // throw, and the outer catch turns that into a RuntimeException.
            enrichedMetadata.put("charset", charset);
            if (pages != null) {
                enrichedMetadata.put("pages", pages);
            }
            enrichedMetadata.put("textLength", extractedText.length());

            CFLogs.SERVER_LOG.debug(String.format("[AcrobatPdfDocumentParser] Successfully extracted %d characters", extractedText.length()));

            List<CFContentBlock> contentBlocks = new ArrayList<>();
            if (extractImages) {

                // This exception, like any thrown before the inner try, reaches the outer catch;
                // its message contains neither "password" nor "permission", so callers receive it
                // wrapped in a RuntimeException with PDF_EXTRACT_FAILED.
                if (imageDestination == null || imageDestination.trim().isEmpty()) {
                    throw new IllegalArgumentException("imageDestination is required when extractImages=true");
                }

                // The folder is named after fileName without its last extension, so report.v2.pdf
                // gives report.v2; fileName must be present and contain a dot, otherwise this
                // throws before the inner try.
                String dirName = metadata.get("fileName").toString();
                dirName = dirName.substring(0,dirName.lastIndexOf("."));

                File temp = new File(imageDestination+ File.separator+dirName);
                // mkdir creates only this last level, so imageDestination itself must already
                // exist; if the folder is still absent after extraction, the exists check below
                // skips block creation and no imagesExtracted entry is written.
                temp.mkdir();
                imageDestination = temp.getAbsolutePath().toString();
                CFLogs.SERVER_LOG.debug(String.format(
                    "[AcrobatPdfDocumentParser] Extracting images to: %s (format=%s, prefix=%s)",
                    imageDestination, imageFormat, imagePrefix));
                // Text came from the stream, but images are read from the file at metadata's path,
                // so both must refer to the same PDF; errors here are logged and stored as
                // imageExtractionError while the text result is still returned.
                try {
                    pdfOperation.extractImage(
                        metadata.get("path"),
                        password,
                        imageDestination,
                        imagePrefix,
                        imageFormat,
                        pages
                    );
                    File destDir = new File(imageDestination);
                    if (destDir.exists() && destDir.isDirectory()) {
                        // A file counts only if its name starts with imagePrefix and ends with the
                        // format as an extension in lower or upper case, so other files in the
                        // folder are ignored.
                        File[] imageFiles = destDir.listFiles((dir, name) ->
                            name.startsWith(imagePrefix) &&
                                (name.endsWith("." + imageFormat) || name.endsWith("." + imageFormat.toUpperCase()))
                        );

                        if (imageFiles != null && imageFiles.length > 0) {
                            // listFiles guarantees no order, so sequenceNumber (i + 1, starting at
                            // 1) follows the directory listing, not page order; the page itself is
                            // parsed from the file name.
                            for (int i = 0; i < imageFiles.length; i++) {
                                File imageFile = imageFiles[i];
                                String fileName = imageFile.getName();

                                // Extract page number from filename
                                int pageNum = extractPageNumberFromFileName(fileName);

                                // Image blocks carry no inline content and a size of -1; the image
                                // is reachable only through the filePath metadata.
                                CFContentBlock imageBlock = CFContentBlock.builder()
                                    .type(ContentType.IMAGE)
                                    .content(null)
                                    .sequenceNumber(i + 1)
                                    .addMetadata("filePath", imageFile.getAbsolutePath())
                                    .addMetadata("fileName", fileName)
                                    .addMetadata("format", imageFormat)
                                    .addMetadata("size", -1)
                                    .addMetadata("pageNumber", pageNum)
                                    .build();

                                contentBlocks.add(imageBlock);
                            }
                            CFLogs.SERVER_LOG.debug(String.format(
                                "[AcrobatPdfDocumentParser] Extracted %d images", imageFiles.length));
                            enrichedMetadata.put("imagesExtracted", imageFiles.length);
                            enrichedMetadata.put("imageDestination", imageDestination);
                            enrichedMetadata.put("multiModal", true);
                        } else {
                            CFLogs.SERVER_LOG.warn("[AcrobatPdfDocumentParser] No images found after extraction");
                            enrichedMetadata.put("imagesExtracted", 0);
                        }
                    }
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("[AcrobatPdfDocumentParser] Image extraction failed: " + e.getMessage(), e);
                    enrichedMetadata.put("imageExtractionError", e.getMessage());
                }
            }

            // Without image blocks the plain text constructor is used; otherwise the builder
            // attaches the blocks to the same text and metadata.
            if(contentBlocks.isEmpty()) {
                return new CFDocument(extractedText, enrichedMetadata);
            } else {
                return CFDocument.builder()
                        .text(extractedText)
                        .metadata(enrichedMetadata)
                        .contentBlocks(contentBlocks)
                        .build();
            }

        } catch (Throwable e) {
            // Throwable is caught, so JVM errors are rethrown as exceptions too. A message
            // containing "password" or "permission" (a case-sensitive match) becomes an
            // IllegalArgumentException; any other message, including null, is wrapped with
            // PDF_EXTRACT_FAILED.
            String errorMsg = e.getMessage();

            // Try to provide helpful error messages
            if (errorMsg != null && errorMsg.contains("password")) {
                throw new IllegalArgumentException("Failed to parse password-protected PDF. Please provide correct password.", e);
            } else if (errorMsg != null && errorMsg.contains("permission")) {
                throw new IllegalArgumentException("PDF does not allow text extraction due to security restrictions.", e);
            }

            throw new RuntimeException(RAGException.getMessage("PDF_EXTRACT_FAILED", errorMsg), e);

        } finally {
            // Clean up temp file
            if (tempPdfFile != null) {
                try {
                    Files.deleteIfExists(tempPdfFile);
                    CFLogs.SERVER_LOG.debug("[AcrobatPdfDocumentParser] Cleaned up temp file: " + tempPdfFile);
                } catch (IOException e) {
                    CFLogs.SERVER_LOG.warn("[AcrobatPdfDocumentParser] Failed to delete temp file: " + tempPdfFile, e);
                }
            }
        }
    }

    /**
     * Extracts a page number from an image file name.
     * The number is read after the last underscore (e.g., img_001.png).
     *
     * @param fileName Image file name
     * @return Page number extracted from filename, or 0 if not found
     */
    private int extractPageNumberFromFileName(String fileName) {
        // Traces: img_001.png gives 1 from the text after the last underscore; img_000.png strips
        // to empty, falls through to the split loop, finds no number and returns 0; 12.png has no
        // underscore and the loop parses 12; img_abc.png throws at the first parseInt and the
        // outer catch logs it before returning 0; a name without a dot fails substring and also
        // returns 0.
        try {
            // Remove file extension
            String nameWithoutExt = fileName.substring(0, fileName.lastIndexOf('.'));

            // Find the last underscore (before page number)
            int lastUnderscore = nameWithoutExt.lastIndexOf('_');

            if (lastUnderscore >= 0 && lastUnderscore < nameWithoutExt.length() - 1) {
                String numberPart = nameWithoutExt.substring(lastUnderscore + 1);
                // Remove leading zeros if present
                numberPart = numberPart.replaceFirst("^0+", "");

                if (!numberPart.isEmpty()) {
                    return Integer.parseInt(numberPart);
                }
            }

            // Try alternative parsing - maybe the pattern is different
            String[] parts = nameWithoutExt.split("_");
            // Try to find a numeric part
            for (int i = parts.length - 1; i >= 0; i--) {
                try {
                    // Parts are tried from the last one backward, so the rightmost part that
                    // parses wins; an all-zero part strips to empty and is skipped.
                    String part = parts[i].replaceFirst("^0+", ""); // Remove leading zeros
                    if (!part.isEmpty()) {
                        return Integer.parseInt(part);
                    }
                } catch (NumberFormatException e) {
                    // Continue to next part
                }
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.debug("[AcrobatPdfDocumentParser] Could not extract page number from: " + fileName);
        }

        return 0; // Default if no page number found
    }

    @Override
    public Struct getConfiguration() {
        return null;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "Acrobat PDF Parser (Adobe Toolkit)";
    }

    @Override
    public Struct getMetadata() {
        // Describes fixed capabilities plus the live closed flag, so each call reflects the state
        // at that moment.
        Struct metadata = new Struct();
        metadata.put("name", getParserName());
        metadata.put("type", "cfpdf");
        metadata.put("supportedExtensions", SUPPORTED_EXTENSIONS);
        metadata.put("features", Set.of(
            "password-protected-pdfs",
            "page-specific-extraction",
            "permission-checking",
            "structured-text-extraction",
            "charset-control",
            "quad-points",
            "image-extraction-multimodal"
        ));
        metadata.put("configOptions", Set.of("password", "pages", "extractionType", "addQuads",
            "honorSpaces", "useStructure", "charset", "extractImages", "imageDestination", "imagePrefix", "imageFormat"));
        metadata.put("enterprise", true);
        metadata.put("weight", "heavy");
        metadata.put("multiModalSupport", true);
        metadata.put("version", "2.0");
        metadata.put("closed", closed.get());
        return metadata;
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent: only the first call flips the flag and logs, and
        // later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            CFLogs.SERVER_LOG.debug("[AcrobatPdfDocumentParser] Closed");
        }
    }

    /**
     * Throws IllegalStateException with the PARSER_CLOSED message once close() has run.
     */
    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
    }


}
