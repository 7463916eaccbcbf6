// Stand-in of the maker's treasury base module: the result of one item of an electronic-banking call.
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}
