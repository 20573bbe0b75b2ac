package coldfusion.ai.inmemory;

import coldfusion.host.Cfml;
import coldfusion.host.Host;
import coldfusion.runtime.Array;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;
import coldfusion.vectorstore.common.exception.VectorStoreInvalidFilterException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The in-memory vector store a CFML page gets through the host's vector store service. */
class InMemoryVectorStoreTest {

    @BeforeAll
    static void start() throws Exception {
        Host.start();
    }

    /** A new store of type inmemory saved under an alias, as the administrator or a page configures one. */
    static InMemoryVectorStoreClient store() throws Exception {
        // A random alias gives each test a fresh store with no items left over from another.
        return (InMemoryVectorStoreClient) Cfml.inMemoryStore("inmem_" + UUID.randomUUID());
    }

    /** A CFML method call on the client: positional arguments through its invoke map. */
    static Object call(InMemoryVectorStoreClient client, String method, Object... args) throws Throwable {
        return client.invoke(method, args, null);
    }

    static Array search(InMemoryVectorStoreClient client, Struct query) throws Throwable {
        return (Array) call(client, "search", query);
    }

    static List<Object> ids(Array hits) {
        List<Object> ids = new ArrayList<>();
        for (Object hit : hits) {
            ids.add(((Struct) hit).get("id"));
        }
        return ids;
    }

    static Struct item(String id, String text, Array embedding, Struct metadata) {
        return struct("id", id, "text", text, "embedding", embedding, "metadata", metadata);
    }

    @Test
    void addSearchListCountAndDeleteThroughTheHost() throws Throwable {
        InMemoryVectorStoreClient client = store();
        assertInstanceOf(InMemoryConfiguration.class, call(client, "getConfiguration"));
        // add returns the item's id.
        assertEquals("k1", call(client, "add", item("k1", "north", array(1.0, 0.0, 0.0), struct("year", 2020, "tag", "a"))));
        Array added = (Array) call(client, "addAll", array(
                item("k2", "north-east", array(0.7, 0.7, 0.0), struct("year", 2022, "tag", "b")),
                item("k3", "east", array(0.0, 1.0, 0.0), struct("year", 2024, "tag", "a"))));
        assertEquals(List.of("k2", "k3"), added);

        // Scores are about 0.997, 0.887 and 0.55. k3 passes minScore 0.5, so topK 2 is what leaves
        // it out.
        Array hits = search(client, struct("embedding", array(1.0, 0.1, 0.0), "topK", 2, "minScore", 0.5));
        assertEquals(List.of("k1", "k2"), ids(hits));
        Struct best = (Struct) hits.get(0);
        assertEquals("north", best.get("text"));
        assertEquals(2020, ((Struct) best.get("metadata")).get("year"));
        // Keys in one filter all have to match: k1 has tag a but year 2020.
        assertEquals(List.of("k3"), ids(search(client, struct("embedding", array(1.0, 0.1, 0.0), "topK", 5,
                "filter", struct("tag", "a", "year", struct("$gt", 2021))))));

        call(client, "deleteAll", array("k1", "k2"));
        assertEquals(List.of("k3"), ids(search(client, struct("embedding", array(1.0, 0.1, 0.0)))));
        // emptied, the store takes the model's embeddings of texts
        call(client, "deleteCollection");
        call(client, "add", struct("id", "p", "text", "A penguin walks on the ice"));
        Array byText = search(client, struct("text", "Which bird lives on the ice?", "topK", 1));
        assertEquals("A penguin walks on the ice", ((Struct) byText.get(0)).get("text"));
        // topK above the item count returns only the items there are.
        assertEquals(1, search(client, struct("text", "anything", "topK", 100)).size());
        call(client, "delete", "p");
        assertEquals(0, search(client, struct("text", "anything", "topK", 100)).size());
    }

    @Test
    void rankingMinScoreFiltersAndOverwrite() throws Throwable {
        InMemoryVectorStoreClient client = store();
        call(client, "addAll", array(
                item("a", "a", array(1.0, 0.0), struct("n", 1, "color", "red")),
                item("b", "b", array(0.8, 0.6), struct("n", 2, "color", "blue")),
                item("c", "c", array(0.0, 1.0), struct("n", 3, "color", "red")),
                item("d", "d", array(-1.0, 0.0), struct("n", 4, "color", "green"))));
        Array query = array(1.0, 0.0);
        Array all = search(client, struct("embedding", query, "topK", 10));
        assertEquals(List.of("a", "b", "c", "d"), ids(all));
        // scores are cosine similarity mapped to 0..1
        assertEquals(1.0, (Double) ((Struct) all.get(0)).get("score"), 1e-6);
        assertEquals(0.5, (Double) ((Struct) all.get(2)).get("score"), 1e-6);
        // minScore 0.6 keeps a (1.0) and b (0.9).
        assertEquals(List.of("a", "b"), ids(search(client, struct("embedding", query, "topK", 10, "minScore", 0.6))));

        assertEquals(List.of("b", "c"), ids(search(client, struct("embedding", query, "topK", 10,
                "filter", struct("n", struct("$gte", 2, "$lt", 4))))));
        assertEquals(List.of("a", "d"), ids(search(client, struct("embedding", query, "topK", 10,
                "filter", struct("$or", array(struct("n", 1), struct("color", "green")))))));
        assertEquals(List.of("b", "d"), ids(search(client, struct("embedding", query, "topK", 10,
                "filter", struct("$not", struct("color", struct("$in", array("red"))))))));
        assertEquals(List.of("a", "c"), ids(search(client, struct("embedding", query, "topK", 10,
                "filter", struct("color", struct("$nin", array("blue", "green")))))));

        // an id added again replaces the earlier item
        call(client, "add", item("a", "a again", array(0.0, -1.0), struct("n", 9)));
        Array replaced = search(client, struct("embedding", query, "topK", 10));
        assertEquals(List.of("b", "c", "a", "d"), ids(replaced));
        assertEquals("a again", ((Struct) replaced.get(2)).get("text"));

        // Deletes by filter. The replaced a lost its color, so only c goes.
        call(client, "deleteAll", struct("color", "red"));
        assertEquals(List.of("b", "a", "d"), ids(search(client, struct("embedding", query, "topK", 10))));
    }

    @Test
    void wrongDimensionBadFilterAndUnknownCallsFail() throws Throwable {
        InMemoryVectorStoreClient client = store();
        // The first embedding fixes the store's dimension at 3.
        call(client, "add", item("x", "x", array(1.0, 0.0, 0.0), null));
        assertThrows(DimensionMismatchException.class, () -> call(client, "add", item("y", "y", array(1.0, 0.0), null)));
        assertThrows(DimensionMismatchException.class, () -> search(client, struct("embedding", array(1.0, 0.0))));
        // An unknown operator, an unknown logical key, an empty $and and an empty $in are each
        // refused.
        for (Struct filter : new Struct[]{struct("n", struct("$like", 1)), struct("$xor", array(struct("n", 1))),
                struct("$and", array()), struct("n", struct("$in", array()))}) {
            assertThrows(VectorStoreInvalidFilterException.class,
                    () -> search(client, struct("embedding", array(1.0, 0.0, 0.0), "filter", filter)), filter.toString());
        }
        // Calls the client does not answer, or that lack their arguments, fail as unsupported CFML
        // calls.
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "count"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "search"));
    }
}
