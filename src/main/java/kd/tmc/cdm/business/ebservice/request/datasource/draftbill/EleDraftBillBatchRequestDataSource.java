/*
 * Turns a batch of electronic draft bill records into the request bodies sent to the
 * bank-enterprise service: sync, receivable operation, payable operation and discount calculation.
 * Batch-level values (batch sequence id, applicant account and name, currency) come from the first
 * bill. Each bill then becomes one detail entry, and the receivable and payable totals are summed
 * back from those entries. The op code chooses per-operation field mappings and is compared with
 * enum values after its underscores are removed. The receivable, payable and sub-business-type
 * methods call op.replace, so they need an instance built with the two-argument constructor.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.ElcNoteSignEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;

/**
 * @description： 电票报文 批量对应实体数据源
 */
public class EleDraftBillBatchRequestDataSource implements IEleDraftBillRequestDataSource {
    private static final Log logger = LogFactory.getLog(EleDraftBillBatchRequestDataSource.class);
    /**
     * Op values for sign-in and sign-in reject; membership is checked against op with its
     * underscores removed.
     */
    private static final List<String> OP_SIGN_IN = Arrays.asList(ElcDraftBillOpEnum.NOTESIGNIN.getValue(),
            ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
    /**
     * Source rows, one per detail; every public method reads bills.get(0) directly or through
     * getAcctNo, so the list must hold at least one bill.
     */
    private List<DynamicObject> bills;
    /**
     * Operation code as passed in, possibly containing underscores; it stays null when the
     * single-argument constructor is used.
     */
    private String op;

    public EleDraftBillBatchRequestDataSource(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public EleDraftBillBatchRequestDataSource(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
    }

    @Override
    public DraftBillSyncRequestBody getSyncRequestBody() {
        DraftBillSyncRequestBody detail = new DraftBillSyncRequestBody();
        // The first bill's batchseqid is the batch id; when it is null or empty, the first bill's
        // detailseqid is used instead.
        detail.setBatchSeqId(bills.get(0).getString("batchseqid"));
        if (detail.getBatchSeqId() == null || "".equals(detail.getBatchSeqId())) {
            detail.setBatchSeqId(bills.get(0).getString("detailseqid"));
        }
        return detail;
    }

    @Override
    public String getAcctNo() {
        // The first bill's applicant account stands for the whole batch; it also fills the
        // discount account in receivable details and drives the new-ECDS check in the discount
        // calculation.
        return bills.get(0).getString("applicantacctext");
    }

    @Override
    public String getAcctName() {
        return bills.get(0).getString("applicanttext");
    }

    @Override
    public String getCurrency() {
        DynamicObject dynamicObject = bills.get(0).getDynamicObject("currency");
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        }
        // A missing currency yields an empty string rather than null.
        return "";
    }

    @Override
    public DraftBillOpRequestBody getReceivableOpRequest() {
        DraftBillOpRequestBody body = new DraftBillOpRequestBody();
        // Also the fallback detailBizNo for any bill without its own detailbizno.
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        // 明细
        List<DraftRecBillNoteDetail> detailList = new ArrayList<>(8);

        // 遍历票据（一条票据即一笔明细）
        for (DynamicObject bill : bills) {
            DraftRecBillNoteDetail detail = new DraftRecBillNoteDetail();
            // 标识新旧系统（是否存在子票区间）
            String noteStatus = bill.getString("notestatus");
            String subRange = bill.getString("subrange");
            // 根据 是否存在子票区间+票据状态 判断新旧
            String isNewECDS = EleDraftHelper.isNewECDs(noteStatus, subRange);
            detail.setIsNewECDS(isNewECDS);
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)) {
                // Start and end numbers come from the sub-range only when grdbag is true;
                // otherwise both are "0".
                detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
                detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
                detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
                detail.setCirStatus(bill.getString("cirstatus"));
                detail.setInterest(bill.getString("interest"));
                detail.setSubRange(EleDraftHelper.tranSubRangeToYQ(subRange));
                detail.setSettleWay(bill.getString("settleway"));
                detail.setClearType(bill.getString("cleartype"));
                detail.setNoteStatus(bill.getString("notestatus"));
            } else {
                // Old-system bills map ticketstatus through getEbNoteStatusVal, which can yield
                // null.
                detail.setNoteStatus(this.getEbNoteStatusVal(bill.getString("ticketstatus")));
            }
            String ticketStatus = bill.getString("ticketstatus");
            // 电票签收 操作码适配
            if (OP_SIGN_IN.contains(op.replace("_",""))) {
                if (StringUtils.isNotEmpty(ticketStatus)) {
                    detail.setOperationCode(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                } else {
                    detail.setOperationCode(bill.getString("operationcode"));
                }

            } else if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(op.replace("_",""))) {
                // For cancel, the code comes from the enum entry matching the bill's own
                // tradetype, not from op.
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(bill.getString("tradetype")).getCode());
            } else if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_",""))) {
                // Discount uses the fixed code RM00. The contract number defaults to today as
                // yyyyMMdd, and autoAccept is inverted: true becomes "0" and false becomes "1".
                detail.setOperationCode("RM00");
                detail.setContractNo(StringUtils.isEmpty(bill.getString("tradecontractno")) ? DateUtils.formatString(new Date(), "yyyyMMdd") : bill.getString("tradecontractno"));
                detail.setAutoAccept(bill.getBoolean("autoaccept") ? "0" : "1");
            } else if (ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_",""))) {
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(op.replace("_","")).getCode());
                // For presentment, when the current time is later than the expiry date, the code
                // is replaced with "21"; otherwise it keeps the op's enum code.
                boolean isOverDue = new Date().compareTo(bill.getDate("exchangebillexpiredate")) > 0;
                if (isOverDue) {
                    detail.setOperationCode("21");
                }
            } else if (ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_",""))) {
                // Pledge puts the pledgee type, other code and opposite account name into the
                // reserved fields.
                detail.setReserved2(bill.getString("pledgeetype"));
                detail.setReserved3(bill.getString("othercode"));
                detail.setReserveds(bill.getString("oppaccname"));
            }
            // 明细ID
            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(StringUtils.isEmpty(bill.getString("detailbizno")) ? batchSeqId : bill.getString("detailbizno"));
            // This branch tests the bill's tradetype, not op. For discount or presentment trades,
            // acceptor data is read from the promiser account and its bank's bd_finorginfo record;
            // every other trade copies the plain text columns.
            if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype")) || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))) {
                DynamicObject promiseAccount = bill.getDynamicObject("promiseracc");
                detail.setAcceptorAccNo(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getString("bankaccountnumber"));
                detail.setAcceptorAccName(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getString("acctname"));
                if (!ObjectUtils.isEmpty(promiseAccount)) {
                    DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingle(promiseAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                    detail.setAcceptorCnapsCode(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getString("union_number"));
                    detail.setAcceptorBankName(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getDynamicObject("bank").getString("name"));
                    detail.setAcceptorBankAddr(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getString("address"));
                    detail.setAcceptorCountry(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("country").getString("name"));
                    detail.setAcceptorProvince(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("province").getString("name"));
                    detail.setAcceptorCity(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("city").getString("name"));
                }
                // Under the discount op, a non-empty promiseorgno overwrites the acceptor city set
                // just above.
                if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_","")) && StringUtils.isNotEmpty(bill.getString("promiseorgno"))) {
                    detail.setAcceptorCity(bill.getString("promiseorgno"));
                }
            } else {
                detail.setAcceptorAccNo(bill.getString("promiseracctext"));
                detail.setAcceptorAccName(bill.getString("promisertext"));
                detail.setAcceptorCnapsCode(bill.getString("promiserbankno"));
                detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            }
            detail.setOppAccNo(bill.getString("oppaccno"));
            detail.setOppAccName(bill.getString("oppaccname"));
            detail.setOppCnapsCode(bill.getString("oppcnapscode"));
            detail.setOppBankName(bill.getString("oppbankname"));
            detail.setOppBankAddr(bill.getString("oppbankaddr"));
            detail.setOppCountry(bill.getString("oppcountry"));
            detail.setOppProvince(bill.getString("oppprovince"));
            detail.setOppCity(bill.getString("oppcity"));

            // 出票金额
            BigDecimal draftAmount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = bill.getBigDecimal("locamt").setScale(2, RoundingMode.HALF_UP);
            boolean isAmountEmpty = amount == null || amount.compareTo(new BigDecimal("0.00")) == 0;
            detail.setOppAmount(isAmountEmpty ? draftAmount.toString() : amount.toString());
            detail.setDraftAmount(draftAmount.toString());
            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            // istransfer true maps to "EM00", false to "EM01".
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";
            detail.setTransferFlag(transfer);
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setDesc(bill.getString("explain"));
            // 电票拒收 适配
            if (ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_",""))) {
                detail.setDesc(bill.getString("remark"));
            }
            // 收单 贴现适配字段
            detail.setDisCountRate(String.valueOf(ObjectUtils.isEmpty(bill.get("discountrate")) ? 0 : BigDecimal.valueOf(Double.parseDouble(bill.get("discountrate").toString())).multiply(BigDecimal.valueOf(0.01))));
            // Looked up with the raw op, underscores included, unlike the comparisons above.
            detail.setOtherInfo(ElcDraftBillOpEnum.getBySub(op).getOtherInfo());
            detail.setDiscountType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            detail.setDiscountRate(bill.getString("increaserate"));
            // Every detail in the batch carries the first bill's applicant account and name.
            detail.setDiscountAccNo(this.getAcctNo());
            detail.setDiscountAccName(this.getAcctName());
            detail.setRegisterName(bill.getString("issueticketertext"));
            detail.setRegisterAcno(bill.getString("issueticketacctext"));
            detail.setRegisterBankName(bill.getString("issueticketbanktext"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));
            // The booking date is bizdate, or today when bizdate is null, formatted yyyyMMdd.
            detail.setBookingDate(DateUtils.formatString((bill.getDate("bizdate") == null ? new Date() : bill.getDate("bizdate")), "yyyyMMdd"));
            logger.info("票据号码 = {},票据id = {},业务日期 = {}", bill.get("billno"), bill.get("id"), bill.getDate("bizdate"));
            // The discount amount is the rounded locamt even when oppAmount fell back to the face
            // amount.
            detail.setDiscountAmount(amount == null ? "" : amount.toString());
            detail.setAddDate(String.valueOf(bill.get("discountdays")));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detailList.add(detail);
        }
        // The count is one per bill. The total re-parses each oppAmount string and sums them, so
        // 100.00 + 250.50 gives "350.50".
        body.setTotalCount(detailList.size());
        BigDecimal totalAmount = detailList.stream().map(DraftRecBillNoteDetail::getOppAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(this.transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }

    @Override
    public DraftPayBillOpRequestBody getPayableOpRequest() {
        DraftPayBillOpRequestBody body = new DraftPayBillOpRequestBody();
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        // 明细
        List<DraftPayBillNoteDetail> detailList = new ArrayList<>(8);

        // 遍历票据（一条票据即一笔明细）
        for (DynamicObject bill : bills) {
            DraftPayBillNoteDetail detail = new DraftPayBillNoteDetail();
            // 标识新旧系统（是否存在子票区间）
            String noteStatus = bill.getString("notestatus");
            String subRange = bill.getString("subrange");
            // 根据 是否存在子票区间+票据状态 判断新旧
            String isNewECDS = EleDraftHelper.isNewECDs(noteStatus, subRange);
            detail.setIsNewECDS(isNewECDS);
            // New-system payable bills send the raw amount string, not the rounded value set
            // further down.
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)) {
                detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
                detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
                detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
                detail.setCirStatus(bill.getString("cirstatus"));
                detail.setSubRange(EleDraftHelper.tranSubRangeToYQ(subRange));
                detail.setDraftAmount(bill.getString("amount"));
                // A preregister status becomes "999999", registering becomes an empty string, and
                // any other status passes through unchanged.
                detail.setNoteStatus("preregister".equals(bill.getString("notestatus")) ? "999999" : "registering".equals(bill.getString("notestatus")) ? "" : bill.getString("notestatus"));
            } else {
                detail.setNoteStatus(this.getEbNoteStatusVal(bill.getString("ticketstatus")));
            }
            String ticketStatus = bill.getString("ticketstatus");
            // 电票撤票 操作码适配
            if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_",""))) {
                if (StringUtils.isNotEmpty(ticketStatus)) {
                    detail.setTranType(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                } else {
                    detail.setTranType(bill.getString("operationcode"));
                }
            }

            // 明细ID
            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(StringUtils.isEmpty(bill.getString("detailbizno")) ? batchSeqId : bill.getString("detailbizno"));

            // Unlike the receivable path, payable acceptor, drawer and payee data always come from
            // the bill's text columns, with no bank record lookup.
            detail.setAcceptorAccNo(bill.getString("promiseracctext"));
            detail.setAcceptorAccName(bill.getString("promisertext"));
            detail.setAcceptorBankCnaps(bill.getString("promiserbankno"));
            detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            detail.setDrawerAccNo(bill.getString("issueticketacctext"));
            detail.setDrawerAccName(bill.getString("issueticketertext"));
            detail.setDrawerCnapsCode(bill.getString("issueticketbankno"));
            detail.setDrawerCnapsName(bill.getString("issueticketbanktext"));
            detail.setPayeeAccNo(bill.getString("collectionacctext"));
            detail.setPayeeAccName(bill.getString("collectionertext"));
            detail.setPayeeCnapsCode(bill.getString("collectionbankno"));
            detail.setPayeeBankName(bill.getString("collectionbanktext"));
            detail.setPayeeBankAddr(bill.getString("acceptorbankaddr"));
            detail.setPayeeCountry(bill.getString("acceptorcountry"));
            detail.setPayeeProvince(bill.getString("acceptorprovince"));
            detail.setPayeeCity(bill.getString("acceptorcity"));

            // 出票金额
            BigDecimal amount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            detail.setAmount(amount.toString());
            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";

            detail.setTransferFlag(transfer);

            boolean autoAccept = bill.getBoolean("autoaccept");
            // On this path autoaccept true maps to "1", the reverse of the receivable discount
            // mapping.
            detail.setAutoAccept(autoAccept ? "1" : "0");
            boolean autoReceive = bill.getBoolean("autoreceive");
            detail.setAutoReceive(autoReceive ? "1" : "0");
            // The booking date here is the issue date, not bizdate.
            detail.setBookingDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setFlowSerialNo(bill.getString("flowserialno"));
            detail.setDesc(bill.getString("explain"));
            // The three reserved fields and reserveds carry the attachment's id, name, path and
            // encryption value.
            detail.setReserved1(bill.getString("fileid"));
            detail.setReserved2(bill.getString("filename"));
            detail.setReserved3(bill.getString("filepath"));
            detail.setContractNo(bill.getString("tradecontractno"));
            detail.setReserveds(bill.getString("fileencrypt"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // Sums the per-detail amount strings; orElse(ZERO) only applies to an empty detail list.
        BigDecimal totalAmount = detailList.stream().map(DraftPayBillNoteDetail::getAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(this.transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }

    @Override
    public DraftBillDiscountCalRequestBody getDiscountCalRequest() {
        DraftBillDiscountCalRequestBody body = new DraftBillDiscountCalRequestBody();
        // A fresh serial number is generated for each call; the bills' own batchseqid is not used.
        String batchSeqId = BeServiceHelper.generateSerialNumber();
        body.setBatchSeqId(batchSeqId);
        body.setTotalCount(bills.size());
        // The new-ECDS flag is decided once for the batch from the first bill's applicant account.
        body.setIsNewECDS(BankCateHelper.isNewECDs(this.getAcctNo()));
        List<EleBillDiscountCalDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setNoteNo(bill.getString("billno"));
            detail.setAmount(bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toString());
            detail.setDraftType(bill.getString("drafttype"));
            // Unlike getCurrency, this reads the currency number without a null check.
            detail.setCurrency(bill.getDynamicObject("currency").getString("number"));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            // 计息周期
            detail.setPayRateType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            String subRange = bill.getString("subrange");
            // As in the other builders, sub-range start and end apply only to bills with grdbag
            // set.
            detail.setStartNo(bill.getBoolean("grdbag")? EleDraftHelper.tranSubRangeStartNo(subRange): "0");
            detail.setEndNo(bill.getBoolean("grdbag")? EleDraftHelper.tranSubRangeEndNo(subRange): "0");
            // The adjusted interest days come from discountdays and the interest days from
            // adddate.
            detail.setIntDaysAdjust(bill.getString("discountdays"));
            detail.setIntDays(bill.getString("adddate"));
            // The rate is sent as stored and rounded to 2 places, without the ×0.01 scaling used
            // in getReceivableOpRequest.
            detail.setDiscountRate(bill.getBigDecimal("discountrate").setScale(2, RoundingMode.HALF_UP).toString());
            // The payee CNAPS code comes from the bd_finorginfo record of the promiser account's
            // bank; it is an empty string when there is no promiser account.
            if (bill.getDynamicObject("promiseracc") != null) {
                long bankId = bill.getDynamicObject("promiseracc").getDynamicObject("bank").getLong("id");
                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                detail.setPayeeCnapsCode(bank.getString("union_number"));
            } else {
                detail.setPayeeCnapsCode("");
            }
            detailList.add(detail);
        }
        // Repeats the count set before the loop with the same value.
        body.setTotalCount(bills.size());
        body.setDetails(detailList);
        return body;
    }

    @Override
    public String getSubBizTypeOp() {
        // Only the first bill's ticket status is considered, and it is logged together with op.
        String ticketStatus = bills.get(0).getString("ticketstatus");
        logger.info("请求银企报文操作op = {},op对应的票据状态ticketStatus = {}", op, ticketStatus);
        // For revocation, a first bill whose status is acceptance, ensure or invoice switches the
        // request to REMITCANCLE's sub-business type. This path calls equals on ticketStatus, so
        // the status must be non-null.
        if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_",""))) {
            if (ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.ENSURE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue())) {
                return ElcDraftBillOpEnum.REMITCANCLE.getSubBizType();
            }
        }
        // In every other case op is returned as given, underscores included.
        return op;
    }

    /**
     * Maps an internal ticket status to its bank-side state through the enum. It returns null for
     * an unknown status, and also when the enum lists several comma-separated bank values, since
     * no single value can be picked.
     */
    private String getEbNoteStatusVal(String ticketStatus) {
        EleDraftBillStatusEnum noteStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
        if (noteStatusEnum == null)
            return null;
        else {
            String ebValStr = noteStatusEnum.getEbValueState();
            if (ebValStr == null || ebValStr.contains(","))
                return null;
            else
                return ebValStr;
        }
    }

    /**
     * Returns null for null input; otherwise a 2-place half-up string. The totals passed in are
     * already at scale 2, so here it only formats them.
     */
    private String transAmount(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        return amount.setScale(2, RoundingMode.HALF_UP).toString();
    }
}
