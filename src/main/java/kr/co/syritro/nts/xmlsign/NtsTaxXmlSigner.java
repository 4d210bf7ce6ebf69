/*
 * Signs an XML string with an enveloped XMLDSig signature using Apache Santuario and returns the
 * signed XML. sign parses the input namespace-aware and picks RSA-SHA256/SHA-256 or RSA-SHA1/SHA-1
 * from the certificate's own signature algorithm name. It creates the ds:Signature element and
 * places it in the document before the reference is added. The reference covers the whole document
 * through C14N plus an XPath filter. The certificate goes into KeyInfo, and then the document is
 * signed and serialized without reformatting. The static block fixes the "ds" prefix and
 * initializes the library once per class load, before any signature object exists.
 */
package kr.co.syritro.nts.xmlsign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * NPKI-signed NTS tax invoice XML builder.
 *
 * <p>The exchanged document structure is not redefined here. Existing business
 * XML is parsed, namespace-aware DOM is preserved, and an enveloped XMLDSig
 * signature is inserted just after the {@code ExchangedDocument} subtree when
 * present, otherwise before the first child node.</p>
 */
public class NtsTaxXmlSigner {
    /**
     * A node is digested only when this expression is true. That excludes the TaxInvoice element
     * node itself, everything in or equal to ExchangedDocument, and the ds:Signature subtree, so
     * the signature never digests itself. name() compares qualified names, and the ds prefix
     * relies on the static initializer.
     */
    private static final String XPATH_QUERY =
            "not(self::*[name() = 'TaxInvoice']"
                    + " | ancestor-or-self::*[name() = 'ExchangedDocument']"
                    + " | ancestor-or-self::ds:Signature)";

    static {
        try {
            // The prefix must be set before any signature element is created. A failure here
            // leaves the class unusable through ExceptionInInitializerError.
            Constants.setSignatureSpecNSprefix("ds");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Registers Santuario's algorithms and transforms, which the XMLSignature and Transforms
        // constructors need.
        Init.init();
    }

    public String sign(String taxInvoiceXml,
                       X509Certificate certificate,
                       PrivateKey privateKey) throws Exception {
        Document doc = parse(taxInvoiceXml);
        String signatureMethodUri = getSignatureAlgorithm(certificate);
        String digestMethodUri = getDigestAlgorithm(certificate);
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("nts.xmlsign.debug")) {
            printSignatureDebug(certificate, signatureMethodUri, digestMethodUri);
        }
        // The empty base URI pairs with the "" reference URI below. SignedInfo is canonicalized
        // with inclusive C14N without comments.
        XMLSignature signature = new XMLSignature(
                doc,
                "",
                signatureMethodUri,
                Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);

        Element signatureElement = signature.getElement();
        // The element is inserted before addDocument and sign, so it is part of the document when
        // the enveloped reference is processed and the XPath filter can exclude it.
        insertSignature(doc.getDocumentElement(), signatureElement);

        Transforms transforms = new Transforms(doc);
        transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);

        // The XPath element is created in the signature namespace, and its text is the filter
        // expression.
        Element xpath = XMLUtils.createElementInSignatureSpace(doc, "XPath");
        xpath.appendChild(doc.createTextNode(XPATH_QUERY));
        transforms.addTransform(Transforms.TRANSFORM_XPATH, xpath);

        // URI "" selects the entire containing document. Its digest is computed later, inside
        // signature.sign.
        signature.addDocument("", transforms, digestMethodUri);
        signature.addKeyInfo(certificate);

        // Computes the reference digest, then signs the canonical SignedInfo. It must run after
        // all references and KeyInfo are added.
        signature.sign(privateKey);
        return toXml(doc);
    }

    private Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Comments are kept in the output, although the C14N transforms drop them from what is
        // digested.
        factory.setIgnoringComments(false);
        // A feature the parser rejects is skipped silently, and parsing proceeds without it.
        trySetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);

        // The string is encoded to UTF-8, and the source is declared UTF-8 to match those bytes.
        InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        source.setEncoding("UTF-8");
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(source);
    }

    private void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only direct children of the root are scanned, and the first element with local name
     * ExchangedDocument wins, whatever its namespace or prefix. Without a match the signature goes
     * first, and on an empty root insertBefore with null appends. A last-child anchor has no next
     * sibling, so the signature is appended.
     */
    private void insertSignature(Element root, Element signature) {
        Node anchor = null;
        Node child = root.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && "ExchangedDocument".equals(child.getLocalName())) {
                anchor = child;
                break;
            }
            child = child.getNextSibling();
        }

        if (anchor == null) {
            root.insertBefore(signature, root.getFirstChild());
        } else {
            root.insertBefore(signature, anchor.getNextSibling());
        }
    }

    private String toXml(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // No indentation is added, because new whitespace text nodes outside the excluded subtrees
        // would change the digested content after signing.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(baos));
        return baos.toString("UTF-8");
    }

    /**
     * The choice follows the certificate's signature algorithm name, not the key: "SHA256withRSA"
     * gives rsa-sha256, while "SHA1withRSA" or null gives rsa-sha1.
     */
    private String getSignatureAlgorithm(X509Certificate certificate) {
        if (isSha256Certificate(certificate)) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
        return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    }

    /**
     * This uses the same test as getSignatureAlgorithm, so the digest and signature families
     * always match.
     */
    private String getDigestAlgorithm(X509Certificate certificate) {
        if (isSha256Certificate(certificate)) {
            return "http://www.w3.org/2001/04/xmlenc#sha256";
        }
        return "http://www.w3.org/2000/09/xmldsig#sha1";
    }

    private boolean isSha256Certificate(X509Certificate certificate) {
        String sigAlgName = certificate.getSigAlgName();
        // The substring match ignores case, so "sha256WithRSAEncryption" also counts.
        return sigAlgName != null && sigAlgName.toUpperCase().indexOf("SHA256") > -1;
    }

    /**
     * Writes to standard output, including the certificate subject name.
     */
    private void printSignatureDebug(X509Certificate certificate,
                                     String signatureMethodUri,
                                     String digestMethodUri) {
        System.out.println("[nts-xmlsign] cert subject = "
                + certificate.getSubjectX500Principal().getName());
        System.out.println("[nts-xmlsign] cert sigAlgName = " + certificate.getSigAlgName());
        System.out.println("[nts-xmlsign] public key algorithm = "
                + certificate.getPublicKey().getAlgorithm());
        if (certificate.getPublicKey() instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) certificate.getPublicKey();
            System.out.println("[nts-xmlsign] RSA key bits = " + rsa.getModulus().bitLength());
        }
        System.out.println("[nts-xmlsign] XML signature algorithm = " + signatureMethodUri);
        System.out.println("[nts-xmlsign] XML digest algorithm = " + digestMethodUri);
    }
}
