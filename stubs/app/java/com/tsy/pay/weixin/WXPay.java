/*
 * Stand-in for com.tsy.pay.weixin.WXPay (not served by any registry). It does not reach WeChat
 * or any billing service: doPay() answers onError(NO_OR_LOW_WX), "WeChat not installed", on the
 * main thread as the SDK does. Only a test's own call answerPaid(true) makes it answer
 * onSuccess(0) (WeChat's success errCode) instead.
 */
package com.tsy.pay.weixin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WXPay {
    private static final int NO_OR_LOW_WX = 1;   //未安装微信或微信版本过低
    private static WXPay mWXPay;
    private static boolean paid = false;

    public interface WXPayResultCallBack {
        void onSuccess(int error_code);

        void onError(int error_code);

        void onCancel();
    }

    public static void init(Context context, String wx_appid) {
        if (mWXPay == null) {
            mWXPay = new WXPay();
        }
    }

    public static WXPay getInstance() {
        return mWXPay;
    }

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void doPay(String pay_param, final WXPayResultCallBack callback) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer) {
                    callback.onSuccess(0);
                } else {
                    callback.onError(NO_OR_LOW_WX);
                }
            }
        });
    }
}
