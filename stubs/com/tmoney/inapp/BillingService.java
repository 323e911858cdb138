/*
 * Stand-in for the mobile T-money app's billing service (com.tmoney.inapp/.BillingService),
 * which cannot be had here. It keeps a balance that starts at 0 and only a test's own call
 * to setBalance changes; a billing request is paid only when the balance covers its amount.
 */
package com.tmoney.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.tmoney.aidl.ITMoneyBillingService;
import com.tmoney.aidl.ITMoneyBillingServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class BillingService extends ITMoneyBillingService.Stub {
    public static final int STATE_UNPAID = 0;
    public static final int STATE_PAID = 1;
    public static final int REASON_NONE = 0;
    public static final int REASON_SHORT_BALANCE = 1;

    private final List<ITMoneyBillingServiceCallback> mCallbacks = new ArrayList<ITMoneyBillingServiceCallback>();
    private int mBalance;
    private int mUserSeq;

    public synchronized void setBalance(int balance) {
        mBalance = balance;
    }

    public synchronized void registerCallback(ITMoneyBillingServiceCallback callback) {
        mCallbacks.add(callback);
    }

    public synchronized void unregisterCallback(ITMoneyBillingServiceCallback callback) {
        mCallbacks.remove(callback);
    }

    public synchronized void requestBalance(int id, Bundle data) throws RemoteException {
        Bundle answer = new Bundle();
        answer.putInt("balance", mBalance);
        for (ITMoneyBillingServiceCallback callback : mCallbacks) callback.onBalance(id, answer);
    }

    public synchronized void requestBilling(int id, Bundle data) throws RemoteException {
        int amount = data.getInt("amount");
        boolean paid = amount > 0 && amount <= mBalance;
        if (paid) mBalance -= amount;
        int userSeq = paid ? ++mUserSeq : 0;
        Bundle extras = new Bundle();
        extras.putInt("balance", mBalance);
        for (ITMoneyBillingServiceCallback callback : mCallbacks) {
            callback.onBillingState(id, paid ? STATE_PAID : STATE_UNPAID, paid ? REASON_NONE : REASON_SHORT_BALANCE,
                    userSeq, paid ? "paid:" + id + ":" + amount : "", extras);
        }
    }
}
