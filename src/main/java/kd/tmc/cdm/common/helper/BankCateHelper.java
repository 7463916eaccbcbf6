/*
 * Reads bank-account facts from bd_accountbanks by account number: the id of the bank category
 * behind the account, and whether it joins the new-generation system as "1" or "0".
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别工具类
 */
public class BankCateHelper {

    /**
     * 银行账号所属银行类别ID
     */
    public static Long getBankCateId(String acctNo) {
        // An unknown account number loads nothing, and null is returned before the second overload
        // is reached.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank",
                new QFilter[]{new QFilter("number", "=", acctNo)});
        return account == null ? null : getBankCateId(account);
    }

    /**
     * 银行账户（或带 bank 的对象）所属银行类别ID
     */
    public static Long getBankCateId(DynamicObject account) {
        // Each link in the chain account, bank, bank_cate may be null, and any null makes the
        // result null instead of throwing.
        DynamicObject bank = account == null ? null : account.getDynamicObject("bank");
        DynamicObject bankCate = bank == null ? null : bank.getDynamicObject("bank_cate");
        return bankCate == null ? null : bankCate.getLong("id");
    }

    /**
     * 账户所属银行是否接入新一代票据系统："1" 是，"0" 否
     */
    public static String isNewECDs(String acctNo) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,isnewecds",
                new QFilter[]{new QFilter("number", "=", acctNo)});
        return account != null && account.getBoolean("isnewecds") ? "1" : "0";
    }
}
