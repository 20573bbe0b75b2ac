package coldfusion.host;

import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.security.settings.StringListSetting;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What a CFML page writes inline: struct and array literals, functions, method calls, and the model and host settings
 * used by the tests; and running code as a CFML page.
 */
public final class Cfml {

    private Cfml() {
    }

    /**
     * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException at the last
     * key.
     */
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

    /** A public CFML function with the given parameters (none if not given) whose body is Java code. */
    public static UDFMethod function(String name, UDFMethod.Body body, String... params) {
        return new UDFMethod(name, null, UDFMethod.ACCESS_PUBLIC, parameters(params), body);
    }

    /** A remote CFC method (access="remote") with the given parameters whose body is Java code. */
    public static UDFMethod remote(String name, UDFMethod.Body body, String... params) {
        return new UDFMethod(name, null, UDFMethod.ACCESS_REMOTE, parameters(params), body);
    }

    /** The declared parameters of a CFML function: just their names. */
    public static AttributeCollection[] parameters(String... names) {
        AttributeCollection[] declared = new AttributeCollection[names.length];
        for (int i = 0; i < names.length; i++) {
            declared[i] = new AttributeCollection("NAME", names[i]);
        }
        return declared;
    }

    /** A CFML method call on a plug-in object: positional arguments through its named-invoke map. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        // Positional arguments are keyed "1", "2", ... as CFML numbers them.
        Struct named = new Struct();
        for (int i = 0; i < args.length; i++) {
            named.put(String.valueOf(i + 1), args[i]);
        }
        try {
            return ((NamedInvokable) target).invoke(method, named, null);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** Runs body in a request the host serves, as the code of a CFML page; its failure is thrown here. */
    public static <T> T onPage(PageBody<T> body) throws Exception {
        return onPage("/page/", body);
    }

    /** Runs body as the code of a page in folder (e.g. "/mon/"); its failure is thrown here. */
    public static <T> T onPage(String folder, PageBody<T> body) throws Exception {
        // A random name gives each call its own page, so pages never overwrite one another.
        String path = folder + UUID.randomUUID() + ".cfm";
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The body runs on the request thread, so its failure is kept in outcome instead of being
        // thrown there, and is rethrown on the calling thread.
        Host.page(path, () -> {
            try {
                outcome.set(body.run());
            } catch (Throwable t) {
                outcome.set(t);
            }
        });
        // send blocks until the response arrives, and by then the page body has run. The response
        // body is not needed.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Host.httpBaseUrl() + path)).build(),
                HttpResponse.BodyHandlers.discarding());
        // A body that returns a Throwable as its result is thrown as well. Non-Exception
        // Throwables are wrapped in AssertionError.
        if (outcome.get() instanceof Exception e) {
            throw e;
        }
        if (outcome.get() instanceof Throwable t) {
            throw new AssertionError(t);
        }
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        @SuppressWarnings("unchecked") T result = (T) outcome.get();
        return result;
    }

    /** The code of a page: its result is what {@link #onPage} returns. */
    public interface PageBody<T> {
        T run() throws Throwable;
    }

    /** Runs body as the code of a page in folder; returns that request's monitoring data once the request has ended. */
    public static RequestMonitorData monitoredPage(String folder, PageCode body) throws Exception {
        RequestMonitorData rmd = onPage(folder, () -> {
            // Taken inside the request, while it is still current there.
            RequestMonitorData current = RequestMonitorData.getCurrent();
            body.run();
            return current;
        });
        // Waits until the request's data has been persisted, since onPage returns as soon as the
        // response is in.
        rmd.getPersistLatch().await();
        return rmd;
    }

    /** The code of a page without a result. */
    public interface PageCode {
        void run() throws Throwable;
    }

    /** An openai chat model pointed at the LLM stand-in. */
    public static Struct chatModel() throws IOException {
        return struct("PROVIDER", "openai", "MODELNAME", "gpt-4o-mini", "APIKEY", "test-key", "BASEURL", Host.llmBaseUrl());
    }

    /** An openai embedding model pointed at the LLM stand-in. */
    public static Struct embeddingModel() throws IOException {
        return struct("provider", "openai", "modelName", "text-embedding-3-small", "apiKey", "test-key", "baseUrl", Host.llmBaseUrl());
    }

    /** The configuration of an in-memory vector store whose embeddings come from {@link #embeddingModel()}. */
    public static Struct inMemoryStore() throws IOException {
        return struct("provider", "inmemory", "embeddingModel", embeddingModel());
    }

    /** An in-memory vector store saved with the host under alias, as the administrator or a page configures one. */
    public static VectorStoreClient inMemoryStore(String alias) throws IOException {
        VectorStoreService service = ServiceFactory.getVectorStoreService(false);
        service.addConfig(alias, inMemoryStore());
        return service.getVectorStoreClient(alias);
    }

    /** The value of a security setting in the host's configuration ("" when unset). */
    public static String hostSetting(String key) throws IOException {
        return hostSettings().getProperty(key, "");
    }

    /** Sets a security setting in the host's configuration (lib/security-settings.properties). */
    public static void hostSetting(String key, String value) throws IOException {
        Properties props = hostSettings();
        props.setProperty(key, value);
        // Rewrites the whole file with the settings just read plus this one, creating the folder
        // on the first write.
        File file = CFService.getFile(StringListSetting.SETTINGS_FILE);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /** Sets host settings (key, value pairs), returning the previous values to restore with the same call. */
    public static String[] settings(String... keysAndValues) throws IOException {
        // The clone keeps keys at even indexes, and only the values are replaced with the old
        // ones. For example, settings("a", "x") with a unset returns {"a", ""}, and passing that
        // back sets a to "" rather than removing it.
        String[] previous = keysAndValues.clone();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            previous[i + 1] = hostSetting(keysAndValues[i]);
            hostSetting(keysAndValues[i], keysAndValues[i + 1]);
        }
        return previous;
    }

    private static Properties hostSettings() throws IOException {
        File file = CFService.getFile(StringListSetting.SETTINGS_FILE);
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }
}
