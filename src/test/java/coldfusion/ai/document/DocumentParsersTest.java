package coldfusion.ai.document;

import coldfusion.host.Cfml;
import coldfusion.host.Host;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static coldfusion.ai.document.DocumentJobsTest.ALLOWED_HOSTS;
import static coldfusion.ai.document.DocumentJobsTest.lazyTexts;
import static coldfusion.ai.document.DocumentJobsTest.meta;
import static coldfusion.ai.document.DocumentJobsTest.respond;
import static coldfusion.ai.document.DocumentJobsTest.text;
import static coldfusion.host.Cfml.call;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules loading rests on: which parser a file gets, what each parser makes of its format, what is refused. */
class DocumentParsersTest {

    @TempDir
    static Path dir;
    static DocumentProcessingService dps;
    static String[] allowedHostsBefore;

    @BeforeAll
    static void start() throws Exception {
        dps = Host.start().createDocumentProcessingService();
        allowedHostsBefore = Cfml.settings(ALLOWED_HOSTS, "");
    }

    @AfterAll
    static void restore() throws Exception {
        Cfml.settings(allowedHostsBefore);
    }

    static Array load(Object config) throws Exception {
        return (Array) call(dps, "load", config);
    }

    static String write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    /** A zip file of the given entries (name, content pairs). */
    static String zip(String name, String... namesAndContents) throws Exception {
        Path zip = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return zip.toString();
    }

    @Test
    void textFormatsGetTheirParserByExtension() throws Exception {
        assertEquals("plain words", text(load(write("a.txt", "plain words")), 0));
        assertEquals("key: value", text(load(write("a.yml", "key: value")), 0));

        Array csv = load(write("a.csv", "name,city\nAnn,Paris\nBob,Rome\n"));
        assertEquals("name\ncity\n\nAnn\nParis\n\nBob\nRome\n\n", text(csv, 0));
        assertEquals(3, meta(csv, 0).get("rowCount"));
        Array rows = load(struct("path", dir.resolve("a.csv").toString(), "parserConfigs", struct("csv", struct("rowPerDocument", true))));
        assertEquals(2, rows.size());
        assertEquals("name: Bob\ncity: Rome", text(rows, 1));
        assertEquals(1, meta(rows, 1).get("row"));
        assertEquals("a.csv", meta(rows, 1).get("fileName"));

        String json = write("a.json", "{\"items\":[{\"t\":\"one\"},{\"t\":\"two\"}]}");
        String jsonText = text(load(json), 0);
        assertTrue(jsonText.contains("t: two"), jsonText);
        Array picked = load(struct("path", json, "parserConfigs", struct("json", struct("jsonPath", "$.items[*].t"))));
        assertEquals(List.of("one", "two"), List.of(text(picked, 0).trim(), text(picked, 1).trim()));

        Array xml = load(write("a.xml", "<root><item>alpha</item><item>beta</item></root>"));
        assertEquals("root:\n  item: alpha\n  item: beta\n", text(xml, 0));
        assertEquals("root", meta(xml, 0).get("rootElement"));
        Path utf16 = Files.write(dir.resolve("bom.xml"), "<?xml version=\"1.0\" encoding=\"UTF-16\"?><root>caf\u00e9</root>".getBytes(StandardCharsets.UTF_16));
        assertEquals("root: caf\u00e9\n", text(load(utf16.toString()), 0));

        Array md = load(write("a.md", "---\ntitle: Guide\n---\n# Start\n\nSome *marked* text.\n"));
        assertEquals("Start\n\nSome marked text.", text(md, 0));
        assertEquals("Guide", meta(md, 0).get("title"));

        Array props = load(write("a.properties", "greeting=hello\n"));
        assertEquals("Property greeting is set to hello.\n", text(props, 0));

        Array feed = load(write("a.atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
                + "<id>urn:b</id><updated>2024-01-01T00:00:00Z</updated><entry><title>Post</title><id>urn:p</id>"
                + "<updated>2024-01-01T00:00:00Z</updated><summary>Entry summary</summary></entry></feed>"));
        assertTrue(text(feed, 0).contains("title: Post") && text(feed, 0).contains("Entry summary"), text(feed, 0));
        assertEquals(1, meta(feed, 0).get("totalEntries"));

        Array html = load(write("a.html", "<html><head><title>T</title></head><body><p>Html body</p></body></html>"));
        assertEquals("Html body", text(html, 0).trim());
    }

    @Test
    void binaryFormatsGetTheirParserByExtension() throws Exception {
        Array entries = load(zip("a.zip", "in.txt", "zipped text", "in.properties", "k=v"));
        assertEquals(2, entries.size());
        assertEquals("zipped text", text(entries, 0));
        assertEquals("in.txt", meta(entries, 0).get("archiveEntry"));
        assertEquals("Property k is set to v.\n", text(entries, 1));
        // entries streamed without a size count the bytes read from them towards the total size limit
        String markup = "<p>x</p>" + "<i></i>".repeat(200);
        String bulky = zip("bulky.zip", "a.html", markup, "b.html", markup);
        Array tooBig = load(struct("path", bulky, "parserConfigs", struct("zip", struct("maxTotalUncompressedSize", 2000))));
        assertEquals(false, ((Struct) tooBig.get(0)).get("success"));

        Path pdf = dir.resolve("a.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(50, 700);
                content.showText("Portable text");
                content.endText();
            }
            document.save(pdf.toFile());
        }
        assertEquals("Portable text", text(load(pdf.toString()), 0).trim());

        Path docx = dir.resolve("a.docx");
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx.toFile())) {
            document.createParagraph().createRun().setText("Word words");
            document.write(out);
        }
        assertEquals("Word words", text(load(docx.toString()), 0).trim());
    }

    @Test
    void singleCsvAndZipAreIteratedLazilyRowByRowAndEntryByEntry() throws Exception {
        String csv = write("lazy.csv", "name;city\nAnn;Paris\nBob;Rome\n");
        List<String> rows = lazyTexts(dps, struct("path", csv, "parserConfigs", struct("csv", struct("delimiter", ";"))));
        assertEquals(List.of("name: Ann\ncity: Paris", "name: Bob\ncity: Rome"), rows);
        String json = write("lazy.json", "{\"items\":[{\"t\":\"one\"},{\"t\":\"two\"}]}");
        assertEquals(List.of("one", "two"), lazyTexts(dps, struct("path", json, "parserConfigs", struct("json", struct("jsonPath", "$.items[*].t"))))
                .stream().map(String::trim).toList());
        String zip = zip("lazy.zip", "one.txt", "first entry", "two.md", "# Second");
        assertEquals(List.of("first entry", "Second"),
                lazyTexts(dps, struct("path", zip, "parserConfigs", struct("zip", struct("maxEntries", 10)))));
    }

    @Test
    void parserTypeSettingOverridesTheExtension() throws Exception {
        String file = write("settings.txt", "color=blue\n");
        assertEquals("color=blue\n", text(load(file), 0));
        assertEquals("Property color is set to blue.\n", text(load(struct("path", file, "parserType", "properties")), 0));
        Exception unknown = assertThrows(Exception.class, () -> load(struct("path", file, "parserType", "nosuch")));
        assertTrue(unknown.getMessage().contains("Unknown parser type \"nosuch\""), unknown.getMessage());
    }

    @Test
    void urlsAreLoadedByContentTypeAndRefusedUnlessAllowed() throws Exception {
        Host.page("/parsers/data", () -> respond("application/json", "{\"city\":\"Oslo\"}"));
        String url = Host.httpBaseUrl() + "/parsers/data";
        Exception refused = assertThrows(Exception.class, () -> load(struct("sourceType", "url", "path", url)));
        assertTrue(refused.getMessage().contains("Access to the URL " + url + " is not allowed."), refused.getMessage());

        Cfml.hostSetting(ALLOWED_HOSTS, "127.0.0.1");
        Array docs = load(struct("sourceType", "url", "path", url));
        assertEquals("city: Oslo", text(docs, 0).trim());
        assertEquals("application/json", meta(docs, 0).get("contentType"));
    }

    @Test
    void pathsThatAreMissingUnsupportedOrProtectedAreRefused() throws Exception {
        String missing = dir.resolve("none.txt").toString();
        assertMessage("The path " + missing + " does not exist.", missing);
        assertMessage("has an unsupported format (qqq)", write("a.qqq", "data"));
        assertMessage("the file name indicates application/pdf but the content is plain text", write("fake.pdf", "not a pdf"));
        String seed = CFService.getFile("seed.properties").getPath();
        assertMessage("Access to the path " + seed + " is not allowed.", seed);
        // a parent reference is refused by the path validation, though the file exists
        assertMessage("Invalid value for attribute 'path'", struct("path", dir + "/../../etc/passwd"));
        assertMessage("Invalid source", struct("path", dir.toString(), "sourceType", "ftp"));
        // a folder's source that fails stays a failed document when the caller adds metadata
        Path mixed = Files.createDirectories(dir.resolve("mixed"));
        Files.writeString(mixed.resolve("broken.xml"), "<root>");
        Struct failed = (Struct) load(struct("path", mixed.toString(), "metadata", struct("team", "docs"))).get(0);
        assertEquals(false, failed.get("success"));
        assertEquals("docs", ((Struct) failed.get("metadata")).get("team"));
        Exception threads = assertThrows(Exception.class, () -> load(struct("path", dir.toString(), "parallel", true, "maxThreads", 500)));
        assertTrue(threads.getCause().getMessage().contains("maxThreads cannot exceed 100"), threads.getCause().getMessage());
    }

    static void assertMessage(String expected, Object config) {
        Exception e = assertThrows(Exception.class, () -> load(config));
        assertTrue(e.getMessage().contains(expected), e.getMessage());
        assertFalse(e.getMessage().contains("Exception"), e.getMessage());
    }
}
