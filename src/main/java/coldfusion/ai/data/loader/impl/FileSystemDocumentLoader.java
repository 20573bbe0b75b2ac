/*
 * Finds local files for a document load and turns each accepted one into a SourceDescriptor with
 * file metadata. discoverSources first checks the configured path against CfDocumentPathFilter and
 * builds a single name matcher from the pattern settings. It then handles either a single file,
 * raising a specific error when that file is rejected, or a directory listed flat or walked
 * recursively. Every candidate passes through processFile, which applies the pattern, size,
 * extension and content-type checks in that order. openInputStream later reads each accepted file
 * back through VFSFileFactory, using the path string stored as the descriptor identifier.
 */
package coldfusion.ai.data.loader.impl;

import coldfusion.ai.data.loader.SupportedFormatFilter;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentLoadOperationConfig;
import coldfusion.runtime.Struct;
import coldfusion.security.CfDocumentPathFilter;
import coldfusion.security.ContentTypeValidationException;
import coldfusion.security.ContentTypeValidator;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FileSystemDocumentLoader extends AbstractDocumentLoader {

    // Metadata keys specific to FileSystemDocumentLoader
    public static final String SOURCE_TYPE = "sourceType";
    /**
     * Keys of the metadata map built in processFile; the absolute file path is stored under the
     * key "path", not under a name ending in "FilePath".
     */
    public static final String FILE_NAME = "fileName";
    public static final String ABSOLUTE_DIRECTORY_PATH = "absoluteDirectoryPath";
    public static final String ABSOLUTE_FILE_PATH = "path";
    public static final String FILE_SIZE = "fileSize";

    public FileSystemDocumentLoader(DocumentParser parser, boolean enableCache){
        super(parser, enableCache);
    }

    public FileSystemDocumentLoader(DocumentParser parser, boolean enableCache, Struct parserConfigs){
        super(parser, enableCache, parserConfigs);
    }

    /**
     * Private constructors pass a ParserRegistry instead of a single parser, and are reached only
     * through the createAutoLoader factories below.
     */
    private FileSystemDocumentLoader(boolean enableCache, ParserRegistry parserRegistry){
        super(enableCache, parserRegistry);
    }

    private FileSystemDocumentLoader(boolean enableCache, ParserRegistry parserRegistry, Struct parserConfigs){
        super(enableCache, parserRegistry, parserConfigs);
    }

    /**
     * Factory that supplies the shared ParserRegistry instance, so callers never pass a parser
     * themselves.
     */
    public static FileSystemDocumentLoader createAutoLoader(boolean enableCache){
        return new FileSystemDocumentLoader(enableCache, ParserRegistry.getInstance());
    }

    public static FileSystemDocumentLoader createAutoLoader(boolean enableCache, Struct parserConfigs){
        return new FileSystemDocumentLoader(enableCache, ParserRegistry.getInstance(), parserConfigs);
    }

    @Override
    protected List<SourceDescriptor> discoverSources(DocumentLoadOperationConfig config) {
        // The path is checked before any file system access, so a disallowed path fails even when
        // it does not exist.
        if (!CfDocumentPathFilter.getFilterForValidation().validatePath(config.getPath(), true)) {
            throw new RAGException(RAGException.getMessage("FILESYSTEM_PATH_NOT_ALLOWED", config.getPath()));
        }
        List<SourceDescriptor> sources = new ArrayList<>();
        Path rootPath = Paths.get(config.getPath());
        // The matcher is null when no usable include, exclude or legacy pattern is configured, and
        // matchesPattern then accepts every file.
        PathMatcher pathMatcher = createCombinedPathMatcher(config.getPatternType(), config.getPattern(),
                config.getIncludePatterns(), config.getExcludePatterns());
        try {
            // Handle single file case: report a specific error when the file was skipped
            if (Files.isRegularFile(rootPath)) {
                // processFile applies the pattern and size filters here as well, so a single file
                // can be skipped for any of its checks.
                processFile(rootPath, pathMatcher, config, sources);
                // An empty list means the file was skipped, and the checks are repeated to pick
                // the error. A size or pattern rejection of a supported, valid file raises nothing
                // and returns the empty list. The content type is tested before the extension
                // here, the reverse of processFile's order, so a file failing both reports the
                // content-type error.
                if (sources.isEmpty()) {
                    // File was skipped by processFile — check content type first, then extension
                    ContentTypeValidator.ValidationResult ctResult = ContentTypeValidator.validate(rootPath);
                    if (!ctResult.valid()) {
                        throw new ContentTypeValidationException(rootPath.toString(), ctResult.reason());
                    }
                    String ext = Utils.getExtension(rootPath.getFileName().toString());
                    if (!SupportedFormatFilter.isExtensionSupported(ext)) {
                        throw new RAGException(RAGException.getMessage("FILESYSTEM_UNSUPPORTED_FORMAT",
                                rootPath.toString(), ext));
                    }
                }
                return sources;
            }
            // The path is neither a regular file nor a directory, so it either is missing or is
            // some other kind of entry.
            if (!Files.isDirectory(rootPath)) {
                if (!Files.exists(rootPath)) {
                    throw new RAGException(RAGException.getMessage("LOAD_PATH_NOT_EXIST", rootPath));
                }
                throw new RAGException(RAGException.getMessage("FILESYSTEM_PATH_INVALID_TYPE", rootPath));
            }
            // Discover all files in directory
            Stream<Path> fileStream;
            // Files.walk includes the root and every subdirectory, while Files.list returns only
            // direct children; the isRegularFile filter below drops the directory entries in both
            // cases.
            if (config.getRecursive()) {
                fileStream = Files.walk(rootPath);
            } else {
                fileStream = Files.list(rootPath);
            }
            // Pattern and size are checked here and again inside processFile. Since the stream is
            // sequential, forEach appends to the shared list in stream order.
            fileStream.filter(Files::isRegularFile).filter(path -> matchesPattern(path, pathMatcher))
                    .filter(path -> matchesFileSize(path, config.getMaxFileSize()))
                    .forEach(filePath -> processFile(filePath, pathMatcher, config, sources));
            // Closing the stream releases the directory handles opened by walk or list.
            fileStream.close();
            return sources;
        } catch (IOException e) {
            throw new RAGException(
                    RAGException.getMessage("FILESYSTEM_DISCOVER_FAILED", e.getMessage()), e);
        }
    }

    @Override
    protected InputStream openInputStream(SourceDescriptor source) throws Exception {
        // The identifier is the filePath.toString() value stored by processFile, so this reads the
        // same path that was discovered.
        return VFSFileFactory.getInputStream(source.getIdentifier());
    }

    @Override
    protected String getLoaderType() {
        return "FileSystem";
    }

    private void processFile(Path filePath, PathMatcher pathMatcher, DocumentLoadOperationConfig config,
             List<SourceDescriptor> sources) {
        try {
            Long maxFileSize = config.getMaxFileSize();
            // Check pattern
            if (!matchesPattern(filePath, pathMatcher)) {
                return;
            }
            // Check file size
            if (!matchesFileSize(filePath, maxFileSize)) {
                return;
            }
            // Build metadata
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(SOURCE_TYPE, "file");
            metadata.put(FILE_NAME, filePath.getFileName().toString());
            Path parentPath = filePath.getParent();
            // getParent returns null for a bare relative name such as "a.txt", in which case the
            // directory key is left out.
            if (parentPath != null) {
                metadata.put(ABSOLUTE_DIRECTORY_PATH, parentPath.toAbsolutePath().toString());
            }
            metadata.put(ABSOLUTE_FILE_PATH, filePath.toAbsolutePath().toString());
            // An IOException here or from the content check falls through to the catch, so the
            // file is logged and skipped rather than ending discovery.
            long fileSize = Files.size(filePath);
            metadata.put(FILE_SIZE, fileSize);
            // Check extension
            final String fileName = filePath.getFileName().toString();
            final String extension = Utils.getExtension(fileName);
            // An unsupported extension is rejected before the content type is examined, so such
            // files never reach ContentTypeValidator.
            if (!SupportedFormatFilter.isExtensionSupported(extension)) {
                RAGLogger.logWarn("FileSystemDocumentLoader", "UNSUPPORTED_FORMAT",
                        "FS_CONTENT_TYPE_MISMATCH", filePath.toString(),
                        "unsupported extension: " + extension);
                return;
            }
            // Validate content type
            ContentTypeValidator.ValidationResult ctResult =
                    ContentTypeValidator.validate(filePath);
            if (!ctResult.valid()) {
                RAGLogger.logWarn("FileSystemDocumentLoader", "CONTENT_TYPE_MISMATCH",
                        "FS_CONTENT_TYPE_MISMATCH", filePath.toString(),
                        ctResult.reason());
                return;
            }
            // Create source descriptor
            SourceDescriptor desc = new SourceDescriptor(filePath.toString(), extension,
                    ctResult.detectedMimeType(), fileSize, metadata);
            sources.add(desc);
        } catch (IOException e) {
            RAGLogger.logWarn("FileSystemDocumentLoader", "DISCOVER_ERROR",
                    "FS_DISCOVER_ERROR", filePath.toString(), e.getMessage());
        }
    }

    private boolean matchesPattern(Path path, PathMatcher pathMatcher) {
        if (pathMatcher == null) {
            return true; // No pattern means match all
        }
        // Match against filename only
        return pathMatcher.matches(path.getFileName());
    }

    /**
     * The limit is inclusive: with a maxFileSize of 1024, a 1024-byte file passes and a 1025-byte
     * file fails. A file whose size cannot be read counts as too large.
     */
    private boolean matchesFileSize(Path path, Long maxFileSize) {
        if (maxFileSize == null) {
            return true; // No size limit
        }
        try {
            long fileSize = Files.size(path);
            return fileSize <= maxFileSize;
        } catch (IOException e) {
            RAGLogger.logWarn("FileSystemDocumentLoader", "SIZE_CHECK",
                    "FS_SIZE_CHECK", path.toString());
            return false;
        }
    }

    private PathMatcher createCombinedPathMatcher(String patternType, String legacyPattern,
                       List<String> includePatterns,
                       List<String> excludePatterns) {
        // Create individual matchers
        List<PathMatcher> includeMatchers = createPathMatchers(includePatterns, patternType);
        List<PathMatcher> excludeMatchers = createPathMatchers(excludePatterns, patternType);
        // A blank legacy pattern also yields null, because createPathMatcher returns null for
        // empty or whitespace-only input.
        PathMatcher legacyMatcher = (legacyPattern != null) ?
                createPathMatcher(legacyPattern, patternType) : null;
        // Return null if no patterns to avoid unnecessary filtering
        if (excludeMatchers.isEmpty() && includeMatchers.isEmpty() && legacyMatcher == null) {
            return null;
        }
        // Return custom matcher
        return path -> {
            Path fileName = path.getFileName();
            // getFileName is null for a root path such as "/", and such a path is never matched.
            if (fileName == null) {
                return false;
            }
            // Check exclude patterns first (highest priority)
            for (PathMatcher exclude : excludeMatchers) {
                if (exclude.matches(fileName)) {
                    return false;
                }
            }
            // Check include patterns
            if (!includeMatchers.isEmpty()) {
                boolean matchesAnyInclude = false;
                for (PathMatcher include : includeMatchers) {
                    if (include.matches(fileName)) {
                        matchesAnyInclude = true;
                        break;
                    }
                }
                return matchesAnyInclude;
            }
            // Check legacy pattern
            if (legacyMatcher != null) {
                return legacyMatcher.matches(fileName);
            }
            // If no include patterns specified, include all (that aren't excluded)
            return true;
        };
    }

    /**
     * patternType "regex" is matched without regard to case, and any other value, including null,
     * falls back to glob; for example "*.pdf" becomes "glob:*.pdf". A pattern the file system
     * rejects is logged and returned as null.
     */
    private PathMatcher createPathMatcher(String pattern, String patternType) {
        try {
            if (pattern == null || pattern.trim().isEmpty()) {
                return null;
            }
            String matcherPattern;
            if ("regex".equalsIgnoreCase(patternType)) {
                matcherPattern = "regex:" + pattern;
            } else {
                // Default to glob
                matcherPattern = "glob:" + pattern;
            }
            return FileSystems.getDefault().getPathMatcher(matcherPattern);
        } catch (Exception e) {
            // If pattern is invalid, log warning and return null
            // The calling code will handle null appropriately
            RAGLogger.logWarn("FileSystemDocumentLoader", "PATTERN_ERROR",
                    "FS_PATTERN_ERROR", pattern, e.getMessage());
            return null;
        }
    }

    /**
     * Entries that are blank or fail to compile are dropped, so the list can be shorter than the
     * input and may end up empty.
     */
    private List<PathMatcher> createPathMatchers(List<String> patterns, String patternType) {
        List<PathMatcher> matchers = new ArrayList<>();
        if (patterns == null || patterns.isEmpty()) {
            return matchers;
        }
        for (String pattern : patterns) {
            PathMatcher matcher = createPathMatcher(pattern, patternType);
            if (matcher != null) {
                matchers.add(matcher);
            }
        }
        return matchers;
    }

    @Override
    public long getDocumentProcessed() {
        // Reports the documentsLoaded counter inherited from the base class.
        return documentsLoaded.get();
    }

}
