// Stand-in of the maker's treasury base module: an electronic-banking service, run by an
// IEBServiceExecutor through its lifecycle.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<T> {
    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    String getServiceUrl();

    BankLogInfo getBankLogInfo();

    void handleResultBody(String resultBody);

    void rollback(String errMsg, Exception e);

    void handleEBException(String resultBody, String errMsg, Exception e);

    T getEBResult();
}
