// Stand-in of the host platform's kd.bos.entity.operate.result class: OperationResult.
package kd.bos.entity.operate.result;

import java.io.Serializable;

/**
 * The outcome of an operation: whether it succeeded and its message; a failure also names the
 * entity (bill key) and the error code.
 */
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private String billKey;
    private String errorCode;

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

    /** The entity the failure is about; null on success. */
    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    /** The failure's error code; null on success. */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", billKey=" + billKey
                + ", errorCode=" + errorCode + "}";
    }
}
