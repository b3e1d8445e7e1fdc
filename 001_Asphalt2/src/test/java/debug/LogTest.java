package debug;

import static org.junit.Assert.*;

import org.junit.Test;

public class LogTest {

    // level loading logs arrays, %h and more marks than values; none of it may throw
    @Test
    public void formatsValuesInOrderAndKeepsMarksWithoutValues() {
        assertEquals("x 7 ff", Log.format("x %d %h", new int[] {7, 255}));
        assertEquals("2 of %d", Log.format("%d of %d", new int[] {2}));
        Log.error(new IllegalStateException(), "Lib_GetData(%d) - ", null, 3);
    }
}
