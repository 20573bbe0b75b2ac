package coldfusion.ai.document;

import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.host.Cfml;
import coldfusion.host.Host;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.call;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.onPage;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Document processing as a CFML page runs it, from the plug-in's start. */
class DocumentJobsTest {

    static final String ALLOWED_HOSTS = "ssrf.allowedHosts";
    static final String LONG_TEXT = "Rivers carry water to the sea. Mountains rise above the clouds. "
            + "Forests shelter many animals. Deserts are dry and hot during the day. "
            + "Oceans cover most of the planet. Glaciers move slowly down the valleys.";

    @TempDir
    static Path dir;
    static DocumentProcessingService dps;
    static String[] allowedHostsBefore;

    @BeforeAll
    static void start() throws Exception {
        dps = Host.start().createDocumentProcessingService();
        // Allows the local host so the URL load below can reach the page served by this process.
        // The previous value is restored after all tests.
        allowedHostsBefore = Cfml.settings(ALLOWED_HOSTS, "127.0.0.1");
    }

    @AfterAll
    static void restore() throws Exception {
        Cfml.settings(allowedHostsBefore);
    }

    @Test
    void loadsFileFolderAndUrlSyncAsyncAndLazily() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("j26/sub"));
        Files.writeString(folder.resolve("notes.txt"), "Plain notes");
        Files.writeString(folder.getParent().resolve("top.md"), "# Title\n\nMarkdown body");
        Files.writeString(folder.getParent().resolve("skip.txt"), "excluded");
        Host.page("/j26/feed.rss", () -> respond("application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>News</title><link>http://x</link><description>d</description><item><title>Headline</title>"
                + "<link>http://x/1</link><description>Served item</description></item></channel></rss>"));

        Array one = (Array) call(dps, "load", folder.resolve("notes.txt").toString());
        assertEquals("Plain notes", text(one, 0));
        assertEquals("notes.txt", meta(one, 0).get("fileName"));

        // skip.txt is excluded by pattern. The markdown heading marker is removed from the loaded
        // text.
        Array tree = (Array) call(dps, "load", struct("path", folder.getParent().toString(), "recursive", true,
                "includePatterns", array("*.txt", "*.md"), "excludePatterns", array("skip.*"), "parallel", true, "maxThreads", 2));
        assertEquals(new TreeSet<>(List.of("Title\n\nMarkdown body", "Plain notes")), texts(tree));
        // Non-recursive loading does not descend into "sub", so notes.txt is absent.
        Array flat = dps.load(struct("path", folder.getParent().toString(), "recursive", false, "excludePatterns", array("skip.*")));
        assertEquals(List.of("Title\n\nMarkdown body"), new ArrayList<>(texts(flat)));

        Array fromUrl = (Array) call(dps, "load", struct("sourceType", "url", "path", Host.httpBaseUrl() + "/j26/feed.rss"));
        assertTrue(text(fromUrl, 0).contains("description: Served item"), text(fromUrl, 0));
        assertEquals("rss_2.0", meta(fromUrl, 0).get("feedType"));

        Future async = (Future) call(dps, "loadAsync", struct("path", folder.resolve("notes.txt").toString()));
        assertEquals("Plain notes", text((Array) async.get(), 0));

        // Without exclude patterns the lazy load also yields skip.txt.
        TreeSet<String> lazyTexts = new TreeSet<>(lazyTexts(dps, struct("path", folder.getParent().toString(), "recursive", true)));
        assertEquals(new TreeSet<>(List.of("Title\n\nMarkdown body", "Plain notes", "excluded")), lazyTexts);
    }

    @Test
    void splitsDocumentsHonouringSizeAndOverlap() throws Exception {
        Array docs = array(struct("text", LONG_TEXT, "metadata", struct("topic", "nature")));
        // No segment may exceed 100 characters, and the document's metadata must be copied onto
        // every segment.
        Array segments = (Array) call(dps, "split", docs, struct("splitterType", "recursive", "chunkSize", 100, "chunkOverlap", 40));
        assertTrue(segments.size() > 2);
        for (int i = 0; i < segments.size(); i++) {
            assertTrue(text(segments, i).length() <= 100, text(segments, i));
            assertEquals("nature", meta(segments, i).get("topic"));
        }
        // the overlap repeats the last sentence that fits into it
        String first = text(segments, 0);
        // Text after the last ". " in the first segment; it must start the next segment and fit
        // within the 40-character overlap.
        String lastSentence = first.substring(first.lastIndexOf(". ") + 2);
        assertTrue(lastSentence.length() <= 40 && text(segments, 1).startsWith(lastSentence), first + " | " + text(segments, 1));
        // With default settings this text of about 200 characters stays one segment.
        assertEquals(1, ((Array) call(dps, "split", docs)).size());
    }

    @Test
    void transformsDocumentsAndSegmentsWithCfmlFunctions() throws Exception {
        UDFMethod upper = function("upper", args -> {
            Struct doc = (Struct) args[0];
            doc.put("text", ((String) doc.get("text")).toUpperCase());
            ((Struct) doc.get("metadata")).put("transformed", "doc");
            return doc;
        }, "document");
        // Segment transformers receive the document first and the segment second.
        UDFMethod tag = function("tag", args -> {
            Struct segment = (Struct) args[1];
            segment.put("text", "[" + segment.get("text") + "]");
            ((Struct) segment.get("metadata")).put("transformed", "segment");
            return segment;
        }, "document", "segment");
        Array docs = array(struct("text", "quiet river", "metadata", struct("id", 1)));
        onPage(() -> {
            Array sync = (Array) call(dps, "transform", docs, upper);
            Array async = (Array) ((Future) call(dps, "transformAsync", docs, upper)).get();
            for (Array result : List.of(sync, async)) {
                assertEquals("QUIET RIVER", text(result, 0));
                assertEquals("doc", meta(result, 0).get("transformed"));
                assertEquals(1, meta(result, 0).get("id"));
            }
            Array segments = array(struct("text", "a segment", "metadata", struct("index", 0)));
            Array segSync = (Array) call(dps, "transformSegments", segments, tag);
            Array segAsync = (Array) ((Future) call(dps, "transformSegmentsAsync", segments, tag)).get();
            for (Array result : List.of(segSync, segAsync)) {
                assertEquals("[a segment]", text(result, 0));
                assertEquals("segment", meta(result, 0).get("transformed"));
            }
            return null;
        });
    }

    @Test
    void ingestsSegmentsThatASearchThenFinds() throws Exception {
        String alias = "j29store";
        VectorStoreClient store = Cfml.inMemoryStore(alias);
        Array segments = array(
                struct("text", "Penguins live in Antarctica", "metadata", struct("kind", "bird")),
                struct("text", "Camels cross the desert", "metadata", struct("kind", "mammal")));
        onPage(() -> {
            // batchSize 1 sends the two segments in two batches, and both must succeed.
            Struct stats = (Struct) call(dps, "ingest", segments, store, struct("batchSize", 1));
            assertEquals(2, stats.get("successfulSegments"), stats.toString());
            Future async = (Future) call(dps, "ingestAsync", array(struct("text", "Whales sing in the ocean")), alias);
            assertEquals(1, ((Struct) async.get()).get("successfulSegments"));
            Struct config = Cfml.inMemoryStore();
            assertEquals(1, ((Struct) call(dps, "ingest", array(struct("text", "Owls hunt at night")), config)).get("successfulSegments"));
            return null;
        });
        Array hits = store.search(struct("text", "Which animal crosses the desert?", "topK", 1));
        assertEquals("Camels cross the desert", ((Struct) hits.get(0)).get("text"));
        assertEquals("mammal", ((Struct) ((Struct) hits.get(0)).get("metadata")).get("kind"));
        assertEquals(3, store.search(struct("text", "animals", "topK", 10)).size());
    }

    @Test
    void customCfcParserHandlesItsExtensionUntilUnregistered() throws Exception {
        // The component's parse reads the file at "location" from the source struct and
        // upper-cases it.
        Host.registerComponent("docparsers.Shout", new TemplateProxy("docparsers.Shout", null, function("parse", args -> {
            String location = (String) ((Struct) args[0]).get("location");
            return struct("text", Files.readString(Path.of(location)).toUpperCase(), "metadata", struct("parser", "shout"));
        }, "source", "metadata")));
        Path file = Files.writeString(dir.resolve("j30.shout"), "custom words");
        onPage(() -> {
            TemplateProxy cfc = (TemplateProxy) ComponentProxyFactory.getProxy("docparsers.Shout",
                    FusionContext.getCurrent().pageContext, null, null);
            call(dps, "registerCustomParser", "shout", struct("name", "Shout", "extensions", array("shout"),
                    "parseFunction", cfc.getMethod("parse")));
            try {
                Array docs = (Array) call(dps, "load", file.toString());
                assertEquals("CUSTOM WORDS", text(docs, 0));
                assertEquals("shout", meta(docs, 0).get("parser"));
                // fileName is added by the loader even though the custom parser's metadata lacks
                // it.
                assertEquals("j30.shout", meta(docs, 0).get("fileName"));
            } finally {
                // Unregistered in finally, so a failed assertion does not leave the parser
                // registered.
                call(dps, "unRegisterCustomParser", "shout");
            }
            // Without a parser for the extension, load refuses and names the extension in the
            // message.
            Exception refused = assertThrows(Exception.class, () -> dps.load(file.toString()));
            assertTrue(refused.getMessage().contains("shout"), refused.getMessage());
            return null;
        });
    }

    @Test
    void batchedPipelineStoresTheSameSegmentsAsTheUnbatchedOne() throws Exception {
        Path source = Files.createDirectories(dir.resolve("j31"));
        Files.writeString(source.resolve("a.txt"), LONG_TEXT);
        Files.writeString(source.resolve("b.txt"), LONG_TEXT.replace("Rivers", "Streams"));
        Files.writeString(source.resolve("c.md"), "# Notes\n\n" + LONG_TEXT.replace("sea", "lake"));
        UDFMethod mark = function("mark", args -> {
            Struct segment = (Struct) args[1];
            ((Struct) segment.get("metadata")).put("marked", "yes");
            return segment;
        }, "document", "segment");
        onPage(() -> {
            List<String> stored = new ArrayList<>();
            // null runs the unbatched pipeline and 2 the batched one. Both must store the same
            // segments.
            for (Object batchSize : new Object[]{null, 2}) {
                VectorStoreClient store = ServiceFactory.getVectorStoreService(false)
                        .getVectorStoreClient(Cfml.inMemoryStore());
                Struct config = struct("source", source.toString(), "vectorStoreIngestor", struct("vectorStore", store),
                        "documentSplitter", struct("splitterType", "sentence", "chunkSize", 120, "chunkOverlap", 0),
                        "textSegmentTransformer", mark);
                if (batchSize != null) {
                    config.put("batchSize", batchSize);
                }
                Struct result = RAGPipelineBuilder.performIngestion(config);
                assertEquals(0, ((Number) result.get("segmentsFailed")).intValue(), result.toString());
                // Only the batched pipeline reports documentsSkipped.
                assertEquals(batchSize != null, result.containsKey("documentsSkipped"), "batch pipeline result");
                TreeSet<String> segments = new TreeSet<>();
                // topK 100 is larger than the segment count, so every stored segment is returned.
                // The TreeSet makes the comparison ignore order.
                for (Object hit : store.search(struct("text", "nature", "topK", 100))) {
                    Struct metadata = (Struct) ((Struct) hit).get("metadata");
                    assertEquals("yes", metadata.get("marked"), hit.toString());
                    segments.add(metadata.get("fileName") + ": " + ((Struct) hit).get("text"));
                }
                stored.add(segments.toString());
            }
            // The markdown heading is stored without its "#" marker.
            assertTrue(stored.get(0).contains("c.md: Notes"), stored.get(0));
            assertEquals(stored.get(0), stored.get(1));
            return null;
        });
    }

    // ---- what a CFML page does

    static void respond(String contentType, String content) {
        HttpServletResponse response = (HttpServletResponse) FusionContext.getCurrent().pageContext.getResponse();
        response.setContentType(contentType);
        try {
            response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String text(Array docs, int i) {
        return (String) ((Struct) docs.get(i)).get("text");
    }

    static Struct meta(Array docs, int i) {
        return (Struct) ((Struct) docs.get(i)).get("metadata");
    }

    /** The texts of the documents that lazyLoad(config) yields, in their order. */
    static List<String> lazyTexts(DocumentProcessingService dps, Struct config) throws Exception {
        List<String> texts = new ArrayList<>();
        // lazyLoad's result is only iterated, and its texts are collected in the order it yields
        // them.
        for (Object doc : (Iterable<?>) call(dps, "lazyLoad", config)) {
            texts.add((String) ((Struct) doc).get("text"));
        }
        return texts;
    }

    static TreeSet<String> texts(Array docs) {
        TreeSet<String> texts = new TreeSet<>();
        for (Object d : docs) {
            texts.add((String) ((Struct) d).get("text"));
        }
        return texts;
    }
}
