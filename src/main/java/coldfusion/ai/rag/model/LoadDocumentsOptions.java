package coldfusion.ai.rag.model;

import coldfusion.runtime.Struct;
import lombok.Getter;
import lombok.Setter;

/**
 * Options of loading documents (recursion, file pattern, reload, extra metadata).
 */
@Getter
@Setter
public class LoadDocumentsOptions {
    private Boolean recursive;
    private String pattern;
    private Boolean reload;
    private Struct userMetadata;
}
