/*
 * Receives one HTTP request's start, its answer or failure, and its end, each by id.
 */
package com.lz.beauty.compare.shop.support.http.utils;

public interface DataCallBack {
    void onHttpStart();

    <T> void processData(T object, boolean isSuccess, int mId);

    void onFinish(int mId);

    void onFailed(int mId);
}
