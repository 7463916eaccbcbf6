/*
 * Drives electronic-bill status changes, hand-back, sign-in and surety release through the
 * ebchange, eledraft and surety scenarios. Step reports list successful ids and per-id errors such
 * as "302: ...", which the tests match as text. Variants edit data rows or params and drop steps
 * so that the step under test moves to index 0.
 */
package kd.tmc.cdm.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.Jobs;

class EleDraftJobsTest {

    @Test
    void statusChangeSavedThenAuditedStoresTheSignedDraftInItsReceivable() {
        List<String> steps = Jobs.run("ebchange");
        // Change bill 302 is refused because a status of trade success needs a business completion
        // date. Bill 301 then passes.
        assertTrue(steps.get(0).contains("302: 修改后电票操作状态字段为交易成功时，业务完成日期不能为空"), steps.get(0));
        assertTrue(steps.get(1).contains("\"successIds\":[301]"), steps.get(1));
        DynamicObject eleBill = Jobs.load("cdm_electronicbill", 61);
        assertEquals("BANK_SUCCESS", eleBill.getString("ebstatus"));
        assertEquals("invoicesigned", eleBill.getString("ticketstatus"));
        assertEquals("hold", eleBill.getString("querydrafttype"));
        // The audit stores the signed draft in receivable 11, reached through the bill's sourceid,
        // with draft number E061.
        DynamicObject draft = Jobs.load("cdm_receivablebill", eleBill.getLong("sourceid"));
        assertEquals(11L, draft.getLong("id"));
        assertEquals("RB7301", draft.getString("billno"));
        assertEquals("E061", draft.getString("draftbillno"));
        assertEquals("2026-12-22 00:00:00", draft.getString("bizdate"));
    }

    @Test
    void statusChangeMustChangeSomething() {
        JSONObject input = Jobs.input("ebchange");
        // The expected message shows that these after-values change neither the operation status
        // nor the old-style ticket status.
        JSONObject entry = input.getJSONObject("data").getJSONArray("cdm_ebstatuschange").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0);
        entry.put("afterebstatus", "BANK_PROCESSING");
        entry.put("afterticketstatus", "invoice");
        input.getJSONArray("steps").remove(1);
        assertTrue(Jobs.run(input).get(0).contains("302: 电票操作状态或修改后电票状态(旧)必须至少修改一项"));
    }

    @Test
    void handleBackAndSignInRefuseWhatTheRulesForbid() {
        List<String> steps = Jobs.run("eledraft");
        assertTrue(steps.get(0).contains("\"successIds\":[62]"), steps.get(0));
        // Hand-back refuses 63 as already handed back, 64 as in prompt acceptance, and 65 as not
        // failed, not voided and not a revoke.
        assertTrue(steps.get(0).contains("63: 不允许重复打回"), steps.get(0));
        assertTrue(steps.get(0).contains("64: 提示承兑的票据不允许打回"), steps.get(0));
        assertTrue(steps.get(0).contains("65: 非交易失败且非已作废且非撤销操作的票据不允许打回"), steps.get(0));
        assertTrue(steps.get(1).contains("\"successIds\":[62]"), steps.get(1));
        // Sign-in refuses 63 because a parameter requires the notice to agree first, and 64 as
        // neither signable nor refusable.
        assertTrue(steps.get(1).contains("63: 系统参数控制签收通知单同意签收时才能签收票据"), steps.get(1));
        assertTrue(steps.get(1).contains("64: 该票据不能操作签收或拒收"), steps.get(1));
    }

    @Test
    void signInWithoutTheParameterTakesAnyOpinion() {
        JSONObject input = Jobs.input("eledraft");
        // Without params, 63 signs as well. Dropping step 0 makes sign-in step 0.
        input.remove("params");
        input.getJSONArray("steps").remove(0);
        assertTrue(Jobs.run(input).get(0).contains("\"successIds\":[62,63]"));
    }

    @Test
    void suretyConfirmCreatesANumberedReleaseBillFromTheSuretyBill() {
        List<String> steps = Jobs.run("surety");
        assertTrue(steps.get(0).contains("\"successIds\":[401,402]"), steps.get(0));
        // Confirming surety 401 must yield exactly one release bill, sourced from 501, with a
        // guaranting entry and a numbered billno. Release bill 601 gets a number too.
        DynamicObject[] releases = Jobs.find("fbd_suretyreleasebill", "entry.debtbillid", 401L);
        assertEquals(1, releases.length);
        assertEquals(501L, releases[0].getLong("sourcebillid"));
        assertEquals("guaranting", releases[0].getDynamicObjectCollection("entry").get(0).getString("suretystatus"));
        assertTrue(releases[0].getString("billno").startsWith("FBD_SURETYRELEASEBILL-"));
        assertTrue(Jobs.load("fbd_suretyreleasebill", 601).getString("billno").startsWith("FBD_SURETYRELEASEBILL-"));
    }

    @Test
    void statusChangeOfAPartlyPaidLargeDraftStoresTheSplitRange() {
        JSONObject input = Jobs.input("ebchange");
        JSONObject eleBill = input.getJSONObject("data").getJSONArray("cdm_electronicbill").getJSONObject(0);
        // Paying 25000000 of 30000000 over 1-3000000000 leaves 2500000001-3000000000 and 5000000
        // on the receivable. The refused save at step 0 is dropped.
        eleBill.put("amount", 30000000);
        eleBill.put("locamt", 25000000);
        eleBill.put("subrange", "1-3000000000");
        eleBill.put("initsubrange", "1-3000000000");
        input.getJSONArray("steps").remove(0);
        assertTrue(Jobs.run(input).get(0).contains("\"successIds\":[301]"));
        DynamicObject draft = Jobs.load("cdm_receivablebill", 11);
        assertEquals("2500000001-3000000000", draft.getString("subbillrange"));
        assertEquals(0, new java.math.BigDecimal("5000000").compareTo(draft.getBigDecimal("amount")));
    }

    @Test
    void suretyReleaseKeepsWhatIsLeftOfAPartlyReleasedSurety() {
        JSONObject input = Jobs.input("surety");
        // A surplus of 3000 on the surety bill must carry over to the release bill.
        input.getJSONObject("data").getJSONArray("fbd_suretybill").getJSONObject(0).put("surplusamount", 3000);
        Jobs.run(input);
        DynamicObject[] releases = Jobs.find("fbd_suretyreleasebill", "entry.debtbillid", 401L);
        assertEquals(0, new java.math.BigDecimal("3000").compareTo(releases[0].getBigDecimal("surplusamount")));
    }
}
