package com.st.mmpp.data;

/**
 * Stand-in for the payment-token SDK's single use key data class, which no registry serves:
 * holds the values that the remotempp crypto classes read.
 */
public class PaymentTokenPayloadSingleUseKey {

    private final short atc;
    private final byte[] suk;
    private final byte[] idn;

    /**
     * @param atc application transaction counter
     * @param suk 16-byte single use key
     * @param idn 8-byte ICC dynamic number
     */
    public PaymentTokenPayloadSingleUseKey(short atc, byte[] suk, byte[] idn) {
        this.atc = atc;
        this.suk = suk;
        this.idn = idn;
    }

    public short getAtc() {
        return atc;
    }

    public byte[] getSuk() {
        return suk;
    }

    public byte[] getIdn() {
        return idn;
    }
}
