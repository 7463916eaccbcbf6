/*
 * Turns trade bills into cashier journal entries on the pay side, copying ids, amount and business
 * date from each bill into a JournalInfo.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 票据付款登记银行日记账
 */
public class DraftTradeBookJournalBuilder {

    /**
     * 每张业务处理单生成一条付款方向的日记账登账信息；无付款账户的单据不登账
     */
    public static List<JournalInfo> doJournalInfoList(List<DynamicObject> tradeBills) {
        List<JournalInfo> journals = new ArrayList<>(tradeBills.size());
        // Output keeps the input order of the bills that have a pay account.
        for (DynamicObject tradeBill : tradeBills) {
            DynamicObject account = tradeBill.getDynamicObject("payaccount");
            if (account == null) {
                continue;
            }
            JournalInfo journal = new JournalInfo();
            journal.setSourceBillId(tradeBill.getLong("id"));
            journal.setSourceBillType(tradeBill.getDataEntityType().getName());
            journal.setBillNo(tradeBill.getString("billno"));
            // Company and currency may be empty; their ids then stay null instead of failing.
            journal.setCompanyId(tradeBill.getDynamicObject("company") == null ? null : tradeBill.getDynamicObject("company").getLong("id"));
            journal.setAccountBankId(account.getLong("id"));
            journal.setCurrencyId(tradeBill.getDynamicObject("currency") == null ? null : tradeBill.getDynamicObject("currency").getLong("id"));
            journal.setDirection("pay");
            journal.setAmount(tradeBill.getBigDecimal("amount"));
            // The business date is kept as a yyyy-MM-dd string, not a Date.
            journal.setBizDate(DateUtils.formatString(tradeBill.getDate("bizdate"), "yyyy-MM-dd"));
            journals.add(journal);
        }
        return journals;
    }
}
