/*
 * Builds a discount trial calculation for a trade bill. It follows the trade bill's entries to
 * receivable bills, then to electronic bill records. It refuses when none are found or when they
 * span more than one applicant direct connect account, and it also refuses outside working time.
 * It then writes discount days, term, rate, account and payment type onto the loaded records and
 * sends them to the bank service. The outcome, success with details or failure with a message, is
 * returned in one result object.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

public class EleBillDiscountHelper {

    /**
     * 获取贴现试算结果
     * @param tradeBill 业务处理单
     */
    public static EleBillDiscountCalResult getBillDiscountByTradeBill(DynamicObject tradeBill){
        EleBillDiscountCalResult calResult = new EleBillDiscountCalResult();
        if(tradeBill != null) {
            try {
                DynamicObjectCollection dynamicObjects = tradeBill.getDynamicObjectCollection("entrys");
                // Collects the id of each entry's draft bill, which is used to look up receivable
                // bills by id.
                Object[] recBillIds = dynamicObjects.stream().map(o -> o.getDynamicObject("draftbill").getLong("id")).toArray();
                QFilter qFilter = new QFilter("id", "in", recBillIds);
                // Loads only the sourcebillid field, which is all the next step needs to reach the
                // electronic bill records.
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill","sourcebillid", new QFilter[]{qFilter});
                if (recBills.length <= 0) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败","EleBillDiscountHelper_1", "tmc-cdm-business", new Object[0]));
                    return calResult;
                }

                Object[] eleBillIds = Arrays.stream(recBills).map(o -> o.getLong("sourcebillid")).toArray();
                DynamicObject[] eleBills = BusinessDataServiceHelper.load(eleBillIds, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                if (eleBills.length <= 0) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败","EleBillDiscountHelper_1", "tmc-cdm-business", new Object[0]));
                    return calResult;
                }

                // 按申请人直连账号分组，账号不一致则试算失败
                Map<String, List<DynamicObject>> groupByConnectNo = Arrays.stream(eleBills).collect(Collectors.groupingBy(o -> o.getString("applicantacctext")));
                if(groupByConnectNo.size()>1){
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据对应的在手票据所属的电票直连账号不一致，贴现试算失败","EleBillDiscountHelper_4", "tmc-cdm-business", new Object[0]));
                    return calResult;
                }

                // A single placeholder NoteResult receives the refusal message from the time
                // check, which is then copied into the response.
                List<NoteResult> returnResult = new ArrayList<>(1);
                returnResult.add(new NoteResult());
                boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(returnResult, tradeBill.getDynamicObject("company").getLong("id"));
                if(!isCorrectTime){
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(returnResult.get(0).getErrMsg());
                    return calResult;
                }

                boolean isEditDiscountEntry = tradeBill.getBoolean("iseditdiscountentry");
                if(isEditDiscountEntry){
                    // 状态为开启
                    DynamicObjectCollection discountEntries = tradeBill.getDynamicObjectCollection("discountentry");
                    // Keyed by the id of each entry's selected bill. Duplicate keys keep the first
                    // entry. The lookup below matches on the record's sourceid.
                    Map<Object, DynamicObject> eleBillNoMap = discountEntries.stream().collect(Collectors.toMap(o -> o.getDynamicObject("dis_selectbillid").get("id"), Function.identity(), (k1,k2)->k1));
                    for (DynamicObject eleBill : eleBills) {
                        // Records without a matching discount entry keep their loaded values but
                        // are still sent to the bank service.
                        DynamicObject discountEntry = eleBillNoMap.get(eleBill.get("sourceid"));
                        if (discountEntry != null) {
                            // 贴现放款方式
                            setDiscountPayType(tradeBill, eleBill);
                            // 贴现天数
                            eleBill.set("discountdays", discountEntry.getInt("dis_days"));
                            // 承兑期限(天)
                            eleBill.set("adddate", getDiffDays(tradeBill.getDate("bizdate"), eleBill.getDate("exchangebillexpiredate"), discountEntry.getInt("dis_days")));
                            // 年贴现利率
                            eleBill.set("discountrate", tradeBill.getBigDecimal("rate"));
                            // 委托银行账号
                            eleBill.set("promiseracc", tradeBill.getDynamicObject("bankaccount"));
                        }
                    }
                } else {
                    // With per-entry editing off, every record gets the trade bill's single
                    // discount_days value.
                    for (DynamicObject eleBill : eleBills) {
                        // 贴现放款方式
                        setDiscountPayType(tradeBill, eleBill);
                        // 贴现天数
                        eleBill.set("discountdays", tradeBill.getInt("discount_days"));
                        // 承兑期限(天)
                        eleBill.set("adddate", getDiffDays(tradeBill.getDate("bizdate"), eleBill.getDate("exchangebillexpiredate"), tradeBill.getInt("discount_days")));
                        // 年贴现利率
                        eleBill.set("discountrate", tradeBill.getBigDecimal("rate"));
                        // 委托银行账号
                        eleBill.set("promiseracc", tradeBill.getDynamicObject("bankaccount"));
                    }
                }

                // The changes above exist only on the loaded objects passed here. Nothing in this
                // method saves them.
                IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
                List<EleBillDiscountCalDetail> result = bankService.getDraftBillDiscountCalResult(Arrays.asList(eleBills));

                // An empty detail list from the bank service counts as failure.
                if (result.size() > 0) {
                    calResult.setSuccessFlg(Boolean.TRUE);
                    calResult.setDetails(result);
                    return calResult;
                } else {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("银企云贴现试算接口返回内容为空，贴现试算失败","EleBillDiscountHelper_2", "tmc-cdm-business", new Object[0]));
                    return calResult;
                }
            } catch (Exception e){
                // The failure is returned in the result object, as every other outcome. This also
                // covers the IllegalArgumentException from getDiffDays.
                calResult.setSuccessFlg(Boolean.FALSE);
                calResult.setResponseMsg(String.format(ResManager.loadKDString("银企云贴现试算接口调用异常，贴现试算失败：%1$s","EleBillDiscountHelper_3", "tmc-cdm-business", new Object[0]),e.getMessage()));
                return calResult;
            }
        } else {
            calResult.setSuccessFlg(Boolean.FALSE);
            calResult.setResponseMsg(ResManager.loadKDString("业务处理单不存在，贴现试算失败","EleBillDiscountHelper_0", "tmc-cdm-business", new Object[0]));
            return calResult;
        }
    }

    /**
     * With proportional payment on, a rate equal to 100 gives type "1" and any other rate gives
     * type "3". compareTo ignores scale, so 100.00 also counts as 100. With it off, the type is
     * "2" and the increase rate is cleared.
     */
    private static void setDiscountPayType(DynamicObject tradeBill, DynamicObject eleBill) {
        // 是否约定比例付款
        boolean isPayByAgree = tradeBill.getBoolean("ispaybyagree");
        if (isPayByAgree) {
            BigDecimal agreeRate = tradeBill.getBigDecimal("agreerate");
            // 付款比例为100%
            if (agreeRate.compareTo(new BigDecimal("100")) == 0) {
                // 全部
                eleBill.set("discountpaytype", "1");
            } else {
                // 组合
                eleBill.set("discountpaytype", "3");
            }
            // 增加比例
            eleBill.set("increaserate", agreeRate);
        } else {
            // 清空比例
            eleBill.set("increaserate", "");
            eleBill.set("discountpaytype", "2");
        }
    }

    /**
     * Whole days are the millisecond gap divided by 86,400,000, truncated toward zero, plus the
     * adjustment. For example, a gap of exactly 30 days with 3 discount days gives 33, and a gap
     * of 29.5 days gives 29 before the adjustment.
     */
    private static int getDiffDays(Date bizDate, Date endDate, int intDaysAdjust) {
        if (bizDate == null || endDate == null) {
            throw new IllegalArgumentException("getDiffDays param is null!");
        }
        return (int)((endDate.getTime() - bizDate.getTime()) / (1000 * 60 * 60 * 24)) + intDaysAdjust;
    }

}
