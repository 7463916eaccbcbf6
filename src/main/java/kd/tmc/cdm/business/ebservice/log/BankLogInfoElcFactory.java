/*
 * Builds BankLogInfo records either from given values or from a batch of electronic drafts.
 */
package kd.tmc.cdm.business.ebservice.log;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 电票银行交互日志信息
 */
public class BankLogInfoElcFactory {

    public static BankLogInfo generateBankLogInfo(String bizBillNo, long companyId, String bizType) {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setBizBillNo(bizBillNo);
        bankLogInfo.setCompanyId(companyId);
        bankLogInfo.setBizType(bizType);
        return bankLogInfo;
    }

    /**
     * 批量交易的日志：单据号以逗号连接，组织取第一张电票的组织
     */
    public static BankLogInfo generateBatchBankLog(List<DynamicObject> bills) {
        // The first bill supplies the company and trade type; for example, bills A1 and A2 give
        // the bill number "A1,A2" and the first bill's company id, or 0 when it has no company.
        DynamicObject company = bills.isEmpty() ? null : bills.get(0).getDynamicObject("company");
        String billNos = bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","));
        // An empty list yields an empty bill number string, company id 0 and a null business type.
        return generateBankLogInfo(billNos, company == null ? 0L : company.getLong("id"),
                bills.isEmpty() ? null : bills.get(0).getString("tradetype"));
    }
}
