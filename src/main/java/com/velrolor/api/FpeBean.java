package com.velrolor.api;

/**
 * One value for format-preserving encryption: alg is an ALG_SSE_* code and inputType a
 * FPE_INPUT_* code of SecurityEngineConstant.
 */
public class FpeBean {
    private final int alg;
    private final int inputType;
    private final String data;

    public FpeBean(int alg, int inputType, String data) {
        this.alg = alg;
        this.inputType = inputType;
        this.data = data;
    }

    public int getAlg() {
        return alg;
    }

    public int getInputType() {
        return inputType;
    }

    public String getData() {
        return data;
    }
}
