/*
 * Stand-in for com.tsy.pay.alipay.Alipay (not served by any registry). It does not reach any
 * billing service and takes no money: doPay() answers onCancel() (unpaid), on the main thread as
 * the SDK does. Only a test's own call answerPaid(true) makes it answer onSuccess("9000")
 * (Alipay's success resultStatus) instead.
 */
package com.tsy.pay.alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Alipay {
    private static boolean paid = false;
    private AlipayResultCallBack mCallback;

    public interface AlipayResultCallBack {
        void onSuccess(String result);

        void onDealing();

        void onError(int error_code);

        void onCancel();
    }

    public Alipay(Context context, String params, AlipayResultCallBack callback) {
        mCallback = callback;
    }

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void doPay() {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer) {
                    mCallback.onSuccess("9000");
                } else {
                    mCallback.onCancel();
                }
            }
        });
    }
}
