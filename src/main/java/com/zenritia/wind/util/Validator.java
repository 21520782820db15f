/*
 * Checks ID card numbers against a regex; a null number returns false and both X and x are
 * accepted.
 */
package com.zenritia.wind.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class Validator {
    // 身份证：15位数字，或17位数字加一位数字/X
    public static final String REGEX_ID_CARD = "(^\\d{15}$)|(^\\d{17}([0-9]|X|x)$)";

    public static boolean isIDCard(String idCard) {
        return idCard != null && Pattern.matches(REGEX_ID_CARD, idCard);
    }
}
