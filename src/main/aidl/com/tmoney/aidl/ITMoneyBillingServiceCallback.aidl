package com.tmoney.aidl;

import android.os.Bundle;

/**
 * 모바일 티머니 결제 서비스가 잔액 및 결제 결과를 알려주는 callback.
 */
interface ITMoneyBillingServiceCallback {
    void init();
    void onBalance(int id, in Bundle data);
    void onBillingState(int id, int state, int reason, int userSeq, String sign, in Bundle extras);
}
