/*
 * Reads each transfer set's SQL from the job's own files, runs it on the source database and
 * inserts the result rows into the named target table, optionally emptying that table first. All
 * sets share one target transaction, which commits only after every set succeeded and rolls back
 * on any failure. The result maps each target table to the number of rows inserted, summed when
 * several sets fill the same table.
 */
package ch.so.agi.gretl.operations;

import ch.so.agi.gretl.runtime.api.*;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;

/** Copies the rows of SQL queries from one JDBC database into tables of another. */
public final class Db2Db implements OperationType<Db2Db.Input, Map<String, Integer>> {

    /**
     * With deleteAllRows the target table is emptied by a DELETE in the same transaction, before
     * that set's rows are inserted.
     */
    public record TransferSet(String sqlFile, String targetTable, boolean deleteAllRows) {
    }

    /** Databases are url[, user, password]. */
    public record Input(List<String> sourceDb, List<String> targetDb, List<TransferSet> transferSets,
            int batchSize) {
    }

    @Override
    public String symbol() {
        return "Db2Db.run";
    }

    @Override
    public List<InputField<Input, ?>> inputs() {
        // The examples are DSL snippets shown in help; batchSize is the only optional input and
        // defaults to 5000.
        return List.of(
                new InputField<>("sourceDb", "List<String>", true, Optional.empty(), List.of(),
                        "[params.sourceUrl, 'user', \"${params.password}\"]"),
                new InputField<>("targetDb", "List<String>", true, Optional.empty(), List.of(),
                        "[params.targetUrl]"),
                new InputField<>("transferSets", "List<Map>", true, Optional.empty(), List.of(),
                        "[[sqlFile: 'sql/cities.sql', targetTable: 'cities', deleteAllRows: true]]"),
                new InputField<>("batchSize", "Integer", false, Optional.of(5000), List.of(), "1000"));
    }

    @Override
    public Input input(Map<String, Object> values) {
        List<TransferSet> sets = new ArrayList<>();
        // A missing deleteAllRows, or any value other than Boolean TRUE, means false; a missing
        // sqlFile or targetTable throws a NullPointerException naming the key.
        for (Object item : (List<?>) values.get("transferSets")) {
            Map<?, ?> set = (Map<?, ?>) item;
            sets.add(new TransferSet(text(set, "sqlFile"), text(set, "targetTable"),
                    Boolean.TRUE.equals(set.get("deleteAllRows"))));
        }
        // batchSize arrives as any Number and is truncated to int; it must be present in values,
        // since a null would fail on the cast.
        return new Input(strings(values.get("sourceDb")), strings(values.get("targetDb")), sets,
                ((Number) values.get("batchSize")).intValue());
    }

    @Override
    public Map<String, Integer> execute(Input input, OperationContext context) throws Exception {
        // LinkedHashMap keeps tables in the order of their first transfer set.
        Map<String, Integer> copied = new LinkedHashMap<>();
        // Both connections close after the commit or rollback, target first, then source.
        try (Connection source = connect(input.sourceDb()); Connection target = connect(input.targetDb())) {
            // Autocommit is off so every set's DELETE and INSERT batches belong to one
            // transaction.
            target.setAutoCommit(false);
            try {
                for (TransferSet set : input.transferSets()) {
                    // merge sums the counts: two sets into cities with 2 and 3 rows give cities →
                    // 5.
                    copied.merge(set.targetTable(), copy(source, target, set, context, input.batchSize()),
                            Integer::sum);
                }
                target.commit();
            } catch (Exception exception) {
                // Rolls back the whole transaction, including the deletes and inserts of earlier
                // sets, then rethrows the original exception.
                target.rollback();
                throw exception;
            }
        }
        return copied;
    }

    private static int copy(Connection source, Connection target, TransferSet set, OperationContext context,
            int batchSize) throws Exception {
        String sql;
        // sqlFile is a resource path on the job's class loader, not a file system path; a null
        // stream means it is missing.
        try (var in = context.jobFiles().getResourceAsStream(set.sqlFile())) {
            if (in == null) throw new FileNotFoundException(set.sqlFile());
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (set.deleteAllRows()) {
            try (var delete = target.createStatement()) {
                delete.executeUpdate("DELETE FROM " + set.targetTable());
            }
        }
        try (var query = source.createStatement(); var rows = query.executeQuery(sql)) {
            // The query's column labels become the INSERT column list, so aliases must match
            // target column names; values are bound by position.
            int width = rows.getMetaData().getColumnCount();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= width; i++) columns.add(rows.getMetaData().getColumnLabel(i));
            int count = 0;
            try (var insert = target.prepareStatement("INSERT INTO " + set.targetTable() + " ("
                    + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(width, "?")) + ")")) {
                while (rows.next()) {
                    for (int i = 1; i <= width; i++) insert.setObject(i, rows.getObject(i));
                    insert.addBatch();
                    // Flushes every batchSize rows: 12000 rows with batchSize 5000 send batches
                    // after rows 5000 and 10000, and the final executeBatch sends the remaining
                    // 2000.
                    if (++count % batchSize == 0) insert.executeBatch();
                }
                // Sends the last partial batch; with an empty result this batch is empty and count
                // stays 0.
                insert.executeBatch();
            }
            return count;
        }
    }

    private static Connection connect(List<String> db) throws SQLException {
        // The list is url, then optional user and password; missing entries are passed as null.
        return DriverManager.getConnection(db.get(0), db.size() > 1 ? db.get(1) : null,
                db.size() > 2 ? db.get(2) : null);
    }

    private static List<String> strings(Object value) {
        // Every element is turned into text with String.valueOf.
        return ((List<?>) value).stream().map(String::valueOf).toList();
    }

    private static String text(Map<?, ?> set, String key) {
        return Objects.requireNonNull(set.get(key), key).toString();
    }
}
