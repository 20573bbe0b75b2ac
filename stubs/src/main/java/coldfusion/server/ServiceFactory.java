/* Stand-in for the ColdFusion server: locator of the server's services. */
package coldfusion.server;

import coldfusion.osgi.services.AIService;
import coldfusion.osgi.services.CachingService;
import coldfusion.osgi.services.PDFService;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.vectorstore.common.VectorStoreServiceImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class ServiceFactory {

    private static final RuntimeService runtimeService = new RuntimeService();
    private static final LoggingService loggingService = new LoggingService();
    private static final ExcelService excelService = new ExcelService();
    private static final PDFService pdfService = new PDFService() {
    };
    private static final Map<Integer, GenericCache> cacheEngines = new ConcurrentHashMap<>();
    private static final CachingService cachingService =
            engine -> cacheEngines.computeIfAbsent(engine, e -> new GenericCacheFactory.MemoryCache());
    private static volatile BundleContext bundleContext;

    private static final class VectorStoreHolder {
        static final VectorStoreService INSTANCE = new VectorStoreServiceImpl();
    }

    private ServiceFactory() {
    }

    /** Set by the host start: the context of the OSGi framework whose registry holds the AIService. */
    public static void setBundleContext(BundleContext context) {
        bundleContext = context;
    }

    public static AIService getAIService() {
        BundleContext context = bundleContext;
        ServiceReference<?> ref = context == null ? null : context.getServiceReference(AIService.class.getName());
        if (ref == null) {
            throw new ServiceRuntimeException("AIService is not registered");
        }
        return (AIService) context.getService(ref);
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static boolean isRuntimeServiceInitialized() {
        return true;
    }

    public static LoggingService getLoggingService() {
        return loggingService;
    }

    public static ExcelService getExcelService() {
        return excelService;
    }

    public static PDFService getPDFService() {
        return pdfService;
    }

    public static PDFService getPDFService(boolean throwIfUnavailable) {
        return pdfService;
    }

    /** Cache engines (0 Ehcache, 2 Redis, 3 Memcached) are each an in-memory cache here. */
    public static CachingService getCachingService(boolean throwIfUnavailable) {
        return cachingService;
    }

    public static VectorStoreService getVectorStoreService(boolean throwIfUnavailable) {
        return VectorStoreHolder.INSTANCE;
    }
}
