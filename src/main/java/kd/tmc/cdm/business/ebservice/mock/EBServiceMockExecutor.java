/*
 * Answers bank calls from a database table instead of from a bank.
 */
package kd.tmc.cdm.business.ebservice.mock;

import java.util.Map;

import kd.bos.db.DB;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

/**
 * 测试环境的银行服务执行类：银行应答取自模拟数据表 t_cdm_bank_mock（url 为服务地址，response 为应答报文；
 * 有 acctno 的行只应答该账户）
 */
public class EBServiceMockExecutor extends EBServiceExecutor {

    @Override
    protected String answer(String serviceUrl, String acctNo, String request) {
        for (Map<String, Object> row : DB.rows("t_cdm_bank_mock")) {
            Object rowAcct = row.get("acctno");
            // Rows are checked in the order DB.rows returns them and the first match wins; a row
            // with no acctno matches any account, and the request body plays no part in the
            // choice.
            if (serviceUrl.equals(row.get("url")) && (rowAcct == null || rowAcct.toString().equals(acctNo))) {
                return String.valueOf(row.get("response"));
            }
        }
        // With no matching row the call throws, so the caller sees a failure rather than an empty
        // answer.
        throw new IllegalStateException("t_cdm_bank_mock has no answer for " + serviceUrl);
    }
}
