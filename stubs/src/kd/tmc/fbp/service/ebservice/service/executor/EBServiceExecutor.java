// Stand-in of the maker's treasury base module: runs an electronic-banking service through its
// lifecycle against the bank stand-in (host.Bank). Each exchange is logged as a record of entity
// bei_banklog (url, account, request, response, company).
package kd.tmc.fbp.service.ebservice.service.executor;

import com.alibaba.fastjson.JSON;

import host.Bank;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

public class EBServiceExecutor implements IEBServiceExecutor {
    private static final Log LOG = LogFactory.getLog(EBServiceExecutor.class);

    @Override
    public <T> T execute(IEBService<T> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        String response;
        try {
            service.beforeRequest();
            IEBRequestBuilder builder = service.getRequestBuilder();
            String request = JSON.toJSONString(builder.buildRequestBody());
            response = answer(service.getServiceUrl(), builder.getAcctNo(), request);
            log(service, builder.getAcctNo(), request, response);
        } catch (RuntimeException e) {
            LOG.error("request failed", e);
            service.rollback(e.getMessage(), e);
            return service.getEBResult();
        }
        try {
            service.handleResultBody(response);
        } catch (RuntimeException e) {
            LOG.error("answer not handled", e);
            service.handleEBException(response, e.getMessage(), e);
        }
        return service.getEBResult();
    }

    /** The bank's answer to a request. */
    protected String answer(String serviceUrl, String acctNo, String request) {
        return Bank.answer(serviceUrl, acctNo, request);
    }

    private void log(IEBService<?> service, String acctNo, String request, String response) {
        BankLogInfo info = service.getBankLogInfo();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bei_banklog");
        log.set("url", service.getServiceUrl());
        log.set("acctno", acctNo);
        log.set("request", request);
        log.set("response", response);
        log.set("companyid", info == null ? null : info.getCompanyId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
