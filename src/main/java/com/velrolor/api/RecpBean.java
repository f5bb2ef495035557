package com.velrolor.api;

/**
 * A recipient of a batch encryption: its identity and the batch key encrypted to it.
 */
public class RecpBean {
    private final byte[] uid;
    private byte[] encKey;

    public RecpBean(byte[] uid) {
        this.uid = uid;
    }

    public byte[] getUid() {
        return uid;
    }

    public byte[] getEncKey() {
        return encKey;
    }

    public void setEncKey(byte[] encKey) {
        this.encKey = encKey;
    }
}
