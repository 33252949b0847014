/*
 * Static factories that fill an OperationResult as succeeded or failed; only the failed form sets
 * the bill key and error code.
 */
package kd.fi.fr.business.helper;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果构建
 */
public class OperationResultHelper {

    /**
     * Private, so the helper is used only through its static methods.
     */
    private OperationResultHelper() {
    }

    /**
     * 成功的操作结果，带提示信息
     */
    public static OperationResult buildSuccessOpResult(String msg) {
        OperationResult opResult = new OperationResult();
        opResult.setSuccess(true);
        opResult.setMessage(msg);
        return opResult;
    }

    /**
     * 失败的操作结果：实体标识、错误码及提示信息
     */
    public static OperationResult buildFailedOpResult(String entityKey, String errorCode, String msg) {
        OperationResult opResult = new OperationResult();
        opResult.setSuccess(false);
        opResult.setBillKey(entityKey);
        opResult.setErrorCode(errorCode);
        opResult.setMessage(msg);
        return opResult;
    }

    /**
     * 多张单据校验不通过时的失败操作结果，msg 中已带有各单据编号；结果与 buildFailedOpResult 相同。
     */
    public static OperationResult buildFailedOpResults(String entityKey, String errorCode, String msg) {
        // Delegates unchanged, so both failure builders give identical results for the same
        // arguments.
        return buildFailedOpResult(entityKey, errorCode, msg);
    }
}
