package coldfusion.ai.simplerag;

import coldfusion.ai.rag.exception.SimpleRAGBuildException;
import coldfusion.ai.rag.exception.SimpleRAGIngestionException;
import coldfusion.host.Cfml;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.osgi.services.SimpleRAGService;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.call;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.onPage;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Simple RAG over a folder of text files, as a CFML page runs it, from the plug-in's start. */
class SimpleRagJobsTest {

    static final String FALCON = "Project Falcon launches its rocket from pad 39 every spring.";
    static final String BANANAS = "Bananas are yellow fruit grown in tropical countries.";
    static final String OWLS = "Owls hunt small mice at night in the forest.";
    static final String QUESTION = "From which pad does project Falcon launch its rocket?";

    /**
     * Static, so all tests share one folder and the three files written once in start().
     */
    @TempDir
    static Path folder;
    static AIService ai;

    @BeforeAll
    static void start() throws Exception {
        ai = Host.start();
        Files.writeString(folder.resolve("falcon.txt"), FALCON);
        Files.writeString(folder.resolve("bananas.txt"), BANANAS);
        Files.writeString(folder.resolve("owls.txt"), OWLS);
    }

    /**
     * Every stored segment's text, or one metadata field of each, sorted and without duplicates. A
     * missing field is stored as "null".
     */
    static TreeSet<String> stored(VectorStoreClient store, String field) {
        TreeSet<String> values = new TreeSet<>();
        // The query text does not matter; topK 100 is well above the three segments stored, so all
        // of them come back.
        for (Object hit : store.search(struct("text", "anything", "topK", 100))) {
            Struct h = (Struct) hit;
            values.add(String.valueOf("text".equals(field) ? h.get("text") : ((Struct) h.get("metadata")).get(field)));
        }
        return values;
    }

    static String message(Object answer) {
        return String.valueOf(((Struct) answer).get("message"));
    }

    static int earlierTurns(Object answer) {
        String text = message(answer);
        // The number after the last "earlier user turns: " marker; 20 is that marker's length, so
        // "...earlier user turns: 3" gives 3. Without the marker, lastIndexOf is -1 and parseInt
        // fails on the text it is given.
        return Integer.parseInt(text.substring(text.lastIndexOf("earlier user turns: ") + 20));
    }

    @Test
    void buildsAndIngestsIntoEachKindOfVectorStore() throws Exception {
        VectorStoreClient object = Cfml.inMemoryStore("simplerag_object");
        // Only registers the alias with the host; byAlias below resolves it by name.
        Cfml.inMemoryStore("simplerag_alias");
        UDFMethod mark = function("mark", args -> {
            // The segment is the second declared parameter. Returning it keeps it in the
            // ingestion, now with the added metadata.
            Struct segment = (Struct) args[1];
            ((Struct) segment.get("metadata")).put("marked", "yes");
            return segment;
        }, "document", "segment");
        onPage(() -> {
            // alias configured with the host, ingested synchronously
            SimpleRAGService byAlias = ai.createSimpleRagService(folder.toString(), Cfml.chatModel(), struct("vectorStore", "simplerag_alias", "minScore", 0.5));
            Struct sync = (Struct) call(byAlias, "ingest");
            assertEquals("completed", sync.get("status"), sync.toString());
            // One segment per file.
            assertEquals(3, ((Number) sync.get("segmentsIngested")).intValue());
            assertTrue(message(call(byAlias, "ask", QUESTION)).contains(FALCON));

            // object, batched with the segment transformer
            SimpleRAGService byObject = ai.createSimpleRagService(folder.toString(), ai.createChatModel(Cfml.chatModel()),
                    struct("vectorStore", object, "batchSize", 2, "segmentTransformer", mark));
            Struct batched = (Struct) call(byObject, "ingest");
            assertEquals(3, ((Number) batched.get("segmentsIngested")).intValue(), batched.toString());
            assertEquals(new TreeSet<>(List.of(FALCON, BANANAS, OWLS)), stored(object, "text"));
            // A single "yes" shows that every stored segment went through mark, across both
            // batches of at most two.
            assertEquals(new TreeSet<>(List.of("yes")), stored(object, "marked"));

            // Struct configuration, ingested asynchronously
            SimpleRAGService byStruct = ai.createSimpleRagService(folder.toString(), Cfml.chatModel(),
                    struct("vectorStore", Cfml.inMemoryStore(), "minScore", 0.5));
            // get() blocks until ingestion ends, so the ask below finds the segments.
            Struct async = (Struct) ((Future) call(byStruct, "ingestAsync")).get();
            assertEquals(3, ((Number) async.get("segmentsIngested")).intValue(), async.toString());
            assertTrue(message(call(byStruct, "ask", QUESTION)).contains(FALCON));

            // default in-memory store with the in-process embedding model, built again before ingesting
            SimpleRAGService byDefault = ai.createSimpleRagService(folder.toString(), Cfml.chatModel(), struct("minScore", 0.5));
            // build returns the service itself, and building before ingest is accepted.
            assertEquals(byDefault, call(byDefault, "build"));
            assertEquals(3, ((Number) ((Struct) call(byDefault, "ingest")).get("segmentsIngested")).intValue());
            assertTrue(message(call(byDefault, "ask", QUESTION)).contains(FALCON));
            assertEquals("in-memory (default)", byDefault.getConfiguration().get("vectorStoreName"));
            // without perUser the chat memory is shared: a userId does not separate it
            int before = earlierTurns(call(byDefault, "chat", "Where do owls hunt?", "alice"));
            assertEquals(before + 1, earlierTurns(call(byDefault, "chat", "And when?", "bob")));
            return null;
        });
    }

    @Test
    void askAnswersFromMatchingSegmentsAndChatKeepsPerUserHistory() throws Exception {
        onPage(() -> {
            SimpleRAGService rag = ai.createSimpleRagService(folder.toString(), Cfml.chatModel(), struct("maxResults", 1,
                    "minScore", 0.5, "chatMemory", struct("perUser", true, "maxMessages", 10)));
            call(rag, "ingest");
            Struct answer = (Struct) call(rag, "ask", QUESTION);
            String text = message(answer);
            // With maxResults 1, only the Falcon segment reaches the prompt, which the reply
            // contains along with the question.
            assertTrue(text.contains(QUESTION) && text.contains(FALCON) && !text.contains(BANANAS), text);
            assertTrue(text.contains("system: You are a helpful AI assistant with access to specific documents"), text);
            Struct source = (Struct) ((Array) ((Struct) answer.get("metadata")).get("sources")).get(0);
            assertEquals(FALCON, source.get("text"));
            assertEquals("falcon.txt", ((Map<?, ?>) source.get("metadata")).get("fileName"));

            String first = message(call(rag, "chat", "Where do owls hunt?", "alice"));
            assertTrue(first.contains(OWLS) && first.endsWith("earlier user turns: 0"), first);
            assertTrue(message(call(rag, "chat", "And when?", "alice")).endsWith("earlier user turns: 1"));
            assertTrue(message(call(rag, "chat", "Where do owls hunt?", "bob")).endsWith("earlier user turns: 0"));

            Struct stats = (Struct) call(rag, "getStatistics");
            // ask and chat are counted apart, and lastUserId comes from the latest chat.
            assertEquals(1, stats.get("askQueryCount"));
            assertEquals(3, stats.get("chatQueryCount"));
            assertEquals("bob", stats.get("lastUserId"));
            assertEquals(3L, ((Number) stats.get("documentsLoaded")).longValue());
            Struct config = (Struct) call(rag, "getConfiguration");
            assertEquals(folder.toString(), ((Struct) config.get("documentLoader")).get("path"));
            assertEquals(1, ((Struct) config.get("retrieval")).get("maxResults"));
            assertEquals(true, config.get("chatMemoryPerUser"));
            assertEquals("directory", config.get("sourceType"));

            // a metadata filter limits the segments asked from to those it matches
            SimpleRAGService bananasOnly = ai.createSimpleRagService(folder.toString(), Cfml.chatModel(),
                    struct("minScore", 0.0, "metadataFilter", struct("fileName", "bananas.txt")));
            call(bananasOnly, "ingest");
            String filtered = message(call(bananasOnly, "ask", QUESTION));
            assertTrue(filtered.contains(BANANAS) && !filtered.contains(FALCON) && !filtered.contains(OWLS), filtered);

            for (String method : new String[]{"ask", "chat"}) {
                // A message of only whitespace counts as empty for both methods.
                IllegalArgumentException empty = assertThrows(IllegalArgumentException.class, () -> call(rag, method, " "));
                assertEquals("The message cannot be empty.", empty.getMessage());
            }
            return null;
        });
    }

    @Test
    void askWithDefaultOptionsRetrievesByTheQuestionItself() throws Exception {
        onPage(() -> {
            // Null options fall back to the defaults for every setting.
            SimpleRAGService rag = ai.createSimpleRagService(folder.toString(), Cfml.chatModel(), null);
            call(rag, "ingest");
            Struct answer = (Struct) call(rag, "ask", QUESTION);
            assertTrue(message(answer).contains(FALCON), message(answer));
            Struct source = (Struct) ((Array) ((Struct) answer.get("metadata")).get("sources")).get(0);
            assertEquals("falcon.txt", ((Map<?, ?>) source.get("metadata")).get("fileName"));
            return null;
        });
    }

    @Test
    void optionsAreValidatedAndAFailedIngestionIsReported() throws Exception {
        String path = folder.toString();
        Struct model = Cfml.chatModel();
        // Each row holds options and the start of the message they must raise. For example,
        // chunkSize 200 allows an overlap of at most 200/2 = 100, so 150 is refused.
        Object[][] refused = {
                {struct("chunkSize", 50), "chunkSize must be between 100 and 10000."},
                {struct("chunkSize", 200, "chunkOverlap", 150), "chunkOverlap (150) cannot exceed chunkSize/2 (100)"},
                {struct("minScore", 2), "minScore must be between 0.0 and 1.0."},
                {struct("maxResults", 0), "maxResults must be between 1 and 100."},
                {struct("splitterType", "words"), "Invalid splitterType: words."},
                {struct("regexPattern", "\\n"), "regexPattern can only be used with splitterType='regex'"},
                {struct("splitterType", "regex"), "regexPattern is required when splitterType is 'regex'"},
                {struct("segmentTransformer", "upper"), "segmentTransformer must be a function."},
                {struct("chatMemory", struct("type", "summary")), "chatMemory.type must be"},
                {struct("metadataFilter", struct("$or", array(struct("a", 1)))), "$or requires at least 2 conditions"}};
        for (Object[] c : refused) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> ai.createSimpleRagService(path, model, (Struct) c[0]));
            assertTrue(e.getMessage().startsWith((String) c[1]), e.getMessage());
        }
        SimpleRAGBuildException alias = assertThrows(SimpleRAGBuildException.class,
                () -> ai.createSimpleRagService(path, model, struct("vectorStore", "simplerag_missing")));
        assertTrue(alias.getMessage().contains("Failed to resolve vector store alias 'simplerag_missing'"), alias.getMessage());
        // A blank path and a null model are refused when the service is created.
        assertThrows(SimpleRAGBuildException.class, () -> ai.createSimpleRagService(" ", model, null));
        assertThrows(SimpleRAGBuildException.class, () -> ai.createSimpleRagService(path, null, null));

        // A folder that does not exist is accepted at creation and fails only at ingest, which
        // also sets the status to "failed".
        SimpleRAGService missing = ai.createSimpleRagService(folder.resolve("missing").toString(), model, null);
        SimpleRAGIngestionException failed = assertThrows(SimpleRAGIngestionException.class, missing::ingest);
        assertTrue(failed.getMessage().contains("does not exist"), failed.getMessage());
        assertEquals("failed", missing.getStatistics().get("status"));
    }
}
