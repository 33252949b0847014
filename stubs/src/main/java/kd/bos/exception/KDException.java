// Stand-in of the host platform's kd.bos.exception class: KDException.
package kd.bos.exception;

/**
 * The platform's unchecked exception, carrying an {@link ErrorCode}.
 * <p>
 * The message: when the error code's message has format specifiers, it is formatted with the args;
 * otherwise the first arg, when args are given (the callers pass the readable text there);
 * otherwise the error code's message.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        String text = errorCode == null ? null : errorCode.getMessage();
        boolean hasArgs = args != null && args.length > 0;
        if (hasArgs && text != null && text.contains("%")) {
            return String.format(text, args);
        }
        if (hasArgs) {
            return String.valueOf(args[0]);
        }
        return text;
    }
}
