package coldfusion.ai.rag.audit;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comprehensive audit trail system for CF RAG operations.
 * 
 * <p>This utility provides structured logging of all significant operations
 * in the RAG system, including CFPage methods, component creation, and
 * data processing operations. All audit logs are written to the dedicated
 * RAG audit log with a structured format for easy parsing and analysis.</p>
 * 
 * <p>Message format: [CF_RAG_AUDIT:EVENT_TYPE] User=username, Component=component, Details=params</p>
 *          
 */
public final class CFRAGAuditTrail {

    private static final Logger AUDIT_LOG = CFLogs.RAGAUDIT_LOG;

    private static final String AUDIT_CATEGORY = "CF_RAG_AUDIT";

    private CFRAGAuditTrail() {
        throw new UnsupportedOperationException(
            RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION")
        );
    }

    // ========================================
    // CFPage Method Auditing
    // ========================================

    /**
     * Log CFPage method invocation with parameters.
     */
    public static void auditCFPageMethodCall(String userId, String methodName,
                                            Struct config) {
        Map<String, Object> details = new HashMap<>();
        details.put("method", methodName);
        
        if (config != null && config.size() > 0) {
            // Log keys only, not sensitive values
            List<String> keyList = new ArrayList<>();
            Enumeration<?> keys = config.keys();
            while (keys.hasMoreElements()) {
                keyList.add(keys.nextElement().toString());
            }
            
            details.put("config_keys", keyList);
        } else {
            details.put("config_keys", "[]");
        }
        
        details.put("timestamp", System.currentTimeMillis());
        logAuditEvent("CFPAGE_METHOD_CALL", userId, methodName, "INFO", details);
    }

    // ========================================
    // Component Creation Auditing
    // ========================================

    /**
     * Log service creation event.
     *
     * @param userId user identifier
     * @param serviceType type of service created
     * @param config service configuration
     * @param durationMs creation duration in milliseconds
     */
    public static void auditServiceCreation(String userId, String serviceType,
                                           Struct config, long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("service_type", serviceType);
        details.put("config_hash", hashConfig(config));
        details.put("creation_time_ms", durationMs);
        details.put("timestamp", System.currentTimeMillis());

        logAuditEvent("SERVICE_CREATION", userId, serviceType, "INFO", details);
    }

    /**
     * Log component factory creation.
     * 
     * @param userId user identifier
     * @param componentType type of component created
     * @param config component configuration
     * @param success whether creation succeeded
     */
    public static void auditComponentCreation(String userId, String componentType,
                                             Struct config, boolean success) {
        Map<String, Object> details = new HashMap<>();
        details.put("component_type", componentType);
        details.put("config_hash", hashConfig(config));
        details.put("success", success);
        details.put("timestamp", System.currentTimeMillis());
        
        String level = success ? "INFO" : "WARN";
        logAuditEvent("COMPONENT_FACTORY_CREATE", userId, componentType, level, details);
    }

    /**
     * Log component creation error.
     * 
     * @param userId user identifier
     * @param componentType component type that failed
     * @param errorMessage error message
     * @param error exception that occurred
     * @param durationMs time before error in milliseconds
     */
    public static void auditComponentCreationError(String userId, String componentType,
                                                  String errorMessage, Exception error,
                                                  long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("component_type", componentType);
        details.put("error_message", errorMessage);
        details.put("error_type", error.getClass().getSimpleName());
        details.put("duration_ms", durationMs);
        details.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("COMPONENT_ERROR", userId, componentType, "ERROR", details);
    }

    // ========================================
    // Document Processing Auditing
    // ========================================

    /**
     * Log document ingestion operation.
     * 
     * @param userId user identifier
     * @param component component performing the operation
     * @param operation operation type
     * @param documentCount number of documents processed
     * @param totalBytes total bytes processed
     * @param durationMs processing duration in milliseconds
     */
    public static void auditDocumentIngestion(String userId, String component,
                                            String operation,
                                             int documentCount, long totalBytes,
                                             long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("operation", operation);
        details.put("document_count", documentCount);
        details.put("total_bytes", totalBytes);
        details.put("duration_ms", durationMs);
        details.put("throughput_docs_per_sec", 
                   durationMs > 0 ? (documentCount * 1000.0 / durationMs) : 0);
        details.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("DOCUMENT_INGESTION", userId, 
                     component, "INFO", details);
    }

    /**
     * Log document splitting operation.
     * 
     * @param userId user identifier
     * @param component component performing the operation
     * @param operation operation type
     * @param documentCount number of documents
     * @param segmentCount number of segments created
     * @param chunkSize configured chunk size
     * @param chunkOverlap configured chunk overlap
     * @param durationMs splitting duration in milliseconds
     */
    public static void auditDocumentSplitting(String userId, String component,
                                             String operation,
                                             int documentCount, int segmentCount,
                                             int chunkSize, int chunkOverlap,
                                             long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("operation", operation);
        details.put("document_count", documentCount);
        details.put("segment_count", segmentCount);
        details.put("chunk_size", chunkSize);
        details.put("chunk_overlap", chunkOverlap);
        details.put("duration_ms", durationMs);
        details.put("avg_segments_per_doc",
                   documentCount > 0 ? (double)segmentCount / documentCount : 0);
        details.put("throughput_segments_per_sec",
                   durationMs > 0 ? (segmentCount * 1000.0 / durationMs) : 0);
        details.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("DOCUMENT_SPLITTING", userId, component, "INFO", details);
    }

    /**
     * Log segment ingestion operation.
     * 
     * @param userId user identifier
     * @param totalSegments total segments ingested
     * @param successfulSegments successfully ingested segments
     * @param failedSegments failed ingestion attempts
     * @param durationMs ingestion duration in milliseconds
     */
    public static void auditSegmentIngestion(String userId, long totalSegments,
                                           long successfulSegments, long failedSegments,
                                           long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("operation", "SEGMENT_INGESTION");
        details.put("total_segments", totalSegments);
        details.put("successful_segments", successfulSegments);
        details.put("failed_segments", failedSegments);
        details.put("success_rate", totalSegments > 0 ? 
                   (successfulSegments * 100.0 / totalSegments) : 0);
        details.put("duration_ms", durationMs);
        details.put("throughput_segments_per_sec", 
                   durationMs > 0 ? (successfulSegments * 1000.0 / durationMs) : 0);
        details.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("SEGMENT_INGESTION", userId, 
                     "EMBEDDING_INGESTOR", "INFO", details);
    }

    // ========================================
    // Query Auditing
    // ========================================

    /**
     * Log query execution.
     * 
     * @param userId user identifier
     * @param queryHash hashed query text for privacy
     * @param retrievedCount number of segments retrieved
     * @param durationMs query duration in milliseconds
     */
    public static void auditQueryExecution(String userId, String queryHash,
                                          int retrievedCount, long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("query_hash", queryHash);
        details.put("retrieved_count", retrievedCount);
        details.put("duration_ms", durationMs);
        details.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("QUERY_EXECUTION", userId, "QUERY", "INFO", details);
    }

    // ========================================
    // Security Event Auditing
    // ========================================

    /**
     * Log guardrail violation.
     * 
     * @param userId user identifier
     * @param guardrailType type of guardrail that was violated
     * @param violationType specific violation type
     * @param details additional details
     */
    public static void auditGuardrailViolation(String userId, String guardrailType,
                                              String violationType, Map<String, Object> details) {
        Map<String, Object> auditDetails = new HashMap<>(details != null ? details : new HashMap<>());
        auditDetails.put("guardrail_type", guardrailType);
        auditDetails.put("violation_type", violationType);
        auditDetails.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("GUARDRAIL_VIOLATION", userId, guardrailType, "WARN", auditDetails);
    }

    /**
     * Log security incident.
     * 
     * @param userId user identifier
     * @param incidentType type of security incident
     * @param severity incident severity; "HIGH" also raises a server log alert
     * @param details incident details
     */
    public static void auditSecurityIncident(String userId, String incidentType,
                                            String severity, Map<String, Object> details) {
        Map<String, Object> auditDetails = new HashMap<>(details != null ? details : new HashMap<>());
        auditDetails.put("incident_type", incidentType);
        auditDetails.put("severity", severity);
        auditDetails.put("requires_review", "HIGH".equals(severity));
        auditDetails.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("SECURITY_INCIDENT", userId, incidentType, "ERROR", auditDetails);
        
        // Critical incidents also go to server log
        if ("HIGH".equals(severity)) {
            CFLogs.SERVER_LOG.error(String.format(
                "[CF_RAG_SECURITY:ALERT] High-severity security incident: %s for user: %s",
                incidentType, userId
            ));
        }
    }

    // ========================================
    // UDF Execution Auditing
    // ========================================

    /**
     * Log UDF execution event (successful completion).
     * 
     * @param userId user identifier
     * @param udfName name of UDF executed
     * @param componentType type of RAG component using UDF
     * @param args UDF arguments (only the count is logged)
     * @param result execution result
     * @param durationMs execution duration in milliseconds
     */
    public static void auditUDFExecution(String userId, String udfName,
                                        String componentType,
                                        Object[] args, Object result,
                                        long durationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("udf_name", udfName);
        details.put("component_type", componentType);
        details.put("args_count", args != null ? args.length : 0);
        details.put("result_type", result != null ? result.getClass().getSimpleName() : "null");
        details.put("duration_ms", durationMs);
        details.put("timestamp", System.currentTimeMillis());

        logAuditEvent("UDF_EXECUTION", userId, componentType, "INFO", details);
    }

    /**
     * Log UDF timeout event.
     * 
     * @param userId user identifier
     * @param udfName name of UDF that timed out
     * @param componentType type of RAG component
     * @param timeoutMs configured timeout in milliseconds
     * @param actualDurationMs actual duration before timeout
     */
    public static void auditUDFTimeout(String userId, String udfName,
                                      String componentType,
                                      long timeoutMs, long actualDurationMs) {
        Map<String, Object> details = new HashMap<>();
        details.put("udf_name", udfName);
        details.put("component_type", componentType);
        details.put("timeout_ms", timeoutMs);
        details.put("actual_duration_ms", actualDurationMs);
        details.put("timestamp", System.currentTimeMillis());
        
        logAuditEvent("UDF_TIMEOUT", userId, componentType, "WARN", details);
    }

    // ========================================
    // User and Data Auditing
    // ========================================

    /**
     * Log a user action on a resource.
     *
     * @param userId user identifier
     * @param action action performed
     * @param resourceType type of resource acted on
     * @param resourceId resource identifier
     * @param details additional details
     */
    public static void auditUserAction(String userId, String action,
                                      String resourceType, String resourceId,
                                      Map<String, Object> details) {
        Map<String, Object> auditDetails = new HashMap<>(details != null ? details : new HashMap<>());
        auditDetails.put("action", action);
        auditDetails.put("resource_type", resourceType);
        auditDetails.put("resource_id", resourceId);
        auditDetails.put("timestamp", System.currentTimeMillis());

        logAuditEvent("USER_ACTION", userId, action, "INFO", auditDetails);
    }

    /**
     * Log data access.
     *
     * @param userId user identifier
     * @param accessType type of access
     * @param documentIds accessed document ids (up to 10 are logged)
     * @param queryHash hashed query text
     */
    public static void auditDataAccess(String userId, String accessType,
                                      List<String> documentIds, String queryHash) {
        Map<String, Object> details = new HashMap<>();
        details.put("access_type", accessType);
        details.put("document_count", documentIds != null ? documentIds.size() : 0);
        details.put("query_hash", queryHash);
        if (documentIds != null && !documentIds.isEmpty()) {
            details.put("sample_document_ids", documentIds.subList(0, Math.min(10, documentIds.size())));
        }
        details.put("timestamp", System.currentTimeMillis());

        logAuditEvent("DATA_ACCESS", userId, accessType, "INFO", details);
    }

    /**
     * Log a configuration change.
     *
     * @param userId user identifier
     * @param component component whose configuration changed
     * @param oldConfig previous configuration
     * @param newConfig new configuration
     */
    public static void auditConfigurationChange(String userId, String component,
                                               Struct oldConfig, Struct newConfig) {
        Map<String, Object> details = new HashMap<>();
        details.put("component", component);
        details.put("old_config_hash", hashConfig(oldConfig));
        details.put("new_config_hash", hashConfig(newConfig));
        details.put("changes", detectConfigChanges(oldConfig, newConfig));
        details.put("timestamp", System.currentTimeMillis());

        logAuditEvent("CONFIGURATION_CHANGE", userId, component, "INFO", details);
    }

    // ========================================
    // Helper Methods
    // ========================================

    /**
     * Log an audit event to the RAG audit log.
     *
     * @param eventType type of audit event
     * @param userId user identifier
     * @param component component or operation name
     * @param level log level (INFO, WARN, ERROR)
     * @param details event details
     */
    private static void logAuditEvent(String eventType, String userId,
                                     String component, String level,
                                     Map<String, Object> details) {
        String logMessage = String.format("[%s:%s] User=%s, Component=%s, Details=%s",
            AUDIT_CATEGORY, eventType, userId, component, formatDetails(details));

        switch(level) {
            case "ERROR":
                AUDIT_LOG.error(logMessage);
                break;
            case "WARN":
                AUDIT_LOG.warn(logMessage);
                break;
            case "INFO":
            default:
                AUDIT_LOG.info(logMessage);
                break;
        }
    }

    /**
     * Get a hash of the configuration without exposing its values.
     */
    private static String hashConfig(Struct config) {
        if (config == null) return "null";
        
        try {
            // Hash of the struct's string form
            return String.valueOf(config.toString().hashCode());
        } catch (Exception e) {
            return "error_hashing";
        }
    }
    
    /**
     * Detect changes in configuration.
     */
    private static String detectConfigChanges(Struct oldConfig, Struct newConfig) {
        if (oldConfig == null && newConfig == null) {
            return "no_change";
        }
        if (oldConfig == null) {
            return "initial_config";
        }
        if (newConfig == null) {
            return "config_removed";
        }
        
        // Compare by hash only
        String oldHash = hashConfig(oldConfig);
        String newHash = hashConfig(newConfig);
        
        return oldHash.equals(newHash) ? "no_change" : "config_modified";
    }
    
    /**
     * Format details map as a readable string.
     */
    private static String formatDetails(Map<String, Object> details) {
        if (details == null || details.isEmpty()) {
            return "{}";
        }
        
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        
        sb.append("}");
        return sb.toString();
    }
}
