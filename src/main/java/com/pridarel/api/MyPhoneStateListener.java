/*
 * Relays call-state changes to GameBaseActivity.phoneStateChanged. Off-hook reports the phone as
 * in use, idle reports it free, and ringing is ignored, so an incoming call that is never answered
 * does not change the user state.
 */
package com.pridarel.api;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class MyPhoneStateListener extends PhoneStateListener {
    protected GameBaseActivity mActivity = null;

    public MyPhoneStateListener(GameBaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {         
        case TelephonyManager.CALL_STATE_RINGING:
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            mActivity.phoneStateChanged(true);
            break;
        case TelephonyManager.CALL_STATE_IDLE:
            mActivity.phoneStateChanged(false);
            break;
    }
        super.onCallStateChanged(state, incomingNumber);
        }

    }
