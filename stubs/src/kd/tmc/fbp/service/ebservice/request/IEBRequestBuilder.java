// Stand-in of the maker's treasury base module: builds the request sent to the bank.
package kd.tmc.fbp.service.ebservice.request;

public interface IEBRequestBuilder {
    /** The account the request is for. */
    String getAcctNo();

    /** The request body, sent as JSON. */
    Object buildRequestBody();
}
