/*
 * Holds a prepared query body together with the query info; the bank account comes from the query
 * info, and the body is returned unchanged on every call.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;

/**
 * 电票查询请求：查询账户与查询条件
 */
public class EleDraftBillQueryRequestBuilder implements IEBRequestBuilder {

    private final DraftBillQueryRequestBody body;

    private final EleDraftBillQueryInfo queryInfo;

    public EleDraftBillQueryRequestBuilder(DraftBillQueryRequestBody body, EleDraftBillQueryInfo queryInfo) {
        this.body = body;
        this.queryInfo = queryInfo;
    }

    @Override
    public String getAcctNo() {
        // The account number is read from the query info, not from the body.
        return queryInfo.getAcct();
    }

    @Override
    public Object buildRequestBody() {
        return body;
    }
}
