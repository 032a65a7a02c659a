package com.st.vcbp.data;

/**
 * Stand-in for the payment-token SDK's dynamic account parameters class, which no registry
 * serves: holds the values that the vcbp crypto classes read.
 */
public class AccountParamsDynamic {

    private final short atc;
    private final byte[] luk;
    private final byte[] lukMsd;
    private final String accountParamtersIndex;

    /**
     * @param atc application transaction counter
     * @param luk 16-byte limited use key
     * @param lukMsd MSD limited use key, or null to use the LUK
     * @param accountParamtersIndex account parameters index, as hex digits
     */
    public AccountParamsDynamic(short atc, byte[] luk, byte[] lukMsd, String accountParamtersIndex) {
        this.atc = atc;
        this.luk = luk.clone();
        this.lukMsd = lukMsd;
        this.accountParamtersIndex = accountParamtersIndex;
    }

    public short getAtc() {
        return atc;
    }

    /**
     * @return a fresh copy of the LUK: callers may change it in place
     */
    public byte[] getLuk() {
        return luk.clone();
    }

    public byte[] getLukMsd() {
        return lukMsd;
    }

    public String getAccountParamtersIndex() {
        return accountParamtersIndex;
    }
}
