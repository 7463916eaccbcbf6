/*
 * Checks how confirming and cancelling a deal splits an electronic bill's range and locks
 * receivable amounts, using the operate and lock scenarios. Variants drop steps before running and
 * remove higher indexes first, so lower indexes still point to the original steps. Amounts follow
 * the range at 100 units per unit of amount: range 1-40000 is 400 and 1-100000 is 1000.
 */
package kd.tmc.cdm.business.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.Jobs;

class DraftLockTest {

    @Test
    void confirmSplitsTheDealOffAndCancelPutsItBack() {
        List<String> steps = Jobs.run("operate");
        // Step 0 confirms the deal over 1-40000, and step 1 cancels it with an empty return.
        assertTrue(steps.get(0).contains("\"subbillrange\":\"1-40000\""), steps.get(0));
        assertTrue(steps.get(1).contains("\"returned\":[]"), steps.get(1));
        DynamicObject eleBill = Jobs.load("cdm_electronicbill", 61);
        // After the cancel the bill is whole again at 1-100000 and 1000. The log stays in process,
        // 400 stays locked on receivable 11, and no receivable names 11 as its supperbillid.
        assertEquals("1-100000", eleBill.getString("subrange"));
        assertEquals(0, new BigDecimal("1000").compareTo(eleBill.getBigDecimal("amount")));
        assertEquals("process", Jobs.load("cdm_draftbill_log", 41).getString("bizstatus"));
        assertEquals(0, new BigDecimal("400").compareTo(Jobs.load("cdm_receivablebill", 11).getBigDecimal("lockedamount")));
        assertEquals(0, Jobs.find("cdm_receivablebill", "supperbillid", 11L).length);
    }

    @Test
    void confirmAloneLeavesTheSubBillAndTheRestOfTheRange() {
        com.alibaba.fastjson.JSONObject input = Jobs.input("operate");
        input.getJSONArray("steps").remove(1);
        Jobs.run(input);
        DynamicObject eleBill = Jobs.load("cdm_electronicbill", 61);
        // Without the cancel, the bill keeps 40001-100000 and 1000 - 400 = 600, the log succeeds,
        // and receivable 11's lock drops to 0.
        assertEquals("40001-100000", eleBill.getString("subrange"));
        assertEquals(0, new BigDecimal("600").compareTo(eleBill.getBigDecimal("amount")));
        assertEquals("success", Jobs.load("cdm_draftbill_log", 41).getString("bizstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(Jobs.load("cdm_receivablebill", 11).getBigDecimal("lockedamount")));
    }

    @Test
    void applicationsLockDraftAmountsAndADraftHeldInFullIsRefused() {
        List<String> steps = Jobs.run("lock");
        // Application 21 locks, 22 is refused because updating the occupation log failed, and 31
        // locks. Draft 11 ends with all 1000 locked and 0 available.
        assertTrue(steps.get(0).contains("\"successIds\":[21]"), steps.get(0));
        assertTrue(steps.get(1).contains("占用更新日志失败"), steps.get(1));
        assertTrue(steps.get(2).contains("\"successIds\":[31]"), steps.get(2));
        DynamicObject draft = Jobs.load("cdm_receivablebill", 11);
        assertEquals(0, new BigDecimal("1000").compareTo(draft.getBigDecimal("lockedamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(draft.getBigDecimal("availableamount")));
        // The entry that locked records its log id, and that log's trade is discount. The refused
        // application's entry keeps 0.
        long logId = Jobs.load("cdm_discount_apply", 21).getDynamicObjectCollection("entrys").get(0).getLong("billlogid");
        assertEquals("discount", Jobs.load("cdm_draftbill_log", logId).getString("billtrade"));
        assertEquals(0L, Jobs.load("cdm_discount_apply", 22).getDynamicObjectCollection("entrys").get(0).getLong("billlogid"));
    }

    @Test
    void savingAnApplicationWithoutADraftReleasesItsLock() {
        com.alibaba.fastjson.JSONObject input = Jobs.input("lock");
        input.getJSONArray("steps").remove(2);
        input.getJSONArray("steps").remove(1);
        Jobs.run(input);
        DynamicObject apply = Jobs.load("cdm_discount_apply", 21);
        // Dropping entry 1 and saving straight through Engine must release draft 12, leaving 0
        // locked and 500 available.
        apply.getDynamicObjectCollection("entrys").remove(1);
        kd.bos.entity.operate.result.OperationResult result = host.Engine.execute("save", "cdm_discount_apply", new Object[]{apply}, null);
        assertTrue(result.isSuccess());
        DynamicObject draft = Jobs.load("cdm_receivablebill", 12);
        assertEquals(0, BigDecimal.ZERO.compareTo(draft.getBigDecimal("lockedamount")));
        assertEquals(0, new BigDecimal("500").compareTo(draft.getBigDecimal("availableamount")));
    }

    @Test
    void confirmStopsWhenTheLocksCannotBeFinished() {
        com.alibaba.fastjson.JSONObject input = Jobs.input("operate");
        // A log flagged deleted makes confirm fail on the occupation log, and no receivable is
        // split off.
        input.getJSONObject("data").getJSONArray("cdm_draftbill_log").getJSONObject(0).put("deleteflag", "1");
        input.getJSONArray("steps").remove(1);
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(0).contains("占用更新日志失败"), steps.get(0));
        assertEquals(0, Jobs.find("cdm_receivablebill", "supperbillid", 11L).length);
    }
}
