package coldfusion.ai.data.parser;

/**
 * Base exception for all ZIP bomb detection scenarios.
 * This exception is thrown when any defense mechanism detects a potential attack.
 */
public class ZipBombException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final AttackType attackType;
    private final String fileName;
    private final long detectedValue;
    private final long limitValue;

    /**
     * Types of ZIP bomb attacks that can be detected.
     */
    public enum AttackType {
        /** Compression ratio exceeded threshold */
        COMPRESSION_RATIO("Compression ratio attack"),

        /** Total extracted size exceeded threshold */
        TOTAL_SIZE("Total size attack"),

        /** Archive nesting depth exceeded threshold */
        NESTING_DEPTH("Nesting depth attack"),

        /** Individual file exceeded size threshold */
        FILE_SIZE("File size attack"),

        /** Entry count exceeded threshold */
        ENTRY_COUNT("Entry count attack"),

        /** Unknown or generic attack */
        UNKNOWN("Unknown attack");

        private final String description;

        AttackType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Creates a new ZipBombException with detailed information.
     *
     * @param message Detailed error message
     * @param attackType Type of attack detected
     * @param fileName Name of the file involved in the attack
     * @param detectedValue The value that triggered the detection
     * @param limitValue The configured limit that was exceeded
     */
    public ZipBombException(String message, AttackType attackType, String fileName,
                            long detectedValue, long limitValue) {
        super(message);
        this.attackType = attackType;
        this.fileName = fileName;
        this.detectedValue = detectedValue;
        this.limitValue = limitValue;
    }

    /**
     * Creates a new ZipBombException with cause.
     *
     * @param message Detailed error message
     * @param attackType Type of attack detected
     * @param fileName Name of the file involved in the attack
     * @param detectedValue The value that triggered the detection
     * @param limitValue The configured limit that was exceeded
     * @param cause The underlying cause
     */
    public ZipBombException(String message, AttackType attackType, String fileName,
                            long detectedValue, long limitValue, Throwable cause) {
        super(message, cause);
        this.attackType = attackType;
        this.fileName = fileName;
        this.detectedValue = detectedValue;
        this.limitValue = limitValue;
    }

    /**
     * Creates a generic ZipBombException with just a message.
     *
     * @param message Error message
     */
    public ZipBombException(String message) {
        this(message, AttackType.UNKNOWN, "unknown", 0L, 0L);
    }

    /**
     * Gets the type of attack detected.
     *
     * @return The attack type
     */
    public AttackType getAttackType() {
        return attackType;
    }

    /**
     * Gets the name of the file involved in the attack.
     *
     * @return The file name (may be "unknown" if not available)
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets the value that triggered the detection.
     *
     * @return The detected value
     */
    public long getDetectedValue() {
        return detectedValue;
    }

    /**
     * Gets the configured limit that was exceeded.
     * Same units as detectedValue.
     *
     * @return The limit value
     */
    public long getLimitValue() {
        return limitValue;
    }

    @Override
    public String toString() {
        return String.format("ZipBombException[type=%s, file='%s', detected=%d, limit=%d, message='%s']",
                attackType, fileName, detectedValue, limitValue, getMessage());
    }
}
