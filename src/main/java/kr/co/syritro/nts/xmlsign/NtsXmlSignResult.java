/*
 * Carries the three outputs of NtsXmlSignModule.signTaxInvoice. Its package-private constructor
 * limits creation to this package.
 */
package kr.co.syritro.nts.xmlsign;

public class NtsXmlSignResult {
    private String signedXml;
    private byte[] rValue;
    private String rValueHex;

    /**
     * The byte array is stored and later returned as given, without copying.
     */
    NtsXmlSignResult(String signedXml, byte[] rValue, String rValueHex) {
        this.signedXml = signedXml;
        this.rValue = rValue;
        this.rValueHex = rValueHex;
    }

    public String getSignedXml() {
        return signedXml;
    }

    public byte[] getRValue() {
        return rValue;
    }

    public String getRValueHex() {
        return rValueHex;
    }
}
