/*
 * Defines how electronic draft bill objects are built from query detail data of generic type Q,
 * one at a time or in batches. The batch form also takes a currency id. The default method fills
 * fields shared across interface responses, and acts only when the query data is a DraftBillInfo.
 * For any other type it leaves the bill untouched.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

public interface IEleDraftBillCreator<Q> {

    /**
     * 批量创建电票数据
     *
     * @param draftBillDataList 电票的查询详情数据
     * @param orgId             组织
     * @param bookTypeId        会计主题Id
     * @param currencyId        币种Id
     */
    List<DynamicObject> createDraftBill(List<Q> draftBillDataList, String orgId, String bookTypeId, String currencyId);

    /**
     * 创建电票
     *
     * @param draftBillData 电票的查询详情数据
     * @param orgId         组织
     * @param bookTypeId    会计主题Id
     * @return  电票对象
     */
    DynamicObject createDraftBill(Q draftBillData, String orgId, String bookTypeId);

    /**
     * 公用字段赋值
     *
     * @param eleDraftBill 电票
     * @param queryData    查询详情
     */
    default void newEleInterfaceFields(DynamicObject eleDraftBill, Q queryData) {

        // instanceof is false for null, so a null queryData also leaves the bill unchanged.
        if (queryData instanceof DraftBillInfo) {
            DraftBillInfo newQueryData = (DraftBillInfo) queryData;

            // 集团围包
            eleDraftBill.set("grdbag", StringUtils.isEmpty(newQueryData.getGrdBag()) ? "0" :
                    newQueryData.getGrdBag());
            // 票据流转状态
            eleDraftBill.set("cirstatus", newQueryData.getCirStatus());
            // 票交所子票区间
            eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(newQueryData.getSubRange()));
            // The reported sub-range wins. Only when it is empty and both start and end numbers
            // are present is the range rebuilt as "start,end" and formatted the same way,
            // overwriting the value just set. For example, an empty subRange with startNo 1 and
            // endNo 500 formats "1,500".
            if (StringUtils.isEmpty(newQueryData.getSubRange()) && StringUtils.isNotEmpty(newQueryData.getStartNo()) &&
                    StringUtils.isNotEmpty(newQueryData.getEndNo())) {
                eleDraftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",",
                        newQueryData.getStartNo(), newQueryData.getEndNo())));
            }
            // 票据结算方式
            eleDraftBill.set("settleway", newQueryData.getSettleWay());
            // 清算速度
            eleDraftBill.set("cleartype", newQueryData.getClearType());
        }
    }

}
