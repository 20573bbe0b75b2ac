package coldfusion.host;

import coldfusion.ai.AIServiceImpl;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.osgi.services.AIService;
import coldfusion.server.ServiceFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HostTest {

    @Test
    void startRegistersThePluginAndStopUnregistersIt() throws Exception {
        AIService service = Host.start();
        assertInstanceOf(AIServiceImpl.class, service);
        // A second start while running returns the very same service, so calling start again
        // registers nothing new.
        assertSame(service, Host.start());
        assertSame(service, ServiceFactory.getAIService());
        // Start also registers the in-memory vector store provider, and stop must remove it again.
        assertNotNull(ServiceFactory.getVectorStoreService(false).getServiceProvider(VectorStoreProvider.INMEMORY));
        // load() ran: the admin settings exist
        assertNotNull(service.loadLLMModels());

        Host.stop();
        // Once stopped, the AI service lookup throws instead of returning null. The vector store
        // service stays reachable, only without its provider.
        assertThrows(RuntimeException.class, ServiceFactory::getAIService);
        assertNull(ServiceFactory.getVectorStoreService(false).getServiceProvider(VectorStoreProvider.INMEMORY));
    }
}
