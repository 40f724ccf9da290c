package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExampleTest extends JobTestSupport {

    @Test
    void gendeliverplanWithoutSelectionIsRefused() {
        String out = run("open pm_purorderbill", "item tbmainentry gendeliverplan");
        assertTrue(out.contains("请选择物料明细"), out);
    }
}
