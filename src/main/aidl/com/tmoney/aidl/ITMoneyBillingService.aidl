package com.tmoney.aidl;

import android.os.Bundle;
import com.tmoney.aidl.ITMoneyBillingServiceCallback;

/**
 * 모바일 티머니 앱의 결제 서비스 (com.tmoney.inapp/.BillingService).
 */
interface ITMoneyBillingService {
    void registerCallback(ITMoneyBillingServiceCallback callback);
    void unregisterCallback(ITMoneyBillingServiceCallback callback);
    void requestBalance(int id, in Bundle data);
    void requestBilling(int id, in Bundle data);
}
