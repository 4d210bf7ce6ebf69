/*
 * Drives `NtsXmlSignModule` end to end against fixture NPKI folders under `src/test/resources`.
 * Each folder uses a different key protection: legacy SEED, PBES2 with SHA-256, PBES2 with SHA-1,
 * and one folder without a VID. Signed XML is reparsed with a namespace-aware DOM and checked with
 * Apache Santuario against the certificate embedded in the signature's KeyInfo. The expected R
 * values, ID numbers and policy OID are fixed properties of those fixtures.
 */
package kr.co.syritro.nts.xmlsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class NtsXmlSignModuleTest {
    private static final String NPKI = "src/test/resources/npki/";
    private static final String SEED = NPKI + "seed-sha1";
    private static final String SEED_PASSWORD = "Test1234!";
    private static final String PBES2_SHA256 = NPKI + "pbes2-sha256";
    private static final String PBES2_SHA256_PASSWORD = "Pass#5678";

    private static String invoice() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/taxinvoice.xml")), "UTF-8");
    }

    /**
     * Namespace awareness is required, because otherwise `getElementsByTagNameNS` finds no
     * Signature element.
     */
    private static Element signatureOf(String signedXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(signedXml)));
        return (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
    }

    /**
     * Verifies with the certificate carried inside the signed XML. It checks that the signature
     * matches its own key, not which key it came from.
     */
    private static boolean verify(String signedXml) throws Exception {
        XMLSignature signature = new XMLSignature(signatureOf(signedXml), "");
        return signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate());
    }

    /**
     * The debug property and the stdout capture are both undone in `finally`, so a failing sign
     * call cannot leak them into other tests.
     */
    @Test
    public void signTaxInvoicePutsVerifiableSignatureAfterExchangedDocument() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("nts.xmlsign.debug", "true");
        System.setOut(new PrintStream(printed, true));
        NtsXmlSignResult result;
        try {
            result = NtsXmlSignModule.signTaxInvoice(invoice(), SEED, SEED_PASSWORD);
        } finally {
            System.setOut(out);
            System.clearProperty("nts.xmlsign.debug");
        }
        assertTrue(printed.toString().indexOf("[nts-xmlsign] cert sigAlgName = SHA1withRSA") > -1);

        Node previous = signatureOf(result.getSignedXml()).getPreviousSibling();
        // Skips whitespace text nodes so that the check sees the nearest preceding element.
        while (previous.getNodeType() != Node.ELEMENT_NODE) {
            previous = previous.getPreviousSibling();
        }
        assertEquals("ExchangedDocument", previous.getLocalName());
        assertTrue(verify(result.getSignedXml()));
        assertEquals("3084038cfc58120b64694fb24fe17e3783a2ed5d", result.getRValueHex());
        // Twenty bytes give the 40 hex characters asserted above.
        assertEquals(20, result.getRValue().length);
    }

    @Test
    public void signSha1WithRsaVerifiesWithCertificateKey() throws Exception {
        byte[] data = "nts".getBytes("UTF-8");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(NtsXmlSignModule.loadCertificate(SEED));
        verifier.update(data);
        assertTrue(verifier.verify(NtsXmlSignModule.signSha1WithRsa(SEED, SEED_PASSWORD, data)));
    }

    @Test
    public void rValueComesFromEachKeyProtection() throws Exception {
        assertEquals("3084038cfc58120b64694fb24fe17e3783a2ed5d",
                NtsXmlSignModule.getRValueHex(SEED, SEED_PASSWORD));
        assertEquals("b416009941dacf3eb2f9f0cf25546731483109ea",
                NtsXmlSignModule.getRValueHex(PBES2_SHA256, PBES2_SHA256_PASSWORD));
        assertEquals("0d5038c6cb6b2b3344dd885e2d8b56496721c0ab",
                NtsXmlSignModule.getRValueHex(NPKI + "pbes2-sha1", "Cert@2468"));
        // BigInteger drops leading zeros. It matches the hex form here only because the first
        // byte, 0x30, is non-zero.
        assertEquals("3084038cfc58120b64694fb24fe17e3783a2ed5d",
                new BigInteger(1, NtsXmlSignModule.getRValue(SEED, SEED_PASSWORD)).toString(16));
    }

    @Test
    public void verifyVidMatchesOnlyTheCertificateIdn() throws Exception {
        // The VID matches only the fixture's own ID number; changing its last digit fails. A
        // certificate with no VID returns false rather than throwing.
        assertTrue(NtsXmlSignModule.verifyVid(PBES2_SHA256, PBES2_SHA256_PASSWORD, "2208123456"));
        assertFalse(NtsXmlSignModule.verifyVid(PBES2_SHA256, PBES2_SHA256_PASSWORD, "2208123457"));
        assertFalse(NtsXmlSignModule.verifyVid(NPKI + "no-vid", SEED_PASSWORD, "1234567890"));
    }

    @Test
    public void loadCertificateReadsSignCertWithoutPassword() throws Exception {
        X509Certificate certificate = NtsXmlSignModule.loadCertificate(SEED);
        assertArrayEquals(Files.readAllBytes(Paths.get(SEED, "signCert.der")), certificate.getEncoded());
    }

    @Test
    public void loadCertificateWithPrivateKeyNeedsTheRightPassword() throws Exception {
        // Equal certificates show that the password path loads the same `signCert.der`. A password
        // differing by one character must throw with "password" in the message.
        assertEquals(NtsXmlSignModule.loadCertificate(SEED),
                NtsXmlSignModule.loadCertificateWithPrivateKey(SEED, SEED_PASSWORD));
        try {
            NtsXmlSignModule.loadCertificateWithPrivateKey(SEED, "Test1234?");
            fail("wrong password accepted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().indexOf("password") > -1);
        }
    }

    @Test
    public void policyOidIsFirstPolicyOrNull() throws Exception {
        assertEquals("1.2.410.200005.1.1.5",
                NtsXmlSignModule.getCertificatePolicyOid(NtsXmlSignModule.loadCertificate(SEED)));
        assertNull(NtsXmlSignModule.getCertificatePolicyOid(NtsXmlSignModule.loadCertificate(NPKI + "no-vid")));
    }

    @Test
    public void signatureAlgorithmFollowsCertificate() throws Exception {
        // The algorithm URIs are checked by substring. SEED uses the rsa-sha1 and sha1 URIs, while
        // the PBES2 SHA-256 fixture uses the rsa-sha256 and xmlenc sha256 URIs.
        String sha1 = NtsXmlSignModule.signTaxInvoice(invoice(), SEED, SEED_PASSWORD).getSignedXml();
        assertTrue(sha1.indexOf("xmldsig#rsa-sha1") > -1);
        assertTrue(sha1.indexOf("xmldsig#sha1") > -1);

        String sha256 = NtsXmlSignModule.signTaxInvoice(invoice(), PBES2_SHA256, PBES2_SHA256_PASSWORD)
                .getSignedXml();
        assertTrue(sha256.indexOf("xmldsig-more#rsa-sha256") > -1);
        assertTrue(sha256.indexOf("xmlenc#sha256") > -1);
        assertTrue(verify(sha256));
    }

    @Test
    public void xpathLeavesExchangedDocumentOutButSignsAmounts() throws Exception {
        // The timestamp sits inside ExchangedDocument, which the reference transform excludes, so
        // editing it keeps the signature valid. Changing the amount 100000 breaks it.
        String signed = NtsXmlSignModule.signTaxInvoice(invoice(), SEED, SEED_PASSWORD).getSignedXml();
        assertTrue(verify(signed.replaceFirst("20261211103000", "20261212090000")));
        assertFalse(verify(signed.replaceFirst(">100000<", ">900000<")));
    }

    @Test
    public void signatureIsFirstChildWithoutExchangedDocument() throws Exception {
        // With ExchangedDocument removed, there is no element to insert after, so the Signature
        // must become the parent's very first child.
        String xml = invoice().replaceFirst("<ExchangedDocument>.*</ExchangedDocument>", "");
        String signed = NtsXmlSignModule.signTaxInvoice(xml, SEED, SEED_PASSWORD).getSignedXml();
        Element signature = signatureOf(signed);
        assertSame(signature, signature.getParentNode().getFirstChild());
        assertTrue(verify(signed));
    }
}
