/*
 * Covers the draft trade bill's life cycle through the draw, cancel, sync and undo scenarios:
 * confirming completion (draw), cancelling it, submitting to the bank, syncing the answer back,
 * and unaudit and delete. Most tests run a scenario through Jobs, read step reports by index and
 * read records back from the store. The mutex test instead loads the input with HostRunner.setUp,
 * takes the lock itself and calls Engine.execute directly. Variants remove steps and rows from the
 * highest index down, so earlier indexes stay valid.
 */
package kd.tmc.cdm.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Engine;
import host.HostRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cdm.Jobs;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

class TradeBillJobsTest {

    @Test
    void drawBillEndorsesTheDraftAndFinishesItsLog() {
        List<String> steps = Jobs.run("draw");
        // Draw on an unaudited bill is refused, and audited bill 1 then completes.
        assertTrue(steps.get(0).contains("只有单据状态为已审核才可以确认完成"), steps.get(0));
        assertTrue(steps.get(1).contains("\"successIds\":[1]"), steps.get(1));
        // Completion endorses receivable 11, frees its lock, sets the endorsee, and marks log 41
        // and trade bill 1 successful.
        DynamicObject draft = Jobs.load("cdm_receivablebill", 11);
        assertEquals("endorsed", draft.getString("draftbillstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(draft.getBigDecimal("lockedamount")));
        assertEquals("Supplier Ltd", draft.getString("beendorsor"));
        assertEquals("success", Jobs.load("cdm_draftbill_log", 41).getString("bizstatus"));
        assertEquals("success", Jobs.load("cdm_drafttradebill", 1).getString("draftbilltranstatus"));
    }

    @Test
    void drawBillRefusedWhileAnotherOperationHoldsTheDraft() {
        HostRunner.setUp(Jobs.input("draw"));
        // Holding the draw mutex on draft id 11 makes drawbill on trade bill 1 fail with the busy
        // message and leaves the draft registered.
        MutexServiceHelper.request("11", "tmc-cdm-business", "draw");
        OperationResult result = Engine.execute("drawbill", "cdm_drafttradebill", new Object[]{1L}, null);
        assertEquals("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("registered", Jobs.load("cdm_receivablebill", 11).getString("draftbillstatus"));
    }

    @Test
    void cancelDrawRefusedForUnauditedBillAndForDraftInNewBusiness() {
        List<String> steps = Jobs.run("cancel");
        // Cancel needs an audited bill, and bill 1 is refused because its draft already has new
        // business.
        assertTrue(steps.get(1).contains("单据状态为已审核才允许取消完成"), steps.get(1));
        assertTrue(steps.get(2).contains("1: 票据已发生新业务，不能取消完成"), steps.get(2));
    }

    /** The cancel job with TB001 alone: drawn, then cancelled. */
    private static JSONObject cancelOfTheOnlyBill() {
        JSONObject input = Jobs.input("cancel");
        // Removing index 2 before index 1 keeps the second removal on the row originally at 1.
        input.getJSONObject("data").getJSONArray("cdm_drafttradebill").remove(2);
        input.getJSONObject("data").getJSONArray("cdm_drafttradebill").remove(1);
        input.getJSONArray("steps").remove(1);
        return input;
    }

    @Test
    void cancelDrawPassesWhenNoOtherBillUsesTheDraft() {
        JSONObject input = cancelOfTheOnlyBill();
        List<String> steps = Jobs.run(input);
        // With no other bill using the draft, the cancel (now step 1) succeeds.
        assertTrue(steps.get(1).contains("\"success\":true"), steps.get(1));
    }

    @Test
    void submitToBankHandsTheDraftsToTheBank() {
        JSONObject input = Jobs.input("sync");
        // Without the sync step, the submit leaves bill 61 processing, tied to trade bill 1, with
        // the trade bill marked electronic.
        input.getJSONArray("steps").remove(2);
        Jobs.run(input);
        DynamicObject eleBill = Jobs.load("cdm_electronicbill", 61);
        assertEquals("BANK_PROCESSING", eleBill.getString("ebstatus"));
        assertEquals(1L, eleBill.getLong("tradebillid"));
        assertEquals("1", Jobs.load("cdm_drafttradebill", 1).getString("electag"));
    }

    @Test
    void submitToBankThenSyncWritesTheTradeBillBack() {
        List<String> steps = Jobs.run("sync");
        // Step 0 refuses submitting because the buyer pays the interest. Step 2 syncs both bills.
        assertTrue(steps.get(0).contains("买方付息不能提交电票"), steps.get(0));
        assertTrue(steps.get(1).contains("\"successIds\":[1]"), steps.get(1));
        assertTrue(steps.get(2).contains("\"successIds\":[61,62]"), steps.get(2));
        DynamicObject eleBill = Jobs.load("cdm_electronicbill", 61);
        assertEquals("noteendorse", eleBill.getString("tradetype"));
        assertEquals("BANK_SUCCESS", eleBill.getString("ebstatus"));
        // The bank passes 61 and fails 62, so the entries become success and failing and the
        // header becomes porsuccess.
        assertEquals("BANK_FAIL", Jobs.load("cdm_electronicbill", 62).getString("ebstatus"));
        DynamicObject tradeBill = Jobs.load("cdm_drafttradebill", 1);
        assertEquals("success", tradeBill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        assertEquals("failing", tradeBill.getDynamicObjectCollection("entrys").get(1).getString("transtatus"));
        assertEquals("porsuccess", tradeBill.getString("draftbilltranstatus"));
    }

    @Test
    void submitRequestCarriesTheSubRangeInTheBanksForm() {
        JSONObject input = Jobs.input("sync");
        Jobs.run(input);
        // The first bank log's request must send range 1-100000 as two 12-digit zero-padded
        // numbers joined by a comma, with end number 100000.
        DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.load("bei_banklog", "id", null)[0];
        assertTrue(log.getString("request").contains("\"subRange\":\"000000000001,000000100000\""), log.getString("request"));
        assertTrue(log.getString("request").contains("\"endNo\":\"100000\""), log.getString("request"));
    }

    @Test
    void unauditClearsTradeStatusesAndDeleteKeepsBillsWithOtherSources() {
        List<String> steps = Jobs.run("undo");
        // Unaudit returns bill 1 to status A and clears its trade status, while receivable 11
        // keeps success.
        assertTrue(steps.get(0).contains("\"successIds\":[1]"), steps.get(0));
        DynamicObject tradeBill = Jobs.load("cdm_drafttradebill", 1);
        assertEquals("A", tradeBill.getString("billstatus"));
        assertEquals("", tradeBill.getString("draftbilltranstatus"));
        assertEquals("success", Jobs.load("cdm_receivablebill", 11).getString("draftbilltranstatus"));
        // Delete refuses bill 5, which has a source. It removes bill 4 and sets application 21
        // back to not pushed.
        assertTrue(steps.get(1).contains("5: 存在源单，不允许删除"), steps.get(1));
        assertNull(Jobs.load("cdm_drafttradebill", 4));
        assertEquals(false, Jobs.load("cdm_discount_apply", 21).getBoolean("ispushtradebill"));
    }

    @Test
    void electronicDrawRecalculatesTheTradeAmountFromItsEntries() {
        JSONObject input = Jobs.input("draw");
        JSONObject bill = input.getJSONObject("data").getJSONArray("cdm_drafttradebill").getJSONObject(0);
        // An electronic bill with amount 1 and a successful entry must end with 1000, recomputed
        // from its entries.
        bill.put("electag", true);
        bill.put("amount", 1);
        bill.getJSONArray("entrys").getJSONObject(0).put("transtatus", "success");
        input.getJSONArray("steps").remove(0);
        Jobs.run(input);
        assertEquals(0, new BigDecimal("1000").compareTo(Jobs.load("cdm_drafttradebill", 1).getBigDecimal("amount")));
    }

    @Test
    void cancelDrawRefusedWhileAnotherModulesDownstreamBillExists() {
        JSONObject input = cancelOfTheOnlyBill();
        // An audited schedule bill linked as downstream of trade bill 1 blocks the cancel.
        input.getJSONObject("data").put("psd_schedulebill", com.alibaba.fastjson.JSON.parseArray("[{\"id\":901,\"billstatus\":\"C\"}]"));
        input.getJSONObject("data").put("botp_link", com.alibaba.fastjson.JSON.parseArray("[{\"id\":902,\"sourceentity\":\"cdm_drafttradebill\","
                + "\"sourceid\":1,\"targetentity\":\"psd_schedulebill\",\"targetid\":901}]"));
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(1).contains("1: 存在已生成的下游单据，不能取消完成"), steps.get(1));
    }

    @Test
    void submitAsksForADraftWhenTheEntryHasNone() {
        JSONObject input = Jobs.input("sync");
        JSONObject bill = input.getJSONObject("data").getJSONArray("cdm_drafttradebill").getJSONObject(0);
        bill.getJSONArray("entrys").remove(1);
        // With one entry and no draft on it, the submit (now step 0) asks for a draft.
        bill.getJSONArray("entrys").getJSONObject(0).remove("draftbill");
        input.getJSONArray("steps").remove(2);
        input.getJSONArray("steps").remove(0);
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(0).contains("1: 请选择票据。"), steps.get(0));
    }

    @Test
    void syncOfSeveralTradeBillsReportsEveryBill() {
        JSONObject input = Jobs.input("sync");
        // Syncing trade bills 1 and 2 must list 61 and 62 as successes and still report an error
        // that starts with 61.
        input.getJSONArray("steps").getJSONObject(2).put("ids", new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList(1, 2)));
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(2).contains("\"successIds\":[61,62]") && steps.get(2).contains("\"errors\":[\"61:"), steps.get(2));
    }

    @Test
    void deleteRefusedByAnotherSourceKeepsTheApplicationPushed() {
        JSONObject input = Jobs.input("undo");
        // Application 22 is marked pushed and linked to trade bill 5. Deleting 5 is refused, so 22
        // must stay pushed.
        input.getJSONObject("data").getJSONArray("cdm_discount_apply").add(JSONObject.parseObject("{\"id\":22,\"ispushtradebill\":true}"));
        input.getJSONObject("data").getJSONArray("botp_link").add(JSONObject.parseObject("{\"id\":203,\"sourceentity\":\"cdm_discount_apply\","
                + "\"sourceid\":22,\"targetentity\":\"cdm_drafttradebill\",\"targetid\":5}"));
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(1).contains("5: 存在源单，不允许删除"), steps.get(1));
        assertEquals(true, Jobs.load("cdm_discount_apply", 22).getBoolean("ispushtradebill"));
    }
}
