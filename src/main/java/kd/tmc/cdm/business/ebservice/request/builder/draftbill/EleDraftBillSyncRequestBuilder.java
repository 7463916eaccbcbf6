/*
 * Feeds sync requests to the bank by reading the account and the body from the data source each
 * time they are asked for.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 电票交易结果同步请求
 */
public class EleDraftBillSyncRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public EleDraftBillSyncRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getAcctNo() {
        return dataSource.getAcctNo();
    }

    @Override
    public Object buildRequestBody() {
        // Fetched from the data source on each call; nothing is cached here.
        return dataSource.getSyncRequestBody();
    }
}
