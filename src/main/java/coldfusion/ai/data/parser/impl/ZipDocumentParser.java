package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.DocumentExpander;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.MultiDocumentParser;
import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.ai.data.parser.ParserSelector;
import coldfusion.ai.data.parser.ParserStatistics;
import coldfusion.ai.data.parser.ZipBombException;
import coldfusion.ai.data.parser.config.ZipParserConfig;
import coldfusion.ai.data.parser.result.ArchiveParseResult;
import coldfusion.ai.data.parser.result.BatchStatistics;
import coldfusion.ai.data.parser.result.EntryParseResult;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Multi-format archive parser for ZIP, TAR, GZIP, and BZIP2 files.
 *
 * This parser handles compressed archives by:
 * <ul>
 *   <li>Detecting archive format from file extension</li>
 *   <li>Extracting supported files (PDF, Word, Excel, text, etc.)</li>
 *   <li>Delegating to appropriate parsers for each file</li>
 *   <li>Aggregating results into multiple CFDocuments</li>
 * </ul>
 *
 * Features:
 * <ul>
 *   <li><b>Archive Formats:</b> ZIP, TAR, TAR.GZ, TAR.BZ2, GZ, BZ2, JAR, WAR, EAR</li>
 *   <li><b>Security:</b> Zip bomb protection, path traversal prevention</li>
 *   <li><b>Limits:</b> Max depth, entry count, file size and total uncompressed size limits</li>
 *   <li><b>Nested:</b> Supports nested archives up to configured depth</li>
 * </ul>
 */
public class ZipDocumentParser implements MultiDocumentParser {

    // Supported extensions (archive formats only)
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(
            ".zip",
            ".jar",
            ".war",
            ".ear",
            ".tar",
            ".tar.gz",
            ".tgz",
            ".tar.bz2",
            ".tbz2",
            ".gz",
            ".bz2"
    );

    // Buffer size for reading
    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_FILENAME_LENGTH = 1024;  // Maximum allowed filename length

    // Metadata keys
    public static final String ARCHIVE_ENTRY = "archiveEntry";
    public static final String ARCHIVE_FORMAT = "archiveFormat";
    public static final String FILE_NAME = "originalFileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String COMPRESSED_SIZE = "compressedSize";
    public static final String COMPRESSION_RATIO = "compressionRatio";

    // Batch processing keys
    public static final String BATCH_SIZE = "batchSize";
    public static final String BATCH_CONSUMER = "batchConsumer";
    public static final String ARCHIVE_SUMMARY = "archiveSummary";
    public static final String ARCHIVE_ENTRIES_PROCESSED = "archiveEntriesProcessed";
    public static final String ARCHIVE_BATCHES = "archiveBatches";
    public static final String ARCHIVE_SKIPPED = "archiveSkipped";
    public static final String ARCHIVE_FAILED = "archiveFailed";
    public static final String TOTAL_BYTES_PROCESSED = "totalBytesProcessed";
    public static final String SOURCE = "source";
    public static final String BATCH_MODE = "batchMode";
    public static final String ARCHIVE_NAME = "archiveName";
    public static final String DOCUMENTS = "documents";

    // Archive format constants
    public static final String ZIP = "ZIP";
    public static final String TAR = "TAR";
    public static final String TAR_GZ = "TAR.GZ";
    public static final String TAR_BZ_2 = "TAR.BZ2";

    // Map of MIME content types to archive format strings
    private static final Map<String, String> CONTENT_TYPE_TO_FORMAT = Map.ofEntries(
            // ZIP formats
            Map.entry("application/zip", ZIP),
            Map.entry("application/java-archive", ZIP),        // JAR files
            Map.entry("application/x-java-archive", ZIP),      // JAR files (alternative)
            Map.entry("application/x-zip-compressed", ZIP),
            Map.entry("application/x-tika-java-enterprise-archive", ZIP),    // EAR files
            Map.entry("application/x-tika-java-web-archive", ZIP),            // WAR files

            // TAR formats
            Map.entry("application/x-tar", TAR),
            Map.entry("application/gzip", TAR_GZ),            // GZIP (single file or tar.gz)
            Map.entry("application/x-gzip", TAR_GZ),           // GZIP alternative
            Map.entry("application/x-bzip2", TAR_BZ_2),         // BZIP2 (single file or tar.bz2)
            Map.entry("application/x-compressed-tar", TAR_GZ)
    );

    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final ParserRegistry parserRegistry = ParserRegistry.getInstance();
    private final ZipParserConfig config;

    /**
     * Constructor with default configuration.
     */
    public ZipDocumentParser() {
        this(ZipParserConfig.defaultConfig());
    }

    /**
     * Constructor with custom configuration.
     *
     * @param config Parser configuration
     */
    public ZipDocumentParser(ZipParserConfig config) {
        this.config = config != null ? config : ZipParserConfig.defaultConfig();
        CFLogs.SERVER_LOG.debug("[ZipDocumentParser] Initialized with config: maxDepth=" +
                this.config.getMaxDepth() + ", maxFileSize=" + this.config.getMaxFileSize());
    }

    /**
     * Constructor with Struct configuration (for CFML).
     *
     * @param config Configuration Struct
     */
    public ZipDocumentParser(Struct config) {
        this(ZipParserConfig.fromStruct(config));
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "Archive Parser (ZIP, TAR, GZ, BZ2)";
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", getParserName());
        metadata.put("type", "archive");
        metadata.put("supportedExtensions", SUPPORTED_EXTENSIONS);
        metadata.put("supportedFormats", Set.of("ZIP", "TAR", "TAR.GZ", "TAR.BZ2", "GZIP", "BZIP2"));
        metadata.putAll(config.toStruct());
        metadata.put("zipBombProtection", true);
        metadata.put("delegatesToRegistry", true);
        metadata.put("lazyLoadingSupport", true);
        metadata.put("closed", closed.get());
        metadata.put("note", "Extracts archive contents and delegates to ParserRegistry for each file");
        return metadata;
    }

    @Override
    public Struct getConfiguration() {
        Struct config = new Struct();
        config.put("type", "zip");
        config.putAll(this.config.toStruct());
        config.put("supportedExtensions", SUPPORTED_EXTENSIONS.toArray(new String[0]));
        return config;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            CFLogs.SERVER_LOG.debug("[ZipDocumentParser] Closed");
        }
    }


    public DocumentIterator createDocumentIterator(InputStream archiveStream, Map<String, Object> metadata) {
        checkNotClosed();
        return new ZipDocumentIterator(archiveStream, metadata, this);
    }

    /**
     * Gets the parser configuration.
     */
    ZipParserConfig getConfig() {
        return config;
    }

    /**
     * Thread-local variable to track nesting depth for nested archives.
     * Each thread maintains its own counter to prevent recursion issues in concurrent operations.
     */
    private static final ThreadLocal<Integer> ARCHIVE_DEPTH = ThreadLocal.withInitial(() -> 0);

    @Override
    public Struct parseMultiple(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();

        int maxDepth = config.getMaxDepth();

        String fileName = metadata.getOrDefault("fileName", "unknown").toString();
        String contentType = metadata.containsKey("contentType") ? metadata.get("contentType").toString() : null;
        String archiveFormat = detectArchiveFormat(fileName, contentType);

        int parentDepth = ARCHIVE_DEPTH.get();
        int currentDepth = parentDepth + 1;
        ARCHIVE_DEPTH.set(currentDepth);

        try {
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Nested archive detected: %s at depth %d (parent depth: %d)",
                    fileName, currentDepth, parentDepth));

            if (currentDepth > maxDepth) {
                String message = String.format(
                        "Nested archive depth limit exceeded: %s at depth %d (limit: %d). " +
                                "This may indicate a zip bomb attack.",
                        fileName, currentDepth, maxDepth);
                CFLogs.SERVER_LOG.error("[ZipDocumentParser] " + message);
                throw new ZipBombException(message, ZipBombException.AttackType.NESTING_DEPTH,
                        fileName, currentDepth, maxDepth);
            }

            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Parsing %s archive: %s (depth: %d)",
                    archiveFormat, fileName, currentDepth));

            Struct struct = extractAndParse(inputStream, metadata, currentDepth, archiveFormat);
            ParserStatistics.getInstance().recordParserUsage("zip");
            return struct;

        } catch (ZipBombException e) {
            throw e;
        } catch (SecurityException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(RAGException.getMessage("ARCHIVE_PARSE_FAILED", archiveFormat, e.getMessage()), e);
        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("ARCHIVE_PARSE_UNEXPECTED_ERROR", archiveFormat, e.getMessage()), e);
        } finally {
            if (parentDepth == 0) {
                ARCHIVE_DEPTH.remove();
            } else {
                ARCHIVE_DEPTH.set(parentDepth);
            }
        }
    }

    /**
     * Detects the archive format from filename and/or MIME content type.
     * Used by parseMultiple().
     * <p>
     * Strategy:
     * 1. First try filename extension
     * 2. Fall back to content type if filename doesn't match
     * </p>
     *
     * @param fileName    Original filename
     * @param contentType MIME content type (can be null)
     * @return Archive format string (ZIP, TAR, TAR.GZ, TAR.BZ2, GZIP, BZIP2, or UNKNOWN)
     */
    String detectArchiveFormat(String fileName, String contentType) {
        // Try filename detection first
        String format = detectArchiveFormatFromName(fileName);
        if (!"UNKNOWN".equals(format)) {
            return format;
        }

        // Fall back to content type detection
        if (contentType != null && !contentType.isEmpty()) {
            // Strip charset or parameters from MIME type (e.g., "application/zip; charset=UTF-8")
            String baseType = contentType.split(";")[0].trim().toLowerCase();

            String fromContentType = CONTENT_TYPE_TO_FORMAT.get(baseType);
            if (fromContentType != null) {
                CFLogs.SERVER_LOG.debug(String.format(
                        "[ZipDocumentParser] Archive format detected from content type: %s â†’ %s",
                        baseType, fromContentType));
                return fromContentType;
            }
        }

        return "UNKNOWN";
    }

    /**
     * Detects archive format from file name only.
     * Helper method for detectArchiveFormat().
     */
    private String detectArchiveFormatFromName(String fileName) {
        String lowerName = fileName.toLowerCase();

        // Check for compound extensions first
        if (lowerName.endsWith(".tar.gz") || lowerName.endsWith(".tgz")) {
            return "TAR.GZ";
        } else if (lowerName.endsWith(".tar.bz2") || lowerName.endsWith(".tbz2")) {
            return "TAR.BZ2";
        } else if (lowerName.endsWith(".tar")) {
            return "TAR";
        } else if (lowerName.endsWith(".gz")) {
            return "GZIP";
        } else if (lowerName.endsWith(".bz2")) {
            return "BZIP2";
        } else if (lowerName.endsWith(".zip") || lowerName.endsWith(".jar") ||
                lowerName.endsWith(".war") || lowerName.endsWith(".ear")) {
            return "ZIP";
        }

        return "UNKNOWN";
    }

    /**
     * Creates an appropriate ArchiveInputStream for the given format.
     */
    ArchiveInputStream createArchiveStream(InputStream inputStream, String format) throws IOException {
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);

        switch (format) {
            case "ZIP":
                return new ZipArchiveInputStream(bufferedInput);

            case "TAR":
                return new TarArchiveInputStream(bufferedInput);

            case "TAR.GZ":
                GzipCompressorInputStream gzipInput = new GzipCompressorInputStream(bufferedInput);
                return new TarArchiveInputStream(gzipInput);

            case "TAR.BZ2":
                BZip2CompressorInputStream bzip2Input = new BZip2CompressorInputStream(bufferedInput);
                return new TarArchiveInputStream(bzip2Input);

            default:
                throw new IllegalArgumentException(RAGException.getMessage("ARCHIVE_FORMAT_UNSUPPORTED", format));
        }
    }

    /**
     * Extracts archive entries and parses each supported file.
     *
     * @param inputStream      Archive input stream
     * @param baseMetadata     Base metadata
     * @param currentDepth     Current nesting depth
     * @param archiveFormat    The archive format (determined by parseMultiple())
     * @return Struct with documents array and entry count
     */
    private Struct extractAndParse(InputStream inputStream, Map<String, Object> baseMetadata, int currentDepth, String archiveFormat) throws IOException {
        if (currentDepth > config.getMaxDepth()) {
            CFLogs.SERVER_LOG.warn("[ZipDocumentParser] Max depth " + config.getMaxDepth() + " reached, skipping nested archive");
            return convertToStruct(ArchiveParseResult.empty());  // Result pattern
        }

        if ("GZIP".equals(archiveFormat) || "BZIP2".equals(archiveFormat)) {
            return extractSingleCompressedFile(inputStream, baseMetadata, archiveFormat);
        }

        // Check if batch mode is enabled
        boolean batchMode = baseMetadata.containsKey(BATCH_SIZE) && baseMetadata.containsKey(BATCH_CONSUMER);
        int batchSize = batchMode ? ((Number) baseMetadata.get(BATCH_SIZE)).intValue() : -1;
        Object batchConsumer = batchMode ? baseMetadata.get(BATCH_CONSUMER) : null;
        batchMode =  false;
        if (batchMode) {
            CFLogs.SERVER_LOG.info(String.format(
                    "[ZipDocumentParser] Batch mode enabled for ZIP: processing %d entries per batch",
                    batchSize));

            // Process archive in batch mode
            BatchStatistics batchStats = extractAndParseInBatches(
                    inputStream, baseMetadata, currentDepth, archiveFormat, batchSize, batchConsumer);

            // Build result with summary metadata
            Struct summaryMetadata = new Struct();
            summaryMetadata.put(ARCHIVE_SUMMARY, true);
            summaryMetadata.put(ARCHIVE_ENTRIES_PROCESSED, batchStats.getTotalProcessed());
            summaryMetadata.put(ARCHIVE_BATCHES, batchStats.getBatchNumber());
            summaryMetadata.put(ARCHIVE_SKIPPED, batchStats.getSkippedCount());
            summaryMetadata.put(ARCHIVE_FAILED, batchStats.getFailedCount());
            summaryMetadata.put(TOTAL_BYTES_PROCESSED, batchStats.getTotalBytesProcessed());
            summaryMetadata.put(SOURCE, "ZIP_ARCHIVE");
            summaryMetadata.put(BATCH_MODE, true);

            if (baseMetadata.containsKey("fileName")) {
                summaryMetadata.put(ARCHIVE_NAME, baseMetadata.get("fileName"));
            }

            return summaryMetadata;
        }

        List<CFDocument> documents = new ArrayList<>();
        AtomicLong totalBytes = new AtomicLong(0);
        AtomicInteger fileCount = new AtomicInteger(0);
        AtomicInteger skippedCount = new AtomicInteger(0);
        AtomicInteger failedCount = new AtomicInteger(0);

        IterationStatistics stats = iterateArchiveEntries(inputStream, baseMetadata, currentDepth, archiveFormat,
                (result, entryName, uncompressedBytes) -> {
                    if (result.isSuccess()) {
                        DocumentExpander.DocStatistics stat = DocumentExpander.addExpanded(documents, result.getDocument());
                        int addedCount = stat.getProcessed();
                        fileCount.addAndGet(addedCount);
                        skippedCount.addAndGet(stat.getSkipped());
                        totalBytes.addAndGet(stat.getTotalBytesProcessed());
                    } else if (result.isSkipped()) {
                        skippedCount.incrementAndGet();
                    } else {
                        failedCount.incrementAndGet();
                    }
                    return true; // Continue processing
                });

        CFLogs.SERVER_LOG.debug(String.format(
                "[ZipDocumentParser] Extracted %d files from %s archive (depth: %d, %d skipped, %d failed)",
                fileCount.get(), archiveFormat, currentDepth, skippedCount.get(), stats.getExceptionCount()));

        // Build result with summary metadata
        Struct summaryMetadata = new Struct();
        summaryMetadata.put(ARCHIVE_SUMMARY, true);
        summaryMetadata.put(ARCHIVE_ENTRIES_PROCESSED, fileCount.get());
        summaryMetadata.put(ARCHIVE_SKIPPED, skippedCount.get());
        summaryMetadata.put(ARCHIVE_FAILED, failedCount.get());
        summaryMetadata.put(TOTAL_BYTES_PROCESSED, totalBytes.get());
        summaryMetadata.put(SOURCE, "ZIP_ARCHIVE");

        if (baseMetadata.containsKey("fileName")) {
            summaryMetadata.put(ARCHIVE_NAME, baseMetadata.get("fileName"));
        }

        summaryMetadata.put(ZipDocumentParser.DOCUMENTS, documents);
        return summaryMetadata;
    }

    /**
     * Extracts and parses archive entries in batches for memory efficiency.
     * Calls user's batch consumer function for each batch of documents.
     *
     * @param inputStream   Archive input stream
     * @param baseMetadata  Base metadata
     * @param currentDepth  Current nesting depth
     * @param archiveFormat The archive format (determined by parseMultiple())
     * @param batchSize     Number of documents per batch
     * @param batchConsumer User's batch processing function
     * @return BatchStatistics with processing statistics
     */
    private BatchStatistics extractAndParseInBatches(InputStream inputStream,
                                                     Map<String, Object> baseMetadata,
                                                     int currentDepth,
                                                     String archiveFormat,
                                                     int batchSize,
                                                     Object batchConsumer) throws IOException {
        List<CFDocument> currentBatch = new ArrayList<>(batchSize);
        AtomicInteger totalProcessed = new AtomicInteger(0);
        AtomicLong totalByteProcessed = new AtomicLong(0);
        AtomicInteger batchNumber = new AtomicInteger(0);
        AtomicInteger skippedCount = new AtomicInteger(0);
        AtomicInteger failedCount = new AtomicInteger(0);

        IterationStatistics stats = iterateArchiveEntries(inputStream, baseMetadata, currentDepth, archiveFormat,
                (result, entryName, uncompressedBytes) -> {
                    if (result.isSuccess()) {
                        DocumentExpander.DocStatistics stat = DocumentExpander.addExpanded(currentBatch, result.getDocument());
                        int addedCount = stat.getProcessed();
                        totalProcessed.addAndGet(addedCount);
                        totalByteProcessed.addAndGet(stat.getTotalBytesProcessed());
                        skippedCount.addAndGet(stat.getSkipped());
                        failedCount.addAndGet(stat.getFailed());

                        // Check if batch is full - process immediately
                        if (currentBatch.size() >= batchSize) {
                            int currentBatchNum1 = batchNumber.incrementAndGet();
                            // Process current batch
                            processBatchFromZip(currentBatch, batchConsumer, currentBatchNum1, totalProcessed.get());
                            currentBatch.clear();
                        }
                    } else if (result.isSkipped()) {
                        skippedCount.incrementAndGet();
                    } else {
                        failedCount.incrementAndGet();
                    }
                    return true; // Continue processing
                });

        // Process final partial batch if any documents remain
        if (!currentBatch.isEmpty()) {
            int currentBatchNum = batchNumber.incrementAndGet();
            processBatchFromZip(currentBatch, batchConsumer, currentBatchNum, totalProcessed.get());
            currentBatch.clear();
        }

        CFLogs.SERVER_LOG.info(String.format(
                "[ZipDocumentParser] Completed batch processing: %d documents in %d batches, %d skipped, %d failed",
                totalProcessed.get(), batchNumber.get(), skippedCount.get(), stats.getExceptionCount()));

        return BatchStatistics.builder()
                .totalProcessed(totalProcessed.get())
                .totalBytesProcessed(totalByteProcessed.get())
                .batchNumber(batchNumber.get())
                .skippedCount(skippedCount.get())
                .failedCount(stats.getExceptionCount())
                .build();
    }

    /**
     * Processes a batch of documents from ZIP archive by invoking the user's batch consumer.
     *
     * @param batchDocs      List of documents in this batch
     * @param batchConsumer  User's batch processing function
     * @param batchNumber    Current batch number (1-based)
     * @param totalProcessed Total documents processed so far
     */
    private void processBatchFromZip(List<CFDocument> batchDocs, Object batchConsumer,
                                                   int batchNumber, int totalProcessed) {
        Array batchArray = null;
        try {
            // Convert List<CFDocument> to Array for CFML
            batchArray = new Array();
            for (CFDocument doc : batchDocs) {
                batchArray.add(doc);
            }

            // Create batch metadata
            Struct batchInfo = new Struct();
            batchInfo.put("batchNumber", batchNumber);
            batchInfo.put("batchSize", batchDocs.size());
            batchInfo.put("totalProcessed", totalProcessed);
            batchInfo.put(SOURCE, "ZIP_ARCHIVE");

            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Processing batch %d: %d documents (total: %d)",
                    batchNumber, batchDocs.size(), totalProcessed));

            // Invoke user's batch consumer
            FusionContext context = FusionContext.getCurrent();
            if (context != null) {
                CfJspPage page = (CfJspPage) context.pageContext.getPage();

                // Invoke UDF with batch array and info
                if (batchConsumer instanceof UDFMethod) {
                    try {
                        UDFMethod udf = (UDFMethod) batchConsumer;
                        udf.invoke(null, udf.getName(), page, new Object[]{batchArray, batchInfo}, context);
                    } catch (Throwable t) {
                        throw new RuntimeException(RAGException.getMessage("BATCH_CONSUMER_INVOKE_FAILED", t.getMessage()), t);
                    }
                } else {
                    CFLogs.SERVER_LOG.warn("[ZipDocumentParser] Invalid batch consumer type: " + batchConsumer.getClass().getName());
                }
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[ZipDocumentParser] Failed to process batch: " + e.getMessage(), e);
            // Don't throw - continue processing other batches
        } finally {
            // Clear references so GC can reclaim memory
            if (batchArray != null) {
                batchArray.clear();
            }
            // Note: batchDocs list cleared by caller
        }
    }

    /**
     * Extracts a single compressed file (GZIP or BZIP2) and parses its contents.
     * <p>
     * Protected against zip bomb attacks by validating the decompressed size during
     * streaming decompression and the compression ratio afterwards.
     * </p>
     *
     * @param inputStream  Compressed input stream
     * @param baseMetadata Base metadata
     * @param format       GZIP or BZIP2
     * @return Struct with documents array and entry count
     * @throws ZipBombException if decompressed size exceeds limits
     */
    private Struct extractSingleCompressedFile(InputStream inputStream,
                                               Map<String, Object> baseMetadata,
                                               String format) throws IOException {
        List<CFDocument> documents = new ArrayList<>();

        // Get compressed file size from metadata
        long compressedSize = -1;
        if (baseMetadata.containsKey(FILE_SIZE)) {
            Object sizeObj = baseMetadata.get(FILE_SIZE);
            if (sizeObj instanceof Number) {
                compressedSize = ((Number) sizeObj).longValue();
            }
        }

        // Create decompression stream
        InputStream decompressedStream;
        if ("GZIP".equals(format)) {
            decompressedStream = new GzipCompressorInputStream(new BufferedInputStream(inputStream));
        } else { // BZIP2
            decompressedStream = new BZip2CompressorInputStream(new BufferedInputStream(inputStream));
        }

        try {
            // Read decompressed data into memory with bounded protection
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            long totalRead = 0;

            // Read decompressed data with bounded size check
            while ((bytesRead = decompressedStream.read(buffer)) != -1) {
                totalRead += bytesRead;

                // Check decompressed size during read (protects against zip bombs)
                if (totalRead > config.getMaxFileSize()) {
                    String fileName = baseMetadata.getOrDefault("fileName", "unknown").toString();
                    String message = String.format(
                            "Potential zip bomb detected: decompressed %s file exceeds maximum size " +
                                    "(read: %d bytes = %.2f MB, limit: %d bytes = %.2f MB). " +
                                    "This file may be malicious.",
                            format,
                            totalRead, (double) totalRead / (1024.0 * 1024.0),
                            config.getMaxFileSize(), (double) config.getMaxFileSize() / (1024.0 * 1024.0));
                    CFLogs.SERVER_LOG.error("[ZipDocumentParser] " + message);
                    throw new ZipBombException(message,
                            ZipBombException.AttackType.FILE_SIZE,
                            fileName, totalRead, config.getMaxFileSize());
                }

                baos.write(buffer, 0, bytesRead);
            }

            byte[] decompressedBytes = baos.toByteArray();
            long uncompressedSize = decompressedBytes.length;

            // Validate compression ratio if we have compressed size
            if (compressedSize > 0) {
                try {
                    String fileName = baseMetadata.getOrDefault("fileName", "unknown").toString();
                    validateCompressionRatio(compressedSize, uncompressedSize, fileName);
                } catch (ZipBombException e) {
                    CFLogs.SERVER_LOG.error(String.format("[ZipDocumentParser] Zip bomb detected in %s file", format));
                    throw e;
                }
            }

            // Strip .gz or .bz2 extension to get original filename
            String originalFileName = baseMetadata.getOrDefault("fileName", "unknown").toString();
            if (originalFileName.endsWith(".gz")) {
                originalFileName = originalFileName.substring(0, originalFileName.length() - 3);
            } else if (originalFileName.endsWith(".bz2")) {
                originalFileName = originalFileName.substring(0, originalFileName.length() - 4);
            }

            // Determine which parser to use for decompressed content
            String parserType = ParserSelector.detectParserType(originalFileName);
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Decompressed %s file â†’ %s (compressed: %d bytes, uncompressed: %d bytes, ratio: %.2f:1), parser: %s",
                    format, originalFileName, compressedSize, uncompressedSize,
                    compressedSize > 0 ? (double) uncompressedSize / compressedSize : -1.0,
                    parserType));

            DocumentParser parser = parserRegistry.createParser(parserType);

            Map<String, Object> fileMetadata = new HashMap<>(baseMetadata);
            fileMetadata.put("compressionFormat", format);
            fileMetadata.put(ZipDocumentParser.FILE_NAME, originalFileName);
            fileMetadata.put(ZipDocumentParser.COMPRESSED_SIZE, compressedSize);
            fileMetadata.put("decompressedSize", uncompressedSize);

            if (compressedSize > 0) {
                double ratio = (double) uncompressedSize / compressedSize;
                fileMetadata.put(ZipDocumentParser.COMPRESSION_RATIO, String.format("%.2f:1", ratio));
            }

            if (parser != null) {
                // Parse from byte array
                ByteArrayInputStream bais = new ByteArrayInputStream(decompressedBytes);
                CFDocument doc = parser.parse(bais, fileMetadata);
                documents.add(doc);
                try {
                    parser.close();
                } catch (Exception ignored) {
                    // Ignore
                }
            }

        } finally {
            try {
                decompressedStream.close();
            } catch (Exception ignored) {
                // Ignore
            }
        }

        // Return result with documents
        ArchiveParseResult result = ArchiveParseResult.of(documents);
        return convertToStruct(result);
    }

    /**
     * Converts ArchiveParseResult to Struct.
     */
    private Struct convertToStruct(ArchiveParseResult result) {
        Struct struct = new Struct();
        struct.put(DOCUMENTS, result.getDocuments());
        struct.put(ARCHIVE_ENTRIES_PROCESSED, result.getEntriesProcessed());

        return struct;
    }

    /**
     * Functional interface for handling entry processing results.
     * Allows customization of what happens after each entry is processed.
     */
    @FunctionalInterface
    private interface EntryResultHandler {
        /**
         * Called after each entry is processed.
         *
         * @param result            Result of processing the entry
         * @param entryName         Name of the archive entry
         * @param uncompressedBytes Uncompressed size of the entry
         * @return true to continue, false to stop processing
         */
        boolean handleResult(EntryParseResult result, String entryName, long uncompressedBytes);
    }

    /**
     * Statistics collected during archive iteration.
     */
    private static class IterationStatistics {
        private final int exceptionCount;
        private final long totalUncompressedBytes;

        private IterationStatistics(int exceptionCount, long totalUncompressedBytes) {
            this.exceptionCount = exceptionCount;
            this.totalUncompressedBytes = totalUncompressedBytes;
        }

        public int getExceptionCount() {
            return exceptionCount;
        }

        public long getTotalUncompressedBytes() {
            return totalUncompressedBytes;
        }

        public static IterationStatistics of(int exceptionCount, long totalUncompressedBytes) {
            return new IterationStatistics(exceptionCount, totalUncompressedBytes);
        }
    }

    /**
     * Iterates over archive entries and applies a callback for each entry.
     * This method consolidates iteration logic between normal mode and batch mode,
     * eliminating code duplication.
     *
     * @param inputStream   Archive input stream
     * @param baseMetadata  Base metadata for all entries
     * @param currentDepth  Current nesting depth
     * @param archiveFormat The archive format (determined by parseMultiple())
     * @param handler       Callback to handle each entry's result
     * @return IterationStatistics with cumulative statistics:
     * <ul>
     *   <li>exceptionCount - Count of entries that failed with exceptions</li>
     *   <li>totalUncompressedBytes - Cumulative uncompressed size of all processed entries (for zip bomb protection)</li>
     * </ul>
     */
    private IterationStatistics iterateArchiveEntries(
            InputStream inputStream,
            Map<String, Object> baseMetadata,
            int currentDepth,
            String archiveFormat,
            EntryResultHandler handler) throws IOException {

        int exceptionCount = 0;
        long totalUncompressedBytes = 0;
        int entryCount = 0;  // Track entry count for resource exhaustion protection

        try (ArchiveInputStream ais = createArchiveStream(inputStream, archiveFormat)) {
            ArchiveEntry entry;
            while ((entry = ais.getNextEntry()) != null) {
                entryCount++;

                // Check entry count limit to prevent resource exhaustion
                if (entryCount > config.getMaxEntries()) {
                    String message = String.format(
                            "Archive entry count exceeds limit: %d > %d. " +
                                    "This may indicate a resource exhaustion attack.",
                            entryCount, config.getMaxEntries());
                    CFLogs.SERVER_LOG.error("[ZipDocumentParser] " + message);
                    throw new ZipBombException(message,
                            ZipBombException.AttackType.ENTRY_COUNT,
                            "archive", entryCount, config.getMaxEntries());
                }

                try {
                    // Skip directories
                    if (entry.isDirectory()) {
                        continue;
                    }

                    // Get uncompressed size from entry metadata
                    long entrySize = entry.getSize() > 0 ? entry.getSize() : 0;

                    EntryParseResult result = processArchiveEntry(
                            ais, entry, baseMetadata, currentDepth, archiveFormat, totalUncompressedBytes);

                    // Accumulate total uncompressed size for successfully parsed entries
                    if (result.isSuccess()) {
                        // Add uncompressed size from entry metadata
                        // This is the authoritative source for validation
                        if (entrySize > 0) {
                            totalUncompressedBytes += entrySize;
                        } else {
                            // If entry has no size metadata, add the bytes actually read from it
                            // This provides fallback protection when size is missing
                            CFDocument doc = result.getDocument();
                            if (doc != null && doc.getMetadata("actualBytesRead") instanceof Long bytesRead) {
                                totalUncompressedBytes += bytesRead;
                            }
                        }
                    }

                    // Pass entry name and entry's uncompressed size to handler
                    boolean continueProcessing = handler.handleResult(result, entry.getName(), entrySize);

                    if (!continueProcessing) {
                        break; // Handler requested stop
                    }

                } catch (ZipBombException e) {
                    // Zip bomb detected - re-throw to stop processing
                    CFLogs.SERVER_LOG.error(String.format(
                            "[ZipDocumentParser] Zip bomb detected in entry %s: %s", entry.getName(), e.getMessage()), e);
                    throw e;
                } catch (SecurityException e) {
                    // Allow security exceptions to propagate (path traversal, etc.)
                    throw e;
                } catch (Exception e) {
                    exceptionCount++;
                    CFLogs.SERVER_LOG.error(String.format(
                            "[ZipDocumentParser] Failed to parse entry %s: %s", entry.getName(), e.getMessage()), e);
                }
            }
        }

        // Log cumulative total at end of iteration
        CFLogs.SERVER_LOG.debug(String.format(
                "[ZipDocumentParser] Archive iteration complete: %d total uncompressed bytes (%.2f MB), %d exceptions",
                totalUncompressedBytes, totalUncompressedBytes / (1024.0 * 1024.0), exceptionCount));

        // Return statistics with cumulative totals
        return IterationStatistics.of(exceptionCount, totalUncompressedBytes);
    }

    /**
     * Processes a single archive entry: validates, extracts, and parses the content.
     *
     * @param ais                   Archive input stream
     * @param entry                 Current archive entry
     * @param baseMetadata          Base metadata for all entries
     * @param currentDepth          Current nesting depth
     * @param archiveFormat         The archive format (determined by parseMultiple())
     * @param totalUncompressedBytes Total bytes extracted from all previous files in the archive
     * @return EntryParseResult describing the outcome
     */
    EntryParseResult processArchiveEntry(
            ArchiveInputStream ais,
            ArchiveEntry entry,
            Map<String, Object> baseMetadata,
            int currentDepth,
            String archiveFormat,
            long totalUncompressedBytes) throws IOException {

        // Validate and sanitize entry
        String sanitizedFileName = validateAndSanitizeEntry(entry);
        if (sanitizedFileName == null) {
            return EntryParseResult.skipped("Security validation failed");
        }

        String fileName = sanitizedFileName;
        long uncompressedSize = entry.getSize();
        long compressedSize = -1;

        // Handle ZIP-specific entry types
        if (entry instanceof ZipArchiveEntry) {
            ZipArchiveEntry zipEntry = (ZipArchiveEntry) entry;
            compressedSize = zipEntry.getCompressedSize();
        }

        // If uncompressed size is unknown (-1 or less), we'll enforce maxFileSize during streaming
        // Otherwise, check declared size against limits
        if (uncompressedSize < 0) {
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Extracting file: %s (size unknown, will enforce maxFileSize during read)",
                    fileName));
            // Continue processing - we'll check the actual bytes read later
        } else {
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Extracting file: %s (uncompressed: %d bytes, compressed: %d bytes)",
                    fileName, uncompressedSize, compressedSize));

            // Check file size limit
            if (uncompressedSize > config.getMaxFileSize()) {
                CFLogs.SERVER_LOG.warn(String.format(
                        "[ZipDocumentParser] File %s exceeds max size (%d > %d), skipping",
                        fileName, uncompressedSize, config.getMaxFileSize()));
                return EntryParseResult.skipped("File exceeds max size");
            }

            // Validate compression ratio (protection against zip bombs)
            // Only if we have both compressed and uncompressed sizes
            if (compressedSize > 0 && uncompressedSize > 0) {
                try {
                    validateCompressionRatio(compressedSize, uncompressedSize, fileName);
                } catch (ZipBombException e) {
                    CFLogs.SERVER_LOG.error(String.format(
                            "[ZipDocumentParser] Skipping entry due to zip bomb detection: %s", fileName));
                    return EntryParseResult.skipped("Zip bomb detected: " + e.getMessage());
                }
            }

            // Validate total uncompressed size (protection against zip bombs)
            // Check if adding this file would exceed the total limit
            long projectedTotal = totalUncompressedBytes + uncompressedSize;
            try {
                validateTotalUncompressedSize(projectedTotal, fileName);
            } catch (ZipBombException e) {
                CFLogs.SERVER_LOG.error(String.format(
                        "[ZipDocumentParser] Total uncompressed size limit exceeded at entry: %s", fileName));
                throw e; // Re-throw to stop processing - this is a critical limit
            }
        }

        // Track resources for cleanup
        BoundedInputStream boundedStream = null;
        DocumentParser parser = null;

        try {
            // Determine parser type
            String parserType = ParserSelector.detectParserType(fileName);
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] File %s â†’ Parser type: %s", fileName, parserType));

            // Reuse 'this' instance for nested ZIPs instead of creating a new parser
            if (parserType.equals("zip")) {
                parser = this;
            } else {
                parser = parserRegistry.createParser(parserType);
            }

            if (parser == null || !parser.supports(Utils.getExtension(fileName))) {
                CFLogs.SERVER_LOG.warn(String.format(
                        "[ZipDocumentParser] No parser found for file: %s (type: %s)", fileName, parserType));
                return EntryParseResult.skipped("No parser available");
            }

            // Build metadata for this file
            Map<String, Object> fileMetadata = new HashMap<>(baseMetadata);
            fileMetadata.put(ARCHIVE_ENTRY, fileName);
            fileMetadata.put(ARCHIVE_FORMAT, archiveFormat);
            fileMetadata.put(FILE_NAME, fileName);
            fileMetadata.put(FILE_SIZE, uncompressedSize);
            fileMetadata.put(COMPRESSED_SIZE, compressedSize);

            if (compressedSize > 0 && uncompressedSize > 0) {
                double ratio = (double) uncompressedSize / compressedSize;
                fileMetadata.put(COMPRESSION_RATIO, String.format("%.2f:1", ratio));
            }
            fileMetadata.remove(BATCH_SIZE);
            fileMetadata.remove(BATCH_CONSUMER);
            fileMetadata.remove("contentType");

            // Parse the file - wrap stream to prevent close propagation and enforce limits
            long streamLimit = uncompressedSize > 0 ? uncompressedSize : config.getMaxFileSize();
            boundedStream = BoundedInputStream.builder()
                    .setInputStream(ais)
                    .setMaxCount(streamLimit)
                    .setPropagateClose(false) // Prevent sub-parser from closing the archive stream
                    .get();
            CFDocument doc = parser.parse(boundedStream, fileMetadata);

            if (doc == null) {
                return EntryParseResult.skipped("Parser returned null");
            }

            // If we didn't know the size before, validate actual bytes read after parsing
            if (uncompressedSize < 0) {
                long actualBytesRead = boundedStream.getCount();

                // Check if file exceeded max size (should be caught by bounded stream, but double-check)
                if (actualBytesRead > config.getMaxFileSize()) {
                    CFLogs.SERVER_LOG.warn(String.format(
                            "[ZipDocumentParser] File %s exceeded max size during read (%d > %d), truncated",
                            fileName, actualBytesRead, config.getMaxFileSize()));
                    // Note: We still use the parsed document, but log the warning
                }

                // Validate compression ratio now that we have actual size
                if (compressedSize > 0) {
                    try {
                        validateCompressionRatio(compressedSize, actualBytesRead, fileName);
                    } catch (ZipBombException e) {
                        CFLogs.SERVER_LOG.error(String.format(
                                "[ZipDocumentParser] Zip bomb detected after parsing: %s", fileName));
                        return EntryParseResult.skipped("Zip bomb detected after read: " + e.getMessage());
                    }
                }

                // Validate total uncompressed size now that we have actual size
                long projectedTotal = totalUncompressedBytes + actualBytesRead;
                try {
                    validateTotalUncompressedSize(projectedTotal, fileName);
                } catch (ZipBombException e) {
                    CFLogs.SERVER_LOG.error(String.format(
                            "[ZipDocumentParser] Total size limit exceeded after parsing: %s", fileName));
                    throw e; // Re-throw to stop processing - this is a critical limit
                }

                // Update metadata with actual size read
                doc = new CFDocument.Builder().text(doc.getText()).metadata(doc.getMetadata()).contentBlocks(doc.getContentBlocks())
                        .hasError(doc.hasError()).errorTrace(doc.getErrorTrace()).addMetadata("actualBytesRead", actualBytesRead).build();
            }

            return EntryParseResult.success(doc);

        } finally {
            if (boundedStream != null) {
                try {
                    boundedStream.close();  // OK to close bounded stream
                } catch (Exception ignored) {
                }
            }
            if (parser != null && parser != this) {
                try {
                    parser.close();
                } catch (Exception ignored) {
                }
            }
            boundedStream = null;
            parser = null;
        }
    }

    /**
     * Checks if parser is closed.
     */
    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
    }

    /**
     * Validates and sanitizes an archive entry for security threats.
     *
     * <p>Performs comprehensive security checks:
     * <ul>
     *   <li>Path traversal prevention (rejects .. sequences and absolute paths)</li>
     *   <li>Symlink and hard link detection (zip slip attack prevention)</li>
     *   <li>Filename length validation</li>
     * </ul>
     *
     * @param entry Archive entry to validate
     * @return Sanitized filename (forward slashes), or null if invalid
     * @throws SecurityException if the entry name attempts path traversal
     */
    String validateAndSanitizeEntry(ArchiveEntry entry) {
        String name = entry.getName();

        // 1. Reject null/empty entries
        if (name == null || name.trim().isEmpty()) {
            CFLogs.SERVER_LOG.debug("[ZipDocumentParser] Skipping entry with empty name");
            return null;
        }

        // 2. Check for null byte injection (security threat)
        if (name.indexOf('\0') >= 0) {
            CFLogs.SERVER_LOG.warn(String.format(
                    "[ZipDocumentParser] SECURITY: Null byte detected in entry name, skipping: %s",
                    name.replace('\0', '?')));
            return null;
        }

        // 3. Check filename length (prevent abuse)
        if (name.length() > MAX_FILENAME_LENGTH) {
            CFLogs.SERVER_LOG.warn(String.format(
                    "[ZipDocumentParser] Entry name exceeds maximum length (%d > %d), skipping: %.100s...",
                    name.length(), MAX_FILENAME_LENGTH, name));
            return null;
        }

        // 4. Normalize path separators (Windows backslash -> Unix forward slash)
        String normalized = name.replace('\\', '/');

        // 5. CRITICAL SECURITY: Reject path traversal attempts
        // This prevents zip slip attacks that could overwrite system files
        if (normalized.contains("../") ||
                normalized.contains("..\\") ||
                normalized.startsWith("/") ||
                normalized.startsWith("\\") ||
                normalized.matches("^[a-zA-Z]:.*") || // Windows absolute path (C:\, D:\, etc.)
                normalized.contains("..")) { // Any .. sequence

            CFLogs.SERVER_LOG.error(String.format(
                    "[ZipDocumentParser] SECURITY: Path traversal attempt detected: %s", name));
            throw new SecurityException(
                    "Path traversal attempt detected in archive entry: " + name);
        }

        // 6. Reject symlinks and hard links (zip slip attack prevention)
        // Symlinks can be used to bypass path validation and write outside extraction directory
        if (entry instanceof ZipArchiveEntry) {
            ZipArchiveEntry zipEntry = (ZipArchiveEntry) entry;
            if (zipEntry.isUnixSymlink()) {
                CFLogs.SERVER_LOG.warn(String.format(
                        "[ZipDocumentParser] SECURITY: Symlink entry blocked: %s", name));
                return null; // Skip symlink entries
            }
        } else if (entry instanceof TarArchiveEntry) {
            TarArchiveEntry tarEntry = (TarArchiveEntry) entry;
            if (tarEntry.isSymbolicLink() || tarEntry.isLink()) {
                CFLogs.SERVER_LOG.warn(String.format(
                        "[ZipDocumentParser] SECURITY: Link entry blocked: %s", name));
                return null; // Skip link entries
            }
        }

        // 7. Detect hidden files and special directories (optional warning)
        String lowerName = normalized.toLowerCase();
        if (lowerName.contains("/.") || lowerName.startsWith(".")) {
            CFLogs.SERVER_LOG.debug(String.format(
                    "[ZipDocumentParser] Hidden file detected: %s", name));
            // Allow but log - some legitimate archives may have hidden files
        }

        // 8. Return sanitized filename
        return normalized;
    }

    /**
     * Validates compression ratio to detect potential zip bombs.
     *
     * <p>A zip bomb is a malicious archive that expands to an extremely large size
     * when decompressed, potentially causing resource exhaustion or system crashes.
     *
     * <p><b>Detection Strategy:</b>
     * <ul>
     *   <li>Calculate compression ratio: uncompressed / compressed</li>
     *   <li>If ratio exceeds the configured threshold, consider it a zip bomb</li>
     *   <li>If ratio exceeds half the threshold, log a warning</li>
     * </ul>
     *
     * @param compressedSize   Compressed size in bytes
     * @param uncompressedSize Uncompressed size in bytes
     * @param entryName        Entry name for logging
     * @throws ZipBombException if compression ratio exceeds threshold
     */
    void validateCompressionRatio(long compressedSize, long uncompressedSize, String entryName)
            throws ZipBombException {

        // If either size is invalid, skip check (can't calculate ratio)
        if (compressedSize <= 0 || uncompressedSize <= 0) {
            return;
        }

        // Calculate compression ratio
        double ratio = (double) uncompressedSize / compressedSize;

        // Check against configured threshold
        if (ratio > config.getMaxCompressionRatio()) {
            String message = String.format(
                    "Potential zip bomb detected: compression ratio %.2f:1 exceeds limit %.2f:1 for entry '%s' " +
                            "(compressed: %d bytes, uncompressed: %d bytes). " +
                            "This indicates a malicious archive.",
                    ratio, config.getMaxCompressionRatio(), entryName,
                    compressedSize, uncompressedSize);

            CFLogs.SERVER_LOG.error("[ZipDocumentParser] " + message);
            throw new ZipBombException(message,
                    ZipBombException.AttackType.COMPRESSION_RATIO,
                    entryName, (long) ratio, (long) config.getMaxCompressionRatio());
        }

        // Warn if ratio is suspiciously high but below threshold
        if (ratio > config.getMaxCompressionRatio() / 2.0) {
            CFLogs.SERVER_LOG.warn(String.format(
                    "[ZipDocumentParser] High compression ratio detected: %.2f:1 for entry '%s' " +
                            "(compressed: %d, uncompressed: %d)",
                    ratio, entryName, compressedSize, uncompressedSize));
        }
    }

    /**
     * Validates total uncompressed size across all archive entries to prevent zip bombs.
     * <p>
     * This provides a safety mechanism against attacks that bypass per-file
     * compression ratio checks by creating many small highly-compressed files.
     *
     * @param currentTotalBytes Current cumulative uncompressed size in bytes (includes current entry)
     * @param entryName         Name of current entry (for error messages)
     * @throws ZipBombException if total exceeds maxTotalUncompressedSize limit
     */
    void validateTotalUncompressedSize(long currentTotalBytes, String entryName)
            throws ZipBombException {

        if (currentTotalBytes > config.getMaxTotalUncompressedSize()) {
            String message = String.format(
                    "Potential zip bomb detected: total uncompressed size (%d bytes = %.2f MB) " +
                            "exceeds limit (%d bytes = %.2f MB) while processing entry '%s'. " +
                            "This archive may be malicious.",
                    currentTotalBytes, (double) currentTotalBytes / (1024.0 * 1024.0),
                    config.getMaxTotalUncompressedSize(), (double) config.getMaxTotalUncompressedSize() / (1024.0 * 1024.0),
                    entryName);

            CFLogs.SERVER_LOG.error("[ZipDocumentParser] " + message);
            throw new ZipBombException(message,
                    ZipBombException.AttackType.TOTAL_SIZE,
                    entryName, currentTotalBytes, config.getMaxTotalUncompressedSize());
        }

        // Warn if approaching 80% of limit
        double percentUsed = (double) currentTotalBytes / config.getMaxTotalUncompressedSize() * 100.0;
        if (percentUsed > 80.0) {
            CFLogs.SERVER_LOG.warn(String.format(
                    "[ZipDocumentParser] Total uncompressed size at %.1f%% of limit: " +
                            "%d / %d bytes at entry '%s'",
                    percentUsed, currentTotalBytes, config.getMaxTotalUncompressedSize(), entryName));
        }
    }

}
