package coldfusion.ai.llm.memory;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.CachingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.util.RB;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.store.memory.chat.ChatMemoryStore;

import java.util.ArrayList;
import java.util.List;

/**
 * LangChain4j ChatMemoryStore implementation that stores chat memory in ColdFusion Caching Service.
 * 
 * This implementation stores both user and AI messages with serialization support.
 * Supports the cache engines INBUILT, EHCACHE, REDIS and MEMCACHED.
 * For INBUILT, uses the default cache engine configured in CF Admin.
 * 
 */
public class CacheChatMemoryStore implements ChatMemoryStore {

    private static final String CACHE_REGION_BASE = "aichatmemory";
    /**
     * This mapper is shared by all instances and threads. It is never reconfigured after creation.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    private final String cacheStoreType;
    private final String cacheRegion;
    private final GenericCache cacheInstance;

    /**
     * Constructor for CacheChatMemoryStore.
     * 
     * @param cacheStoreType The type of cache store: INBUILT, EHCACHE, REDIS, or MEMCACHED (null means INBUILT)
     */
    public CacheChatMemoryStore(String cacheStoreType) {
        // Upper-casing makes the type match case-insensitively, so "redis" and "Redis" both select
        // REDIS. A null type falls back to INBUILT.
        this.cacheStoreType = cacheStoreType != null ? cacheStoreType.toUpperCase() : "INBUILT";
        this.cacheRegion = buildCacheRegionName();
        // Failures here propagate from the constructor, so an instance never exists without a
        // cache engine.
        this.cacheInstance = getCacheEngineInstance();
        
        // Ensure cache region exists
        ensureCacheRegionExists();
    }

    @Override
    public List<ChatMessage> getMessages(Object memoryId) {
        CFLogs.SERVER_LOG.debug("Retrieving messages for memoryId: " + memoryId);
        
        try {
            // The region is checked on every call, not only in the constructor, so a region that
            // no longer exists is recreated before the key is used.
            ensureCacheRegionExists();
            
            String cacheKey = buildCacheKey(memoryId);
            CFLogs.SERVER_LOG.debug("Looking for cache key: " + cacheKey);
            
            // Create CacheTO object for retrieval
            CacheTO cacheTO = createCacheTO(cacheKey, null, -1, -1);
            
            // Retrieve from cache
            Object cachedValue = cacheInstance.get(cacheTO, true);
            
            if (cachedValue == null) {
                CFLogs.SERVER_LOG.debug("Cache returned null for memoryId: " + memoryId);
                return new ArrayList<>();
            }
            
            // Deserialize from JSON - handle both String and List types from cache
            List<SerializableChatMessage> serializableMessages;
            
            if (cachedValue instanceof String) {
                CFLogs.SERVER_LOG.debug("Cache returned JSON string, deserializing...");
                try {
                    String jsonString = (String) cachedValue;
                    serializableMessages = objectMapper.readValue(
                        jsonString,
                        new TypeReference<ArrayList<SerializableChatMessage>>() {}
                    );
                    CFLogs.SERVER_LOG.debug("Successfully deserialized " + serializableMessages.size() + " messages from JSON");
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("Failed to deserialize JSON: " + e.getMessage(), e);
                    return new ArrayList<>();
                }
            } else if (cachedValue instanceof List) {
                CFLogs.SERVER_LOG.debug("Cache returned List (EhCache auto-deserialization), re-serializing...");
                try {
                    // The cache already returned a List, so re-serialize it to JSON and read it back as messages
                    String jsonString = objectMapper.writeValueAsString(cachedValue);
                    serializableMessages = objectMapper.readValue(
                        jsonString,
                        new TypeReference<ArrayList<SerializableChatMessage>>() {}
                    );
                    CFLogs.SERVER_LOG.debug("Successfully re-serialized " + serializableMessages.size() + " messages");
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("Failed to re-serialize cached List: " + e.getMessage(), e);
                    return new ArrayList<>();
                }
            } else {
                CFLogs.SERVER_LOG.warn("Unexpected cached value type: " + cachedValue.getClass().getName());
                return new ArrayList<>();
            }
            
            // Convert back to ChatMessage
            List<ChatMessage> messages = new ArrayList<>();
            for (SerializableChatMessage serMsg : serializableMessages) {
                messages.add(serMsg.toChatMessage());
            }

            // Strip tool-call turns that lack complete tool results so the API does not reject
            // (e.g. "messages with role 'tool' must be a response to a preceding message with 'tool_calls'")
            messages = sanitizeToolCallSequence(messages);
            
            CFLogs.SERVER_LOG.debug("Retrieved " + messages.size() + " messages for memoryId: " + memoryId);
            return messages;
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Error retrieving messages for memoryId: " + memoryId, e);
            return new ArrayList<>();
        }
    }

    /**
     * If the history contains an AiMessage with tool_calls but not enough ToolExecutionResultMessage
     * rows immediately following (providers require every tool_call id to have a paired tool result),
     * strip tool_calls from that AiMessage so the sequence is valid and the API does not return
     * invalid_request_error (e.g. "must be a response to a preceding message with 'tool_calls'").
     */
    private static List<ChatMessage> sanitizeToolCallSequence(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return messages;
        }
        List<ChatMessage> out = new ArrayList<>(messages.size());
        int i = 0;
        while (i < messages.size()) {
            ChatMessage msg = messages.get(i);
            if (msg instanceof AiMessage ai && ai.toolExecutionRequests() != null && !ai.toolExecutionRequests().isEmpty()) {
                int need = ai.toolExecutionRequests().size();
                int j = i + 1;
                while (j < messages.size() && messages.get(j) instanceof ToolExecutionResultMessage) {
                    j++;
                }
                // For example, an AiMessage with 2 requests followed by 1 result gives 1, which is
                // below 2, so the turn is stripped.
                int toolResultCount = j - (i + 1);
                // When too few results follow, the results that are present are dropped as well,
                // because i jumps to j below. This leaves no tool message without a matching
                // request.
                if (toolResultCount < need) {
                    String aiText = ai.text();
                    // A blank or null text becomes the placeholder "[empty]", so the kept turn
                    // always has some text.
                    String textOnly = (aiText != null && !aiText.trim().isEmpty()) ? aiText : "[empty]";
                    out.add(AiMessage.from(textOnly));
                    CFLogs.SERVER_LOG.debug(String.format(
                        "ChatMemoryStore: stripped tool_calls from AiMessage (missing %d tool result(s)) to avoid API invalid_request_error",
                        need - toolResultCount));
                } else {
                    // Extra results beyond the request count are kept, since the check is only
                    // "fewer than needed".
                    for (int k = i; k < j; k++) {
                        out.add(messages.get(k));
                    }
                }
                // Resume after the whole run of tool results so none of them is visited a second
                // time.
                i = j;
            } else {
                out.add(msg);
                i++;
            }
        }
        return out;
    }

    @Override
    public void updateMessages(Object memoryId, List<ChatMessage> messages) {
        CFLogs.SERVER_LOG.debug("Updating messages for memoryId: " + memoryId + " with " + (messages != null ? messages.size() : 0) + " messages");
        
        try {
            ensureCacheRegionExists();
            
            String cacheKey = buildCacheKey(memoryId);
            
            // Serialize all messages (both user and AI)
            ArrayList<SerializableChatMessage> serializableMessages = new ArrayList<>();
            if (messages != null && !messages.isEmpty()) {
                for (ChatMessage message : messages) {
                    serializableMessages.add(new SerializableChatMessage(message));
                }
            }
            
            CFLogs.SERVER_LOG.debug("Storing " + serializableMessages.size() + " messages in cache for memoryId: " + memoryId);
            
            // Serialize to JSON string before storing
            try {
                // Values are always written as a JSON string, which is the form that getMessages
                // decodes first.
                String jsonString = objectMapper.writeValueAsString(serializableMessages);
                CFLogs.SERVER_LOG.debug("Serialized messages to JSON (" + jsonString.length() + " chars)");
                
                // Store as JSON string with 24 hours expiry
                CacheTO cacheTO = createCacheTO(cacheKey, jsonString, AIConstants.CACHE_DEFAULT_LIFE_TIME_SECONDS, AIConstants.CACHE_DEFAULT_IDLE_TIME_SECONDS);
                cacheInstance.put(cacheTO, true);
                CFLogs.SERVER_LOG.debug("Successfully updated messages for memoryId: " + memoryId);
                
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("Failed to serialize messages to JSON: " + e.getMessage(), e);
            }
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Error updating messages for memoryId: " + memoryId, e);
        }
    }
    
    @Override
    public void deleteMessages(Object memoryId) {
        CFLogs.SERVER_LOG.debug("Deleting messages for memoryId: " + memoryId);
        
        try {
            ensureCacheRegionExists();
            
            String cacheKey = buildCacheKey(memoryId);
            
            // Create CacheTO object for removal
            CacheTO cacheTO = createCacheTO(cacheKey, null, -1, -1);
            
            // Remove from cache
            cacheInstance.remove(cacheTO);
            CFLogs.SERVER_LOG.debug("Successfully deleted messages for memoryId: " + memoryId);
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Error deleting messages for memoryId: " + memoryId, e);
        }
    }
    
    /**
     * Build cache region name based on cache store type.
     * @return Cache region name (e.g., "aichatmemory" for INBUILT, "aichatmemory_redis" for REDIS)
     */
    private String buildCacheRegionName() {
        if ("INBUILT".equalsIgnoreCase(cacheStoreType)) {
            return CACHE_REGION_BASE; // "aichatmemory"
        }
        // For example, type "MEMCACHED" gives "aichatmemory_memcached". Each engine type gets its
        // own region, separate from the INBUILT one.
        return CACHE_REGION_BASE + "_" + cacheStoreType.toLowerCase(); // "aichatmemory_redis", "aichatmemory_memcached"
    }
    
    /**
     * Get the cache engine instance based on the configured cache store type.
     * - For INBUILT: Returns default cache engine from CF Admin
     * - For EHCACHE: Uses the Ehcache engine
     * - For REDIS/MEMCACHED: Uses respective cache engine
     */
    private GenericCache getCacheEngineInstance() {
        // Get CachingService - fails if the Caching module is not installed
        CachingService cachingService;
        try {
            cachingService = ServiceFactory.getCachingService(true);
        } catch (Exception e) {
            String errorMsg = RB.getString(LLMServiceHelper.class, "cachingModuleNotInstalled");
            CFLogs.SERVER_LOG.error(errorMsg, e);
            throw new AIExceptions.CachingModuleNotInstalledException();
        }
        
        try {
            if ("REDIS".equalsIgnoreCase(cacheStoreType)) {
                CFLogs.SERVER_LOG.debug("Creating GenericRedisCache instance for REDIS engine");
                return cachingService.getServerCachingEngineImpl(2);
                
            } else if ("MEMCACHED".equalsIgnoreCase(cacheStoreType)) {
                CFLogs.SERVER_LOG.debug("Creating GenericMemcachedCache instance for MEMCACHED engine");
                return cachingService.getServerCachingEngineImpl(3);
                
            } else if ("EHCACHE".equalsIgnoreCase(cacheStoreType)) {
                CFLogs.SERVER_LOG.debug("Creating GenericEhcache instance for EHCACHE engine");
                return cachingService.getServerCachingEngineImpl(0);
                
            } else if ("INBUILT".equalsIgnoreCase(cacheStoreType)) {
                // Use default cache engine configured in CF Admin
                CFLogs.SERVER_LOG.debug("Using default cache engine from CF Admin (INBUILT)");
                return GenericCacheFactory.getCache();
                
            } else {
                // This is caught by the enclosing catch below and rethrown as
                // CacheEngineNotConfiguredException. Callers therefore never see
                // IllegalArgumentException for an unknown type.
                throw new IllegalArgumentException(RB.getString(LLMServiceHelper.class, "cacheUnsupportedStoreType", cacheStoreType));
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "cacheEngineNotConfigured", cacheStoreType) + " " + e.getMessage(), e);
            throw new AIExceptions.CacheEngineNotConfiguredException(cacheStoreType);
        }
    }
    
    /**
     * Ensure the cache region exists, create it if necessary.
     */
    private void ensureCacheRegionExists() {
        try {
            // Check if cache already exists
            boolean exists = cacheInstance.cacheExists(cacheRegion);
            CFLogs.SERVER_LOG.debug("Cache region '" + cacheRegion + "' exists: " + exists + " (engine: " + cacheStoreType + ")");
            
            if (!exists) {
                CFLogs.SERVER_LOG.debug("Creating cache region '" + cacheRegion + "' with actual " + cacheStoreType + " engine");
                
                // The region is created with the same "OBJECT" cache type that createCacheTO uses
                // for entries.
                cacheInstance.createCache(cacheRegion, "OBJECT", null, null);
                
                CFLogs.SERVER_LOG.debug("Successfully created cache region: " + cacheRegion);
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "cacheEngineNotConfigured", cacheStoreType) + " " + e.getMessage(), e);
            throw new AIExceptions.CacheEngineNotConfiguredException(cacheStoreType);
        }
    }
    
    /**
     * Build cache key for a given memoryId.
     * @param memoryId The memory ID
     * @return Cache key
     */
    private String buildCacheKey(Object memoryId) {
        // For example, memoryId 42 gives the key "ai_chat_memory_42". A null memoryId throws
        // NullPointerException here, and the public methods catch it.
        return "ai_chat_memory_" + memoryId.toString();
    }
    
    /**
     * Create a CacheTO object with the given parameters.
     * @param cacheKey The cache key
     * @param value The value to store (null for retrieval/removal)
     * @param timeToLive TTL in seconds (-1 for default/retrieval)
     * @param timeToIdle TTI in seconds (-1 for default/retrieval)
     * @return CacheTO object
     */
    private CacheTO createCacheTO(String cacheKey, Object value, long timeToLive, long timeToIdle) {
        String appName = getApplicationName();
        return new CacheTO(
            appName,                                    // applicationname
            "OBJECT",                                   // cachetype
            cacheKey,                                   // id (cache key)
            value,                                      // value
            timeToLive,                                 // timetolive
            timeToIdle,                                 // timetoidle
            this.cacheRegion,                          // region
            false,
            null
        );
    }
    
    /**
     * Get the current application name from FusionContext.
     * @return Application name, or empty string if not available
     */
    private String getApplicationName() {
        FusionContext current = FusionContext.getCurrent();
        if (current != null) {
            String appName = current.getApplicationName();
            // Without a current FusionContext, or without an application name, the empty string is
            // passed to CacheTO.
            return appName != null ? appName : "";
        }
        return "";
    }
}
