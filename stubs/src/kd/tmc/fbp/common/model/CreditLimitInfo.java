// Stand-in of the maker's treasury base module: the answer of the credit-limit service.
package kd.tmc.fbp.common.model;

public class CreditLimitInfo {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
