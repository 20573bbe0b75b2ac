/*
 * Turns a log stream into one CFDocument with one reformatted line per kept input line, and
 * records counts and the format used in the caller's metadata map. parse reads lines in order,
 * drops blank lines and lines that fail the level filter, picks a pattern (the configured custom
 * regex or a built-in one detected from the first kept line), and passes each line to
 * formatLogLine. formatLogLine rewrites lines that match and returns the others unchanged. The
 * closed flag is the only mutable state, and once close has run, parse refuses to work.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.config.LogParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Log file parser - extracts structured log entries and returns a CFDocument.
 * <p>
 * Supports common log formats:
 * - Apache/Nginx combined log format
 * - Java application logs (SLF4J, Logback)
 * - ColdFusion logs
 * - Custom patterns (via configuration)
 */
@Deprecated
public class LogDocumentParser implements DocumentParser {
    /**
     * Set.of makes this immutable, so getSupportedExtensions can hand it out directly.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".log");

    // Apache/Nginx log pattern (combined format)
    private static final Pattern APACHE_PATTERN = Pattern.compile(
        "^(\\S+) (\\S+) (\\S+) \\[([^\\]]+)\\] \"([^\"]+)\" (\\d{3}) (\\S+)(.*)$"
    );

    // Java/SLF4J log pattern
    private static final Pattern JAVA_LOG_PATTERN = Pattern.compile(
        "^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}[.,]\\d{3})\\s+" +  // Timestamp
        "(\\w+)\\s+" +                                                 // Level (INFO, WARN, ERROR)
        "\\[([^\\]]+)\\]\\s+" +                                        // Thread
        "(.+)$"                                                        // Message
    );

    // ColdFusion log pattern (quoted, comma-separated fields)
    private static final Pattern CF_LOG_PATTERN = Pattern.compile(
        "^\"([^\"]+)\",\"([^\"]+)\",\"([^\"]+)\",\"([^\"]+)\",\"([^\"]*)\",\"([^\"]+)\"$"
    );

    private final LogParserConfig config;
    /**
     * Read only at the start of parse, so a parse already running when close is called still
     * completes; nothing resets it.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Default constructor - uses default configuration.
     */
    public LogDocumentParser() {
        this(LogParserConfig.defaultConfig());
    }

    /**
     * Constructor with configuration.
     *
     * @param config Parser configuration from unified builder
     */
    public LogDocumentParser(LogParserConfig config) {
        this.config = config != null ? config : LogParserConfig.defaultConfig();
    }

    /**
     * Constructor with Struct config (backward compatibility).
     * Uses LogParserConfig.fromStruct() to parse configuration.
     */
    public LogDocumentParser(Struct config) {
        this(LogParserConfig.fromStruct(config));
    }

    /**
     * The metadata map passed in must be non-null and mutable, because the results are written
     * into it. Any failure inside the try, such as an unknown charset name, an invalid custom
     * regex or a read error, is rethrown as a RuntimeException with the LOG_PARSE_FAILED message
     * and the original as its cause.
     */
    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        if (closed.get()) {
            throw new IllegalStateException(coldfusion.ai.rag.exception.RAGException.getMessage("PARSER_CLOSED"));
        }

        // Try-with-resources closes the reader, and through it the caller's input stream, on every
        // exit.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, Charset.forName(config.getCharset())))) {

            StringBuilder text = new StringBuilder();
            int lineCount = 0;
            int processedLines = 0;
            // Stays null unless a custom regex is configured or auto-detection finds a match;
            // while it is null, formatLogLine returns each line unchanged.
            Pattern pattern = null;

            // Determine pattern based on config
            String logFormat = config.getLogFormat();
            if (logFormat.equals("custom") && config.getPattern() != null) {
                pattern = Pattern.compile(config.getPattern());
            }

            // Configuration options
            int maxLines = config.getMaxLines();
            String filterLevel = config.getFilterLevel();
            boolean includeThreadId = config.isIncludeThreadId();

            String line;
            while ((line = reader.readLine()) != null) {
                // Counted before the limit check, so totalLines is the number of lines read, not
                // the file length. With maxLines 2 and five non-blank lines, processedLines is 2
                // and totalLines is 3, because the third line is read and then causes the break.
                lineCount++;

                // Skip if we've hit max lines
                if (maxLines > 0 && processedLines >= maxLines) {
                    break;
                }

                // Skip empty lines
                if (line.trim().isEmpty()) {
                    continue;
                }

                // Apply level filter if specified
                if (filterLevel != null && !line.toUpperCase().contains(filterLevel.toUpperCase())) {
                    // A case-insensitive substring test on the whole line, not on a level field,
                    // so filterLevel "warn" also keeps any line whose message contains "Warning".
                    continue;
                }

                // Auto-detect format if needed
                if (logFormat.equals("auto")) {
                    // Runs on the first line that passes the blank and level checks. Reassigning
                    // logFormat ends auto mode, so that single line fixes the format and pattern
                    // for the rest of the stream. If it matches no built-in pattern, the whole
                    // stream is plain, and if no line passes, the metadata still reports "auto".
                    if (APACHE_PATTERN.matcher(line).matches()) {
                        logFormat = "apache";
                        pattern = APACHE_PATTERN;
                    } else if (JAVA_LOG_PATTERN.matcher(line).matches()) {
                        logFormat = "java";
                        pattern = JAVA_LOG_PATTERN;
                    } else if (CF_LOG_PATTERN.matcher(line).matches()) {
                        logFormat = "coldfusion";
                        pattern = CF_LOG_PATTERN;
                    } else {
                        logFormat = "plain";
                    }
                }

                // Format the log line
                String formattedLine = formatLogLine(line, logFormat, pattern, includeThreadId);
                if (formattedLine != null) {
                    text.append(formattedLine).append("\n");
                    // Counts lines that were appended, including those passed through unchanged.
                    processedLines++;
                }
            }

            // Add parser info to metadata
            metadata.put("logFormat", logFormat);
            metadata.put("totalLines", lineCount);
            metadata.put("processedLines", processedLines);
            if (filterLevel != null) {
                metadata.put("filterLevel", filterLevel);
            }
            metadata.put("textLength", text.length());

            return new CFDocument(text.toString(), metadata);

        } catch (Exception e) {
            throw new RuntimeException(coldfusion.ai.rag.exception.RAGException.getMessage("LOG_PARSE_FAILED", e.getMessage()), e);
        }
    }

    /**
     * Format a log line for better readability.
     */
    private String formatLogLine(String line, String format, Pattern pattern, boolean includeThreadId) {
        if (format.equals("plain") || pattern == null) {
            return line;
        }

        Matcher matcher = pattern.matcher(line);
        // A line that does not fit the pattern chosen from an earlier line is kept verbatim, so a
        // mixed-format file gives a mix of rewritten and raw lines.
        if (!matcher.matches()) {
            return line; // Return unchanged if doesn't match pattern
        }

        StringBuilder formatted = new StringBuilder();

        switch (format) {
            case "apache":
                // Extract key fields from Apache log
                String ip = matcher.group(1);
                // Keeps the client, the bracketed timestamp, the quoted request and the status,
                // and drops the size and any trailing text. For example, h - - [t] "GET /
                // HTTP/1.1" 200 512 becomes [t] h - GET / HTTP/1.1 (200).
                String timestamp = matcher.group(4);
                String request = matcher.group(5);
                String status = matcher.group(6);
                formatted.append("[").append(timestamp).append("] ")
                         .append(ip).append(" - ")
                         .append(request).append(" (").append(status).append(")");
                break;

            case "java":
                // Extract key fields from Java log
                String javaTimestamp = matcher.group(1);
                // The timestamp's milliseconds follow a dot or a comma, and the message is the
                // rest of the line; the thread name is only added when includeThreadId is set.
                String level = matcher.group(2);
                String thread = matcher.group(3);
                String message = matcher.group(4);
                formatted.append("[").append(javaTimestamp).append("] ")
                         .append(level);
                if (includeThreadId) {
                    formatted.append(" [").append(thread).append("]");
                }
                formatted.append(": ").append(message);
                break;

            case "coldfusion":
                // Extract key fields from ColdFusion log
                String severity = matcher.group(1);
                String threadId = matcher.group(2);
                String cfDate = matcher.group(3);
                String cfTime = matcher.group(4);
                String application = matcher.group(5);
                String cfMessage = matcher.group(6);
                // The six quoted fields appear in the order severity, thread, date, time,
                // application, message; only the application field may be empty, and its bracket
                // is left out when it is.
                formatted.append("[").append(cfDate).append(" ").append(cfTime).append("] ")
                         .append(severity);
                if (includeThreadId) {
                    formatted.append(" [").append(threadId).append("]");
                }
                if (!application.isEmpty()) {
                    formatted.append(" [").append(application).append("]");
                }
                formatted.append(": ").append(cfMessage);
                break;

            case "custom":
                // Use all capture groups
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    // Each group is followed by a space, so the result ends with one. A group that
                    // did not take part appends "null", and a regex without groups yields an empty
                    // string that still counts as processed.
                    formatted.append(matcher.group(i)).append(" ");
                }
                break;

            default:
                return line;
        }

        return formatted.toString();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "log";
    }

    @Override
    public Struct getConfiguration() {
        Struct configStruct = new Struct();
        configStruct.put("logFormat", config.getLogFormat());
        configStruct.put("pattern", config.getPattern());
        configStruct.put("filterLevel", config.getFilterLevel());
        configStruct.put("maxLines", config.getMaxLines());
        configStruct.put("includeThreadId", config.isIncludeThreadId());
        configStruct.put("charset", config.getCharset());
        return configStruct;
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", "LogDocumentParser");
        metadata.put("version", "1.0");
        metadata.put("description", "Parses log files with pattern-based extraction");
        metadata.put("features", "Multiple formats (Apache, IIS, Java, CF), filtering, custom patterns");
        return metadata;
    }

    @Override
    public void close() {
        // Only sets the flag; no resource is held between calls.
        closed.set(true);
    }
}
