/*
 * Builds signed and time-stamped test invoices in memory: a CMS SignedData envelope in DER or MIME
 * Base64, a TimeStampedData wrapper that carries a time-stamp token over the SHA-256 digest of its
 * content, and an XML document with an enveloped XML signature. Every builder uses two self-signed
 * RSA certificates, one for the signer and one marked for time stamping. These are created lazily
 * on first use and kept in static fields for later calls. cartella writes the five variants of one
 * invoice into a folder, and altera corrupts signed bytes for the negative tests.
 */
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.w3c.dom.Document;

/**
 * Fatture firmate e marcate di prova, fatte con BouncyCastle e con la firma XML del JDK: un
 * certificato autofirmato "Mario Rossi" e una autorità di marcatura "TSA di prova".
 */
final class Firme {

    /**
     * Signer key pair, set by prepara together with the matching certificate below.
     */
    private static KeyPair chiavi;
    private static X509Certificate certificato;
    /**
     * Key pair and certificate of the time-stamp authority; the certificate carries the
     * time-stamping extended key usage.
     */
    private static KeyPair chiaviTsa;
    private static X509Certificate certificatoTsa;

    /**
     * Static helpers only, so the class has no instances.
     */
    private Firme() {
    }

    /**
     * Every builder calls this first. It is synchronized so that concurrent first calls do not
     * generate the keys twice. Once chiavi is set, later calls return at once.
     */
    private static synchronized void prepara() throws Exception {
        if (chiavi == null) {
            KeyPairGenerator generatore = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA keys; generating them is the slow step, which is why it happens only
            // once while the class stays loaded.
            generatore.initialize(2048);
            chiavi = generatore.generateKeyPair();
            certificato = certificato("CN=Mario Rossi, O=Alfa Forniture S.r.l., C=IT", chiavi, false);
            chiaviTsa = generatore.generateKeyPair();
            certificatoTsa = certificato("CN=TSA di prova, C=IT", chiaviTsa, true);
        }
    }

    private static X509Certificate certificato(String nome, KeyPair coppia, boolean marcatura) throws Exception {
        long ora = System.currentTimeMillis();
        // Issuer and subject are the same name, which makes the certificate self-signed. The
        // serial is the current time in milliseconds. Validity runs from one day before now to 365
        // days after; 365 * 86400000L is computed as a long, 31,536,000,000 ms, so it does not
        // overflow.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(nome), BigInteger.valueOf(ora),
                new Date(ora - 86400000L), new Date(ora + 365 * 86400000L), new X500Name(nome), coppia.getPublic());
        if (marcatura) {
            // The critical timeStamping extended key usage is what BouncyCastle's token generator
            // checks for on the TSA certificate.
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        // The certificate is signed with the private key of its own pair.
        ContentSigner firmatario = new JcaContentSignerBuilder("SHA256withRSA").build(coppia.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(firmatario));
    }

    /** CMS SignedData DER che contiene il documento. */
    static byte[] p7m(byte[] documento) throws Exception {
        prepara();
        CMSSignedDataGenerator generatore = new CMSSignedDataGenerator();
        // One signer, SHA-256 with RSA under the signer key, identified by its certificate.
        generatore.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.getPrivate()), certificato));
        // Embeds the signer certificate, so a verifier can read signer details such as the
        // organization from the file alone.
        generatore.addCertificates(new JcaCertStore(List.of(certificato)));
        // true encapsulates the document inside the envelope rather than leaving it detached, so
        // the content can be extracted from the envelope.
        return generatore.generate(new CMSProcessableByteArray(documento), true).getEncoded();
    }

    static byte[] p7mBase64(byte[] documento) throws Exception {
        // The MIME encoder splits the output into lines of at most 76 characters separated by
        // CRLF, like a Base64 .p7m saved as text.
        return Base64.getMimeEncoder().encode(p7m(documento));
    }

    /** TimeStampedData (RFC 5544) che contiene il documento, con una marca sulla sua impronta. */
    static byte[] tsd(byte[] documento) throws Exception {
        prepara();
        // The token generator signs with the TSA key. It takes a SHA-256 digest calculator for the
        // certificate identifier and a fixed policy identifier.
        TimeStampTokenGenerator tsa = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(chiaviTsa.getPrivate()), certificatoTsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        // Puts the TSA certificate into the token, so the authority name can be read from the
        // file.
        tsa.addCertificates(new JcaCertStore(List.of(certificatoTsa)));
        // The token stamps the SHA-256 digest of the document, so any change to the content after
        // stamping breaks the match.
        byte[] impronta = MessageDigest.getInstance("SHA-256").digest(documento);
        TimeStampRequestGenerator richiesta = new TimeStampRequestGenerator();
        // Asks for the TSA certificate to be included in the token.
        richiesta.setCertReq(true);
        TimeStampToken marca = tsa.generate(richiesta.generate(TSPAlgorithms.SHA256, impronta),
                BigInteger.valueOf(42), new Date());
        // Wraps the document and the token into a DER TimeStampedData. The document may itself be
        // a p7m envelope, which gives the .p7m.tsd nesting.
        return new CMSTimeStampedDataGenerator().generate(marca, documento).getEncoded();
    }

    /** La fattura con una firma XML avvolta (enveloped) e il certificato in KeyInfo. */
    static byte[] xmlFirmato(String fattura) throws Exception {
        prepara();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The DOM XML signature API needs a namespace-aware parse to build and place the signature
        // elements.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(fattura.getBytes(StandardCharsets.UTF_8)));
        XMLSignatureFactory fabbrica = XMLSignatureFactory.getInstance("DOM");
        // The empty URI refers to the whole document. The enveloped transform removes the
        // Signature element before digesting, so the signature can sit inside what it signs.
        Reference riferimento = fabbrica.newReference("", fabbrica.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fabbrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        // Inclusive canonicalization, RSA-SHA256 signing and a single reference.
        SignedInfo info = fabbrica.newSignedInfo(fabbrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), fabbrica.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(riferimento));
        KeyInfoFactory kif = fabbrica.getKeyInfoFactory();
        // KeyInfo carries the signer certificate; the sign context appends the Signature element
        // as the last child of the root.
        fabbrica.newXMLSignature(info, kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificato)))))
                .sign(new DOMSignContext(chiavi.getPrivate(), doc.getDocumentElement()));
        java.io.ByteArrayOutputStream uscita = new java.io.ByteArrayOutputStream();
        // An identity transform serializes the signed DOM back to bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(uscita));
        return uscita.toByteArray();
    }

    /** Sostituisce nel contenuto firmato un testo con un altro della stessa lunghezza. */
    static byte[] altera(byte[] dati, String da, String a) {
        // ISO-8859-1 maps every byte to one char and back unchanged, so binary DER survives the
        // round trip and only the matched bytes change. Keeping the same length keeps the DER
        // length fields valid. When the text is not found, the bytes come back unchanged.
        String testo = new String(dati, StandardCharsets.ISO_8859_1);
        return testo.replace(da, a).getBytes(StandardCharsets.ISO_8859_1);
    }

    static String fattura() {
        // One invoice XML built by Fatture, shared by every signed variant.
        return Fatture.fattura("01234567890", "Alfa Forniture S.r.l.", "RSSMRA80A01H501U", "Beta Clienti S.p.A.", null,
                Fatture.body("5/2024", "2024-05-05", ""));
    }

    /** Cartella con le cinque fatture firmate o marcate. */
    static Path cartella(Path dir) throws Exception {
        // The same invoice bytes go into every variant, so each file loads as the same invoice.
        byte[] xml = fattura().getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(dir);
        Files.write(dir.resolve("der.xml.p7m"), p7m(xml));
        Files.write(dir.resolve("base64.xml.p7m"), p7mBase64(xml));
        Files.write(dir.resolve("marcata.xml.tsd"), tsd(xml));
        // A signed envelope nested inside a time-stamp wrapper.
        Files.write(dir.resolve("firmata.xml.p7m.tsd"), tsd(p7m(xml)));
        Files.write(dir.resolve("firmaxml.xml"), xmlFirmato(fattura()));
        return dir;
    }
}
