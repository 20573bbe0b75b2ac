/* Stand-in for the ColdFusion server: the monitoring datastore, held in memory. */
package coldfusion.monitor.datastore;

import coldfusion.monitor.util.RequestMonitorData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Request documents by index and request id; each index keeps the latest {@link #MAX_DOCS_PER_INDEX}. */
public class Client {
    static final int MAX_DOCS_PER_INDEX = 1000;
    private static final Client INSTANCE = new Client();

    private final Map<String, Map<String, RequestMonitorData>> indices = new ConcurrentHashMap<>();

    public static Client get() {
        return INSTANCE;
    }

    public void index(String index, String id, RequestMonitorData doc) {
        Map<String, RequestMonitorData> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, RequestMonitorData> eldest) {
                return size() > MAX_DOCS_PER_INDEX;
            }
        });
        synchronized (docs) {
            docs.put(id, doc);
        }
    }

    public RequestMonitorData getDocument(String index, String id) {
        Map<String, RequestMonitorData> docs = index != null ? indices.get(index) : null;
        if (docs == null || id == null) {
            return null;
        }
        synchronized (docs) {
            return docs.get(id);
        }
    }

    public boolean documentExists(String index, String id) {
        return getDocument(index, id) != null;
    }
}
