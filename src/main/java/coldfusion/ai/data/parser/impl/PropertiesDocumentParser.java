/*
 * Loads a properties stream with java.util.Properties and renders its entries as text, either one
 * line per key or in sections named by the part of each key before the first separator, each entry
 * optionally phrased as a sentence. parse reads the settings once per call, hands the layout to
 * formatGrouped or formatFlat, and then writes counts into the caller's metadata map. The closed
 * flag is the only mutable state and blocks parse after close.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.config.PropertiesParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Properties file document parser.
 * <p>
 * Parses Java .properties files and converts key-value pairs to
 * text representations, either flat or grouped by key prefix,
 * optionally phrased as natural language sentences.
 */
public class PropertiesDocumentParser implements DocumentParser {
    /**
     * Immutable, so getSupportedExtensions returns it as is.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".properties", ".props");

    private final PropertiesParserConfig config;
    /**
     * Checked only when parse starts; close cannot be undone.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Default constructor - uses default configuration.
     */
    public PropertiesDocumentParser() {
        this(PropertiesParserConfig.defaultConfig());
    }

    /**
     * Constructor with configuration.
     *
     * @param config Parser configuration from unified builder
     */
    public PropertiesDocumentParser(PropertiesParserConfig config) {
        this.config = config != null ? config : PropertiesParserConfig.defaultConfig();
    }

    /**
     * Constructor with Struct configuration (backward compatibility).
     * Uses PropertiesParserConfig.fromStruct() to parse configuration.
     */
    public PropertiesDocumentParser(Struct config) {
        this(PropertiesParserConfig.fromStruct(config));
    }

    /**
     * Any formatAs other than "grouped" takes the flat layout. The metadata map must be non-null
     * and mutable. Failures, including an unknown charset name or malformed escapes in the input,
     * come back as a RuntimeException with the PROPERTIES_PARSE_FAILED message and the cause
     * attached.
     */
    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }

        try {
            Properties props = new Properties();
            // Properties.load handles comments, escapes and line continuations, and keeps the last
            // value of a repeated key, so propertyCount counts distinct keys. It leaves the
            // caller's stream open.
            props.load(new InputStreamReader(inputStream, Charset.forName(config.getCharset())));

            StringBuilder text = new StringBuilder();
            String formatAs = config.getFormatAs();
            String groupSeparator = config.getGroupSeparator();
            boolean sortKeys = config.isSortKeys();
            boolean naturalLanguage = config.isNaturalLanguage();

            // Format based on selected option
            if (formatAs.equals("grouped")) {
                text.append(formatGrouped(props, groupSeparator, sortKeys, naturalLanguage));
            } else {
                text.append(formatFlat(props, sortKeys, naturalLanguage));
            }

            // Add metadata
            metadata.put("propertyCount", props.size());
            metadata.put("formatAs", formatAs);
            metadata.put("textLength", text.length());

            if (formatAs.equals("grouped")) {
                // Count unique groups
                Set<String> prefixes = new HashSet<>();
                Enumeration<?> keys = props.propertyNames();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    int idx = key.indexOf(groupSeparator);
                    // Uses the same rule as formatGrouped: only a separator after at least one
                    // character starts a group, so keys without one or starting with one fall into
                    // the root section and are not counted. For example, app.a, app.b, db.x and
                    // name give groupCount 2. An empty separator makes indexOf return 0, so every
                    // key is root and the count is 0.
                    if (idx > 0) {
                        prefixes.add(key.substring(0, idx));
                    }
                }
                metadata.put("groupCount", prefixes.size());
            }

            return new CFDocument(text.toString(), metadata);

        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("PROPERTIES_PARSE_FAILED", e.getMessage()), e);
        }
    }

    /**
     * Format properties into grouped sections.
     * Best for: app.database.host, app.database.port, app.server.timeout
     */
    private String formatGrouped(Properties props, String separator, boolean sortKeys, boolean naturalLanguage) {
        StringBuilder sb = new StringBuilder();

        // Group properties by top-level prefix
        Map<String, Map<String, String>> groups = new TreeMap<>();

        Enumeration<?> keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = props.getProperty(key);

            // Split key by separator
            int idx = key.indexOf(separator);
            // Splits at the first separator only, so with "." the key app.db.host goes to group
            // app with subKey db.host.
            String group = idx > 0 ? key.substring(0, idx) : "_root";
            String subKey = idx > 0 ? key.substring(idx + 1) : key;

            // Groups always follow TreeMap order whatever sortKeys says; sortKeys only orders the
            // keys within a group, and otherwise they follow propertyNames order, which need not
            // match the file. Since '_' sorts after upper-case letters and before lower-case ones,
            // the root section falls between groups named in each case.
            groups.computeIfAbsent(group, k -> sortKeys ? new TreeMap<>() : new LinkedHashMap<>())
                  .put(subKey, value);
        }

        // Output grouped properties
        for (Map.Entry<String, Map<String, String>> groupEntry : groups.entrySet()) {
            String groupName = groupEntry.getKey();

            // The root section gets no heading but still ends with the blank line added after
            // every group.
            if (!groupName.equals("_root")) {
                if (naturalLanguage) {
                    sb.append("## ").append(groupName).append(" configuration\n\n");
                } else {
                    sb.append("## ").append(groupName).append("\n\n");
                }
            }

            for (Map.Entry<String, String> entry : groupEntry.getValue().entrySet()) {
                // Sentences use the full key, rebuilt from the group, the separator and the
                // subKey, while the plain form shows only the subKey under its heading. For
                // example, app.db.host=x becomes "db.host = x" under "## app", or "Property
                // app.db.host is set to x." under "## app configuration".
                String fullKey = groupName.equals("_root") ? entry.getKey() : (groupName + separator + entry.getKey());
                if (naturalLanguage) {
                    sb.append("Property ").append(fullKey).append(" is set to ").append(entry.getValue()).append(".\n");
                } else {
                    sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
                }
            }

            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Format properties as flat key-value pairs.
     * Best for: key = value (one per line)
     */
    private String formatFlat(Properties props, boolean sortKeys, boolean naturalLanguage) {
        StringBuilder sb = new StringBuilder();

        // Get keys (sorted or not)
        Enumeration<?> keys = props.propertyNames();

        // String.compareTo is case-sensitive, so upper-case keys sort before lower-case ones.
        // Without sorting, output follows propertyNames order, and the flat layout has no headings
        // or blank lines.
        if (sortKeys) {
            List<String> sortedKeys = new ArrayList<>();
            while (keys.hasMoreElements()) {
                sortedKeys.add((String) keys.nextElement());
            }
            sortedKeys.sort(String::compareTo);

            for (String key : sortedKeys) {
                String value = props.getProperty(key);
                if (naturalLanguage) {
                    sb.append("Property ").append(key).append(" is set to ").append(value).append(".\n");
                } else {
                    sb.append(key).append(" = ").append(value).append("\n");
                }
            }
        } else {
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = props.getProperty(key);
                if (naturalLanguage) {
                    sb.append("Property ").append(key).append(" is set to ").append(value).append(".\n");
                } else {
                    sb.append(key).append(" = ").append(value).append("\n");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "properties";
    }

    @Override
    public Struct getConfiguration() {
        Struct configStruct = new Struct();
        configStruct.put("formatAs", config.getFormatAs());
        configStruct.put("groupSeparator", config.getGroupSeparator());
        configStruct.put("sortKeys", config.isSortKeys());
        configStruct.put("naturalLanguage", config.isNaturalLanguage());
        configStruct.put("charset", config.getCharset());
        return configStruct;
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", "PropertiesDocumentParser");
        metadata.put("version", "1.0");
        return metadata;
    }

    @Override
    public void close() {
        // Only sets the flag; parse holds nothing open between calls.
        closed.set(true);
    }
}
