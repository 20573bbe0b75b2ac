package coldfusion.host;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.security.settings.StringListSetting;
import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** What a CFML page writes inline: struct and array literals, functions, and the model settings used by the tests. */
public final class Cfml {

    private Cfml() {
    }

    public static Struct struct(Object... keysAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            struct.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return struct;
    }

    public static Array array(Object... items) {
        Array array = new Array();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }

    /** A public CFML function without declared parameters whose body is Java code. */
    public static UDFMethod function(String name, UDFMethod.Body body) {
        return new UDFMethod(name, null, UDFMethod.ACCESS_PUBLIC, null, body);
    }

    /** An openai chat model pointed at the LLM stand-in. */
    public static Struct chatModel() throws IOException {
        return struct("PROVIDER", "openai", "MODELNAME", "gpt-4o-mini", "APIKEY", "test-key", "BASEURL", Host.llmBaseUrl());
    }

    /** An openai embedding model pointed at the LLM stand-in. */
    public static Struct embeddingModel() throws IOException {
        return struct("provider", "openai", "modelName", "text-embedding-3-small", "apiKey", "test-key", "baseUrl", Host.llmBaseUrl());
    }

    /** Sets a security setting in the host's configuration (lib/security-settings.properties). */
    public static void hostSetting(String key, String value) throws IOException {
        File file = CFService.getFile(StringListSetting.SETTINGS_FILE);
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        props.setProperty(key, value);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }
}
