package net.zenvotro.winbase.util;

import java.util.regex.Pattern;

/**
 * Checks of what users type into forms. null is never valid.
 */
public class InputValidator {

    /** A mainland mobile number: 11 digits starting with 1. */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 6 to 16 visible ASCII characters. */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,16}$");
    private static final Pattern VERIFY_CODE = Pattern.compile("^\\d{4,6}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern DIGIT = Pattern.compile("\\d");
    private static final Pattern LETTER = Pattern.compile("[a-zA-Z]");
    /** 2 to 32 letters, digits, Chinese characters or _ . @ - (an e-mail address passes too). */
    private static final Pattern USER_NAME = Pattern.compile("^[\\w\\u4e00-\\u9fa5.@-]{2,32}$");

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * An account name that logins take besides a phone number.
     */
    public static boolean isValidUserName(String name) {
        return name != null && USER_NAME.matcher(name).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * True when the text has at least one digit and at least one letter.
     */
    public static boolean hasDigitAndLetter(String text) {
        return text != null && DIGIT.matcher(text).find() && LETTER.matcher(text).find();
    }

    public static boolean containsChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    public static boolean isValidVerifyCode(String code) {
        return code != null && VERIFY_CODE.matcher(code).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
