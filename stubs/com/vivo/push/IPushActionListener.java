// Stand-in for the vivo Push SDK's action listener, implemented by VivoPushProvider through a proxy.
// State 0 means success.
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
