import java.nio.file.Files;
import java.nio.file.Paths;

import kr.co.syritro.nts.xmlsign.NtsXmlSignModule;
import kr.co.syritro.nts.xmlsign.NtsXmlSignResult;

/**
 * Signs a tax invoice XML file with an NPKI certificate folder.
 * Usage: SignTaxInvoice invoice.xml certFolder password
 */
public class SignTaxInvoice {
    /**
     * Reads the invoice as UTF-8. Arguments are the invoice file, the NPKI folder holding
     * signCert.der and signPri.key, and its password.
     */
    public static void main(String[] args) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        NtsXmlSignResult result = NtsXmlSignModule.signTaxInvoice(xml, args[1], args[2]);
        System.out.println(result.getSignedXml());
        System.out.println("R = " + result.getRValueHex());
    }
}
