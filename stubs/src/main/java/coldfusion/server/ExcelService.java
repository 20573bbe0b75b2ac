/* Stand-in for the ColdFusion server: spreadsheet service; reads CSV through commons-csv. */
package coldfusion.server;

import coldfusion.runtime.Array;
import coldfusion.runtime.CSVIterable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ExcelService {

    ExcelService() {
    }

    /**
     * Reads CSV rows, each as an Array of cell strings (a header row is an ordinary row). cfg keys: delimiter (default
     * ","), encoding (default UTF-8). format "csvrecorditerable" gives a CSVIterable streaming the rows (close it when
     * done), "arrayOfCFArray" an Array of rows.
     */
    public Object readCSV(InputStream in, String format, Map<String, Object> cfg, Object options) throws IOException {
        Object delimiter = cfg.get("delimiter");
        Object encoding = cfg.get("encoding");
        CSVFormat csvFormat = CSVFormat.DEFAULT.builder().setDelimiter(delimiter == null ? "," : delimiter.toString()).get();
        CSVParser parser = csvFormat.parse(new InputStreamReader(in, Charset.forName(encoding == null ? "UTF-8" : encoding.toString())));
        if ("csvrecorditerable".equalsIgnoreCase(format)) {
            return new CSVIterable<Array>(parser, ExcelService::toArray);
        }
        try (parser) {
            Array rows = new Array();
            for (CSVRecord record : parser) {
                rows.add(toArray(record));
            }
            return rows;
        }
    }

    private static Array toArray(CSVRecord record) {
        Array row = new Array();
        for (String value : record) {
            row.add(value);
        }
        return row;
    }
}
