package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.DocumentExpander;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.parser.ZipBombException;
import coldfusion.ai.data.parser.config.ZipParserConfig;
import coldfusion.ai.data.parser.result.EntryParseResult;
import coldfusion.ai.rag.exception.RAGException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lazy document iterator over an archive.
 * Reads one archive entry at a time, parses it with the parser registered for
 * its extension and yields the resulting documents (multi-document results are
 * expanded). The security limits of the owning {@link ZipDocumentParser}
 * (entry count, file size, compression ratio, total size, path traversal) apply.
 *
 * @see DocumentIterator
 * @see ZipDocumentParser
 */
public class ZipDocumentIterator implements DocumentIterator {

    private static final Logger LOGGER = Logger.getLogger(ZipDocumentIterator.class.getName());

    private final ZipDocumentParser zipParser;
    private final ZipParserConfig config;
    private final Map<String, Object> baseMetadata;
    private final String archiveFormat;
    private final InputStream sourceStream;
    private ArchiveInputStream archiveStream;
    private final Deque<CFDocument> pending = new ArrayDeque<>();

    // Iterator state
    private int entryCount;
    private long totalUncompressedBytes;
    private long entriesProcessed;
    private long loadedCount;
    private long failedCount;
    private long skippedCount;
    private boolean closed;

    /**
     * Creates an iterator over the entries of an archive.
     *
     * @param inputStream Archive content input stream (closed by {@link #close()})
     * @param metadata    Base metadata of the archive source
     * @param zipParser   Archive parser providing configuration and security checks
     */
    public ZipDocumentIterator(InputStream inputStream, Map<String, Object> metadata, ZipDocumentParser zipParser) {
        this.zipParser = zipParser;
        this.config = this.zipParser.getConfig();
        this.baseMetadata = metadata != null ? metadata : Collections.emptyMap();
        this.sourceStream = inputStream;

        String fileName = String.valueOf(baseMetadata.getOrDefault("fileName", "unknown"));
        Object contentType = baseMetadata.get("contentType");
        this.archiveFormat = this.zipParser.detectArchiveFormat(fileName,
                contentType != null ? contentType.toString() : null);

        try {
            if ("GZIP".equals(archiveFormat) || "BZIP2".equals(archiveFormat)) {
                // Single compressed file: parsed at once by the archive parser
                List<CFDocument> documents = new ArrayList<>();
                DocumentExpander.addExpanded(documents, this.zipParser.parse(inputStream, new HashMap<>(baseMetadata)));
                pending.addAll(documents);
                entriesProcessed = 1;
                cleanup();
            } else {
                archiveStream = this.zipParser.createArchiveStream(inputStream, archiveFormat);
            }
        } catch (Exception e) {
            cleanup();
            if (e instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(RAGException.getMessage("ARCHIVE_PARSE_FAILED", archiveFormat, e.getMessage()), e);
        }
        LOGGER.fine(() -> String.format("ZipDocumentIterator initialized for %s archive %s", archiveFormat, fileName));
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        while (pending.isEmpty() && archiveStream != null) {
            readNextEntry();
        }
        return !pending.isEmpty();
    }

    @Override
    public CFDocument next() {
        if (!hasNext()) {
            throw new NoSuchElementException(RAGException.getMessage("NO_MORE_DOCUMENTS"));
        }
        loadedCount++;
        return pending.poll();
    }

    @Override
    public long getEstimatedTotal() {
        // Entries are streamed - total not known upfront
        return -1;
    }

    @Override
    public long getLoadedCount() {
        return loadedCount;
    }

    @Override
    public long getSourceProcessed() {
        return entriesProcessed;
    }

    @Override
    public long getFailedCount() {
        return failedCount;
    }

    @Override
    public long getSkippedCount() {
        return skippedCount;
    }

    @Override
    public long getActualDocumentCount() {
        return loadedCount;
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        closed = true;
        pending.clear();
        cleanup();
        LOGGER.fine(() -> String.format("ZipDocumentIterator closed. Loaded: %d, Failed: %d, Skipped: %d",
                loadedCount, failedCount, skippedCount));
    }

    /**
     * Reads the next archive entry and queues its documents; at the end of the archive
     * the archive stream is released.
     */
    private void readNextEntry() {
        ArchiveEntry entry;
        try {
            entry = archiveStream.getNextEntry();
        } catch (IOException e) {
            cleanup();
            throw new RuntimeException(RAGException.getMessage("ARCHIVE_PARSE_FAILED", archiveFormat, e.getMessage()), e);
        }
        if (entry == null) {
            cleanup();
            return;
        }

        if (++entryCount > config.getMaxEntries()) {
            cleanup();
            throw new ZipBombException(String.format(
                    "Archive entry count exceeds limit: %d > %d. This may indicate a resource exhaustion attack.",
                    entryCount, config.getMaxEntries()),
                    ZipBombException.AttackType.ENTRY_COUNT, "archive", entryCount, config.getMaxEntries());
        }
        if (entry.isDirectory()) {
            return;
        }
        entriesProcessed++;

        try {
            processEntry(entry);
        } catch (ZipBombException | SecurityException e) {
            // Critical limits stop the iteration
            cleanup();
            throw e;
        } catch (Exception e) {
            failedCount++;
            LOGGER.log(Level.WARNING, "Failed to parse archive entry " + entry.getName() + ": " + e.getMessage());
        }
    }

    private void processEntry(ArchiveEntry entry) throws IOException {
        EntryParseResult result = zipParser.processArchiveEntry(
                archiveStream, entry, baseMetadata, 1, archiveFormat, totalUncompressedBytes);
        if (result.isSkipped()) {
            skippedCount++;
            return;
        }

        CFDocument doc = result.getDocument();
        if (entry.getSize() > 0) {
            totalUncompressedBytes += entry.getSize();
        } else if (doc.getMetadata("actualBytesRead") instanceof Long bytesRead) {
            totalUncompressedBytes += bytesRead;
        }

        List<CFDocument> documents = new ArrayList<>();
        DocumentExpander.DocStatistics stat = DocumentExpander.addExpanded(documents, doc);
        pending.addAll(documents);
        skippedCount += stat.getSkipped();
        failedCount += stat.getFailed();
    }

    private void cleanup() {
        try {
            if (archiveStream != null) {
                archiveStream.close();
            } else if (sourceStream != null) {
                sourceStream.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error closing archive stream", e);
        }
        archiveStream = null;
    }
}
