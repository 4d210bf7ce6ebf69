/*
 * A static facade over NtsNpkiKey and NtsTaxXmlSigner. Each method loads its certificate material
 * from the given path, with NtsNpkiKey.load when a password is supplied or loadCertificateOnly
 * when not. Nothing is kept between calls, so every call reloads from disk.
 */
package kr.co.syritro.nts.xmlsign;

import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Entry points for NPKI-based XML signing and certificate helpers.
 */
public class NtsXmlSignModule {
    /**
     * The R value in the result comes from the same material that produced the signature.
     */
    public static NtsXmlSignResult signTaxInvoice(String taxInvoiceXml,
                                                  String certPath,
                                                  String certPassword) throws Exception {
        NtsNpkiKey.SignMaterial material = NtsNpkiKey.load(certPath, certPassword);
        NtsTaxXmlSigner signer = new NtsTaxXmlSigner();
        String signedXml = signer.sign(taxInvoiceXml, material.getCertificate(), material.getPrivateKey());
        return new NtsXmlSignResult(signedXml, material.getRValue(), material.getRValueHex());
    }

    /**
     * Produces a raw SHA1withRSA signature over data, whatever the certificate's own algorithm,
     * unlike signTaxInvoice, which may choose SHA-256.
     */
    public static byte[] signSha1WithRsa(String certPath,
                                         String certPassword,
                                         byte[] data) throws Exception {
        NtsNpkiKey.SignMaterial material = NtsNpkiKey.load(certPath, certPassword);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(material.getPrivateKey());
        signature.update(data);
        return signature.sign();
    }

    public static byte[] getRValue(String certPath, String certPassword) throws Exception {
        return NtsNpkiKey.load(certPath, certPassword).getRValue();
    }

    public static String getRValueHex(String certPath, String certPassword) throws Exception {
        return NtsNpkiKey.load(certPath, certPassword).getRValueHex();
    }

    public static boolean verifyVid(String certPath,
                                    String certPassword,
                                    String idn) throws Exception {
        return NtsNpkiKey.verifyVid(certPath, certPassword, idn);
    }

    /**
     * No password is needed, since no private key is loaded.
     */
    public static X509Certificate loadCertificate(String certPath) throws Exception {
        return NtsNpkiKey.loadCertificateOnly(certPath);
    }

    /**
     * Loads the private key as well, so a wrong password fails here even though only the
     * certificate is returned.
     */
    public static X509Certificate loadCertificateWithPrivateKey(String certPath, String certPassword) throws Exception {
        return NtsNpkiKey.load(certPath, certPassword).getCertificate();
    }

    public static String getCertificatePolicyOid(X509Certificate certificate) throws Exception {
        return NtsNpkiKey.getCertificatePolicyOid(certificate);
    }
}
