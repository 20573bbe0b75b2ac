package coldfusion.ai.rag.model;

import coldfusion.runtime.Struct;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * Operation-level document loading settings: what to load (path, patterns, size limit)
 * and how (recursion, parallel threads, extra metadata).
 */
@Getter
@Setter
public class DocumentLoadOperationConfig {
    private String path;
    private Boolean recursive = false;
    private String pattern;
    private String patternType;
    private List<String> includePatterns;
    private List<String> excludePatterns;
    private Long maxFileSize;
    private String charset;
    private Boolean parallelProcessing = false;
    private Integer maxThreads;
    private Struct userMetadata;
}
