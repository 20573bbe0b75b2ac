package coldfusion.ai.document;

import coldfusion.host.Host;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static coldfusion.ai.document.DocumentJobsTest.meta;
import static coldfusion.ai.document.DocumentJobsTest.text;
import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.call;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The seven splitters keep to their unit and size; out-of-range settings are refused. */
class DocumentSplittersTest {

    static final String LINE = "This line holds a few words for splitting.";
    static final String PARAGRAPH = LINE + " " + LINE.replace("holds", "has");
    static final String TEXT = LINE + "\n" + LINE.replace("few", "dozen") + "\n\n" + PARAGRAPH + "\n\n" + LINE;

    static DocumentProcessingService dps;

    @BeforeAll
    static void start() throws Exception {
        dps = Host.start().createDocumentProcessingService();
    }

    static List<String> split(String text, Object... options) throws Exception {
        Array segments = (Array) call(dps, "split", array(struct("text", text, "metadata", struct("id", "seven"))), struct(options));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            assertEquals("seven", meta(segments, i).get("id"));
            texts.add(text(segments, i));
        }
        return texts;
    }

    static void assertUnits(String splitterType, Predicate<String> wholeUnit) throws Exception {
        List<String> segments = split(TEXT, "splitterType", splitterType, "chunkSize", 100, "chunkOverlap", 0);
        assertTrue(segments.size() > 1, splitterType + ": " + segments);
        for (String segment : segments) {
            assertTrue(segment.length() <= 100 && wholeUnit.test(segment), splitterType + ": " + segments);
        }
        assertEquals(TEXT.replaceAll("\\s", ""), String.join("", segments).replaceAll("\\s", ""), splitterType);
    }

    @Test
    void eachSplitterCutsAtItsOwnUnitWithinTheChunkSize() throws Exception {
        List<String> lines = Arrays.asList(TEXT.split("\n"));
        assertUnits("line", s -> Arrays.stream(s.split("\n")).allMatch(lines::contains));
        List<String> paragraphs = Arrays.asList(TEXT.split("\n\n"));
        assertUnits("paragraph", s -> Arrays.stream(s.split("\n\n")).allMatch(paragraphs::contains));
        assertUnits("sentence", s -> s.endsWith("."));
        List<String> words = Arrays.asList(TEXT.split("\\s+"));
        assertUnits("word", s -> Arrays.stream(s.split(" ")).allMatch(words::contains));
        assertUnits("recursive", s -> true);
        assertUnits("character", s -> true);

        String deltas = "delta ".repeat(15).trim();
        assertEquals(List.of("alpha beta gamma", deltas + " epsilon"), split("alpha; beta; gamma; " + deltas + "; epsilon",
                "splitterType", "regex", "regexPattern", "\\s*;\\s*", "chunkSize", 100, "chunkOverlap", 0));
        assertEquals(List.of("alpha; beta; gamma", deltas + "; epsilon"), split("alpha; beta; gamma; " + deltas + "; epsilon",
                "splitterType", "recursive", "separators", array("; ", ""), "chunkSize", 100, "chunkOverlap", 0));
    }

    @Test
    void sizesOverlapsAndSplitterSettingsOutOfRangeAreRefused() {
        assertRefused("Chunk size must be between 100 and 10000, got: 50", "chunkSize", 50);
        assertRefused("Chunk overlap (100) must be less than chunk size (100)", "chunkSize", 100, "chunkOverlap", 100);
        assertRefused("chunkOverlap", "chunkOverlap", -1);
        assertRefused("splitterType", "splitterType", "token");
        assertRefused("regexPattern is required for regex splitter type", "splitterType", "regex");
        assertRefused("regexPattern can only be used with splitterType='regex'", "splitterType", "word", "regexPattern", "x");
        assertRefused("separators can only be used with splitterType='recursive'", "splitterType", "line", "separators", array("\n"));
        Exception none = assertThrows(Exception.class, () -> call(dps, "split", new Array(), new Struct()));
        assertTrue(none.getMessage().toLowerCase().contains("document"), none.getMessage());
    }

    static void assertRefused(String expected, Object... options) {
        Exception e = assertThrows(Exception.class, () -> split(TEXT, options));
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }
}
