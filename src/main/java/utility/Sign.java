/*
 * Reads CMS signed files (.p7m) and RFC 5544 time-stamped files (.tsd), given either as raw DER or
 * as Base64/PEM text, and XML files carrying XML signatures. extractSignAndMark unwraps the
 * content into the temporary folder, recursing through nested layers. verify picks one of three
 * verifiers by file extension and returns a JavaFX VBox of labels about each signer or stamp. The
 * verifiers share aggiungiCertificato, titolo and esito for output. Cryptographic work goes
 * through the Bouncy Castle provider registered in the static block, and every date is shown
 * through the instance's single formatter.
 */
package utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.bouncycastle.util.Store;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Documenti firmati (.p7m, CMS SignedData, in DER o in Base64) e marcati temporalmente (.tsd,
 * TimeStampedData RFC 5544): estrazione del contenuto e verifica di firme e marche.
 */
public class Sign {

    private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    static {
        // Registering only when the provider is absent avoids adding it a second time; the
        // verifiers below all request the provider by this name.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Used for every date label on this instance: day/month/year followed by 24-hour time with
     * seconds.
     */
    private final SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Estrae il contenuto del file firmato o marcato nella cartella temporanea, con il nome del
     * file senza ".p7m" o ".tsd"; un contenuto a sua volta firmato o marcato viene estratto di
     * nuovo. Torna il percorso del file estratto (o, con decodifica, quello dell'HTML generato dal
     * foglio di stile), null se il file non contiene il documento (firma separata).
     */
    public String extractSignAndMark(File file, Functions functions, boolean decodifica) throws CMSException, IOException {
        byte[] contenuto;
        try {
            // leggiDer accepts both raw DER and Base64 text, so the parsers below always receive
            // DER bytes.
            byte[] dati = leggiDer(file);
            // The extension test ignores case; any name not ending in .tsd is parsed as CMS
            // SignedData.
            if (file.getName().toLowerCase().endsWith(".tsd")) {
                contenuto = new CMSTimeStampedData(dati).getContent();
            } else {
                CMSTypedData firmato = new CMSSignedData(dati).getSignedContent();
                // getSignedContent is null when the signature is detached, which leads to the null
                // return below without writing any file.
                contenuto = (firmato == null) ? null : (byte[]) firmato.getContent();
            }
        } catch (RuntimeException e) {
            // Malformed ASN.1 or Base64 surfaces as runtime exceptions; wrapping them gives
            // callers a single checked CMSException that names the file.
            throw new CMSException("File firmato non leggibile: " + file.getName(), e);
        }
        if (contenuto == null) {
            return null;
        }
        // The last four characters are dropped whatever they are, e.g. fattura.xml.p7m becomes
        // fattura.xml.
        String nomeEstratto = file.getName().substring(0, file.getName().length() - 4);
        // The name is appended directly to the string from getPathTmp, with no separator added
        // here.
        File fileEstratto = new File(functions.getPathTmp() + nomeEstratto);
        // An earlier file with the same name is overwritten.
        Files.write(fileEstratto.toPath(), contenuto);

        String nomeMinuscolo = nomeEstratto.toLowerCase();
        // Each call unwraps one layer: fattura.xml.p7m.tsd writes fattura.xml.p7m, then the
        // recursive call writes and returns fattura.xml, and the intermediate file stays in the
        // folder.
        if (nomeMinuscolo.endsWith(".p7m") || nomeMinuscolo.endsWith(".tsd")) {
            return extractSignAndMark(fileEstratto, functions, decodifica);
        }
        if (decodifica) {
            // With decodifica set, the method returns whatever applyStyleSheetsXml returns for the
            // extracted file rather than the extracted path.
            return functions.applyStyleSheetsXml(fileEstratto, "");
        }
        return fileEstratto.getAbsolutePath();
    }

    /**
     * Dati di firma del documento originale: per un .p7m i firmatari, per un .tsd le marche
     * temporali e i firmatari del contenuto, per un .xml la firma XML che contiene.
     */
    public VBox verify(String filename) throws CMSException, IOException, ParseException, CertificateException,
            OperatorCreationException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, TSPException {
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        File file = new File(filename);
        String nome = file.getName().toLowerCase();
        try {
            // The verifier is chosen by the lower-cased extension; a name ending in neither .tsd
            // nor .p7m is handled as an XML document.
            if (nome.endsWith(".tsd")) {
                CMSTimeStampedData tsd = new CMSTimeStampedData(leggiDer(file));
                verificaMarche(tsd, vbox);
                String interno = nome.substring(0, nome.length() - 4);
                // The embedded content is checked as SignedData only when the inner name ends in
                // .p7m, e.g. x.xml.p7m.tsd. For other stamped content only the stamp details are
                // shown.
                if (interno.endsWith(".p7m") && tsd.getContent() != null) {
                    verificaFirmatari(new CMSSignedData(contenutoDer(tsd.getContent())), vbox);
                }
            } else if (nome.endsWith(".p7m")) {
                verificaFirmatari(new CMSSignedData(leggiDer(file)), vbox);
            } else {
                verificaFirmaXml(file, vbox);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions from parsing become a CMSException carrying their message.
            throw new CMSException("Dati di firma non leggibili: " + e.getMessage(), e);
        }
        return vbox;
    }

    private void verificaFirmatari(CMSSignedData signedData, VBox vbox) throws CertificateException, OperatorCreationException {
        // Signer certificates are looked up only in the store embedded in this SignedData.
        Store<X509CertificateHolder> certificati = signedData.getCertificates();
        int n = 0;
        // Signers are numbered from 1, in the order the SignerInfos are returned.
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            n++;
            vbox.getChildren().add(titolo("Firmatario " + n));
            X509CertificateHolder cert = certificato(certificati, signer.getSID());
            if (cert == null) {
                vbox.getChildren().add(new Label("Certificato del firmatario non presente"));
                vbox.getChildren().add(new Label("Firma non verificabile"));
                // Without a matching certificate no verification is attempted, and the loop moves
                // on to the next signer.
                continue;
            }
            // Serial numbers are shown in upper-case hexadecimal, e.g. 255 appears as FF.
            aggiungiCertificato(cert.getSubject(), cert.getIssuer(), cert.getSerialNumber().toString(16).toUpperCase(),
                    cert.getNotBefore(), cert.getNotAfter(), vbox);
            // The signing-time attribute is optional, and its label is left out when the attribute
            // is missing.
            Date dataFirma = dataFirma(signer.getSignedAttributes());
            if (dataFirma != null) {
                vbox.getChildren().add(new Label("Data firma: " + formatDate.format(dataFirma)));
            }
            boolean valida;
            try {
                // verify checks the signature with the certificate's public key. A CMSException
                // from it counts as an invalid signature and does not stop the remaining signers.
                valida = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert));
            } catch (CMSException e) {
                valida = false;
            }
            vbox.getChildren().add(esito(valida ? "Firma valida" : "Firma NON valida: il documento non corrisponde alla firma", valida));
        }
        // n stays 0 only when the SignerInfos collection is empty.
        if (n == 0) {
            vbox.getChildren().add(new Label("Nessun firmatario presente"));
        }
    }

    private void verificaMarche(CMSTimeStampedData tsd, VBox vbox) throws CMSException, OperatorCreationException, IOException, CertificateException {
        // Built once and reused for the imprint digest of every token.
        DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build();
        int n = 0;
        for (TimeStampToken token : tsd.getTimeStampTokens()) {
            n++;
            vbox.getChildren().add(titolo("Marca temporale " + n));
            vbox.getChildren().add(new Label("Data marca: " + formatDate.format(token.getTimeStampInfo().getGenTime())));
            vbox.getChildren().add(new Label("Numero di serie marca: " + token.getTimeStampInfo().getSerialNumber()));
            X509CertificateHolder cert = certificato(token.getCertificates(), token.getSID());
            // The authority name comes from the token's TSA field when present. Otherwise it is
            // the stamp certificate's common name, and if neither exists it is left empty.
            String autorita = (token.getTimeStampInfo().getTsa() != null) ? nomeTsa(token.getTimeStampInfo().getTsa().getName().toASN1Primitive())
                    : (cert != null ? nomeComune(cert.getSubject()) : "");
            vbox.getChildren().add(new Label("Autorità di marcatura: " + autorita));

            boolean valida = false;
            // A stamp without a matching certificate, or a .tsd without embedded content, is
            // reported invalid without any check.
            if (cert != null && tsd.getContent() != null) {
                try {
                    // The token's own signature is checked first, against the TSA certificate. The
                    // content is then hashed with the algorithm the .tsd names, and tsd.validate
                    // compares that digest with the token's message imprint.
                    token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert));
                    DigestCalculator calcolo = tsd.getMessageImprintDigestCalculator(digestProvider);
                    try (OutputStream os = calcolo.getOutputStream()) {
                        os.write(tsd.getContent());
                    }
                    tsd.validate(digestProvider, calcolo.getDigest(), token);
                    valida = true;
                } catch (TSPException | CMSException | ImprintDigestInvalidException e) {
                    valida = false;
                }
            }
            vbox.getChildren().add(esito(valida ? "Marca temporale valida" : "Marca temporale NON valida", valida));
        }
        if (n == 0) {
            vbox.getChildren().add(new Label("Nessuna marca temporale presente"));
        }
    }

    private void verificaFirmaXml(File file, VBox vbox) throws IOException, CertificateException {
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // A document with a DOCTYPE declaration is rejected, so its parsing fails and becomes
            // the IOException below.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = dbFactory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Documento XML non leggibile: " + e.getMessage(), e);
        }
        // This lookup depends on the namespace-aware parser set above; Signature elements in other
        // namespaces are not found.
        NodeList firme = doc.getElementsByTagNameNS(XMLDSIG_NS, "Signature");
        if (firme.getLength() == 0) {
            vbox.getChildren().add(new Label("Nessuna firma XML presente"));
            return;
        }
        // I riferimenti "#Id" delle firme XAdES puntano agli attributi Id del documento.
        NodeList elementi = doc.getElementsByTagName("*");
        for (int i = 0; i < elementi.getLength(); i++) {
            Element e = (Element) elementi.item(i);
            if (e.hasAttribute("Id")) {
                e.setIdAttribute("Id", true);
            }
        }
        // One factory is reused for every signature.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < firme.getLength(); i++) {
            Element firma = (Element) firme.item(i);
            vbox.getChildren().add(titolo("Firmatario " + (i + 1)));
            NodeList certificati = firma.getElementsByTagNameNS(XMLDSIG_NS, "X509Certificate");
            if (certificati.getLength() == 0) {
                vbox.getChildren().add(new Label("Certificato del firmatario non presente"));
                continue;
            }
            // Only the first X509Certificate inside each signature is used, and the MIME decoder
            // tolerates line breaks in its text.
            byte[] der = Base64.getMimeDecoder().decode(certificati.item(0).getTextContent().trim());
            // A malformed certificate throws CertificateException out of verify; it is not just
            // marked as an invalid signature.
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
            // JCA principals are converted to X500Name so that aggiungiCertificato serves both the
            // CMS path and the XML path.
            aggiungiCertificato(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()),
                    X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()),
                    cert.getSerialNumber().toString(16).toUpperCase(), cert.getNotBefore(), cert.getNotAfter(), vbox);
            boolean valida;
            try {
                // Validation uses the key of that first certificate, starting from this Signature
                // element. Any failure, including unmarshalling errors, is reported as an invalid
                // signature.
                DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), firma);
                XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                valida = signature.validate(context);
            } catch (Exception e) {
                valida = false;
            }
            vbox.getChildren().add(esito(valida ? "Firma XML valida" : "Firma XML NON valida: il documento non corrisponde alla firma", valida));
        }
    }

    /**
     * Adds five labels in a fixed order: common name, organization, issuer, certificate serial and
     * validity period.
     */
    private void aggiungiCertificato(X500Name soggetto, X500Name emittente, String seriale, Date dal, Date al, VBox vbox) {
        vbox.getChildren().addAll(
                new Label("Nome: " + nomeComune(soggetto)),
                new Label("Organizzazione: " + valore(soggetto, BCStyle.O)),
                new Label("Emesso da: " + nomeComune(emittente)),
                new Label("Numero di serie certificato: " + seriale),
                new Label("Validità certificato: dal " + formatDate.format(dal) + " al " + formatDate.format(al)));
    }

    /**
     * Returns the first certificate matching the signer id, or null when none match.
     */
    private static X509CertificateHolder certificato(Store<X509CertificateHolder> certificati, SignerId sid) {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> trovati = certificati.getMatches(sid);
        return trovati.isEmpty() ? null : trovati.iterator().next();
    }

    /**
     * Reads the first value of the signingTime signed attribute; a missing table, attribute or
     * value gives null.
     */
    private static Date dataFirma(AttributeTable attributi) {
        if (attributi == null) {
            return null;
        }
        Attribute attributo = attributi.get(CMSAttributes.signingTime);
        if (attributo == null || attributo.getAttrValues().size() == 0) {
            return null;
        }
        // Time.getInstance accepts both UTCTime and GeneralizedTime encodings.
        return Time.getInstance(attributo.getAttrValues().getObjectAt(0)).getDate();
    }

    private static String nomeComune(X500Name nome) {
        String cn = valore(nome, BCStyle.CN);
        // Falls back to the whole distinguished name when it has no CN, e.g. O=Alfa,C=IT is shown
        // in full.
        return cn.isEmpty() ? nome.toString() : cn;
    }

    private static String nomeTsa(ASN1Encodable nome) {
        try {
            // The TSA field is a general name that need not be a directory name, and when X500Name
            // cannot parse it the raw ASN.1 text is shown.
            return nomeComune(X500Name.getInstance(nome));
        } catch (IllegalArgumentException e) {
            return nome.toString();
        }
    }

    private static String valore(X500Name nome, org.bouncycastle.asn1.ASN1ObjectIdentifier campo) {
        RDN[] rdns = nome.getRDNs(campo);
        // Only the first value of the first matching RDN is returned, or an empty string when the
        // field is absent.
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static Label titolo(String testo) {
        Label label = new Label(testo);
        label.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        return label;
    }

    private static Label esito(String testo, boolean valida) {
        Label label = new Label(testo);
        // Valid results are shown in green and invalid ones in red.
        label.setStyle(valida ? "-fx-text-fill: green;" : "-fx-text-fill: red;");
        return label;
    }

    private static byte[] leggiDer(File file) throws IOException {
        return contenutoDer(Files.readAllBytes(file.toPath()));
    }

    /**
     * Un file firmato è il DER della struttura CMS, oppure lo stesso DER in Base64 (con o senza
     * intestazioni PEM): il DER comincia sempre con una SEQUENCE (0x30).
     */
    private static byte[] contenutoDer(byte[] dati) {
        // Input starting with 0x30 is returned untouched. Anything else, including an empty array,
        // goes through Base64 decoding.
        if (dati.length > 0 && dati[0] == 0x30) {
            return dati;
        }
        // The pattern removes marker lines such as -----BEGIN PKCS7-----, leaving only the Base64
        // body.
        String testo = new String(dati, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
        // Invalid Base64 throws IllegalArgumentException, a RuntimeException that
        // extractSignAndMark and verify wrap in CMSException.
        return Base64.getMimeDecoder().decode(testo.trim());
    }
}
