package coldfusion.ai.data.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks parser usage statistics, globally and per context.
 */
public class ParserStatistics {

    private static final ParserStatistics INSTANCE = new ParserStatistics();

    private final ConcurrentHashMap<String, AtomicInteger> globalStats =
            new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicInteger>> contextStats =
            new ConcurrentHashMap<>();

    private final ThreadLocal<String> currentContext = new ThreadLocal<>();

    private ParserStatistics() {
    }

    /**
     * Gets singleton instance.
     */
    public static ParserStatistics getInstance() {
        return INSTANCE;
    }

    /**
     * Records usage of a parser (global tracking).
     *
     * @param parserType Parser type identifier
     */
    public void recordParserUsage(String parserType) {
        recordParserUsage(parserType, 1);
    }

    /**
     * Records usage of a parser with count.
     *
     * @param parserType Parser type identifier
     * @param count      Number of documents processed
     */
    public void recordParserUsage(String parserType, int count) {
        if (parserType == null || count <= 0) {
            return;
        }

        globalStats.computeIfAbsent(parserType, k -> new AtomicInteger(0))
                .addAndGet(count);

        String context = currentContext.get();
        if (context != null) {
            contextStats.computeIfAbsent(context, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(parserType, k -> new AtomicInteger(0))
                    .addAndGet(count);
        }
    }

    /**
     * Sets the current thread's context for tracking.
     *
     * @param contextId Context identifier
     */
    public void setContext(String contextId) {
        currentContext.set(contextId);
    }

    /**
     * Clears the current context.
     */
    public void clearContext() {
        currentContext.remove();
    }

    /**
     * Gets current context.
     */
    public String getCurrentContext() {
        return currentContext.get();
    }

    /**
     * Gets global parser usage statistics.
     *
     * @return Map of parserType to usage count
     */
    public Map<String, Integer> getGlobalStatistics() {
        Map<String, Integer> stats = new ConcurrentHashMap<>();
        globalStats.forEach((parser, count) -> stats.put(parser, count.get()));
        return stats;
    }

    /**
     * Gets parser usage statistics for a specific context.
     *
     * @param contextId Context identifier
     * @return Map of parserType to usage count
     */
    public Map<String, Integer> getContextStatistics(String contextId) {
        ConcurrentHashMap<String, AtomicInteger> stats = contextStats.get(contextId);
        if (stats == null) {
            return new ConcurrentHashMap<>();
        }

        Map<String, Integer> result = new ConcurrentHashMap<>();
        stats.forEach((parser, count) -> result.put(parser, count.get()));
        return result;
    }

    /**
     * Clears statistics for a specific context.
     */
    public void clearContextStatistics(String contextId) {
        contextStats.remove(contextId);
    }

    /**
     * Clears all global statistics.
     */
    public void clearGlobalStatistics() {
        globalStats.clear();
    }

    /**
     * Clears all statistics (global and all contexts).
     */
    public void clearAllStatistics() {
        globalStats.clear();
        contextStats.clear();
    }

    /**
     * Gets total document count processed.
     */
    public int getTotalDocumentCount() {
        return globalStats.values().stream()
                .mapToInt(AtomicInteger::get)
                .sum();
    }

    /**
     * Gets document count for a context.
     */
    public int getContextDocumentCount(String contextId) {
        ConcurrentHashMap<String, AtomicInteger> stats = contextStats.get(contextId);
        if (stats == null) {
            return 0;
        }

        return stats.values().stream()
                .mapToInt(AtomicInteger::get)
                .sum();
    }
}
