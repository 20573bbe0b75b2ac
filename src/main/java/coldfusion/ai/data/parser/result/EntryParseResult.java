/*
 * Records the outcome of parsing one entry, built through the two factories: either a document, or
 * a skip with its reason.
 */
package coldfusion.ai.data.parser.result;

import coldfusion.ai.data.document.CFDocument;

public final class EntryParseResult {
    private final CFDocument document;
    private final boolean skipped;
    private final String skipReason;

    private EntryParseResult(CFDocument document, boolean skipped, String skipReason) {
        this.document = document;
        this.skipped = skipped;
        this.skipReason = skipReason;
    }

    public static EntryParseResult success(CFDocument document) {
        return new EntryParseResult(document, false, null);
    }

    public static EntryParseResult skipped(String reason) {
        return new EntryParseResult(null, true, reason);
    }

    public CFDocument getDocument() {
        return document;
    }

    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Success is judged by whether a document is present, so a result from skipped, which always
     * holds a null document, reports false.
     */
    public boolean isSuccess() {
        return document != null;
    }

    public String getSkipReason() {
        return skipReason;
    }
}
