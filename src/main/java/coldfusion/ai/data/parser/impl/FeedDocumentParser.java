/*
 * Turns an RSS or Atom feed read from a stream into one plain-text document with feed metadata.
 * parse builds the feed, picks the channel title and item list by feed type, then extractFeedText
 * writes a title line and one "---" block per item. appendValues flattens nested structs and lists
 * into "key: text" lines, using stripHtml to remove tags and collapse whitespace. After close,
 * later parse calls throw, and the atomic flag makes a close from another thread visible.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.config.FeedParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.syndication.AtomParser;
import coldfusion.syndication.RSSParser;

import com.rometools.rome.feed.WireFeed;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.rss.Channel;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.WireFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class FeedDocumentParser implements DocumentParser {

    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".rss", ".atom");
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]+>");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private final FeedParserConfig config;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public FeedDocumentParser() {
        this(FeedParserConfig.defaultConfig());
    }

    public FeedDocumentParser(FeedParserConfig config) {
        // A null config falls back to the defaults, so config is never null in the other methods.
        this.config = config != null ? config : FeedParserConfig.defaultConfig();
    }

    /**
     * Creates parser with CF Struct configuration.
     *
     * @param config Configuration struct
     */
    public FeedDocumentParser(Struct config) {
        this(FeedParserConfig.fromStruct(config));
    }

    @Override
    @SuppressWarnings("unchecked")
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        // Only the closed flag is checked here; a close that lands after this check does not stop
        // a parse already running.
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }


        WireFeedInput input = new WireFeedInput();
        // Documents that declare a DOCTYPE are not accepted by the feed reader.
        input.setAllowDoctypes(false);
        WireFeed feed;

        // Each checked or argument failure is rethrown as an unchecked RuntimeException with its
        // own message key, keeping the original as the cause.
        try {
            XmlReader xmlReader = new XmlReader(inputStream);
            feed = input.build(xmlReader);
            // Stores the encoding detected by XmlReader on the feed so it can be reported in the
            // metadata below.
            feed.setEncoding(xmlReader.getEncoding());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(RAGException.getMessage("FEED_PARSE_ERROR", e.getMessage()), e);
        } catch (FeedException e) {
            throw new RuntimeException(RAGException.getMessage("FEED_SOURCE_ERROR", e.getMessage()), e);
        } catch (IOException e) {
            throw new RuntimeException(RAGException.getMessage("FEED_READ_FAILED", e.getMessage()), e);
        }

        // Extract channel/feed title and items
        String channelTitle;
        Array feedEntries;

        // Feed type strings starting with "rss" (for example "rss_2.0") are read as a Channel; any
        // other type is cast to an Atom Feed.
        String feedType = feed.getFeedType().toLowerCase();
        if (feedType.startsWith("rss")) {
            Channel channel = (Channel) feed;
            channelTitle = channel.getTitle();
            feedEntries = RSSParser.getItemsAsArray(channel);
        } else {
            Feed atomFeed = (Feed) feed;
            channelTitle = atomFeed.getTitle();
            feedEntries = AtomParser.getItemsAsArray(atomFeed);
        }

        // Build text from entries
        String text = extractFeedText(channelTitle, feedEntries);

        // Metadata
        metadata.put("feedType", feed.getFeedType());
        metadata.put("encoding", feed.getEncoding());
        // Counts every item in the feed, not just the blocks written after the maxEntries limit.
        metadata.put("totalEntries", feedEntries.size());
        // Measures the final text, including the "feed:" line and the "---" separators.
        metadata.put("textLength", text.length());

        return new CFDocument(text, metadata);
    }

    @SuppressWarnings("unchecked")
    private String extractFeedText(String channelTitle, Array feedEntries) {
        StringBuilder sb = new StringBuilder();

        if (channelTitle != null && !channelTitle.isBlank()) {
            sb.append("feed: ").append(channelTitle.trim()).append("\n");
        }

        // Zero or a negative value means no limit; with maxEntries 2 and five items, only two
        // blocks are written.
        int maxEntries = config.getMaxEntries();

        int count = 0;
        for (Object item : feedEntries) {
            if (maxEntries > 0 && count >= maxEntries) break;
            // Items that are not Structs are skipped and do not count toward the limit.
            if (item instanceof Struct itemStruct) {
                sb.append("---\n");
                for (Object entry : itemStruct.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                    appendValues(sb, e.getKey().toString(), e.getValue());
                }
                count++;
            }
        }

        return sb.toString();
    }

    /**
     * Recursively extracts values from a struct, array, or leaf value and strips HTML tags.
     * CF structs that represent Atom elements (e.g. {type: "text", value: "..."}) expose their
     * content via a "value" key, so we look for that first and fall back to recursing all entries.
     */
    @SuppressWarnings("unchecked")
    private void appendValues(StringBuilder sb, String key, Object value) {
        if (value instanceof Struct struct) {
            // CF struct representing a structured element - prefer the "value" key
            Object innerVal = struct.get("value");
            // When a "value" key is present, sibling keys such as "type" are dropped; {type:
            // "text", value: "<b>Hi</b>"} under key "title" gives "title: Hi".
            if (innerVal != null) {
                appendValues(sb, key, innerVal);
            } else {
                // No "value" key (e.g. image, enclosure) - recurse all entries
                for (Object entry : struct.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                    appendValues(sb, e.getKey().toString(), e.getValue());
                }
            }
        } else if (value instanceof List<?> list) {
            for (Object item : list) {
                appendValues(sb, key, item);
            }
        } else if (value != null) {
            // Leaf values are turned into strings with toString, and those that are empty after
            // stripping add no line.
            String text = stripHtml(value.toString()).trim();
            if (!text.isEmpty()) {
                sb.append(key).append(": ").append(text).append("\n");
            }
        }
    }

    private String stripHtml(String html) {
        // Tags are removed first and whitespace collapsed second: "<p>a</p>\n<p>b</p>" becomes "a
        // b", while "a<br>b" becomes "ab".
        return WHITESPACE_PATTERN.matcher(
                HTML_TAG_PATTERN.matcher(html).replaceAll("")
        ).replaceAll(" ").trim();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "feed";
    }

    @Override
    public Struct getConfiguration() {
        Struct configStruct = new Struct();
        configStruct.put("includeMetadata", config.isIncludeMetadata());
        configStruct.put("maxEntries", config.getMaxEntries());
        configStruct.put("formatAs", config.getFormatAs());
        configStruct.put("charset", config.getCharset());
        return configStruct;
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", "FeedDocumentParser");
        metadata.put("version", "2.0");
        metadata.put("features", "RSS 2.0, Atom 1.0, struct-based values-only text extraction");
        return metadata;
    }

    @Override
    public void close() {
        // Only sets the flag; calling it again has no further effect.
        closed.set(true);
    }
}
