// Stand-in of the maker's treasury base module: error codes with their messages.
package kd.tmc.fbp.common.errorcode;

public class TmcErrorCode {
    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String billNo) {
        return new ErrorCode("BILL_MUTEX_LOCK_WITH_NUMBER", String.format("单据%s正在被其他用户操作，请稍后再试。", billNo));
    }

    public static class ErrorCode {
        private final String code;
        private final String message;

        ErrorCode(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
