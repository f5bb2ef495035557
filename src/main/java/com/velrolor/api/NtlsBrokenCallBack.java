package com.velrolor.api;

public interface NtlsBrokenCallBack {
    /**
     * @param status true when the gateway kicked this login off, false when the link broke
     */
    void ntlsBrokenCallBack(boolean status);
}
