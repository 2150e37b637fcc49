package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Test help: runs scenario lines on the runner and reads the stand-in database. */
public final class Scenarios {
    private Scenarios() {
    }

    /** Runs the lines, each of which must pass, and gives what the runner printed. */
    public static String run(String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            assertEquals(0, Runner.run(lines), () -> new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            System.setOut(old);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The first column of the rows a query gives, as text. */
    public static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.log, sql)) {
            for (Row row : ds) {
                values.add(row.getString(0));
            }
        }
        return values;
    }

    /** Empties the tables, then runs the lines a scenario begins with (those before its first blank line) and more. */
    public static void seed(String scenario, String[] tables, String... more) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String table : tables) {
            lines.add("sql delete from " + table);
        }
        for (String line : Files.readAllLines(Paths.get("scenarios", scenario), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                break;
            }
            lines.add(line);
        }
        lines.addAll(Arrays.asList(more));
        run(lines.toArray(new String[0]));
    }
}
