/*
 * Checks a batch of trade bills before they are submitted as electronic drafts, giving each bill
 * its own error messages and holding mutex locks on the drafts those bills reference. validate
 * first loads the receivable bills whose keys equal the drafts' keys. It throws if any draft
 * appears twice in the batch. It then locks the batch through TradeBillHelper.lockByBillId under
 * BILLTYPE and runs the rule checks only on bills that were not reported as unprocessable. Bills
 * that collect an error have their draft locks released in the finally block, and on an exception
 * every lock reported as taken is released before the exception is rethrown.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description :提交电票的校验器
 */
public class  TradeBilSubmitEleValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(TradeBilSubmitEleValidator.class);

    /**
     * The same value is passed to TradeBillHelper.lockByBillId when locking and to
     * MutexServiceHelper.batchRelease in releaseLock, so releases hit the lock type that was
     * taken.
     */
    public static final String BILLTYPE = "draw" ;


    @Override
    public List<String> getSelector() {
        // Adds to the base selector the header and entry fields that validate reads, from the
        // entry drafts to the discount flags.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("entrys.draftbill");
        selector.add("billstatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("company");
        selector.add("tradetype");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("isrepay");
        selector.add("isrejectrefund");
        selector.add("drafttype");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        return selector;
    }

    /**
     * Most failures are reported per bill through addErrorMessage. A draft repeated within the
     * batch throws instead and aborts the whole batch. The four collections declared first track
     * lock state so that the catch and finally blocks can decide what to release.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        logger.info("提交电票校验准备开始执行。");
        // Filled from the lock result under "succLockSet". It is released as a whole only when an
        // exception escapes.
        Set<String> succLockSet = new HashSet<>(8);
        // Trade bill ids returned under "notNeedDealTradeBillSet". These bills get one error and
        // no further checks, and they are never added to validateFailTradeBill, so this method
        // releases nothing for them.
        Set<String> notNeedDealTradeBillSet = new HashSet<>(8);
        // Trade bill ids that got at least one error after locking. A bill may be added several
        // times, but the set keeps one copy. In the finally block the draft ids of each of these
        // bills are released.
        Set<String> validateFailTradeBill= new HashSet<>(8);
        // Maps a trade bill id to its entries' draft ids so that the finally block can turn failed
        // bills into lock keys. If an exception comes before it is filled, it stays empty and
        // nothing is released through it.
        Map<String, List<String>> tradeBillIdAndDraftIdMap = new HashMap<>(8);

        try {
            // 构造提交电票单据的票据id,将汇票转化为应收票据
            Object[] draftIdArr = Arrays.stream(dataEntities)
                    .map(o -> o.getDataEntity().getDynamicObjectCollection("entrys"))
                    .flatMap(Collection::stream)
                    .map(o -> o.getDynamicObject("draftbill"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .toArray();

            // Keyed by the draft primary key, because the receivable bills are loaded with the
            // drafts' own keys. A draft key with no matching receivable bill has no entry in the
            // map.
            Map<Object, DynamicObject> draftIdToReceivableBillMap = new HashMap<>();
            if (draftIdArr.length > 0) {
                // One batched load for every draft in the batch, so the per-entry loops below
                // never query receivable bills one at a time.
                DynamicObject[] receivableBillArr = TmcDataServiceHelper.load(draftIdArr, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                for (DynamicObject receivableBill : receivableBillArr) {
                    draftIdToReceivableBillMap.put(receivableBill.getPkValue(), receivableBill);
                }
            }
            //同一批次的业务处理单确认完成时不能包含同一张票据  校验
            final Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);



            // First pass: it checks only for repeated drafts and runs before any lock is taken.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);


                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    final DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    // An entry without a draft is left to the "please select a draft" check.
                    if (draftbill == null) {
                        continue;
                    }
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // 同一批次的
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        // Throwing aborts the whole batch, not just this bill. Because no lock
                        // exists yet, succLockSet and validateFailTradeBill are both empty and the
                        // cleanup blocks release nothing. Example: bill A with drafts 1 and 2,
                        // followed by bill B with draft 2, throws at B's entry with B's billno and
                        // draft 2's billno. The same happens if one bill lists a draft twice.
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%s 同一批次的业务处理单确认完成时不能包含同一张票据 %s", "TradeBillDrawBillValidator_4", "tmc-cdm-business"), billno, draftBillno));
                    } else {
                        draftAllBillIdSet.add(draftBillId);
                    }
                }




            }


            // Draft ids are kept as strings because releaseLock passes them as a string list to
            // MutexServiceHelper.batchRelease. If two data entities have the same id, toMap throws
            // and control goes to the catch block.
            tradeBillIdAndDraftIdMap =
                    tradeBillDyList
                            .stream()
                            .collect(Collectors.toMap(e -> e.getString("id"), e ->
                                    e.getDynamicObjectCollection("entrys")
                                            .stream()
                                            .map(x -> x.getDynamicObject("draftbill"))
                                            .filter(Objects::nonNull)
                                            .map(x -> x.getString("id"))
                                            .collect(Collectors.toList())
                            ));
            // Locks the whole batch in one call. Only the two result keys read below are used.
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBillSet= resultMap.get("notNeedDealTradeBillSet");

            // 存在电票处理中票据的单据，跳过后续规则校验
            Set<String> needSkipSet = new HashSet<>(8);


            // Second pass, bill by bill. Most checks add a message and fall through to the next
            // check, so one bill can collect several errors. The refund, pay-interest and
            // already-submitted checks stop at the first hit with continue.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String draftTradeBillId = data.getString("id");

                // 未能加锁的单据不再处理
                if (notNeedDealTradeBillSet.contains(draftTradeBillId)) {
                    // A bill that could not be locked gets this single message and no other
                    // checks.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business"));
                    continue;
                }

                // 如果业务类型是退票,则不允许提交电票
                String tradeType = data.getString("tradetype");
                // 获取到草稿票据状态，当草稿票据中只要有一个票据是处在电票处理中，就不允许提交电票
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");

                for (DynamicObject entry : entrys) {
                    final DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    if (draftbill == null) {
                        continue;
                    }
                    long draftBillId = draftbill.getLong("id");
                    // The long id is autoboxed to Long to match the getPkValue keys. The status
                    // read here belongs to the loaded receivable bill, not to the entry's draft
                    // object.
                    final DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                    String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                    String draftBillno = draftbill.getString("billno");

                    // Every entry is checked, so a bill with two drafts in the handling status
                    // gets two messages, while the sets keep the bill id once.
                    boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                    if (isHandling) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("业务处理单对应的票据 %s1 状态为电票处理中，不能提交电票", draftBillno), "TradeBillDrawBillValidator_0_1_1", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                        needSkipSet.add(draftTradeBillId);
                    }
                }
                // 只对不在跳过集合中的单据进行规则校验
                if (EmptyUtil.isNoEmpty(needSkipSet)) {
                    // needSkipSet acts as a per-bill flag: it is non-empty only when the current
                    // bill had a draft in the handling status. Clearing it here lets the next bill
                    // start fresh, and a flagged bill skips every remaining rule.
                    needSkipSet.clear();
                } else {

                    // Refund and pay-interest bills stop here, so they never reach the parameter,
                    // status or draft checks.
                    if ("refund".equalsIgnoreCase(tradeType)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("票据退票不是电票业务，不能提交电票", "TradeBilSubmitEleValidator_5_1", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                        continue;
                    }
                    if ("payinterest".equalsIgnoreCase(tradeType)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("买方付息不能提交电票", "TradeBilSubmitEleValidator_8", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                        continue;
                    }

                    // 判断启用提交电票参数
                    DynamicObject company = data.getDynamicObject("company");
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // The iselectronicbill app parameter is read for the bill's company. When it
                    // is false an error is added, but the checks still go on.
                    boolean isElectronicBill = (boolean) TmcParameterHelper.getAppParameter(appId, company.getLong("id"), "iselectronicbill");
                    if (!isElectronicBill) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("未启用提交电票参数，不能操作。", "TradeBilSubmitEleValidator_5", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                    }

                    // 判断业务处理单是否提交电票
                    String billStatus = data.getString("billstatus");
                    boolean elecTag = data.getBoolean("electag");
                    // An already-submitted bill stops here. Otherwise a billstatus other than "C",
                    // which the message treats as audited, adds an error without stopping the
                    // later checks.
                    if (elecTag) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("已经提交电票，不允许再次提交。", "TradeBilSubmitEleValidator_4", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                        continue;
                    } else if (!"C".equals(billStatus)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("单据状态为已审核才允许提交电票。", "TradeBilSubmitEleValidator_0", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                    }

                    // 不存在签收了非电子票据的应收
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    // Collects the nonzero sourcebillid of each entry's receivable bill. An entry
                    // drops out if its draft is null, if it has no loaded receivable bill, or if
                    // its source id is 0.
                    Object[] sourceBillIdArr = entryList.stream()
                            .map(o -> o.getDynamicObject("draftbill"))
                            .filter(Objects::nonNull)
                            .map(DataEntityBase::getPkValue)
                            .map(draftIdToReceivableBillMap::get)
                            .filter(Objects::nonNull)
                            .map(o -> o.getLong("sourcebillid"))
                            .filter(o -> o != 0)
                            .toArray();
                    // The bill counts as all electronic only if every entry survived the filters
                    // and the count of matching rows in cdm_electronicbill equals the entry count.
                    // Example: source ids 5, 7 and 0 give a length of 2 against a size of 3, so
                    // the query is skipped and the error is added. With ids 5, 7 and 9, where only
                    // 5 and 7 exist, the count is 2 and the error is also added.
                    boolean isAllEleBill = sourceBillIdArr.length == entryList.size();
                    if (isAllEleBill) {
                        final int eleBillCnt = TmcDataServiceHelper.count("cdm_electronicbill", new QFilter[]{new QFilter("id", "in", sourceBillIdArr)});
                        isAllEleBill = eleBillCnt == entryList.size();
                    }
                    if (!isAllEleBill) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("存在非电票签收的应收票据，不允许提交电票。", "TradeBilSubmitEleValidator_6", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                    }

                    // 只有票据交易状态为空或交易失败，才可以提交电票
                    String draftTranStatus = data.get("draftbilltranstatus") == null ? "" : data.getString("draftbilltranstatus");
                    if (!StringUtils.isEmpty(draftTranStatus) && !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("只有票据交易状态为空或交易失败才可以提交电票。", "TradeBilSubmitEleValidator_1", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                    }

                    // 校验业务处理单的中的票据必须都是电票
                    DynamicObjectCollection tradeEntryCol = data.getDynamicObjectCollection("entrys");
                    // Only a single entry with no draft counts as "no draft selected". In every
                    // other case each entry's draft is used below, and an entry without one has
                    // already failed the electronic-draft check above. A bill that hits this error
                    // also skips the discount, isrepay and isrejectrefund checks, which all sit in
                    // the else branch.
                    if (tradeEntryCol.size() == 1 && null == tradeEntryCol.get(0).getDynamicObject("draftbill")) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("请选择票据。", "TradeBilSubmitEleValidator_7", "tmc-cdm-business"));
                        validateFailTradeBill.add(draftTradeBillId);
                    } else {
                        for (DynamicObject tradeEntry : tradeEntryCol) {
                            DynamicObject draftBill = (DynamicObject) tradeEntry.get("draftbill");
                            if (draftBill == null) {
                                continue;
                            }
                            DynamicObject draftBillType = (DynamicObject) draftBill.get("draftbilltype");
                            // Each entry's bill type is reloaded from cdm_billtype to read
                            // billmedium. Any value other than BillMediumEnum.ELECTRIC adds the
                            // error, once per non-electric draft.
                            DynamicObject draftBillTypeDb = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
                            String billMedium = (String) draftBillTypeDb.get("billmedium");
                            if (!Objects.equals(billMedium, BillMediumEnum.ELECTRIC.getValue())) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("业务处理的票据中存在纸票，不能提交电票。", "TradeBilSubmitEleValidator_2", "tmc-cdm-business"));
                                validateFailTradeBill.add(draftTradeBillId);
                            }
                            // 不在电票直连设置内维护默认票据账号
                            DynamicObject bankAcct = draftBill.getDynamicObject("bankaccount");
                            // A draft without a bank account is matched against default account id
                            // 0. An account whose key is null gives a null id. In both cases,
                            // finding no cdm_electicdirconset row with that defaultaccount.id adds
                            // the error once for this entry.
                            Long drawerAccountId = bankAcct == null ? Long.valueOf(0L) : Optional.ofNullable(bankAcct.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> null);
                            QFilter qFilter = new QFilter("defaultaccount.id", "=", drawerAccountId);
                            DynamicObject[] eleConSet = BusinessDataServiceHelper.load("cdm_electicdirconset", "id", new QFilter[]{qFilter});
                            if (ArrayUtils.isEmpty(eleConSet)) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("提交电票处理的票据必须在电票直连设置内维护默认票据账号。", "TradeBilSubmitEleValidator_3", "tmc-cdm-business"));
                                validateFailTradeBill.add(draftTradeBillId);
                            }
                        }
                        // Discount bills get extra checks. More than one entry requires
                        // iseditdiscountentry. The receiving body and the header bank account,
                        // each checked only when set, must lead to a bank-branch record, and for
                        // bank category BC-0030 that record needs other_code.
                        if ("discount".equals(tradeType)) {//如果是贴现业务,包含多张票据时需要打开编辑贴现利息明细开关
                            boolean iseditdiscountentry = data.getBoolean("iseditdiscountentry");
                            DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
                            if (EmptyUtil.isNoEmpty(entry) && entry.size() > 1 && !iseditdiscountentry) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("贴现业务提交电票,当票据数量大于1时需要打开编辑贴现利息明细开关。", "TradeBilSubmitEleValidator_3_1", "tmc-cdm-business"));
                                validateFailTradeBill.add(draftTradeBillId);
                            }
                            DynamicObject reBody = data.getDynamicObject("recbody");
                            // An empty recbody skips this block. If it is set, both its bank
                            // category and its branch must be filled, or one error is added. When
                            // both are filled, the branch is reloaded from bd_bebank to read
                            // other_code.
                            if (!ObjectUtils.isEmpty(reBody)) {//受理机构->行别行号、光大银行、机构号
                                DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");//银行类别
                                DynamicObject bebankDyn = reBody.getDynamicObject("bebank");//行别行号

                                if (!EmptyUtil.isEmpty(bank_cate) && !EmptyUtil.isEmpty(bebankDyn)) {
                                    String number = bank_cate.getString("number");//银行类别编号 BC-0030
                                    Long beBankId = bebankDyn.getLong("id");
                                    DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
                                    String otherCode = beBank.getString("other_code");
                                    // Only category number BC-0030 requires other_code. Any other
                                    // category passes even when the code is empty.
                                    if ("BC-0030".equals(number) && StringUtil.isEmpty(otherCode)) {
                                        this.addErrorMessage(dataEntity,
                                                ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构", "TradeBilSubmitEleValidator_11", "tmc-cdm-business"));
                                        validateFailTradeBill.add(draftTradeBillId);
                                    }
                                } else {
                                    this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("受理机构的银行类别或行名行号为空,请维护!", "TradeBilSubmitEleValidator_12", "tmc-cdm-business"));
                                    validateFailTradeBill.add(draftTradeBillId);
                                }
                            }

                            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
                            if (!ObjectUtils.isEmpty(bankAccount)) {//银行账户->开户行->行名行号、光大银行、机构号
                                // The account's bank is reloaded from bd_finorginfo to reach its
                                // branch and category. A missing branch adds an error, while a
                                // missing category is only logged.
                                Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
                                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                                DynamicObject bebankDynAcc = bank.getDynamicObject("bebank");
                                if (EmptyUtil.isEmpty(bebankDynAcc)){
                                    this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("银行账户的开户行的行名行号为空,请维护!", "TradeBilSubmitEleValidator_13", "tmc-cdm-business"));
                                    validateFailTradeBill.add(draftTradeBillId);
                                }else {
                                    Long beBankId = bebankDynAcc.getLong("id");
                                    DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
                                    String otherCode = beBank.getString("other_code");
                                    //这里要用银行类别
                                    DynamicObject bank_cate =bank.getDynamicObject("bank_cate");
                                    if (EmptyUtil.isNoEmpty(bank_cate)){
                                        // Unlike the receiving-body check, this one reloads the
                                        // category from bd_bankcgsetting to read its number, then
                                        // applies the same BC-0030 and other_code rule.
                                        DynamicObject bankCat =  BusinessDataServiceHelper.loadSingle(bank_cate.getLong("id"),"bd_bankcgsetting");
                                        String number = bankCat.getString("number");//银行类别编号 BC-0030
                                        if ("BC-0030".equals(number) && StringUtil.isEmpty(otherCode)) {
                                            this.addErrorMessage(dataEntity,
                                                    ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构", "TradeBilSubmitEleValidator_11", "fi-cdm-business"));
                                            validateFailTradeBill.add(draftTradeBillId);
                                        }
                                    }else {
                                          logger.info("bank_cate is null");
                                    }


                                }

                            }
                        }

                        // 已失败重付的单据不能提交电票
                        boolean isRepay = data.getBoolean("isrepay");
                        // These two flag checks run for every bill that reached the per-entry
                        // loop, whatever its trade type.
                        if (isRepay) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("已失败重付的单据不能提交电票", "TradeBilSubmitEleValidator_14", "fi-cdm-business"));
                            validateFailTradeBill.add(draftTradeBillId);
                        }
                        // 已拒收的票据，也不能提交电票
                        boolean isRejectRefund = data.getBoolean("isrejectrefund");
                        if (isRejectRefund) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("已拒收退票的业务处理不能提交电票", "TradeBilSubmitEleValidator_15", "tmc-cdm-business"));
                            validateFailTradeBill.add(draftTradeBillId);
                        }

                    }
                }

            }
            logger.info("提交电票校验执行完成。");
        } catch (Exception  e) {
            // Catch path. If any lock was taken, all of them are released and
            // validateFailTradeBill is cleared, so the finally block does not release the same
            // drafts again. If succLockSet is empty, the set is kept and the finally block still
            // releases the failed bills' drafts. Rethrowing passes the error on to the caller.
            logger.error("TradeBilSubmitEleValidator has error" , e);
            // 如果加锁成功并且出现了异常就直接移除
            if(EmptyUtil.isNoEmpty(succLockSet)) {
                this.releaseLock(new ArrayList<>(succLockSet));
                validateFailTradeBill.clear();
            }
            throw  e;
        } finally {
            // Runs on both normal and exceptional exit. Bills that passed every check are not in
            // validateFailTradeBill, so their locks stay held after validate returns. Example:
            // bill A with drafts 1 and 2 failing and bill B with draft 3 passing releases only 1
            // and 2.
            if(EmptyUtil.isNoEmpty(validateFailTradeBill)) {
                logger.info("will release validateFailTradeBill");
                List<String> willReleaseDraftId = new ArrayList<>();
                for(String tradeBillId : validateFailTradeBill) {
                    // A failed bill id with no entry in the map adds nothing to the release list.
                    List<String> draftBillIdList = tradeBillIdAndDraftIdMap.get(tradeBillId);
                    if (EmptyUtil.isNoEmpty(draftBillIdList)) {
                        willReleaseDraftId.addAll(draftBillIdList);
                    }
                }
                this.releaseLock(willReleaseDraftId);
            }
        }
    }
    /**
     * Releases the given lock keys in one batch under the "tmc-cdm-business" scope and BILLTYPE,
     * and logs the per-key result map as JSON. An empty list does nothing.
     */
    private void releaseLock(List<String> releaseDraftList){
        // 释放单据
        try {
            if (EmptyUtil.isNoEmpty(releaseDraftList)) {
                Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(new ArrayList<>(releaseDraftList), "tmc-cdm-business", BILLTYPE);
                logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
            }
            return;
        }catch(Exception e1){
            logger.error("release eror is:" , e1);
            // Any release failure is logged and rethrown as a KDBizException. When this runs from
            // validate's catch block, this exception is what propagates instead of the original
            // one.
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business"));
        }

    }
}
