/*
 * Checks that submit refuses a third-party evaluation without an evaluation unit while passing the
 * rest of the batch.
 */
package kd.pmgt.pmsc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class ProjectEvaluationOpTest extends PluginTestCase {
    @Test
    public void thirdPartyEvaluationMustNameItsUnit() {
        // An empty evaluateunit is expected to count as missing.
        DynamicObject noUnit = object("pmsc_projectevaluation", "thirdevaluate", true, "evaluateunit", "");
        DynamicObject withUnit = object("pmsc_projectevaluation", "thirdevaluate", true, "evaluateunit", "Audit Office");
        DynamicObject unmarked = object("pmsc_projectevaluation", "thirdevaluate", false);
        // One batch of three gives one message; only noUnit is held back, while the bill with a
        // named unit and the unmarked bill reach "B".
        assertEquals(Collections.singletonList("请填写“评价单位”。"),
                run("submit", "pmsc_projectevaluation", noUnit, withUnit, unmarked).getMessages());
        assertNull(noUnit.getString("billstatus"));
        assertEquals("B", withUnit.getString("billstatus"));
        assertEquals("B", unmarked.getString("billstatus"));
    }
}
