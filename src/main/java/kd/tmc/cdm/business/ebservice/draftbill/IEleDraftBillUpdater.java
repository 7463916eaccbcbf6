/*
 * Defines how an electronic draft bill is updated from three kinds of bank response: query details
 * Q, operation details O and sync details S. The default method copies shared interface fields
 * from one source only, checked in order: DraftBillInfo query data first, then payment-bill sync
 * detail, then receivable sync detail. For receivable sync it can also shrink the bill to its
 * remaining sub-ticket range and move the split-off amount into the used amount.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.tuple.Pair;

public interface IEleDraftBillUpdater<Q, O, S> {

    /**
     * 查询修改电票信息
     *
     * @param eleDraftBill 电票
     * @param queryData    查询详情
     * @param orgId        组织id
     * @param bookTypeId   会计主体
     */
    void queryUpdate(DynamicObject eleDraftBill, Q queryData, String orgId, String bookTypeId);

    /**
     * 操作修改电票信息
     *
     * @param eleDraftBill  电票
     * @param operateData   操作详情
     */
    void operateUpdate(DynamicObject eleDraftBill, O operateData);

    /**
     * 同步修改电票信息
     *
     * @param eleDraftBill  电票
     * @param syncData      同步详情
     */
    void syncUpdate(DynamicObject eleDraftBill, S syncData);

    /**
     * 公用字段赋值
     *
     * @param eleDraftBill 电票
     * @param queryData    查询详情
     * @param syncData     同步详情
     */
    default void newEleInterfaceFields(DynamicObject eleDraftBill, Q queryData, S syncData) {

        // Query data takes precedence, so when it is a DraftBillInfo any syncData passed alongside
        // is ignored.
        if (queryData instanceof DraftBillInfo) {
            DraftBillInfo newQueryData = (DraftBillInfo) queryData;

            // 集团围包
            eleDraftBill.set("grdbag", StringUtils.isEmpty(newQueryData.getGrdBag()) ? "0" :
                    newQueryData.getGrdBag());
            // 票据流转状态
            eleDraftBill.set("cirstatus", newQueryData.getCirStatus());
            // 票交所子票区间
            eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(newQueryData.getSubRange()));
            if (StringUtils.isEmpty(newQueryData.getSubRange()) && StringUtils.isNotEmpty(newQueryData.getStartNo()) &&
                    StringUtils.isNotEmpty(newQueryData.getEndNo())){
                eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",",
                        newQueryData.getStartNo(), newQueryData.getEndNo())));
            }
            // 票据结算方式
            eleDraftBill.set("settleway", newQueryData.getSettleWay());
            // 清算速度
            eleDraftBill.set("cleartype", newQueryData.getClearType());
        } else if (syncData instanceof DraftPayBillSyncDetail) {
            // Unlike the query branch, this one records the bank reference date and key instead of
            // the settle way and clearing type.
            DraftPayBillSyncDetail newPaySyncData = (DraftPayBillSyncDetail) syncData;

            // 集团围包
            eleDraftBill.set("grdbag", StringUtils.isEmpty(newPaySyncData.getGrdBag()) ? "0" :
                    newPaySyncData.getGrdBag());
            // 票据流转状态
            eleDraftBill.set("cirstatus", newPaySyncData.getCirStatus());
            // 票交所子票区间
            eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(newPaySyncData.getSubRange()));
            if (StringUtils.isEmpty(newPaySyncData.getSubRange()) && StringUtils.isNotEmpty(newPaySyncData.getStartNo())
                    && StringUtils.isNotEmpty(newPaySyncData.getEndNo())){
                eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",",
                        newPaySyncData.getStartNo(),newPaySyncData.getEndNo())));
            }
            // 业务参考日
            eleDraftBill.set("bankrefdate", newPaySyncData.getBankRefDate());
            // 业务交易参考号
            eleDraftBill.set("bankrefkey", newPaySyncData.getBankRefKey());
        } else if (syncData instanceof DraftBillSyncDetail) {
            DraftBillSyncDetail newRecSyncData = (DraftBillSyncDetail) syncData;

            // 集团围包
            eleDraftBill.set("grdbag", StringUtils.isEmpty(newRecSyncData.getGrdBag()) ? "0" :
                    newRecSyncData.getGrdBag());
            // 票据流转状态
            eleDraftBill.set("cirstatus", newRecSyncData.getCirStatus());

            // 如果对方金额与票据金额不一致，则按剩余子票区间更新票据
            BigDecimal amount = eleDraftBill.getBigDecimal("amount");
            String oppAmount = newRecSyncData.getOppAmount();
            String ebStatus = newRecSyncData.getEbStatus();
            // A partial split means the counterparty amount is present and differs from the bill
            // amount, and the response has either a sub-range or both start and end numbers. For
            // example, a bill amount of 1000.00 with oppAmount 300.00 and a sub-range present
            // gives true.
            boolean isSplitPart = StringUtils.isNotEmpty(oppAmount) && amount.compareTo(new BigDecimal(oppAmount)) != 0
                    && (StringUtils.isNotEmpty(newRecSyncData.getSubRange())
                    || (StringUtils.isNotEmpty(newRecSyncData.getStartNo()) && StringUtils.isNotEmpty(newRecSyncData.getEndNo())));
            // The range is adjusted only when the bank status is BANK_SUCCESS or BANK_FAIL.
            boolean isSplitFlag = EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
                    || EbStatus.BANK_FAIL.getName().equals(ebStatus);
            // When either flag is false the amounts stay as they are and the reported sub-range is
            // copied as is. The interest total is set afterwards in both cases.
            if (isSplitPart && isSplitFlag) {
                String subEleBill = "";
                if (StringUtils.isNotEmpty(newRecSyncData.getSubRange())) {
                    // 子票区间
                    String usedEleBill = EleDraftHelper.tranSubRangeStyle(newRecSyncData.getSubRange());
                    // The used range's end, the part after "-", plus one becomes the new start,
                    // and the end comes from the original range in initsubrange. For example, a
                    // used range of 1-30000 with initsubrange 1-100000 gives 30001-100000.
                    String startFlag = String.valueOf(Long.parseLong(usedEleBill.substring(usedEleBill.indexOf("-") + 1)) + 1);
                    String endFlag = eleDraftBill.getString("initsubrange").substring(eleDraftBill.getString("initsubrange").indexOf("-") + 1);
                    subEleBill = startFlag + "-" + endFlag;
                    eleDraftBill.set("subrange", subEleBill);
                } else if (StringUtils.isNotEmpty(newRecSyncData.getStartNo()) &&
                        StringUtils.isNotEmpty(newRecSyncData.getEndNo())) {
                    // 子票区间
                    String startFlag = String.valueOf(Long.parseLong(newRecSyncData.getEndNo()) + 1);
                    // Here the reported end number plus one is the new start, so endNo 30000 with
                    // initsubrange 1-100000 also gives 30001-100000.
                    String endFlag = eleDraftBill.getString("initsubrange").substring(eleDraftBill.getString("initsubrange").indexOf("-") + 1);
                    subEleBill = startFlag + "-" + endFlag;
                    eleDraftBill.set("subrange", subEleBill);
                }
                if (StringUtils.isNotEmpty(subEleBill)) {
                    // 剩余子票区间的金额
                    Pair<Long, Long> rangeLong = EleDraftHelper.tranSubRangeToLeftRight(subEleBill);
                    // A null pair leaves amount and used amount as they were, though the sub-range
                    // has already been replaced.
                    if (rangeLong != null) {
                        long subBillStartFlag = rangeLong.getLeft();
                        long subBillEndFlag = rangeLong.getRight();
                        // Each sub-ticket counts as 0.01 in amount. The range 30001-100000 holds
                        // 70000 sub-tickets, which gives an amount of 700.00.
                        eleDraftBill.set("amount", BigDecimal.valueOf(subBillEndFlag - subBillStartFlag + 1, 2));

                        // 已用金额应该加上拆分掉的子票金额
                        BigDecimal usedAmount = eleDraftBill.getBigDecimal("usedamount");
                        // The counterparty amount is the part split off, so it is added to the
                        // used amount. For example, 0 plus 300.00 gives 300.00.
                        eleDraftBill.set("usedamount", usedAmount.add(new BigDecimal(oppAmount)));
                    }
                }
            } else {
                // 票交所子票区间
                eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(newRecSyncData.getSubRange()));
            }
            //计息总额
            eleDraftBill.set("interest", newRecSyncData.getInterest());
        }
    }

}
