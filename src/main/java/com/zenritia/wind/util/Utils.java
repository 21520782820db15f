/*
 * Checks mainland-style mobile numbers with a regex; a null number returns false.
 */
package com.zenritia.wind.util;

import java.util.regex.Pattern;

public class Utils {

    /**
     * 手机号码校验: 11位, 以1开头, 第二位3~9
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
    }
}
