/*
 * Declares the operations the module exposes for electronic bills against the endpoint service.
 * They cover querying by filters or by ids, running operations on bills and payment bills, syncing
 * their results back, computing discount interest and fully splitting a bill. Most calls return a
 * list of NoteResult. The interest calculation returns calculation details, and the split returns
 * a Pair of a Boolean outcome and the results.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Operations and syncs take bill ids, while the interest calculation and the split take loaded
 * DynamicObject bills.
 */
public interface IEBServiceFacade {

    /**
     * 查询电票信息（公式查询/金额日期查询/批量查询）
     *
     * @param draftTypeList 票据类型列表
     * @param statusList    电票状态列表
     * @param accountIdList 银行账户id列表
     * @param startDate     开始日期
     * @param endDate       结束日期
     * @param querySignal   查询类别（在手/预出票）
     * @return 返回查询的电票结果
     */
    List<NoteResult> queryDraftBill(List<String> draftTypeList, List<String> statusList, List<Long> accountIdList, Date startDate, Date endDate, String querySignal);

    /**
     * 电票操作
     *
     * @param operateType 操作类型
     * @param draftBills  电票对象列表
     * @return 返回操作的电票结果
     */
    List<NoteResult> draftBillOp(String operateType, List<Long> draftBills);

    /**
     * 批量电票票据发行同步查询
     *
     * @param draftBills 批量电票的ID列表
     * @return 返回同步的电票结果
     */
    List<NoteResult> draftBillSync(List<Long> draftBills);

    /**
     * 电票付款操作
     *
     * @param operateType    操作类型
     * @param draftPayBillId 电票付款单ID
     * @return 返回操作的电票结果
     */
    List<NoteResult> draftPayBillOp(String operateType, List<Long> draftPayBillId);


    /**
     * 批量电票付款记录的同步
     *
     * @param draftPayBillIds 批量电票付款记录的ID列表
     * @return 返回同步的电票结果
     */
    List<NoteResult> draftPayBillSync(List<Long> draftPayBillIds);

    /**
     * 批量查询电票（返回 查询的 电票结果）
     *
     * @param draftBillIds 批量查询的电票id
     * @return 返回查询的电票结果
     */
    List<NoteResult> queryDraftBillByIds(List<Long> draftBillIds);



    /**
     * 根据电票信息实时计算，返回电票计息结果
     *
     * @param draftBills 电票单据对象
     * @return 返回电票计息结果
     */
    List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> draftBills);

    /**
     * 电票全拆
     *
     * @param paybill 付款单
     * @return 执行结果
     */
    Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject paybill);
}
