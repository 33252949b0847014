/*
 * Static checks on input values; it holds one method, which strips blanks from a bank account
 * number.
 */
package kd.fi.fr.utils;

/**
 * 校验工具
 */
public class CheckUtils {

    private CheckUtils() {
    }

    /**
     * 银行账号规范化：去掉所有空白字符（含全角空格），使同一账号的不同写法可以直接比较。
     * For example "6222 0212 3456" and "622202123456" give the same result. Null stays null.
     */
    public static String bankNumberCheck(String bankNumber) {
        if (bankNumber == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bankNumber.length());
        for (int i = 0; i < bankNumber.length(); i++) {
            char c = bankNumber.charAt(i);
            // isWhitespace covers tab and line breaks, and isSpaceChar adds no-break spaces.
            // Testing both removes either kind.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
