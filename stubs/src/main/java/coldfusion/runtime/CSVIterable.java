/* Stand-in for the ColdFusion server: rows of a CSV file streamed from a commons-csv parser. */
package coldfusion.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.function.Function;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVIterable<T> implements CFIterable<T> {

    private final CSVParser parser;
    private final Function<CSVRecord, T> rowMapper;

    public CSVIterable(CSVParser parser, Function<CSVRecord, T> rowMapper) {
        this.parser = parser;
        this.rowMapper = rowMapper;
    }

    /** The rows not read yet; the parser is read once. */
    public Iterator<T> iterator() {
        return parser.stream().map(rowMapper).iterator();
    }

    public void close() {
        try {
            parser.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
