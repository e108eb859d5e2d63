package com.lz.beauty.compare.shop.support.utils;

public class StringHelper {
    private static final StringHelper instance = new StringHelper();

    public static StringHelper getInstance() {
        return instance;
    }

    /** An 11-digit mobile number; where mobileOnly is false, a landline number such as 010-12345678 too. */
    public boolean isPhoneNumber(String text, boolean mobileOnly) {
        return text != null && text.matches(mobileOnly ? "1\\d{10}" : "1\\d{10}|0\\d{2,3}-?\\d{7,8}");
    }
}
