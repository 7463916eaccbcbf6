/*
 * Runs the query, facade, mock and calls scenarios through Jobs and checks each step's report and
 * the records it leaves in the store. Each test either runs a scenario as given or first edits its
 * JSON input (params, data rows, bank answers, step list) to reach a narrower case. Step reports
 * are read by index, so removing or inserting a step changes which index a later assertion must
 * read. Records are read back by id with Jobs.load or by field value with Jobs.find.
 */
package kd.tmc.cdm.business.ebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.Jobs;

class PublicCallsTest {

    @Test
    void queryCreatesElectronicDraftsAndStoresThemAsReceivables() {
        // Step 0 is the query. Its report must carry the SUCCESS status code and, checked below,
        // the ids of both electronic bills it created.
        List<String> steps = Jobs.run("query");
        assertTrue(steps.get(0).contains("\"statusCode\":\"SUCCESS\""), steps.get(0));
        DynamicObject eleBill = Jobs.find("cdm_electronicbill", "billno", "5301000000011202612200000001")[0];
        assertEquals("1-100000", eleBill.getString("subrange"));
        assertEquals("hold", eleBill.getString("querydrafttype"));
        // The bill's sourceid points to the receivable made from it, and that receivable must be
        // registered.
        DynamicObject draft = Jobs.load("cdm_receivablebill", eleBill.getLong("sourceid"));
        assertEquals("registered", draft.getString("draftbillstatus"));
        DynamicObject second = Jobs.find("cdm_electronicbill", "billno", "5301000000011202612200000002")[0];
        // The trailing comma in each needle stops an id such as 6 from matching inside 61, so each
        // id must appear as a whole value.
        assertTrue(steps.get(0).contains("\"billId\":" + eleBill.getLong("id") + ",") && steps.get(0).contains("\"billId\":" + second.getLong("id") + ","), steps.get(0));
    }

    @Test
    void facadeOperationsSyncsDiscountAndAllocation() {
        List<String> steps = Jobs.run("facade");
        // The call reports success for bill 63, yet the status synced later reads BANK_FAIL, so
        // the call result and the bank status are checked apart.
        assertTrue(steps.get(0).contains("{\"billId\":63,\"errMsg\":null,\"statusCode\":\"SUCCESS\"}"), steps.get(0));
        assertEquals("BANK_SUCCESS", Jobs.load("cdm_electronicbill", 62).getString("ebstatus"));
        assertEquals("E062", Jobs.load("cdm_receivablebill", Jobs.load("cdm_electronicbill", 62).getLong("sourceid")).getString("draftbillno"));
        assertEquals("BANK_FAIL", Jobs.load("cdm_electronicbill", 63).getString("ebstatus"));
        assertEquals("BANK_SUCCESS", Jobs.load("cdm_electronicbill", 66).getString("ebstatus"));
        // Bill 62 succeeds and gets receivable E062. Neither failed 63 nor successful 66 gets one,
        // so the two find lengths must add up to 0.
        assertEquals(0, Jobs.find("cdm_receivablebill", "draftbillno", "E063").length + Jobs.find("cdm_receivablebill", "draftbillno", "E066").length);
        assertEquals("TF0302", Jobs.load("cdm_electronicbill", 61).getString("cirstatus"));
        assertEquals("TF0302", Jobs.load("cdm_electronicbill", 62).getString("cirstatus"));
        assertTrue(steps.get(4).contains("\"billId\":61,"), steps.get(4));
        assertTrue(steps.get(5).contains("\"noteNo\":\"E061\"") && steps.get(5).contains("\"noteNo\":\"E062\""), steps.get(5));
        // Step 6 groups failures under a "false" key. Receivable 11 must head that list with the
        // message that the draft does not exist, and its allocpaybillid must still read 701.
        assertTrue(steps.get(6).contains("\"false\":[{\"billId\":11"), steps.get(6));
        assertTrue(steps.get(6).contains("票据不存在"), steps.get(6));
        assertEquals(701L, Jobs.load("cdm_receivablebill", 11).getLong("allocpaybillid"));
    }

    @Test
    void mockExecutorOnlyForListedEnvironmentWithTheMockTable() {
        JSONObject input = Jobs.input("mock");
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(0).contains("EBServiceMockExecutor"), steps.get(0));
        assertEquals(1, Jobs.find("cdm_electronicbill", "billno", "MOCK0001").length);
        // Once the "tables" section is dropped, the same input must return the ordinary
        // EBServiceExecutor and create no MOCK0001 bill.
        input.remove("tables");
        steps = Jobs.run(input);
        assertTrue(steps.get(0).contains("\"returned\":\"kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor\""), steps.get(0));
        assertEquals(0, Jobs.find("cdm_electronicbill", "billno", "MOCK0001").length);
    }

    @Test
    void discountWriteBackTransferAndEndorsementRules() {
        List<String> steps = Jobs.run("calls");
        assertTrue(steps.get(0).contains("\"successFlg\":true"), steps.get(0));
        // Step 1 is refused because the business bill's receivable has no matching held draft, so
        // the discount trial fails. Step 2 finds no qualifying business bill.
        assertTrue(steps.get(1).contains("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败"), steps.get(1));
        assertTrue(steps.get(2).contains("没有符合条件的票据管理业务处理单"), steps.get(2));
        assertTrue(steps.get(3).contains("\"issuccess\":true"), steps.get(3));
        // Step 3 writes back: trade bill 1 becomes success and receivable 11 becomes discounted.
        assertEquals("success", Jobs.load("cdm_drafttradebill", 1).getString("draftbilltranstatus"), steps.get(3));
        assertEquals("discounted", Jobs.load("cdm_receivablebill", 11).getString("draftbillstatus"));
        assertTrue(steps.get(4).contains("\"returned\":true"), steps.get(4));
        // Step 4 marks only the first allocation entry, and the second keeps an empty transfer
        // status.
        assertEquals("success", Jobs.load("cdm_draftallocation", 801).getDynamicObjectCollection("entryentity").get(0).getString("e_transoptionstatus"));
        assertEquals("", Jobs.load("cdm_draftallocation", 801).getDynamicObjectCollection("entryentity").get(1).getString("e_transoptionstatus"));
        assertTrue(steps.get(5).contains("\"returned\":true") && steps.get(6).contains("\"returned\":false"));
        assertTrue(steps.get(7).contains("\"09:00:00\"") && steps.get(8).contains("63000"));
    }

    @Test
    void bankWorkingHoursRefuseOutsideTheWindow() {
        JSONObject input = Jobs.input("facade");
        // With start and end both 0, the refusal shows the window 00:00:00 ~ 00:00:00. Dropping
        // the first step makes the refused operation step 0.
        input.getJSONObject("params").put("elebillworktime_start", 0);
        input.getJSONObject("params").put("elebillworktime_end", 0);
        input.getJSONArray("steps").remove(0);
        List<String> steps = Jobs.run(input);
        assertTrue(steps.get(0).contains("请在工作时间 00:00:00 ~ 00:00:00 操作"), steps.get(0));
        // The refused operation must leave bill 62's status empty.
        assertEquals("", Jobs.load("cdm_electronicbill", 62).getString("ebstatus"));
    }

    @Test
    void syncShrinksALargeDraftToTheRangeItKeeps() {
        JSONObject input = Jobs.input("facade");
        for (Object item : input.getJSONObject("data").getJSONArray("cdm_electronicbill")) {
            JSONObject bill = (JSONObject) item;
            // Bills 62 and 63 become 30000000 over range 1-3000000000, which is 100 range units
            // per unit of amount.
            if (bill.getLongValue("id") == 62L || bill.getLongValue("id") == 63L) {
                bill.put("amount", 30000000);
                bill.put("subrange", "1-3000000000");
                bill.put("initsubrange", "1-3000000000");
            }
        }
        JSONObject answers = input.getJSONObject("bank").getJSONObject("answers");
        // The bank answers that 62 had 25000000 taken over the padded range 1 to 2500000000, and
        // that 63 fails with end number 1000000000.
        answers.put("E062", JSONObject.parseObject("{\"oppAmount\":\"25000000.00\",\"subRange\":\"000000000001,002500000000\"}"));
        answers.put("E063", JSONObject.parseObject("{\"ebStatus\":\"BANK_FAIL\",\"oppAmount\":\"10000000.00\",\"subRange\":\"\",\"endNo\":\"1000000000\"}"));
        input.put("steps", new com.alibaba.fastjson.JSONArray(input.getJSONArray("steps").subList(0, 2)));
        Jobs.run(input);
        DynamicObject e062 = Jobs.load("cdm_electronicbill", 62);
        // 62 keeps 500000000 units, so its amount is 30000000 - 25000000 = 5000000.00. Failed 63
        // still shrinks to start after its end number.
        assertEquals("2500000001-3000000000", e062.getString("subrange"));
        assertEquals("5000000.00", e062.getBigDecimal("amount").toPlainString());
        assertEquals("1000000001-3000000000", Jobs.load("cdm_electronicbill", 63).getString("subrange"));
    }

    @Test
    void endorsementChainStartsAtTheFirstRowThatIsNotAPledge() {
        JSONObject input = Jobs.input("calls");
        // A row coded 02 is put ahead of step 5's endorsement rows. The step must still return
        // true.
        input.getJSONArray("steps").getJSONObject(5).getJSONArray("args").getJSONArray(0)
                .add(0, JSONObject.parseObject("{\"businesscode\":\"02\",\"endorsee\":\"P\",\"endorser\":\"Q\"}"));
        assertTrue(Jobs.run(input).get(5).contains("\"returned\":true"));
    }
}
