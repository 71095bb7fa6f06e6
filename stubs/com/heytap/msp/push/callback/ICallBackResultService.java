// Stand-in for the OPPO/HeyTap Push SDK's register callback, implemented by OppoPushProvider through
// a proxy. Code 0 with a register id means success.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {

    void onRegister(int code, String registerId);
}
