/* Stand-in for the ColdFusion server: PDF operations (text and image extraction) through PDFBox. */
package coldfusion.pdf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFDocOperation {

    /**
     * Text of the given pages ("1-3,7"; null, "" or "*" for all). extractionType "xml" wraps each page's text in
     * {@code <page number="n">} inside {@code <pdf>}; otherwise plain text. useStructure keeps content-stream order
     * (else text is sorted by position); honorSpaces=false collapses runs of spaces. addQuads and charset (the text is
     * returned as a String) are not used.
     */
    public String extractText(InputStream in, String password, String pages, String extractionType, boolean addQuads,
            boolean honorSpaces, boolean useStructure, String charset) throws IOException {
        try (PDDocument doc = Loader.loadPDF(new RandomAccessReadBuffer(in), password == null ? "" : password)) {
            if (!doc.getCurrentAccessPermission().canExtractContent()) {
                throw new IOException("The PDF's permissions do not allow text extraction");
            }
            boolean xml = "xml".equalsIgnoreCase(extractionType);
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(!useStructure);
            StringBuilder out = new StringBuilder(xml ? "<pdf>" : "");
            for (int page : pageNumbers(pages, doc.getNumberOfPages())) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(doc);
                if (!honorSpaces) {
                    text = text.replaceAll("[ \\t]{2,}", " ");
                }
                out.append(xml ? "<page number=\"" + page + "\">" + escapeXml(text) + "</page>" : text);
            }
            return xml ? out.append("</pdf>").toString() : out.toString();
        }
    }

    /**
     * Writes the images of the given pages of the PDF file {@code source} (a path or File) to {@code destination} as
     * {@code <prefix>image<k>_<page>.<format>} (format png, jpeg or tiff).
     */
    public void extractImage(Object source, String password, String destination, String prefix, String format,
            String pages) throws IOException {
        File file = source instanceof File f ? f : new File(String.valueOf(source));
        try (PDDocument doc = Loader.loadPDF(file, password == null ? "" : password)) {
            int count = 0;
            for (int page : pageNumbers(pages, doc.getNumberOfPages())) {
                PDResources resources = doc.getPage(page - 1).getResources();
                if (resources == null) {
                    continue;
                }
                for (COSName name : resources.getXObjectNames()) {
                    if (resources.getXObject(name) instanceof PDImageXObject image) {
                        BufferedImage img = image.getImage();
                        if (img.getColorModel().hasAlpha() && format.toLowerCase().startsWith("jp")) {
                            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                            rgb.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
                            img = rgb;
                        }
                        File target = new File(destination, (prefix == null ? "" : prefix) + "image" + (++count) + "_" + page + "." + format);
                        if (!ImageIO.write(img, format, target)) {
                            throw new IOException("No image writer for format " + format);
                        }
                    }
                }
            }
        }
    }

    private static SortedSet<Integer> pageNumbers(String pages, int pageCount) {
        SortedSet<Integer> result = new TreeSet<>();
        if (pages == null || pages.isBlank() || pages.trim().equals("*")) {
            pages = "1-" + pageCount;
        }
        for (String part : pages.split(",")) {
            String[] range = part.trim().split("-", 2);
            int from = Integer.parseInt(range[0].trim());
            int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
            for (int p = Math.max(1, from); p <= Math.min(to, pageCount); p++) {
                result.add(p);
            }
        }
        return result;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
