/*
 * Exposes an in-memory vector store to CFML code by dispatching method names to the operations
 * inherited from BaseVectorStoreClient. createClient supplies the backing store, and each call
 * builds a new InMemoryVectorStore. invoke looks the name up in a static map that is filled once
 * at class load. Each map entry casts the client and hands the raw argument array to an invokeX
 * helper. That helper checks the argument count, converts arguments with Cast, and calls the base
 * method. Unknown names and wrong counts raise UnsupportedBaseTypeException.
 */
package coldfusion.ai.inmemory;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.InvokeMethodInvocationMap;
import coldfusion.runtime.MethodInvoker;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import jakarta.servlet.jsp.PageContext;

/**
 * InMemoryVectorStoreClient using LangChain4j's InMemoryEmbeddingStore.
 *
 * No persistence, no external dependencies.
 */
@GenerateCFInvoke(includeInherited=true, sourceRoots = "../../../../vectorstore-common/src/main/java")
public class InMemoryVectorStoreClient extends BaseVectorStoreClient implements Invokable {

    public InMemoryVectorStoreClient(VectorStoreConfiguration configuration) {
        super(CFLogs.SERVER_LOG, configuration);
        logger.info("InMemoryVectorStoreClient initialized with LangChain4j InMemoryEmbeddingStore");
    }

    /**
     * Factory method to create the client-specific implementation.
     */
    @Override
    protected EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration) {
        // A new store starts with no dimension fixed, so its first added embedding decides the
        // size it accepts.
        return new InMemoryVectorStore<>();
    }

    // Maps CFML method names to their dispatchers
    private static InvokeMethodInvocationMap<InMemoryVectorStoreClient> __invokeMethodInvocationMap = new InvokeMethodInvocationMap();

    static {
        // Keys are the exact names CFML callers use. A base-class method missing from this map is
        // rejected by invoke even though it exists in Java.
        __invokeMethodInvocationMap.put("getConfiguration",
                (client, args) -> invokeGetConfiguration((InMemoryVectorStoreClient) client, args));
        __invokeMethodInvocationMap.put("add",
                (client, args) -> invokeAdd((InMemoryVectorStoreClient) client, args));
        __invokeMethodInvocationMap.put("addAll",
                (client, args) -> invokeAddAll((InMemoryVectorStoreClient) client, args));
        __invokeMethodInvocationMap.put("delete",
                (client, args) -> invokeDelete((InMemoryVectorStoreClient) client, args));
        __invokeMethodInvocationMap.put("deleteAll",
                (client, args) -> invokeDeleteAll((InMemoryVectorStoreClient) client, args));
        __invokeMethodInvocationMap.put("search",
                (client, args) -> invokeSearch((InMemoryVectorStoreClient) client, args));
        __invokeMethodInvocationMap.put("deleteCollection",
                (client, args) -> invokeDeleteCollection((InMemoryVectorStoreClient) client, args));
    }

    @Override
    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        MethodInvoker<InMemoryVectorStoreClient> methodInvoker = __invokeMethodInvocationMap.get(methodName);
        // An unmapped name fails here, before any logging or timing.
        if (methodInvoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        } else {
            logger.debug("inmemory service method " + methodName + " invoked and started excecution... ");
            // Timing covers only the dispatched call. If that call throws, the completion log line
            // is skipped and the exception propagates unchanged.
            long startTime = System.currentTimeMillis();
            Object invokeObject = methodInvoker.invoke(this, args);
            long endTime = System.currentTimeMillis();
            long timeElapsed = endTime -startTime;
            logger.debug("inmemory service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
            return invokeObject;
        }
    }

    private static Object invokeDeleteCollection(InMemoryVectorStoreClient client, Object[] args) {
        // A null argument array counts as zero arguments, so deleteCollection with no arguments is
        // accepted either way.
        int count = args != null ? args.length : 0;
        switch (count) {
            case 0:
                client.deleteCollection();
                return null;
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deleteCollection", client);
        }
    }

    private static Object invokeSearch(InMemoryVectorStoreClient client, Object[] args) {
        int count = args != null ? args.length : 0;
        switch (count) {
            case 1:
                // The single argument must convert to a map through Cast._Map; the search result
                // is returned as is.
                return client.search(Cast._Map(args[0]));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("search", client);
        }
    }

    private static Object invokeDeleteAll(InMemoryVectorStoreClient client, Object[] args) {
        int count = args != null ? args.length : 0;
        switch (count) {
            case 1:
                // The argument is passed without conversion, leaving its interpretation to the
                // base deleteAll.
                client.deleteAll(args[0]);
                return null;
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deleteAll", client);
        }
    }

    private static Object invokeDelete(InMemoryVectorStoreClient client, Object[] args) {
        int count = args != null ? args.length : 0;
        switch (count) {
            case 1:
                // The id is converted with Cast._String before deletion. Nothing is returned to
                // the caller.
                client.delete(Cast._String(args[0]));
                return null;
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("delete", client);
        }
    }

    private static Object invokeAddAll(InMemoryVectorStoreClient client, Object[] args) {
        int count = args != null ? args.length : 0;
        switch (count) {
            case 1:
                // Exactly one list is accepted; a call passing ids, embeddings and items as three
                // separate arguments has count 3 and is rejected.
                return client.addAll(Cast._List(args[0]));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("addAll", client);
        }
    }

    private static Object invokeAdd(InMemoryVectorStoreClient client, Object[] args) {
        int count = args != null ? args.length : 0;
        switch (count) {
            case 1:
                // One map describes the entry to store, and whatever the base add returns goes
                // back to the caller.
                return client.add(Cast._Map(args[0]));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("add", client);
        }
    }

    private static Object invokeGetConfiguration(InMemoryVectorStoreClient client, Object[] args) {
        int count = args != null ? args.length : 0;
        switch (count) {
            case 0:
                // Zero arguments only; the value comes straight from the base getConfiguration.
                return client.getConfiguration();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getConfiguration", client);
        }
    }
}
