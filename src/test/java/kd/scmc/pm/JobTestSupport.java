/*
 * Each test gets a fresh in-memory data store and a runner that executes text command lines
 * against form views, with everything printed captured in one buffer. Setup clears the store,
 * builds the runner on a print stream over that buffer, then loads the example data and sets user
 * 1. JUnit runs this before-each method before any subclass setup. run returns only what its own
 * lines printed, and the other helpers read the runner's current view and model.
 */
package kd.scmc.pm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;

/** Drives the forms through the runner, as a user would, on the example data. */
public abstract class JobTestSupport {

    /**
     * Shared by every run call and reset at its start, so output never carries over from one call
     * to the next.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    protected Runner runner;

    @BeforeEach
    void startRunner() {
        DataStore.clear();
        // Autoflush is on, so printed text reaches the buffer before run reads it back.
        runner = new Runner(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        run("data stubs/example/data.json", "user 1");
    }

    /** Runs the command lines and returns what they printed. */
    protected String run(String... lines) {
        buffer.reset();
        for (String line : lines) {
            runner.run(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    protected IDataModel model() {
        return runner.getView().getModel();
    }

    protected FormView view() {
        return runner.getView();
    }

    /** An entry value, a basedata value as its primary key. */
    protected Object value(String key, int row) {
        Object value = model().getValue(key, row);
        // Basedata values come back as DynamicObjects, so returning the primary key lets tests
        // compare with plain longs such as 3L.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "10" matches 10.00. An actual value that is not a BigDecimal
        // throws ClassCastException instead of failing the assertion.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }
}
