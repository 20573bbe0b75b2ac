/* Stand-in for the ColdFusion server: the monitoring data of one request, bound to the threads serving it. */
package coldfusion.monitor.util;

import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.ai.MCPServerCallStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.datastore.Client;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The host begins one for each request on the thread serving it ({@link #begin()}) and ends it when the request is
 * done ({@link #end()}): that detaches it and persists it as the request's document in the monitoring datastore.
 * Worker threads join a request with {@link #attachToCurrentThread} / {@link #detachFromCurrentThread}.
 */
public class RequestMonitorData {
    private static final ThreadLocal<RequestMonitorData> CURRENT = new ThreadLocal<>();

    private final String requestId;
    private final CountDownLatch persistLatch = new CountDownLatch(1);
    private final ThreadLocal<LLMCallStat> activeLLMCallStat = new ThreadLocal<>();
    private volatile AIServiceStat activeAIServiceStat;
    private volatile boolean hasAIServices;
    private final List<AIServiceStat> aiServiceStatList = new CopyOnWriteArrayList<>();
    private final List<LLMCallStat> llmCallStatList = new CopyOnWriteArrayList<>();
    private final List<MCPClientCallStat> mcpClientCallStatList = new CopyOnWriteArrayList<>();
    private final List<MCPServerCallStat> mcpServerCallStatList = new CopyOnWriteArrayList<>();
    private final List<VectorQueryStat> vectorQueryStatList = new CopyOnWriteArrayList<>();
    private final List<EmbeddingCallStat> embeddingCallStatList = new CopyOnWriteArrayList<>();

    private RequestMonitorData(String requestId) {
        this.requestId = requestId;
    }

    /** Begins the monitoring data of a new request on the current thread. */
    public static RequestMonitorData begin() {
        RequestMonitorData rmd = new RequestMonitorData(UUID.randomUUID().toString());
        CURRENT.set(rmd);
        return rmd;
    }

    /** Ends the request: detaches it from the current thread and persists it (releasing {@link #getPersistLatch()}). */
    public void end() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
        activeLLMCallStat.remove();
        Client.get().index(MonitoringServiceUtils.getLatestRequestIndex(), requestId, this);
        persistLatch.countDown();
    }

    public static RequestMonitorData getCurrent() {
        return CURRENT.get();
    }

    public static void attachToCurrentThread(RequestMonitorData rmd) {
        CURRENT.set(rmd);
    }

    public static void detachFromCurrentThread() {
        CURRENT.remove();
    }

    /** Whether this request is monitored; every request the host begins is. */
    public boolean doMonitor() {
        return true;
    }

    public String getRequestId() {
        return requestId;
    }

    /** Released once the request's document has been persisted. */
    public CountDownLatch getPersistLatch() {
        return persistLatch;
    }

    public boolean hasAIServices() {
        return hasAIServices;
    }

    public void setHasAIServices(boolean hasAIServices) {
        this.hasAIServices = hasAIServices;
    }

    public AIServiceStat getActiveAIServiceStat() {
        return activeAIServiceStat;
    }

    public void setActiveAIServiceStat(AIServiceStat stat) {
        this.activeAIServiceStat = stat;
    }

    /** The chat model call in flight on the current thread. */
    public LLMCallStat getActiveLLMCallStat() {
        return activeLLMCallStat.get();
    }

    public void setActiveLLMCallStat(LLMCallStat stat) {
        if (stat == null) {
            activeLLMCallStat.remove();
        } else {
            activeLLMCallStat.set(stat);
        }
    }

    public List<AIServiceStat> getAIServiceStatList() {
        return aiServiceStatList;
    }

    public List<LLMCallStat> getLLMCallStatList() {
        return llmCallStatList;
    }

    public List<MCPClientCallStat> getMCPClientCallStatList() {
        return mcpClientCallStatList;
    }

    public List<MCPServerCallStat> getMCPServerCallStatList() {
        return mcpServerCallStatList;
    }

    public List<VectorQueryStat> getVectorQueryStatList() {
        return vectorQueryStatList;
    }

    public List<EmbeddingCallStat> getEmbeddingCallStatList() {
        return embeddingCallStatList;
    }
}
