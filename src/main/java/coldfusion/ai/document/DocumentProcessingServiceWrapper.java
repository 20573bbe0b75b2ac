/*
 * Exposes the document-processing service to ColdFusion code in two ways: typed methods that
 * forward unchanged to a DocumentProcessingServiceImpl, and calls made by method name. A static
 * table, filled once when the class loads, maps each public name to a lambda. Each lambda counts
 * the supplied arguments, binds them to parameter names, casts them to the declared types and
 * calls the matching typed method. invoke looks a name up in that table, times the call and logs
 * its start and finish. Overloads without options call their fuller form with a null options
 * struct, so both paths reach the same delegate method.
 */
package coldfusion.ai.document;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.log.Logger;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.jsp.PageContext;

import java.util.List;
import java.util.Map;

@GenerateCFNamedInvoke
public class DocumentProcessingServiceWrapper implements DocumentProcessingService, NamedInvokable {

    /**
     * Every typed method hands its arguments here unchanged. The wrapper adds no checks of its
     * own, so null or malformed arguments reach the delegate as given.
     */
    private final DocumentProcessingServiceImpl delegate; 
    /**
     * Fetched from the logging service when each instance is built. Only invoke uses it, so direct
     * Java calls to the typed methods are not logged.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.document");

    /**
     * Static and shared by all instances, and filled only in the static block below. invoke can
     * call only the names put there; the four *Internal and pipeline methods are never registered,
     * so invoke rejects those names.
     */
    private static InvokeNamedMethodInvocationMap<DocumentProcessingServiceWrapper> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap();

    /**
     * The struct is never read, so passing null is accepted.
     */
    public DocumentProcessingServiceWrapper(Struct config) {
        // config is not used; all wrappers share the service singleton
        this.delegate = DocumentProcessingServiceImpl.getInstance();
    }

    @Override
    public Array load(Object config) {
        // config is declared as Object, so the named path passes it through uncast. loadAsync and
        // lazyLoad instead cast it to Struct first.
        return delegate.load(config);
    }
    @Override
    public Future loadAsync(Struct config) {
        // Returns the delegate's Future as is; the wrapper neither waits on it nor inspects it.
        return delegate.loadAsync(config);
    }
    @Override
    public Object lazyLoad(Struct config) {
        return delegate.lazyLoad(config);
    }

    @Override
    public Array split(Array documents, Struct options) {
        return delegate.split(documents, options);
    }
    @Override
    public Array split(Array documents) {
        // The cast selects the two-argument overload, and the delegate receives null options. A
        // named call with one argument ends up here too.
        return split(documents, (Struct) null);
    }

    @Override
    public Array transform(Array documents, UDFMethod transformerUDF) {
        // The UDF is forwarded without being called or checked here.
        return delegate.transform(documents, transformerUDF);
    }
    @Override
    public Future transformAsync(Array documents, UDFMethod transformerUDF) {
        return delegate.transformAsync(documents, transformerUDF);
    }
        @Override
    public Array transformSegments(Array segments, UDFMethod transformerUDF) {
        return delegate.transformSegments(segments, transformerUDF);
    }
    @Override
    public Future transformSegmentsAsync(Array segments, UDFMethod transformerUDF) {
        return delegate.transformSegmentsAsync(segments, transformerUDF);
    }

    @Override
    public Struct ingest(Array segments, Object vectorStoreClient, Struct options) {
        // vectorStoreClient stays an untyped Object all the way to the delegate.
        return delegate.ingest(segments, vectorStoreClient, options);
    }
    @Override
    public Struct ingest(Array segments, Object vectorStoreClient) {
        // Example: a named call with two arguments lands here, and the delegate sees options as
        // null.
        return ingest(segments, vectorStoreClient, (Struct) null);
    }

    @Override
    public Future ingestAsync(Array segments, Object vectorStoreClient, Struct options) {
        return delegate.ingestAsync(segments, vectorStoreClient, options);
    }
    @Override
    public Future ingestAsync(Array segments, Object vectorStoreClient) {
        // Same shape as the synchronous ingest: this overload adds only a null options struct.
        return ingestAsync(segments, vectorStoreClient, (Struct) null);
    }

    @Override
    public void registerCustomParser(String type, Struct config) {
        // Both arguments go through unchecked. A named call converts type to a String with
        // Cast._String before it arrives.
        delegate.registerCustomParser(type, config);
    }

    @Override
    public void unRegisterCustomParser(String type) {
        delegate.unRegisterCustomParser(type);
    }

    /**
     * Named callers can reach this only with zero arguments; see the close entry below.
     */
    @Override
    public void close() {
        delegate.close();
    }

    /**
     * Returns the delegate's Java lists directly. These methods are reachable only from Java,
     * because invoke has no entry for them.
     */
    @Override
    public List<CFDocument> loadDocumentsInternal(Struct config) {
        return delegate.loadDocumentsInternal(config);
    }
    @Override
    public List<CFTextSegment> splitDocumentsInternal(List<CFDocument> cfDocuments, Struct config) {
        return delegate.splitDocumentsInternal(cfDocuments, config);
    }
    @Override
    public Struct ingestSegmentsInternal(List<CFTextSegment> cfSegments, Struct config) {
        return delegate.ingestSegmentsInternal(cfSegments, config);
    }
    @Override
    public Struct processDocumentPipeline(Object source, Struct config) {
        // source is untyped and is passed straight through, like vectorStoreClient.
        return delegate.processDocumentPipeline(source, config);
    }

    static {
        // Every entry follows one pattern: count the arguments (a null map counts as zero), take
        // the case for that count, bind the values to the listed parameter names through
        // ArgumentCollection, then cast and call. Any other count throws
        // UnsupportedBaseTypeException naming the method.
        __InvokeNamedMethodInvocationMap.put("load", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"config"}, args);
                    // The value is read back by the name bound above and passed uncast, matching
                    // load's Object parameter.
                    return obj.load(argColl.get("config"));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("load", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("loadAsync", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"config"}, args);
                    // _castForInvokeGen converts the raw value toward Struct, and the explicit
                    // cast then gives it the static type the method needs.
                    return obj.loadAsync((Struct)Cast._castForInvokeGen(argColl.get("config"), Struct.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("loadAsync", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("lazyLoad", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"config"}, args);
                    return obj.lazyLoad((Struct)Cast._castForInvokeGen(argColl.get("config"), Struct.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("lazyLoad", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("split", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"documents"}, args);
                    // Example: a call with only documents takes case 1 and reaches
                    // split(documents), which forwards null options. With documents and options it
                    // takes case 2 instead.
                    return obj.split((Array)Cast._castForInvokeGen(argColl.get("documents"), Array.class));

                case 2:
                    argColl = new ArgumentCollection(new String[]{"documents", "options"}, args);
                    return obj.split((Array)Cast._castForInvokeGen(argColl.get("documents"), Array.class), (Struct)Cast._castForInvokeGen(argColl.get("options"), Struct.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("split", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("transform", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"documents", "transformerUDF"}, args);
                    // transform has no overload, so only two arguments are accepted, and both are
                    // cast before the call.
                    return obj.transform((Array)Cast._castForInvokeGen(argColl.get("documents"), Array.class), (UDFMethod)Cast._castForInvokeGen(argColl.get("transformerUDF"), UDFMethod.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("transform", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("transformAsync", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"documents", "transformerUDF"}, args);
                    return obj.transformAsync((Array)Cast._castForInvokeGen(argColl.get("documents"), Array.class), (UDFMethod)Cast._castForInvokeGen(argColl.get("transformerUDF"), UDFMethod.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("transformAsync", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("transformSegments", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"segments", "transformerUDF"}, args);
                    return obj.transformSegments((Array)Cast._castForInvokeGen(argColl.get("segments"), Array.class), (UDFMethod)Cast._castForInvokeGen(argColl.get("transformerUDF"), UDFMethod.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("transformSegments", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("transformSegmentsAsync", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"segments", "transformerUDF"}, args);
                    return obj.transformSegmentsAsync((Array)Cast._castForInvokeGen(argColl.get("segments"), Array.class), (UDFMethod)Cast._castForInvokeGen(argColl.get("transformerUDF"), UDFMethod.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("transformSegmentsAsync", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("ingest", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"segments", "vectorStoreClient"}, args);
                    // vectorStoreClient is read by name and passed with no cast, matching its
                    // Object parameter.
                    return obj.ingest((Array)Cast._castForInvokeGen(argColl.get("segments"), Array.class), argColl.get("vectorStoreClient"));

                case 3:
                    argColl = new ArgumentCollection(new String[]{"segments", "vectorStoreClient", "options"}, args);
                    // The three names bind in this order, so options must be the third value
                    // supplied.
                    return obj.ingest((Array)Cast._castForInvokeGen(argColl.get("segments"), Array.class), argColl.get("vectorStoreClient"), (Struct)Cast._castForInvokeGen(argColl.get("options"), Struct.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("ingest", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("ingestAsync", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"segments", "vectorStoreClient"}, args);
                    return obj.ingestAsync((Array)Cast._castForInvokeGen(argColl.get("segments"), Array.class), argColl.get("vectorStoreClient"));

                case 3:
                    argColl = new ArgumentCollection(new String[]{"segments", "vectorStoreClient", "options"}, args);
                    // Mirrors ingest: two arguments route to the null-options overload, and three
                    // include options.
                    return obj.ingestAsync((Array)Cast._castForInvokeGen(argColl.get("segments"), Array.class), argColl.get("vectorStoreClient"), (Struct)Cast._castForInvokeGen(argColl.get("options"), Struct.class));

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("ingestAsync", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("registerCustomParser", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 2:
                    argColl = new ArgumentCollection(new String[]{"type", "config"}, args);
                    // type goes through Cast._String rather than _castForInvokeGen, turning the
                    // value into a String.
                    obj.registerCustomParser(Cast._String(argColl.get("type")), (Struct)Cast._castForInvokeGen(argColl.get("config"), Struct.class));
                    // The typed method is void, so the named call yields null as its result.
                    return null;

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("registerCustomParser", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("unRegisterCustomParser", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"type"}, args);
                    // As with registration, nothing is returned to the caller.
                    obj.unRegisterCustomParser(Cast._String(argColl.get("type")));
                    return null;

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("unRegisterCustomParser", obj);
            }
        });

        __InvokeNamedMethodInvocationMap.put("close", (instance, args) -> {
            DocumentProcessingServiceWrapper obj = (DocumentProcessingServiceWrapper)instance;
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch (count) {
                // close takes no arguments; passing any falls to the default case and throws.
                case 0:
                    obj.close();
                    return null;

                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("close", obj);
            }
        });

    }
    public Object invoke(String methodName, Map args, PageContext pc) 
            throws Throwable {
        // A null result means the name was never put in the table.
        NamedMethodInvoker<DocumentProcessingServiceWrapper> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (invoker == null) {
            // Unknown names throw before anything is logged or timed.
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        } else {
            logger.info("document service method " + methodName + " invoked and started excecution... ");
            long startTime  = System.currentTimeMillis();
            // If the invoker throws, the exception propagates and the finish message is never
            // logged.
            Object invokeObject = invoker.invoke(this, args);
            long endTime  = System.currentTimeMillis();
            // Example: startTime 1000 and endTime 1250 give 250, logged as milliseconds. The span
            // is wall-clock time and includes argument binding and casting. For the async methods
            // it covers only the time taken to return the Future.
            long timeElapsed = endTime - startTime;
            logger.info("document service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
            return invokeObject;
        }
    }
}
