package coldfusion.ai;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.host.Cfml;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceRuntimeException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmbeddingModelJobsTest {
    /**
     * Static and started once, so saved embedding configurations persist between tests. Tests
     * therefore remove or check aliases before adding them.
     */
    private static AIService ai;

    @BeforeAll
    static void start() throws Exception {
        ai = Host.start();
    }

    @Test
    void embeddingModelGivesVectorsFromTheStandIn() throws Exception {
        EmbeddingModel model = (EmbeddingModel) ai.createEmbeddingModel(Cfml.embeddingModel());
        Struct first = model.embed("The cat sat on the mat");
        Struct second = model.embed("Quarterly revenue grew by ten percent");
        // The dimension reported in the result equals the length of the vector.
        assertEquals(384, first.get("dimension"));
        assertEquals(384, ((Array) second.get("embeddings")).size());
        assertNotEquals(first.get("embeddings"), second.get("embeddings"));
        assertThrows(IllegalArgumentException.class, () -> ai.createEmbeddingModel(struct("provider", "acme")));
    }

    @Test
    void namedEmbeddingConfigsAreKeptWithTheirKeyEncrypted() throws Exception {
        if (Arrays.asList(ai.getAllEmbeddingModelAliases()).contains("docs")) {
            ai.deleteEmbeddingModelConfig("docs");
        }
        ai.addEmbeddingModelConfig("docs", Cfml.embeddingModel());
        String xml = Files.readString(CFService.getFile("neo-ai.xml").toPath());
        // The file holds the alias but never the plain API key. The getters below return it
        // decrypted.
        assertTrue(xml.contains("docs") && !xml.contains("test-key"), xml);
        assertEquals("test-key", ai.getEmbeddingModelConfig("docs").get("apiKey"));
        assertTrue(Arrays.asList(ai.getAllEmbeddingModelAliases()).contains("docs"));
        Struct listed = ai.getAllEmbeddingModelConfigs().stream().filter(c -> "docs".equals(c.get("alias"))).findFirst().orElseThrow();
        assertEquals("test-key", listed.get("apiKey"));

        Struct changed = Cfml.embeddingModel();
        changed.put("modelName", "text-embedding-3-large");
        ai.modifyEmbeddingModelConfig("docs", changed);
        assertEquals("text-embedding-3-large", ai.getEmbeddingModelConfig("docs").get("modelName"));
        // Modifying other fields leaves the stored key intact.
        assertEquals("test-key", ai.getEmbeddingModelConfig("docs").get("apiKey"));

        ai.deleteEmbeddingModelConfig("docs");
        assertFalse(Arrays.asList(ai.getAllEmbeddingModelAliases()).contains("docs"));
    }

    @Test
    void refusesBadAliasesAndConfigs() throws Exception {
        if (!Arrays.asList(ai.getAllEmbeddingModelAliases()).contains("kept")) {
            ai.addEmbeddingModelConfig("kept", struct("provider", "all_minilm"));
        }
        // Each call must throw ServiceRuntimeException, and the messages are checked in this
        // order. A blank alias counts as empty, and an alias starting with a digit is invalid.
        List<Runnable> refused = List.of(
                () -> ai.addEmbeddingModelConfig("kept", struct("provider", "all_minilm")),
                () -> ai.addEmbeddingModelConfig("1bad", struct("provider", "all_minilm")),
                () -> ai.addEmbeddingModelConfig(" ", struct("provider", "all_minilm")),
                () -> ai.addEmbeddingModelConfig("fresh", null),
                () -> ai.modifyEmbeddingModelConfig("kept", struct("provider", "all_minilm", "alias", "other")),
                () -> ai.modifyEmbeddingModelConfig("absent", struct("provider", "all_minilm")),
                () -> ai.getEmbeddingModelConfig("absent"),
                () -> ai.deleteEmbeddingModelConfig("absent"));
        List<String> messages = refused.stream().map(r -> assertThrows(ServiceRuntimeException.class, r::run).getMessage()).toList();
        assertEquals(List.of("A configuration with the alias \"kept\" already exists.",
                "The alias is invalid: it must start with a letter and contain only letters, digits, underscores and hyphens.",
                "The alias cannot be empty.", "The configuration cannot be null.",
                "The alias of a configuration cannot be modified.", "No configuration with the alias \"absent\" exists.",
                "No configuration with the alias \"absent\" exists.", "No configuration with the alias \"absent\" exists."), messages);
        // A config with only the openai provider is refused, and the failed add leaves no alias
        // behind.
        assertThrows(IllegalArgumentException.class, () -> ai.addEmbeddingModelConfig("fresh", struct("provider", "openai")));
        assertFalse(Arrays.asList(ai.getAllEmbeddingModelAliases()).contains("fresh"));
    }
}
