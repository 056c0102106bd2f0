/*
 * Checks that submit keeps each project to one bill per form for handover, completion acceptance
 * and accounts audit bills. The shared helper submits a first bill, expects a second one on the
 * same project to be refused with the form's message, and expects a bill on a fresh project to
 * pass.
 */
package kd.pmgt.pmsc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationResult;

public class OneBillPerProjectTest extends PluginTestCase {
    @Test
    public void handoverSubmitRefusesAProjectHeldByAnotherBill() {
        assertOneBillPerProject("pmsc_projecthandover", "项目已被其他项目移交单引用，无法提交。");
    }

    @Test
    public void completeAcceptSubmitRefusesAProjectHeldByAnotherBill() {
        assertOneBillPerProject("pmsc_pro_comp_acc", "项目已被其他项目竣工验收单引用，无法提交。");
    }

    @Test
    public void accountsAuditSubmitRefusesAProjectHeldByAnotherBill() {
        assertOneBillPerProject("pmsc_accounts_audit", "项目已被其他项目决算审计单引用，无法提交。");
    }

    @Test
    public void batchRefusesTheSecondBillOnAProjectWhileNoProjectAndSavePass() {
        DynamicObject project = save(object("bd_project"));
        DynamicObject first = object("pmsc_projecthandover", "project", project);
        DynamicObject second = object("pmsc_projecthandover", "project", project);
        DynamicObject noProject = object("pmsc_projecthandover");
        // In one batch only the second bill is refused: the first bill and the one without a
        // project reach status "B", the second keeps no status, and it can still be saved.
        OperationResult result = run("submit", "pmsc_projecthandover", first, second, noProject);
        assertEquals(1, result.getMessages().size());
        assertEquals("B", first.getString("billstatus"));
        assertNull(second.getString("billstatus"));
        assertEquals("B", noProject.getString("billstatus"));
        assertTrue(run("save", "pmsc_projecthandover", second).isSuccess());
    }

    /**
     * message is the exact single message the refused submit must return.
     */
    private void assertOneBillPerProject(String form, String message) {
        DynamicObject project = save(object("bd_project"));
        assertTrue(run("submit", form, object(form, "project", project)).isSuccess());
        assertEquals(Collections.singletonList(message), run("submit", form, object(form, "project", project)).getMessages());
        assertTrue(run("submit", form, object(form, "project", save(object("bd_project")))).isSuccess());
    }
}
