/*
 * Supplies account details and one request body for each kind of bank call: sync, receivable
 * transaction, payable transaction and discount trial calculation.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;

/**
 * 电票请求数据源
 */
public interface IEleDraftBillRequestDataSource {

    /**
     * Read by the request builders as the account the bank call runs for.
     */
    String getAcctNo();

    String getAcctName();

    String getCurrency();

    String getSubBizTypeOp();

    DraftBillSyncRequestBody getSyncRequestBody();

    DraftBillOpRequestBody getReceivableOpRequest();

    DraftPayBillOpRequestBody getPayableOpRequest();

    DraftBillDiscountCalRequestBody getDiscountCalRequest();
}
