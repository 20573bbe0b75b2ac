/* Stand-in for the ColdFusion server: checks that a file's content matches the type its name implies (Tika). */
package coldfusion.security;

import org.apache.tika.Tika;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeTypes;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public final class ContentTypeValidator {
    private static final Tika TIKA = new Tika();
    private static final MediaTypeRegistry REGISTRY = MimeTypes.getDefaultMimeTypes().getMediaTypeRegistry();
    private static final Set<String> EXECUTABLE = Set.of("application/x-dosexec", "application/x-msdownload",
            "application/x-executable", "application/x-elf", "application/x-sharedlib", "application/x-mach-o",
            "application/x-mach-o-executable", "application/x-msdos-program", "application/java-vm",
            "application/x-ms-installer");

    public record ValidationResult(boolean valid, String reason, String detectedMimeType) {
    }

    private ContentTypeValidator() {
    }

    /**
     * Invalid when the content is an executable, or when the name implies text but the content is binary, or the
     * name implies a binary format but the content is plain text. detectedMimeType combines name and content.
     */
    public static ValidationResult validate(Path file) {
        try {
            String byName = TIKA.detect(file.getFileName().toString());
            if (Files.size(file) == 0) {
                return new ValidationResult(true, null, byName);
            }
            String byContent;
            try (InputStream in = Files.newInputStream(file)) {
                byContent = TIKA.detect(in);
            }
            String detected = TIKA.detect(file);
            if (EXECUTABLE.contains(byContent) || EXECUTABLE.contains(detected)) {
                return new ValidationResult(false, "executable content (" + byContent + ") is not allowed", byContent);
            }
            boolean nameText = isText(byName);
            boolean contentText = isText(byContent);
            boolean nameBinary = !nameText && !MediaType.OCTET_STREAM.toString().equals(byName);
            if (nameText && !contentText) {
                return new ValidationResult(false, "the file name indicates " + byName + " but the content is "
                        + byContent, byContent);
            }
            if (nameBinary && contentText && MediaType.TEXT_PLAIN.toString().equals(byContent)) {
                return new ValidationResult(false, "the file name indicates " + byName + " but the content is plain text",
                        byContent);
            }
            return new ValidationResult(true, null, detected);
        } catch (Exception e) {
            return new ValidationResult(false, "the file cannot be read: " + e.getMessage(), null);
        }
    }

    private static boolean isText(String type) {
        MediaType t = MediaType.parse(type);
        return t != null && ("text".equals(t.getType()) || REGISTRY.isInstanceOf(t, MediaType.TEXT_PLAIN));
    }
}
