package com.lz.beauty.compare.shop.support;

public class Contants {
    /** Set once WeChat Pay answers that the order is paid. */
    public static boolean wechatPaySuccess;
}
