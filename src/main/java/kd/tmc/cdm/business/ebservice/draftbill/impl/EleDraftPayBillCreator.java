/*
 * Reuses all of the receivable creator's logic with the payable entity name and PAYBILL type,
 * offered as one shared instance behind a private constructor.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;

/**
 * 由银行查询结果生成应付电票（cdm_electronic_pay_deal）
 */
public class EleDraftPayBillCreator extends EleDraftBillCreator {

    private static final EleDraftPayBillCreator INSTANCE = new EleDraftPayBillCreator();

    private EleDraftPayBillCreator() {
        super("cdm_electronic_pay_deal", ReceivePayTypeEnum.PAYBILL);
    }

    public static EleDraftPayBillCreator getInstance() {
        return INSTANCE;
    }
}
