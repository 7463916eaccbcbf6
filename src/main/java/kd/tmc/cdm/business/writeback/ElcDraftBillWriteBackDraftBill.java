/*
 * Brings the trade status of a draft's business-processing bill (cdm_drafttradebill) in line with
 * the status on the draft's electronic record (cdm_electronic_rec_deal). validateAndWriteBack
 * finds an open electronic processing bill whose entries reference the draft and rejects it if its
 * header status is already final. Otherwise it calls writeBack, which maps the record's ebstatus
 * onto the matching entry, recomputes the header status from all entries, saves, and then calls
 * updateLogBizStatus. When every entry has finished, writeBack also runs the drawbillsave
 * operation. Failures are logged and rethrown as RuntimeException.
 */
package kd.tmc.cdm.business.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * Holds only static methods; the logger is its sole field, so calls share no state besides the
 * data they load and save.
 */
public class ElcDraftBillWriteBackDraftBill {

    private static final Log logger = LogFactory.getLog(ElcDraftBillWriteBackDraftBill.class);

    /**
     * 电票同步、查询及操作后回写更新票据业务处理单据头票据交易状态校验入口
     * @param draftId  票据id
     * @return 校验及回写结果（issuccess、message）
     */
    public static Map<String,Object> validateAndWriteBack(Long draftId) {
        logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack recBill draftId = {}",draftId);
        Map<String,Object> resMap = new HashMap<>(4);
        try{
            // Defaults are set first so the map always carries both keys, issuccess and message,
            // on every return path.
            resMap.put("issuccess",false);
            resMap.put("message","");
            // 筛选对应票据管理业务处理单
            QFilter qFilter = new QFilter("entrys.draftbill.id", QCP.equals, draftId);
            // Only bills with an entry for this draft whose entry status is neither failing nor
            // success qualify, and only with isrepay "0", billstatus other than "S" and electag
            // true. Only the id is loaded here, as an existence check before the full load.
            qFilter.and(new QFilter("entrys.transtatus", QCP.not_equals, "failing"));
            qFilter.and(new QFilter("entrys.transtatus", QCP.not_equals, "success"));
            qFilter.and(new QFilter("isrepay", QCP.equals, "0"));
            qFilter.and(new QFilter("billstatus", QCP.not_equals, "S"));
            qFilter.and(new QFilter("electag", QCP.equals, true));
            DynamicObject draftTradeBill = BusinessDataServiceHelper.loadSingle("cdm_drafttradebill", "id", new QFilter[]{qFilter});
            if (draftTradeBill == null) {
                logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is not exist draftId = {}",draftId);
                resMap.put("issuccess",false);
                resMap.put("message",ResManager.loadKDString("没有符合条件的票据管理业务处理单","ElcDraftBillWriteBackDraftBill_0",
                        "tmc-cdm-business"));
                return resMap;
            }
            // 加载全字段数据
            draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBill.getPkValue(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            // The header status read here decides the branch below; a null value would make the
            // string switch throw, and the catch at the end turns that into a RuntimeException.
            String draftbilltranstatus = draftTradeBill.getString("draftbilltranstatus");
            // The three final header statuses (success, failing, porsuccess) are refused with
            // issuccess false. Any other value, including an empty string, falls to writeBack.
            switch (draftbilltranstatus) {
                case "success":
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is success draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    resMap.put("issuccess",false);
                    resMap.put("message",ResManager.loadKDString("票据管理业务处理单票据交易状态为交易成功，不允许再次修改","ElcDraftBillWriteBackDraftBill_1",
                            "tmc-cdm-business"));
                    break;
                case "failing":
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is failing draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    resMap.put("issuccess",false);
                    resMap.put("message",ResManager.loadKDString("票据管理业务处理单票据交易状态为交易失败，不允许再次修改","ElcDraftBillWriteBackDraftBill_2",
                            "tmc-cdm-business"));
                    break;
                case "porsuccess":
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack draftTradeBill is porsuccess draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    resMap.put("issuccess",false);
                    resMap.put("message",ResManager.loadKDString("票据管理业务处理单票据交易状态为部分成功，不允许再次修改","ElcDraftBillWriteBackDraftBill_5",
                            "tmc-cdm-business"));
                    break;
                default:
                    logger.info("ElcDraftBillWriteBackDraftBill validateAndWriteBack do method writeBack draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                    // 回写更新电票业务状态、票据交易状态
                    writeBack(draftId, draftTradeBill);
                    // issuccess becomes true only after writeBack returns without throwing;
                    // writeBack does not report whether the header status actually changed.
                    resMap.put("issuccess",true);
                    resMap.put("message", ResManager.loadKDString("票据管理业务处理单票据交易状态更新成功","ElcDraftBillWriteBackDraftBill_3",
                            "tmc-cdm-business"));
                    break;
            }
        }catch (Exception e){
            logger.error("电票同步、查询及操作后反写更新票据业务处理单据头票据交易状态校验异常",e);
            // On any exception the caller gets a RuntimeException instead of the result map,
            // including exceptions already wrapped by writeBack.
            throw new RuntimeException(e);
        }

        return resMap;
    }

    /**
     * Runs only when the header status is failing, which writeBack sets just before calling this.
     * Only the entry for draftId is acted on, and only when its billlogid is positive and billamt
     * equals the receivable bill's full amount. For example, 100 of 100 marks the log FAIL, while
     * 40 of 100 leaves it alone. The receivable bill is looked up by the same primary key as the
     * entry's draft; if none is found, the amount stays zero.
     */
    private static void updateLogBizStatus(Long draftId, DynamicObject draftTradeBill) {
        String transStatus = draftTradeBill.getString("draftbilltranstatus");
        if(StringUtils.equals(transStatus,"failing")){
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            for(DynamicObject entry : dynamicObjects){
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                BigDecimal billAmt = entry.getBigDecimal("billamt");
                DynamicObject receivableBill = TmcDataServiceHelper.loadSingle(draftBill.getPkValue(),"cdm_receivablebill");
                // 票面总额
                BigDecimal billAmountAvailable = BigDecimal.ZERO;
                if(EmptyUtil.isNoEmpty(receivableBill)) {
                    billAmountAvailable = receivableBill.getBigDecimal("amount");
                }
                // compareTo ignores scale, so a billamt of 100.00 matches an amount of 100.
                boolean isAllTransfer = billAmt.compareTo(billAmountAvailable) == 0; //使用金额==票面金额
                Long billLogId = entry.getLong("billlogid");
                if(Objects.equals(draftId,draftBill.getPkValue())){
                    if(EmptyUtil.isNoEmpty(billLogId) && billLogId > 0 && (isAllTransfer)){
                        QFilter qFilter = new QFilter("id", QCP.equals, billLogId);
                        qFilter.and(new QFilter("deleteflag", QCP.equals, '0'));
                        // Only a log row with this id and deleteflag '0' is loaded, so at most one
                        // row is expected.
                        DynamicObject[] draftBillLogs = TmcDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus", qFilter.toArray());
                        if(!EmptyUtil.isEmpty(draftBillLogs)){
                            // Only the first loaded row is set to FAIL and written back with
                            // update.
                            draftBillLogs[0].set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                            SaveServiceHelper.update(draftBillLogs);
                        }
                    }
                }
            }
        }
    }

    /**
     * 回写更新电票业务状态、票据交易状态
     * @param draftId 票据id
     * @param draftTradeBill 电票对应票据交易单
     */
    private static void writeBack(Long draftId, DynamicObject draftTradeBill) {
        // 记录是否全部完成
        boolean isFinished = true;
        try {
            DynamicObjectCollection dynamicObjects = draftTradeBill.getDynamicObjectCollection("entrys");
            // Every entry is visited. Only the entry for draftId is refreshed from the electronic
            // record; any other entry keeps its stored transtatus for the finished check below.
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                String transStatus = entry.getString("transtatus");
                // 判断是否为传入的票据
                if (Objects.equals(draftId,draftBill.getPkValue())){
                    // The electronic record is matched by sourceid equal to the draft id, and only
                    // the first returned row is used.
                    QFilter findEleBillFilter =  new QFilter("sourceid", QCP.equals, draftId);
                    DynamicObjectCollection eleBill = QueryServiceHelper.query("cdm_electronic_rec_deal",
                            "id,ebstatus,subrange", new QFilter[]{findEleBillFilter});
                    if (eleBill.size() > 0) {
                        // An unknown ebstatus maps to an empty string. That value is stored on the
                        // entry and counts as unfinished further down.
                        transStatus = getDraftBillTranStatus(eleBill.get(0).getString("ebstatus"));
                        entry.set("transtatus", transStatus);
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},draftBillTranStatus = {},tranStatus = {},eleBillId = {},eleBillEbStatus = {}",draftId,draftTradeBill.getString("billno"),draftBill.getString("draftbilltranstatus"),entry.getString("transtatus"),eleBill.get(0).getLong("id"),eleBill.get(0).getString("ebstatus"));
                    }else{
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},draftBillTranStatus = {},tranStatus = {} has not ele bill",draftId,draftTradeBill.getString("billno"),draftBill.getString("draftbilltranstatus"),entry.getString("transtatus"));
                    }
                    // The draft operation is confirmed only when the record's subrange differs
                    // from the draft's subbillrange and the bank result is final, either
                    // BANK_SUCCESS or BANK_FAIL. Equal ranges or a pending bank state skip it.
                    if (eleBill.size() > 0
                            && !draftBill.getString("subbillrange").equals(eleBill.get(0).getString("subrange"))
                            && (EbStatus.BANK_SUCCESS.getName().equals(eleBill.get(0).getString("ebstatus"))
                            || EbStatus.BANK_FAIL.getName().equals(eleBill.get(0).getString("ebstatus"))))  {
                        IDraftOperateService instance = IDraftOperateService.getInstance();
                        // The operation info is built from the whole processing bill plus this
                        // draft id before it is passed to confirm.
                        DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(Boolean.TRUE, draftTradeBill,
                            draftId);
                        instance.confirm(draftOperateInfo);
                        logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},subBillRange = {},subRange = {}",draftId,draftTradeBill.getString("billno"),draftBill.getString("subbillrange"),eleBill.get(0).getString("subrange"));
                    }
                }
                logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},transStatus = {}",draftId,draftTradeBill.getString("billno"),transStatus);
                // 同时不为处理中、待交易、交易失败则说明已处理结束
                if (EmptyUtil.isEmpty(transStatus) || DraftTranStatusEnum.PENDING.getValue().equals(transStatus)
                        || DraftTranStatusEnum.HANDLEING.getValue().equals(transStatus)
                        || DraftTranStatusEnum.FAILING.getValue().equals(transStatus)) {
                    // An entry counts as finished only when its status is non-empty and not
                    // pending, handling or failing. For example, entries with success and failing
                    // give isFinished false, so drawbillsave is skipped whenever any entry has
                    // failed.
                    isFinished = false;
                }
            }
            // Both lists count entry statuses after the refresh above, so the matched entry's new
            // status is included.
            List<DynamicObject> failedList = dynamicObjects.stream().filter(o -> DraftTranStatusEnum.FAILING.getValue().equals(o.getString("transtatus"))).collect(Collectors.toList());
            List<DynamicObject> successList = dynamicObjects.stream().filter(o -> DraftTranStatusEnum.SUCCESS.getValue().equals(o.getString("transtatus"))).collect(Collectors.toList());
            // 全部失败
            if(failedList.size() > 0 && failedList.size() == dynamicObjects.size()) {
                // The header becomes failing only when at least one entry exists and all of them
                // failed. For example, three entries with two success and one failing give
                // porsuccess. Two success and no failing, or one handling and one failing, leave
                // the header status unchanged.
                draftTradeBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
            } else if(successList.size() > 0 && failedList.size() > 0 && (successList.size() + failedList.size()) == dynamicObjects.size()) { // 部分成功
                draftTradeBill.set("draftbilltranstatus", DraftTranStatusEnum.PORSUCCESS.getValue());
            }
            // 票据交易状态为交易失败不允许再进行修改
            if(DraftTranStatusEnum.FAILING.getValue().equals(draftTradeBill.getString("draftbilltranstatus"))) {
                // A failing header also clears electag, which keeps the bill out of the
                // electag-true query in validateAndWriteBack on later calls.
                draftTradeBill.set("electag", "0");
            }
            logger.info("ElcDraftBillWriteBackDraftBill writeBack draftId = {},draftTradeBillNo = {},isFinished = {},successList.size = {},failedList.size={}",draftId,draftTradeBill.getString("billno"),isFinished,successList.size(),failedList.size());
            // 更新业务处理单
            SaveServiceHelper.save(new DynamicObject[]{draftTradeBill});
            // 业务处理单更新后更新票据操作日志
            updateLogBizStatus(draftId, draftTradeBill);
            if(isFinished) {
                logger.info("ElcDraftBillWriteBackDraftBill writeBack do drawbillsave operate draftId = {},draftTradeBillNo = {}",draftId,draftTradeBill.getString("billno"));
                // 执行drawbillsave操作更新当前处理单
                OperateOption option = OperateOption.create();
                // The option variable is handed to the drawbillsave operation so that operation
                // can see the call came from this electronic update.
                option.setVariableValue("COMPLETEFROM_ELEUPDATE", "true");
                // The operation is addressed by the bill's primary key rather than by the
                // in-memory object.
                TmcOperateServiceHelper.execOperate("drawbillsave","cdm_drafttradebill",new Object[]{draftTradeBill.getPkValue()},option);
            }
        }catch (Exception e){
            logger.error("电票同步、查询及操作后反写更新票据业务处理单据头票据交易状态异常",e);
            // Wrapped here and then wrapped again by validateAndWriteBack, so callers see a
            // RuntimeException nested twice.
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps an electronic bank status to an entry trade status. BANK_PROCESSING, BANK_EXCEPTION and
     * EB_PROCESSING map to handleing, BANK_SUCCESS to success and BANK_FAIL to failing. A null
     * argument throws in the string switch.
     */
    private static String getDraftBillTranStatus(String eleBillStatus) {
        String tranStatus = "";
        switch (eleBillStatus) {
            case "BANK_PROCESSING":
                tranStatus = "handleing";
                break;
            case "BANK_SUCCESS":
                tranStatus = "success";
                break;
            case "BANK_FAIL":
                tranStatus = "failing";
                break;
            case "BANK_EXCEPTION":
                tranStatus = "handleing";
                break;
            case "EB_PROCESSING":
                tranStatus = "handleing";
                break;
            // Any other status keeps the empty string, which writeBack treats as unfinished.
            default:
                break;
        }
        return tranStatus;
    }
}
