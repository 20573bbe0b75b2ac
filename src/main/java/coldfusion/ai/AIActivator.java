/*
 * Starts and stops the AI bundle under OSGi. On start it registers the MCP command allowlist with
 * the security settings registry, builds an AI service from the neo-ai.xml config file, publishes
 * it as an OSGi service and adds an in-memory vector store provider. Stop removes the provider and
 * the allowlist registration, then stops the bundle using the saved service registration.
 */
package coldfusion.ai;

import coldfusion.ai.inmemory.InMemoryVectorStoreClientProvider;
import coldfusion.ai.security.McpCommandAllowlist;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.AIService;
import coldfusion.security.settings.SecuritySettingsRegistry;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class AIActivator implements BundleActivator {

    /**
     * Saved by start so that stop can pass it to FelixUtil.stopBundle; it stays null if start
     * failed before the service was registered.
     */
    private ServiceRegistration<?> serviceReg;
    private static final String BUNDLE_NAME = "ai";

    @Override
    public void start(BundleContext context) {
        SecuritySettingsRegistry.getInstance().register(McpCommandAllowlist.INSTANCE);
        File aiConfig = CFService.getFile("neo-ai.xml");

        // Any failure while loading the config or registering is logged rather than rethrown, so
        // start still returns normally. The allowlist registered just above stays in place even in
        // that case.
        try {
            AIServiceImpl aiService = new AIServiceImpl(aiConfig);
            aiService.load();
            this.serviceReg = context.registerService(AIService.class.getName(), aiService, null);

            // The vector store service may be null here; the in-memory provider is then not
            // registered.
            VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(false);
            if (vectorStoreService != null) {
                vectorStoreService.registerServiceProvider(VectorStoreProvider.INMEMORY, new InMemoryVectorStoreClientProvider());
            }

            CFLogs.SERVER_LOG.info("AIService (with LangGraph) registered successfully");
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Failed to register AIService: " + e.getMessage(), e);
        }
    }

    public void stop(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(false);
        if (vectorStoreService != null) {
            vectorStoreService.unregisterServiceProvider(VectorStoreProvider.INMEMORY);
        }
        SecuritySettingsRegistry.getInstance().unregister(McpCommandAllowlist.INSTANCE);
        FelixUtil.stopBundle(BUNDLE_NAME, context, this.serviceReg);
    }
}
