/*
 * Reads an NPKI certificate folder. It parses `signCert.der` into an X509Certificate and decrypts
 * `signPri.key` with the certificate password, using either the SHA-1-derived SEED-CBC scheme or
 * PBES2 with PBKDF2 and SEED-CBC. It parses the decrypted PKCS#8 key and pulls the R value out of
 * its attributes. `load` is the main path: certificate first, then key decryption, then R
 * extraction, and it returns all three together. `verifyVid` builds on `load` and hashes the ID
 * number with R twice, comparing the result against the value stored in the certificate's
 * subjectAltName. All DER walking goes through `NtsDer` nodes by child index, so the key or
 * certificate structure has to match the expected nesting.
 */
package kr.co.syritro.nts.xmlsign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * NPKI certificate folder reader: {@code signCert.der} and the encrypted
 * {@code signPri.key}, with the R value (randomNum) and the VID check.
 */
class NtsNpkiKey {
    private static final String OID_SEED_CBC_WITH_SHA1 = "1.2.410.200004.1.15";
    private static final String OID_PBES2 = "1.2.840.113549.1.5.13";
    private static final String OID_PBKDF2 = "1.2.840.113549.1.5.12";
    private static final String OID_HMAC_SHA1 = "1.2.840.113549.2.7";
    private static final String OID_HMAC_SHA256 = "1.2.840.113549.2.9";
    private static final String OID_SEED_CBC = "1.2.410.200004.1.4";
    private static final String OID_RANDOM_NUM = "1.2.410.200004.10.1.1.3";
    private static final String OID_IDENTIFY_DATA = "1.2.410.200004.10.1.1";
    private static final String OID_VID = "1.2.410.200004.10.1.1.1";
    private static final String OID_SUBJECT_ALT_NAME = "2.5.29.17";
    private static final String OID_CERTIFICATE_POLICIES = "2.5.29.32";

    /**
     * This one provider instance is handed directly to `Cipher.getInstance` for SEED. Nothing here
     * registers it with `java.security.Security`.
     */
    private static final BouncyCastleProvider SEED_PROVIDER = new BouncyCastleProvider();

    /**
     * Holds the result of `load`. `rValue` is null when the decrypted key carries no R attribute.
     */
    static class SignMaterial {
        private X509Certificate certificate;
        private PrivateKey privateKey;
        private byte[] rValue;

        SignMaterial(X509Certificate certificate, PrivateKey privateKey, byte[] rValue) {
            this.certificate = certificate;
            this.privateKey = privateKey;
            this.rValue = rValue;
        }

        X509Certificate getCertificate() {
            return certificate;
        }

        PrivateKey getPrivateKey() {
            return privateKey;
        }

        byte[] getRValue() {
            return rValue;
        }

        /**
         * Each byte becomes exactly two lowercase hex digits, so leading zeros are kept. For
         * example, bytes {0x0d, 0xa0} give "0da0", whereas BigInteger would drop the first zero.
         * Returns null when there is no R value.
         */
        String getRValueHex() {
            if (rValue == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < rValue.length; i++) {
                int b = rValue[i] & 0xff;
                sb.append(Character.forDigit(b >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        }
    }

    /**
     * Loads the certificate before touching the key, so a missing or bad `signCert.der` fails
     * first. Any GeneralSecurityException from decryption or from building the RSA key becomes the
     * same wrong-password message. That includes padding errors and malformed PKCS#8. Missing
     * files and DER errors propagate unchanged.
     */
    static SignMaterial load(String certPath, String certPassword) throws Exception {
        X509Certificate certificate = loadCertificateOnly(certPath);
        byte[] encryptedKey = readFile(new File(certPath, "signPri.key"));
        byte[] keyInfo;
        PrivateKey privateKey;
        try {
            keyInfo = decryptPrivateKey(encryptedKey, certPassword);
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyInfo));
        } catch (GeneralSecurityException e) {
            throw new Exception("Cannot decrypt signPri.key: wrong certificate password.");
        }
        // R is searched in the decrypted PKCS#8 structure, not in the encrypted file.
        return new SignMaterial(certificate, privateKey, findRandomNum(NtsDer.parse(keyInfo)));
    }

    /**
     * Reads only the certificate file, so no password is needed.
     */
    static X509Certificate loadCertificateOnly(String certPath) throws Exception {
        byte[] der = readFile(new File(certPath, "signCert.der"));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Returns false when the certificate has no VID or the key has no R. A wrong password still
     * throws from `load`. The VID node is read as SEQUENCE { SEQUENCE { hash OID }, [0] { OCTET
     * STRING virtualId } }.
     */
    static boolean verifyVid(String certPath, String certPassword, String idn) throws Exception {
        SignMaterial material = load(certPath, certPassword);
        NtsDer.Node vid = findVid(material.getCertificate());
        if (vid == null || material.getRValue() == null) {
            return false;
        }
        String hashAlgOid = vid.child(0).child(0).oid();
        byte[] virtualId = vid.child(1).child(0).octets();

        byte[] r = material.getRValue();
        // BIT STRING content starts with an unused-bits count. A leading zero byte is prepended,
        // so a 20-byte R becomes 21 bytes.
        byte[] bits = new byte[r.length + 1];
        System.arraycopy(r, 0, bits, 1, r.length);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(encode(NtsDer.TAG_PRINTABLE_STRING, idn.getBytes("US-ASCII")));
        content.write(encode(NtsDer.TAG_BIT_STRING, bits));
        // The hashed input is the DER SEQUENCE { PrintableString idn, BIT STRING R }. The idn must
        // be ASCII to match.
        byte[] hashContent = encode(NtsDer.TAG_SEQUENCE, content.toByteArray());

        // The hash algorithm is looked up by the OID taken from the certificate. The input is
        // hashed twice, and `isEqual` compares the result against the stored virtualId.
        MessageDigest md = MessageDigest.getInstance(hashAlgOid);
        return MessageDigest.isEqual(virtualId, md.digest(md.digest(hashContent)));
    }

    /**
     * `getExtensionValue` returns the extension wrapped in an OCTET STRING, hence the two parses.
     * Returns the OID of the first PolicyInformation, or null when the extension is absent.
     */
    static String getCertificatePolicyOid(X509Certificate certificate) throws Exception {
        byte[] ext = certificate.getExtensionValue(OID_CERTIFICATE_POLICIES);
        if (ext == null) {
            return null;
        }
        NtsDer.Node policies = NtsDer.parse(NtsDer.parse(ext).octets());
        return policies.child(0).child(0).oid();
    }

    private static byte[] decryptPrivateKey(byte[] encryptedKey, String certPassword) throws Exception {
        NtsDer.Node info = NtsDer.parse(encryptedKey);
        NtsDer.Node algorithm = info.child(0);
        String algorithmOid = algorithm.child(0).oid();
        NtsDer.Node params = algorithm.child(1);

        byte[] key;
        byte[] iv;
        // Legacy scheme. dk = SHA-1(password UTF-8 bytes || salt), then rehashed until the total
        // number of hashes equals the iteration count. With a count of 1, the loop does not run.
        // The key is dk[0..16]. The IV is the first 16 bytes of SHA-1(dk[16..20]).
        if (OID_SEED_CBC_WITH_SHA1.equals(algorithmOid)) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(certPassword.getBytes("UTF-8"));
            sha1.update(params.child(0).octets());
            byte[] dk = sha1.digest();
            int iterations = params.child(1).intValue();
            for (int i = 1; i < iterations; i++) {
                dk = sha1.digest(dk);
            }
            key = new byte[16];
            System.arraycopy(dk, 0, key, 0, 16);
            // The previous `digest` call reset the MessageDigest, so this update starts a fresh
            // hash over only the last 4 bytes of dk.
            sha1.update(dk, 16, 4);
            iv = new byte[16];
            System.arraycopy(sha1.digest(), 0, iv, 0, 16);
        } else if (OID_PBES2.equals(algorithmOid)) {
            NtsDer.Node kdf = params.child(0);
            NtsDer.Node scheme = params.child(1);
            if (!OID_PBKDF2.equals(kdf.child(0).oid()) || !OID_SEED_CBC.equals(scheme.child(0).oid())) {
                throw new Exception("Unsupported PBES2 parameters in signPri.key.");
            }
            NtsDer.Node kdfParams = kdf.child(1);
            // In PBKDF2 parameters, the PRF AlgorithmIdentifier, when present, is the only
            // SEQUENCE child and comes last. Any other last child, such as an INTEGER key length,
            // selects HMAC-SHA1.
            NtsDer.Node last = kdfParams.child(kdfParams.children.size() - 1);
            String prfOid = last.tag == NtsDer.TAG_SEQUENCE ? last.child(0).oid() : OID_HMAC_SHA1;
            String prf;
            if (OID_HMAC_SHA1.equals(prfOid)) {
                prf = "PBKDF2WithHmacSHA1";
            } else if (OID_HMAC_SHA256.equals(prfOid)) {
                prf = "PBKDF2WithHmacSHA256";
            } else {
                throw new Exception("Unsupported PBKDF2 PRF: " + prfOid);
            }
            // Derives 128 bits, which is a 16-byte SEED key, from the salt and iteration count.
            // The IV is the OCTET STRING in the encryption scheme's parameters.
            PBEKeySpec spec = new PBEKeySpec(certPassword.toCharArray(),
                    kdfParams.child(0).octets(), kdfParams.child(1).intValue(), 128);
            key = SecretKeyFactory.getInstance(prf).generateSecret(spec).getEncoded();
            iv = scheme.child(1).octets();
        } else {
            throw new Exception("Unsupported private key encryption: " + algorithmOid);
        }

        // Both branches end here with a 16-byte key and IV. The ciphertext is the OCTET STRING
        // that follows the algorithm identifier.
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", SEED_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
        return cipher.doFinal(info.child(1).octets());
    }

    /**
     * Scans only the context-tagged [0] attribute set of the PrivateKeyInfo. The first attribute
     * whose OID matches wins, and its BIT STRING has the unused-bits byte stripped. Returns null
     * when no match is found.
     */
    private static byte[] findRandomNum(NtsDer.Node keyInfo) throws Exception {
        for (int i = 0; i < keyInfo.children.size(); i++) {
            NtsDer.Node attributes = keyInfo.child(i);
            if (!attributes.isContext(0)) {
                continue;
            }
            for (int j = 0; j < attributes.children.size(); j++) {
                NtsDer.Node attribute = attributes.child(j);
                if (OID_RANDOM_NUM.equals(attribute.child(0).oid())) {
                    byte[] bits = attribute.child(1).child(0).value;
                    byte[] r = new byte[bits.length - 1];
                    System.arraycopy(bits, 1, r, 0, r.length);
                    return r;
                }
            }
        }
        return null;
    }

    /** Returns the VID {@code SEQUENCE { SEQUENCE { hashAlg }, [0] { OCTET STRING } }}, or null. */
    private static NtsDer.Node findVid(X509Certificate certificate) throws Exception {
        // The extension arrives wrapped in an OCTET STRING, so it is parsed twice to get
        // GeneralNames. Only [0] otherName entries with the identify-data OID are searched, and
        // the first VID-tagged user info is returned.
        byte[] ext = certificate.getExtensionValue(OID_SUBJECT_ALT_NAME);
        if (ext == null) {
            return null;
        }
        NtsDer.Node names = NtsDer.parse(NtsDer.parse(ext).octets());
        for (int i = 0; i < names.children.size(); i++) {
            NtsDer.Node name = names.child(i);
            if (!name.isContext(0) || !OID_IDENTIFY_DATA.equals(name.child(0).oid())) {
                continue;
            }
            NtsDer.Node userInfos = name.child(1).child(0).child(1);
            for (int j = 0; j < userInfos.children.size(); j++) {
                NtsDer.Node userInfo = userInfos.child(j);
                if (OID_VID.equals(userInfo.child(0).oid())) {
                    return userInfo.child(1);
                }
            }
        }
        return null;
    }

    /**
     * Writes tag, DER length and value. Lengths below 0x80 use one byte. Otherwise the short form
     * is replaced by 0x81 or 0x82 followed by the length bytes. For example, 200 becomes 81 C8 and
     * 300 becomes 82 01 2C.
     */
    private static byte[] encode(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            int count = value.length > 0xff ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(value.length >> (8 * i));
            }
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /**
     * Reads the whole file in 4096-byte chunks. The stream is closed in `finally` even when a read
     * throws.
     */
    private static byte[] readFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
