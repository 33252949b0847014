// Stand-in of the host platform's kd.bos.exception class: KDBizException (a business rule was broken).
package kd.bos.exception;

/** Unchecked; its message is the text given. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public static final String CODE = "bos.bizException";

    public KDBizException(String msg) {
        super(new ErrorCode(CODE, msg));
    }
}
