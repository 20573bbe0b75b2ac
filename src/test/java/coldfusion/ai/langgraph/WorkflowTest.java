package coldfusion.ai.langgraph;

import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs one graph definition through the AIService. Each node appends its name to the shared list,
 * so the tests can assert which nodes ran and in what order.
 */
class WorkflowTest {
    private static AIService ai;

    @BeforeAll
    static void start() throws Exception {
        ai = Host.start();
    }

    /** classify -> (router) small|big -> finish; each node records itself in "path". */
    private static Struct definition(List<String> ran) {
        return struct(
                "nodes", struct(
                        "classify", function("classify", args -> {
                            ran.add("classify");
                            // Anything above 10 is "big"; 10 itself routes to "small". For
                            // example, 30 gives big and 4 gives small.
                            return struct("size", Cast._double(state(args).get("n")) > 10 ? "big" : "small");
                        }),
                        "small", function("small", args -> {
                            ran.add("small");
                            return struct("result", Cast._double(state(args).get("n")) * 2);
                        }),
                        "big", function("big", args -> {
                            ran.add("big");
                            return struct("result", Cast._double(state(args).get("n")) / 2);
                        }),
                        "finish", function("finish", args -> {
                            ran.add("finish");
                            // Cast._double makes result a double, so it prints as "15.0". A value
                            // later set with updateState prints as given, for example 99.
                            return struct("message", state(args).get("size") + ":" + state(args).get("result"));
                        })),
                "edges", array(
                        struct("from", "START", "to", "classify"),
                        struct("from", array("small", "big"), "to", "finish"),
                        struct("from", "finish", "to", "END")),
                "conditionalEdges", array(
                        struct("from", "classify",
                                "router", function("route", args -> state(args).get("size")),
                                "routes", struct("small", "small", "big", "big"))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state(Object[] args) {
        // Nodes and the router all receive the current state map as their first argument.
        return (Map<String, Object>) args[0];
    }

    @Test
    void workflowRunsTheNodesTheRouterChooses() throws Exception {
        List<String> ran = new ArrayList<>();
        // One compiled graph serves both runs, so the list must be cleared between them.
        Object workflow = ai.createWorkflowGraph(definition(ran));

        // n = 30 routes to big, and 30 / 2 = 15.0.
        Map<String, Object> result = ai.executeWorkflow(workflow, struct("n", 30));
        assertEquals(List.of("classify", "big", "finish"), ran);
        assertEquals("big:15.0", result.get("message"));
        assertEquals(true, result.get("complete"));

        ran.clear();
        // With these extra arguments the result also carries __executionPath, including the
        // __START__ and __END__ markers. 4 * 2 = 8.0.
        result = ai.executeWorkflow(workflow, struct("n", 4), 0, true);
        assertEquals(List.of("classify", "small", "finish"), ran);
        assertEquals("small:8.0", result.get("message"));
        assertEquals(List.of("__START__", "classify", "small", "finish", "__END__"), result.get("__executionPath"));
    }

    @Test
    void interruptedRunIsSavedChangedAndResumed() throws Exception {
        List<String> ran = new ArrayList<>();
        // interruptBefore stops the run before finish executes. Checkpointing keeps the paused
        // state under the threadId.
        LangGraphWorkflow workflow = (LangGraphWorkflow) ai.createWorkflowGraph(definition(ran),
                struct("checkpointEnabled", true, "interruptBefore", array("finish")));
        // nanoTime keeps this thread id distinct from those of other runs.
        Struct thread = struct("threadId", "wf-" + System.nanoTime());

        Map<String, Object> paused = workflow.execute(struct("n", 30), thread);
        assertEquals(List.of("classify", "big"), ran);
        assertEquals(true, paused.get("paused"));
        assertEquals("finish", paused.get("interruptNode"));
        // finish has not run, so no message exists yet.
        assertEquals(null, paused.get("message"));

        Map<String, Object> saved = workflow.getState(thread);
        assertEquals("finish", saved.get("next"));
        assertEquals(15.0, ((Map<?, ?>) saved.get("state")).get("result"));
        List<Map<String, Object>> history = workflow.getStateHistory(thread);
        // The first history entry is the paused checkpoint, whose next node is finish.
        assertEquals("finish", history.get(0).get("nextNode"));
        assertEquals(true, history.size() >= 3);

        // Replaces 15.0 with the integer 99 in the saved state. The resumed node sees this value.
        workflow.updateState(thread, struct("result", 99));
        assertEquals(99, ((Map<?, ?>) workflow.getState(thread).get("state")).get("result"));

        // Resuming runs only finish; classify and big are not repeated.
        Map<String, Object> done = workflow.resume(thread);
        assertEquals(List.of("classify", "big", "finish"), ran);
        assertEquals("big:99", done.get("message"));
        assertEquals(true, done.get("complete"));
        assertEquals(false, done.get("paused"));
    }

    @Test
    void badDefinitionsAndFailingFunctionsRaiseLangGraphExceptions() throws Exception {
        List<String> ran = new ArrayList<>();
        Struct unknownTarget = definition(ran);
        // "nowhere" is not a declared node, so creation fails with InvalidNode.
        unknownTarget.put("edges", array(struct("from", "START", "to", "classify"), struct("from", array("small", "nowhere"), "to", "finish")));
        assertThrows(LangGraphException.InvalidNode.class, () -> ai.createWorkflowGraph(unknownTarget));
        Struct noEntry = definition(ran);
        // Without an edge from START the graph has no entry and does not compile.
        noEntry.put("edges", array(struct("from", array("small", "big"), "to", "finish")));
        assertThrows(LangGraphException.CompilationError.class, () -> ai.createWorkflowGraph(noEntry));
        Struct notAFunction = definition(ran);
        ((Struct) notAFunction.get("nodes")).put("finish", "finish");
        assertThrows(LangGraphException.ValidationError.class, () -> ai.createWorkflowGraph(notAFunction));
        Struct unknownKey = definition(ran);
        // An unrecognised top-level key such as "entry" is rejected.
        unknownKey.put("entry", "classify");
        assertThrows(LangGraphException.ValidationError.class, () -> ai.createWorkflowGraph(unknownKey));

        Struct failing = definition(ran);
        ((Struct) failing.get("nodes")).put("big", function("big", args -> {
            throw new IllegalStateException("node failed");
        }));
        Object workflow = ai.createWorkflowGraph(failing);
        assertThrows(LangGraphException.ExecutionError.class, () -> ai.executeWorkflow(workflow, struct("n", 30)));
        Struct unroutable = definition(ran);
        ((Map<String, Object>) ((List<?>) unroutable.get("conditionalEdges")).get(0)).put("router", function("route", args -> "elsewhere"));
        Object lost = ai.createWorkflowGraph(unroutable);
        assertThrows(LangGraphException.ExecutionError.class, () -> ai.executeWorkflow(lost, struct("n", 30)));
        // State lookups need a threadId in the config struct.
        assertThrows(LangGraphException.ThreadIdRequired.class, () -> ((LangGraphWorkflow) lost).getState(struct()));
    }
}
