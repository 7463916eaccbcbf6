/*
 * Creates the IEBService objects through which electronic draft bills reach the bank: queries,
 * result sync, receivable and payable transactions, and discount trial calculation. Query and sync
 * calls return ready-made service classes. Transactions and trial calculation use two nested
 * services that share one EleDraftBillBatchRequestDataSource built from the bill list, and they
 * pass its request body to the bank through the anonymous builder from requestBuilder.
 * NoteOpService stamps a batch sequence id and a processing status on the bills and saves them
 * before the request. It then matches the response's details array to the bills by position,
 * updates and saves every bill, and keeps one NoteResult per bill. DiscountCalService changes no
 * bill and only turns the details array into EleBillDiscountCalDetail objects.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillQueryServiceImpl;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票银行服务工厂
 */
public class EBServiceFactory {

    /**
     * 电票查询服务
     */
    public static IEBService<List<NoteResult>> getTicketInfoService(EleDraftBillQueryInfo queryInfo) {
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /**
     * 按票号查询电票
     */
    public static IEBService<List<NoteResult>> getTicketInfoByNoteNo(EleDraftBillQueryInfo queryInfo) {
        // Builds the same service type from the query info as getTicketInfoService does.
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /**
     * 应收电票交易结果同步
     */
    public static IEBService<List<NoteResult>> getQueryEleService(List<DynamicObject> bills) {
        return new EleDraftBillBatchSyncServiceImpl(bills);
    }

    /**
     * 应付电票交易结果同步
     */
    public static IEBService<List<NoteResult>> getPayQueryEleService(List<DynamicObject> bills) {
        // Builds the same batch sync service for the given bills as getQueryEleService does.
        return new EleDraftBillBatchSyncServiceImpl(bills);
    }

    /**
     * 应收电票交易（签收、背书、贴现、质押、提示付款等）
     */
    public static IEBService<List<NoteResult>> getNoteReceOpServie(String subBizType, List<DynamicObject> bills) {
        // One data source is created and shared: NoteOpService keeps it for the account number,
        // and the lambda reads the captured instance rather than its argument, so both see the
        // same request data.
        EleDraftBillBatchRequestDataSource dataSource = new EleDraftBillBatchRequestDataSource(subBizType, bills);
        // Receivable and payable transactions differ only in the service URL and in which data
        // source method supplies the body.
        return new NoteOpService(dataSource, bills, "/kapi/app/note/noteReceivableOp", d -> dataSource.getReceivableOpRequest());
    }

    /**
     * 应付电票交易（出票、提示承兑、提示收票、撤票等）
     */
    public static IEBService<List<NoteResult>> getPayNoteRecOpService(String subBizType, List<DynamicObject> bills) {
        EleDraftBillBatchRequestDataSource dataSource = new EleDraftBillBatchRequestDataSource(subBizType, bills);
        return new NoteOpService(dataSource, bills, "/kapi/app/note/notePayableOp", d -> dataSource.getPayableOpRequest());
    }

    /**
     * 贴现试算
     */
    public static IEBService<List<EleBillDiscountCalDetail>> getDraftBillDiscountCalResult(List<DynamicObject> bills) {
        // Uses the data source constructor without a sub business type; the trial calculation body
        // comes from getDiscountCalRequest.
        return new DiscountCalService(new EleDraftBillBatchRequestDataSource(bills), bills);
    }

    /**
     * Wraps a body that is already built: buildRequestBody returns that same object on each call,
     * while getAcctNo asks the data source every time.
     */
    private static IEBRequestBuilder requestBuilder(EleDraftBillBatchRequestDataSource dataSource, Object requestBody) {
        return new IEBRequestBuilder() {
            @Override
            public String getAcctNo() {
                return dataSource.getAcctNo();
            }

            @Override
            public Object buildRequestBody() {
                return requestBody;
            }
        };
    }

    /**
     * 电票交易：电票带上批次号提交银行，按请求明细的顺序对应电票，银行受理状态写回电票
     */
    private static class NoteOpService implements IEBService<List<NoteResult>> {
        private final EleDraftBillBatchRequestDataSource dataSource;
        /**
         * Bills of the batch; their order decides which response detail belongs to which bill.
         */
        private final List<DynamicObject> bills;
        private final String serviceUrl;
        /**
         * Picks the receivable or payable request body from the data source and is applied again
         * on each getRequestBuilder call.
         */
        private final Function<EleDraftBillBatchRequestDataSource, Object> body;
        /**
         * Filled by handleResultBody or rebuilt by fail; getEBResult hands out this same list, not
         * a copy.
         */
        private final List<NoteResult> results = new ArrayList<>(8);

        NoteOpService(EleDraftBillBatchRequestDataSource dataSource, List<DynamicObject> bills, String serviceUrl,
                      Function<EleDraftBillBatchRequestDataSource, Object> body) {
            this.dataSource = dataSource;
            this.bills = bills;
            this.serviceUrl = serviceUrl;
            this.body = body;
        }

        @Override
        public boolean validate() {
            return true;
        }

        @Override
        public void beforeRequest() {
            // One serial number is generated per call, so every bill in the batch carries the same
            // batchseqid.
            String batchSeqId = BeServiceHelper.generateSerialNumber();
            for (DynamicObject bill : bills) {
                bill.set("batchseqid", batchSeqId);
                bill.set("ebstatus", EbStatus.BANK_PROCESSING.getName());
            }
            // The bills are saved with the processing status before the bank is called; fail later
            // changes only the results, so after a failure the saved status stays as set here.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }

        @Override
        public IEBRequestBuilder getRequestBuilder() {
            return requestBuilder(dataSource, body.apply(dataSource));
        }

        @Override
        public String getServiceUrl() {
            return serviceUrl;
        }

        @Override
        public BankLogInfo getBankLogInfo() {
            return BankLogInfoElcFactory.generateBatchBankLog(bills);
        }

        @Override
        public void handleResultBody(String resultBody) {
            // When the response has no details array, details is null and every bill below ends
            // with an error result.
            JSONArray details = JSON.parseObject(resultBody).getJSONArray("details");
            for (int i = 0; i < bills.size(); i++) {
                DynamicObject bill = bills.get(i);
                // Details are matched by index: with 3 bills and 2 details, bills 0 and 1 get
                // details 0 and 1 and bill 2 gets null; details beyond the bill count are ignored.
                JSONObject detail = details != null && i < details.size() ? details.getJSONObject(i) : null;
                NoteResult result = new NoteResult();
                result.setBillId(bill.getLong("id"));
                // Only an explicit BANK_FAIL status or a missing detail counts as failure; any
                // other ebStatus, even null, counts as success.
                boolean success = detail != null && !EbStatus.BANK_FAIL.getName().equals(detail.getString("ebStatus"));
                result.setStatusCode(success ? EBResultStatusCode.SUCCESS : EBResultStatusCode.ERROR);
                // For a returned detail its errMsg is copied as it is, so a success may carry null
                // or a bank message.
                result.setErrMsg(detail == null ? "银行未返回该票据的交易结果" : detail.getString("errMsg"));
                // operateUpdate writes BANK_SUCCESS or BANK_FAIL and the message into the bill;
                // the next step must come after it so that the bank's own status replaces that
                // value when a detail exists.
                EleDraftBillUpdater.getInstance().operateUpdate(bill, result);
                if (detail != null) {
                    bill.set("ebstatus", detail.getString("ebStatus"));
                }
                results.add(result);
            }
            // All bills are saved together after the loop, including those without a detail, which
            // keep BANK_FAIL.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }

        @Override
        public void rollback(String errMsg, Exception e) {
            // Rollback and bank exceptions differ only in the status code put on every result.
            fail(errMsg, EBResultStatusCode.ROLLBACK);
        }

        @Override
        public void handleEBException(String resultBody, String errMsg, Exception e) {
            fail(errMsg, EBResultStatusCode.ERROR);
        }

        private void fail(String errMsg, EBResultStatusCode statusCode) {
            // Clearing drops any results added earlier so the list holds exactly one entry per
            // bill; the bills themselves are neither changed nor saved here.
            results.clear();
            for (DynamicObject bill : bills) {
                NoteResult result = new NoteResult();
                result.setBillId(bill.getLong("id"));
                result.setStatusCode(statusCode);
                result.setErrMsg(errMsg);
                results.add(result);
            }
        }

        @Override
        public List<NoteResult> getEBResult() {
            return results;
        }
    }

    /**
     * 贴现试算：银行按请求明细返回利息与实付金额
     */
    private static class DiscountCalService implements IEBService<List<EleBillDiscountCalDetail>> {
        private final EleDraftBillBatchRequestDataSource dataSource;
        private final List<DynamicObject> bills;
        /**
         * Not final because the result handlers replace the whole list instead of adding to it.
         */
        private List<EleBillDiscountCalDetail> details = new ArrayList<>(8);

        DiscountCalService(EleDraftBillBatchRequestDataSource dataSource, List<DynamicObject> bills) {
            this.dataSource = dataSource;
            this.bills = bills;
        }

        @Override
        public boolean validate() {
            return true;
        }

        /**
         * No pre-request step: the trial calculation neither stamps nor saves the bills.
         */
        @Override
        public void beforeRequest() {
        }

        @Override
        public IEBRequestBuilder getRequestBuilder() {
            return requestBuilder(dataSource, dataSource.getDiscountCalRequest());
        }

        @Override
        public String getServiceUrl() {
            return "/kapi/app/note/discountCalculate";
        }

        @Override
        public BankLogInfo getBankLogInfo() {
            return BankLogInfoElcFactory.generateBatchBankLog(bills);
        }

        @Override
        public void handleResultBody(String resultBody) {
            JSONArray answer = JSON.parseObject(resultBody).getJSONArray("details");
            // fastjson maps each element onto EleBillDiscountCalDetail in the bank's order, and
            // nothing here lines them up with the bills; a missing array gives an empty list.
            details = answer == null ? new ArrayList<>() : answer.toJavaList(EleBillDiscountCalDetail.class);
        }

        @Override
        public void rollback(String errMsg, Exception e) {
            // On failure the list becomes empty, so getEBResult returns an empty list rather than
            // null.
            details = new ArrayList<>();
        }

        @Override
        public void handleEBException(String resultBody, String errMsg, Exception e) {
            details = new ArrayList<>();
        }

        @Override
        public List<EleBillDiscountCalDetail> getEBResult() {
            return details;
        }
    }
}
