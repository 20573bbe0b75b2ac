/*
 * Runs four sample jobs through BatchJobBuilder, each over in-memory data with its own reader,
 * processor and writer. Each reader hands out one item per call and returns null once its source
 * is used up. Each processor returns the item with its data set, returns null to drop it, or, in
 * the fourth job, throws. Each writer gets groups of the kept items. The jobs differ in chunk
 * size, parallelism, thread count and error settings, and main runs them in order and prints each
 * result.
 */
package coldfusion.ai.batch.examples;

import coldfusion.ai.batch.BatchExecutionResult;
import coldfusion.ai.batch.BatchItem;
import coldfusion.ai.batch.BatchItemProcessor;
import coldfusion.ai.batch.BatchItemReader;
import coldfusion.ai.batch.BatchItemWriter;
import coldfusion.ai.batch.BatchJobBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Examples demonstrating the generic batch processing framework.
 * Shows the same framework used for multiple different use cases.
 */
public class GenericBatchExample {

    // Define a simple batch item
    static class NumberItem implements BatchItem<Integer> {
        /**
         * The raw number from the source list, which getIdentifier encodes as "number-<id>" and
         * which the processors parse back out.
         */
        private final int id;
        /**
         * Stays null until a processor calls setData, because the readers build items from the id
         * alone.
         */
        private Integer value;
        
        public NumberItem(int id) {
            this.id = id;
        }
        
        @Override
        public String getIdentifier() {
            return "number-" + id;
        }
        
        @Override
        public Integer getData() {
            return value;
        }
        
        @Override
        public void setData(Integer value) {
            this.value = value;
        }
    }
    
    /**
     * Example 1: Simple Integer Processing
     * Demonstrates using the framework for non-AI use cases.
     */
    public static BatchExecutionResult numberProcessing() throws Exception {
        // Create a list of numbers to process
        List<Integer> numbers = IntStream.rangeClosed(1, 100)
            .boxed()
            .collect(java.util.stream.Collectors.toList());
        
        // Custom reader
        BatchItemReader<NumberItem> reader = new BatchItemReader<NumberItem>() {
            // Each read advances this iterator by one, so the 100 numbers are handed out once
            // each, followed by null.
            private Iterator<Integer> iter = numbers.iterator();
            
            @Override
            public NumberItem read() {
                return iter.hasNext() ? new NumberItem(iter.next()) : null;
            }
        };
        
        // Custom processor - doubles the number, filters odd numbers after doubling
        BatchItemProcessor<NumberItem, NumberItem> processor = item -> {
            // Recovers the number from the identifier, because getData is still null here:
            // "number-37" splits on "-" into ["number", "37"], and index 1 gives 37.
            int value = Integer.parseInt(item.getIdentifier().split("-")[1]);
            value *= 2;
            
            if (value % 2 != 0) {
                return null; // Filter out odd results
            }
            
            // Stores the doubled value, so item 37 carries 74 into the writer.
            item.setData(value);
            return item;
        };
        
        // Custom writer - just collects results
        List<Integer> results = new java.util.ArrayList<>();
        // The writer appends every item's data to the results list declared outside the job, which
        // the method reads after execute returns.
        BatchItemWriter<NumberItem> writer = items -> {
            items.forEach(item -> results.add(item.getData()));
            // Prints the last items.size() entries of results. For example, with 40 values
            // collected and a batch of 20, it prints subList(20, 40), and Math.max keeps the start
            // index at zero or above.
            System.out.println("Wrote batch: " + results.subList(
                Math.max(0, results.size() - items.size()), 
                results.size()
            ));
        };
        
        // Build and execute
        BatchExecutionResult result = BatchJobBuilder.<NumberItem, NumberItem>create("number-processing")
            .reader(reader)
            .processor(processor)
            .writer(writer)
            .chunkSize(20)
            .parallel(true)
            .maxThreads(2)
            .execute();
        
        // Counts the values the writer collected across all batches, which can differ from the 100
        // read if the processor dropped any.
        System.out.println("Final results count: " + results.size());
        
        return result;
    }

    // Simulated database record
    static class Record {
        /**
         * Package-private fields that the migration processor reads and sets directly.
         */
        String id;
        String name;
        int age;
        /**
         * Defaults to false and is set only by the processor once the age check passes.
         */
        boolean validated;
        
        Record(String id, String name, int age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }
        
        @Override
        public String toString() {
            return String.format("Record{id=%s, name=%s, age=%d, validated=%s}", 
                id, name, age, validated);
        }
    }
    
    // Batch item for records
    static class RecordItem implements BatchItem<Record> {
        /**
         * Holds the Record's id, and the processor uses it to look the Record up again.
         */
        private final String recordId;
        private Record record;
        
        public RecordItem(String recordId) {
            this.recordId = recordId;
        }
        
        @Override
        public String getIdentifier() {
            return recordId;
        }
        
        @Override
        public Record getData() {
            return record;
        }
        
        @Override
        public void setData(Record record) {
            this.record = record;
        }
    }
    
    /**
     * Example 2: Database Record Migration
     * Demonstrates using batch processing for data migration.
     */
    public static BatchExecutionResult databaseRecordMigration() throws Exception {
        // Simulate a database
        List<Record> database = IntStream.rangeClosed(1, 50)
            .mapToObj(i -> new Record("REC-" + i, "User " + i, 20 + i))
            .collect(java.util.stream.Collectors.toList());
        
        // Reader - reads from database
        BatchItemReader<RecordItem> reader = new BatchItemReader<RecordItem>() {
            // Emits only the id of each Record, so the processor has to search the list for the
            // full Record.
            private Iterator<Record> iter = database.iterator();
            
            @Override
            public RecordItem read() {
                return iter.hasNext() ? new RecordItem(iter.next().id) : null;
            }
        };
        
        // Processor - validates and transforms records
        BatchItemProcessor<RecordItem, RecordItem> processor = item -> {
            // Find the record in the database
            Record record = database.stream()
                .filter(r -> r.id.equals(item.getIdentifier()))
                .findFirst()
                .orElse(null);
            
            // orElse(null) yields null when no id matches, and that item is logged and dropped.
            if (record == null) {
                System.out.println("Record not found: " + item.getIdentifier());
                return null;
            }
            
            // Validate age
            if (record.age < 18) {
                // Records under 18 are logged and return null, so the writer never receives them.
                System.out.println("Invalid age: " + record.id);
                return null;
            }
            
            // Mark as validated
            record.validated = true;
            // Stores the same Record object held in the database list, so the validated flag set
            // above also shows in that list.
            item.setData(record);
            
            return item;
        };
        
        // Writer - prints the records that would be updated
        BatchItemWriter<RecordItem> writer = items -> {
            // Only prints the kept records, with no write back to any store.
            System.out.println("Updating " + items.size() + " records:");
            items.forEach(item -> System.out.println("  - " + item.getData()));
        };
        
        // Execute
        return BatchJobBuilder.<RecordItem, RecordItem>create("record-migration")
            .reader(reader)
            .processor(processor)
            .writer(writer)
            .chunkSize(10)
            .parallel(true)
            .maxThreads(3)
            .continueOnError(true)
            .execute();
    }

    // Simple string batch item
    static class StringItem implements BatchItem<String> {
        /**
         * The item's position in the source list, used to build "string-<index>".
         */
        private final int index;
        private String value;
        
        public StringItem(int index, String value) {
            this.index = index;
            // Unlike the number and record items, this one gets its data at construction, so the
            // processor can call getData right away.
            this.value = value;
        }
        
        @Override
        public String getIdentifier() {
            return "string-" + index;
        }
        
        @Override
        public String getData() {
            return value;
        }
        
        @Override
        public void setData(String value) {
            this.value = value;
        }
    }
    
    /**
     * Example 3: Simple String Transformation
     * Demonstrates processing text data through batch processing.
     */
    public static BatchExecutionResult stringTransformation() throws Exception {
        // Sample strings
        List<String> strings = List.of(
            "hello", "world", "batch", "processing", "framework",
            "java", "spring", "adobe", "coldfusion", "ai"
        );
        
        // Reader
        BatchItemReader<StringItem> reader = new BatchItemReader<StringItem>() {
            // Cursor into strings, advanced once per successful read.
            private int index = 0;
            
            @Override
            public StringItem read() {
                // Arguments are evaluated left to right. With index at 0, the item gets index 0
                // and strings.get(0), "hello", and only then does index become 1. At 10 the reader
                // returns null.
                return index < strings.size() 
                    ? new StringItem(index, strings.get(index++)) 
                    : null;
            }
        };
        
        // Processor - converts to uppercase and adds prefix
        BatchItemProcessor<StringItem, StringItem> processor = item -> {
            // Never null here, since the reader always passes a value from the fixed list.
            String value = item.getData();
            
            // Filter out short strings
            if (value.length() < 4) {
                // Strings of length 3 or less are dropped. Of the ten, only "ai" (length 2) goes,
                // while "java" (length 4) is kept.
                return null;
            }
            
            // Transform
            value = "[PROCESSED] " + value.toUpperCase();
            // For example, "java" becomes "[PROCESSED] JAVA".
            item.setData(value);
            
            return item;
        };
        
        // Writer
        BatchItemWriter<StringItem> writer = items -> {
            System.out.println("Processed strings:");
            items.forEach(item -> System.out.println("  " + item.getData()));
        };
        
        // Execute
        return BatchJobBuilder.<StringItem, StringItem>create("string-transformation")
            .reader(reader)
            .processor(processor)
            .writer(writer)
            .chunkSize(5)
            .parallel(false) // Sequential for demonstration
            .execute();
    }
    
    /**
     * Example 4: Error Handling
     * Demonstrates fault tolerance with skip limits.
     */
    public static BatchExecutionResult errorHandlingExample() throws Exception {
        // Numbers where some will cause errors
        List<Integer> numbers = IntStream.rangeClosed(1, 20)
            .boxed()
            .collect(java.util.stream.Collectors.toList());
        
        // Reader
        BatchItemReader<NumberItem> reader = new BatchItemReader<NumberItem>() {
            // Same reader pattern as the first example, here over 1 to 20.
            private Iterator<Integer> iter = numbers.iterator();
            
            @Override
            public NumberItem read() {
                return iter.hasNext() ? new NumberItem(iter.next()) : null;
            }
        };
        
        // Processor that throws errors for certain values
        BatchItemProcessor<NumberItem, NumberItem> processor = item -> {
            // Parses the number from the identifier, so "number-14" gives 14.
            int num = Integer.parseInt(item.getIdentifier().split("-")[1]);
            
            // Throw error for numbers divisible by 7
            if (num % 7 == 0) {
                // In 1 to 20, only 7 and 14 throw, which is two failures against the skip limit of
                // 5 set below.
                throw new RuntimeException("Simulated error for number " + num);
            }
            
            // Stores ten times the number, so item 3 carries 30.
            item.setData(num * 10);
            return item;
        };
        
        // Writer
        BatchItemWriter<NumberItem> writer = items -> {
            // Calls toString on each item's data, which relies on setData having run for every
            // item that reaches the writer.
            System.out.println("Successfully processed: " + 
                items.stream()
                    .map(item -> item.getData().toString())
                    .collect(Collectors.joining(", ")));
        };
        
        // Execute with skip limit - allow up to 5 errors
        BatchExecutionResult result = BatchJobBuilder.<NumberItem, NumberItem>create("error-handling")
            .reader(reader)
            .processor(processor)
            .writer(writer)
            .chunkSize(5)
            .continueOnError(true)
            .skipLimit(5) // Allow up to 5 failures
            .parallel(false)
            .execute();
        
        System.out.println("\n=== Error Handling Results ===");
        // Reports the result's failed-item figure and each recorded error after the job returns,
        // pairing each error's item id with its message.
        System.out.println("Failed Items: " + result.getFailedItems());
        System.out.println("Errors:");
        result.getErrors().forEach(error -> 
            System.out.println("  - " + error.getItemId() + ": " + error.getErrorMessage()));
        
        return result;
    }
    
    /**
     * Main method to run all examples.
     */
    public static void main(String[] args) {
        // All four examples share this one try, so an exception from any of them skips the ones
        // after it.
        try {
            System.out.println("=== Example 1: Number Processing ===");
            BatchExecutionResult result1 = numberProcessing();
            System.out.println(result1 + "\n");
            
            System.out.println("=== Example 2: Database Record Migration ===");
            BatchExecutionResult result2 = databaseRecordMigration();
            System.out.println(result2 + "\n");
            
            System.out.println("=== Example 3: String Transformation ===");
            BatchExecutionResult result3 = stringTransformation();
            System.out.println(result3 + "\n");
            
            System.out.println("=== Example 4: Error Handling ===");
            BatchExecutionResult result4 = errorHandlingExample();
            System.out.println(result4 + "\n");
            
        } catch (Exception e) {
            // Prints the stack trace, and main then ends normally.
            e.printStackTrace();
        }
    }
}
