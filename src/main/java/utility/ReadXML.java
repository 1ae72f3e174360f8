/*
 * Parses electronic-invoice XML files with DOM and copies selected values into Invoice objects,
 * and parses a remote feed of item elements into Feed objects. The invoice side has two steps.
 * readBodyXML or readBodyXML_new counts the FatturaElettronicaBody elements. read then takes a
 * zero-based body index, reparses the whole file on each call, and fills the Invoice it is given.
 * Each method that builds a parser passes its factory through disableExternalEntities first. All
 * text lookups go through getTagValue, which searches descendants and yields the empty string when
 * a tag is absent.
 */
package utility;

import entities.Attachments;
import entities.Feed;
import entities.Invoice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.util.converter.DateTimeStringConverter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no state but url. The invoice methods work only from their arguments, so one instance can
 * read any number of files.
 */
public class ReadXML {

    /**
     * Feed location, set only by the String constructor. It stays null after the no-argument
     * constructor, so readFeed needs an instance built with an address.
     */
    URL url;

    /**
     * For invoice reading only, where no URL is used.
     */
    public ReadXML() {
    }

    public ReadXML(String feedUrl) {
        try {
            // A malformed address is rethrown as an unchecked RuntimeException wrapping the
            // MalformedURLException, so construction either fully succeeds or throws.
            this.url = new URL(feedUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    // Keeps the parser from resolving external entities and DTDs
    private static void disableExternalEntities(DocumentBuilderFactory dbFactory) throws ParserConfigurationException {
        // setFeature throws ParserConfigurationException when the underlying parser does not know
        // a feature name. Every caller either declares it or, in read, ends in the catch that
        // returns null.
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // With expansion off, entity references stay in the tree as reference nodes rather than
        // being replaced by their text.
        dbFactory.setExpandEntityReferences(false);
    }

    /**
     * Returns how many FatturaElettronicaBody elements the file holds, at any depth, or zero if
     * none. I/O and parse errors propagate to the caller. The parser reads raw bytes here, so it
     * takes the encoding from the XML declaration.
     */
    public int readBodyXML(String filename) throws Exception {
        int lottiInFile = 0;
        try (InputStream stream = new FileInputStream(filename);) {


            DocumentBuilderFactory dbFactory
                    = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbFactory);
            DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(stream);
            doc.getDocumentElement().normalize();
            NodeList nListBody = doc.getElementsByTagName("FatturaElettronicaBody");
            // This runs before the automatic close of try-with-resources. Closing a
            // FileInputStream a second time has no further effect.
            stream.close();

            // This count bounds the body index that read accepts: with 3 bodies, valid indexes are
            // 0, 1 and 2.
            lottiInFile = nListBody.getLength();

        }
        return lottiInFile;
    }


    /**
     * Gives the same count as readBodyXML, but always decodes the file as UTF-8 through a Reader,
     * whatever encoding the XML declaration names.
     */
    public int readBodyXML_new(String filename) throws Exception {
        int lottiInFile = 0;
        try (InputStream stream = new FileInputStream(filename);) {

            Reader r = new InputStreamReader(stream, "UTF-8");
            InputSource ins = new InputSource(r);
            // When an InputSource carries a character stream, the parser ignores the encoding set
            // here. Decoding is fixed by the InputStreamReader above.
            ins.setEncoding("UTF-8");

            DocumentBuilderFactory dbFactory
                    = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbFactory);
            DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(ins);
            doc.getDocumentElement().normalize();
            NodeList nListBody = doc.getElementsByTagName("FatturaElettronicaBody");
            stream.close();

            lottiInFile = nListBody.getLength();

        }
        return lottiInFile;
    }

    /**
     * Fills returnInvoice from every header and from the one body at zero-based index body, then
     * returns that same object. It returns null when the file has no FatturaElettronicaHeader, or
     * when any exception occurs, including an index past the last body. Even on a null result, the
     * passed invoice may already have been partly changed. Two layouts are handled: the ordinary
     * one, and the simplified one chosen by the root name or by a flag already set on the invoice.
     */
    public Invoice read(Invoice returnInvoice, String filename, Integer body) {
        List<Attachments> listAllegati = new ArrayList<>();

        try (InputStream stream = new FileInputStream(filename);) {
            // The lot number is one-based: body index 0 is stored as lot 1.
            returnInvoice.setNumeroLotto(body + 1);
            listAllegati.clear();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets getElementsByTagNameNS find the signature certificate at
            // the end. getNodeName still returns prefixed names such as p:Root, which is why the
            // root check below uses contains.
            dbFactory.setNamespaceAware(true);
            disableExternalEntities(dbFactory);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(stream);

            // Merges adjacent text nodes, so a plain value reaches getTagValue as one text child.
            doc.getDocumentElement().normalize();

            //Header DATI
            if (doc.getElementsByTagName("FatturaElettronicaHeader").getLength() == 0) {
                // Without a header the file is not read as an invoice. By this point only the lot
                // number has been set on returnInvoice.
                return null;
            }
            //verifica per la fattura semplificata
            if (doc.getFirstChild().getNodeName().contains("FatturaElettronicaSemplificata")) {
                // The flag is only ever set to true here. An invoice passed in with it already
                // true takes the simplified branch whatever the root is.
                returnInvoice.setIsFatturaSemplificata(true);
            }
            if (!returnInvoice.getIsFatturaSemplificata()) {
                // Visits each header. If there are several, later ones overwrite fields set by
                // earlier ones.
                for (int tempHeader = 0; tempHeader < doc.getElementsByTagName(
                        "FatturaElettronicaHeader").getLength(); tempHeader++) {
                    // The path is stored only after at least one header is known to exist, so the
                    // early null return leaves it unset.
                    returnInvoice.setPathXML(filename);

                    Node nNodeHeader = doc.getElementsByTagName("FatturaElettronicaHeader").item(tempHeader);
                    if (nNodeHeader.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElementHeader = (Element) doc.getElementsByTagName("FatturaElettronicaHeader").item(tempHeader);
                        NodeList nElementsHeader = eElementHeader.getChildNodes();
                        for (int i = 0; i < nElementsHeader.getLength(); i++) {
                            NodeList nElements;
                            switch (nElementsHeader.item(i).getNodeName()) {
                            // Both cases share one scan of the child elements. A DatiAnagrafici
                            // child fills the seller identifier and name, and a PECDestinatario
                            // child fills the PEC field.
                            case "CedentePrestatore":
                            case "DatiTrasmissione":

                                nElements = nElementsHeader.item(i).getChildNodes();
                                for (int c = 0; c < nElements.getLength(); c++) {
                                    if (nElements.item(c).getNodeName().equals("DatiAnagrafici")) {
                                        Element eElementDatiAnagrafici = (Element) nElements.item(c);
                                        // getTagValue searches all descendants, so this IdCodice
                                        // is found inside IdFiscaleIVA. If it is absent,
                                        // CodiceFiscale is used instead, which gives the empty
                                        // string when both are missing.
                                        if (!getTagValue("IdCodice", eElementDatiAnagrafici).isEmpty()) {
                                            returnInvoice.setPivaCedentePrestatore(getTagValue("IdCodice", eElementDatiAnagrafici));
                                        } else {
                                            returnInvoice.setPivaCedentePrestatore(getTagValue("CodiceFiscale", eElementDatiAnagrafici));
                                        }
                                        if (!getTagValue("Denominazione", eElementDatiAnagrafici).isEmpty()) {
                                            returnInvoice.setCedentePrestatore(getTagValue("Denominazione", eElementDatiAnagrafici));
                                        } else {
                                            // Without Denominazione, the name becomes Cognome, a
                                            // space, then Nome. When all three are missing, the
                                            // stored name is a single space.
                                            returnInvoice.setCedentePrestatore(getTagValue("Cognome", eElementDatiAnagrafici) + " " + getTagValue("Nome", eElementDatiAnagrafici));
                                        }
                                    } else if (nElements.item(c).getNodeName().equals("PECDestinatario")) {
                                        // Reads from the parent header child (DatiTrasmissione),
                                        // taking its first PECDestinatario descendant.
                                        Element eElement = (Element) nElementsHeader.item(i);
                                        returnInvoice.setPECDestinatario(getTagValue("PECDestinatario", eElement));
                                    }
                                }
                                break;
                            // Makes the same choices as the seller scan, but stores them in the
                            // buyer fields.
                            case "CessionarioCommittente":
                                nElements = nElementsHeader.item(i).getChildNodes();
                                for (int c = 0; c < nElements.getLength(); c++) {
                                    if (nElements.item(c).getNodeName().equals("DatiAnagrafici")) {
                                        Element eElementDatiAnagrafici = (Element) nElements.item(c);
                                        if (!getTagValue("IdCodice", eElementDatiAnagrafici).isEmpty()) {
                                            returnInvoice.setPivaCFCessionarioCommittente(getTagValue("IdCodice", eElementDatiAnagrafici));
                                        } else {
                                            returnInvoice.setPivaCFCessionarioCommittente(getTagValue("CodiceFiscale", eElementDatiAnagrafici));
                                        }
                                        if (!getTagValue("Denominazione", eElementDatiAnagrafici).isEmpty()) {
                                            returnInvoice.setCessionarioCommittente(getTagValue("Denominazione", eElementDatiAnagrafici));
                                        } else {
                                            returnInvoice.setCessionarioCommittente(getTagValue("Cognome", eElementDatiAnagrafici) + " " + getTagValue("Nome", eElementDatiAnagrafici));
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                NodeList nListBody = doc.getElementsByTagName("FatturaElettronicaBody");
                // Only the requested body is read. item returns null past the last body, so the
                // next line then throws into the outer catch and read returns null.
                Node nNodeBody = nListBody.item(body);
                if (nNodeBody.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElementBody = (Element) nNodeBody;
                    NodeList nElementsBody;

                    NodeList nElementsDatiGenerali;
                    NodeList nElementsDatiBeniServizi;
                    NodeList nElementsDettaglioLinee;
                    NodeList nElementsAltriDatiGestionali;
                    NodeList nElementsAllegati;

                    nElementsBody = eElementBody.getChildNodes();
                    // Starts the attachment collection for this body from empty.
                    listAllegati.clear();
                    for (int b = 0; b < nElementsBody.getLength(); b++) {

                        switch (nElementsBody.item(b).getNodeName()) {
                        // DatiPagamento falls through to the same scan, so only a
                        // DatiGeneraliDocumento child of either element sets values.
                        case "DatiPagamento":
                        case "DatiGenerali":
                            nElementsDatiGenerali = nElementsBody.item(b).getChildNodes();
                            for (int d = 0; d < nElementsDatiGenerali.getLength(); d++) {
                                if (nElementsDatiGenerali.item(d).getNodeName().equals("DatiGeneraliDocumento")) {
                                    Element eElementDatiGeneraliDocumento = (Element) nElementsDatiGenerali.item(d);
                                    // Parses Data as year-month-day. If the converter cannot parse
                                    // the text it throws, and the outer catch turns that into a
                                    // null result.
                                    DateTimeStringConverter format = new DateTimeStringConverter(Locale.ITALY, "yyyy-MM-dd");
                                    returnInvoice.setDataFattura(format.fromString(getTagValue("Data", eElementDatiGeneraliDocumento)));
                                    returnInvoice.setTipoDocumento(getTagValue("TipoDocumento", eElementDatiGeneraliDocumento));
                                    // An empty Numero is stored as the string "0". For example, a
                                    // missing Numero element gives "0", while Numero 15 gives
                                    // "15".
                                    if (!getTagValue("Numero", eElementDatiGeneraliDocumento).isEmpty() && getTagValue("Numero", eElementDatiGeneraliDocumento) != null) {
                                        returnInvoice.setNumero(getTagValue("Numero", eElementDatiGeneraliDocumento));
                                    } else {
                                        returnInvoice.setNumero("0");
                                    }
                                    // Stores the empty string when Causale is absent.
                                    returnInvoice.setCausale(getTagValue("Causale", eElementDatiGeneraliDocumento));
                                }
                            }
                            break;
                        // From the line details only a marker is read; no line amounts or
                        // descriptions are stored.
                        case "DatiBeniServizi":
                            nElementsDatiBeniServizi = nElementsBody.item(b).getChildNodes();
                            for (int d = 0; d < nElementsDatiBeniServizi.getLength(); d++) {
                                if (nElementsDatiBeniServizi.item(d).getNodeName().equals("DettaglioLinee")) {
                                    nElementsDettaglioLinee = nElementsDatiBeniServizi.item(d).getChildNodes();
                                    for (int lineIndex = 0; lineIndex < nElementsDettaglioLinee.getLength(); lineIndex++) {
                                        if (nElementsDettaglioLinee.item(lineIndex).getNodeName().equals("AltriDatiGestionali")) {
                                            nElementsAltriDatiGestionali = nElementsDettaglioLinee.item(lineIndex).getChildNodes();
                                            for (int f = 0; f < nElementsAltriDatiGestionali.getLength(); f++) {
                                                // Compares TipoDato ignoring case, so aswrelstd also
                                                // matches. The flag is only ever set to true here,
                                                // never cleared.
                                                if (nElementsAltriDatiGestionali.item(f).getNodeName().equals("TipoDato")
                                                        && nElementsAltriDatiGestionali.item(f).getTextContent().equalsIgnoreCase("AswRelStd")) {
                                                    returnInvoice.setShowAssosoftware(true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Each Allegati element yields one Attachments object. The child loop only
                        // decides which setters run. The values always come from the first
                        // matching descendant of this Allegati element, so a repeated tag sets the
                        // same value again.
                        case "Allegati":
                            nElementsAllegati = nElementsBody.item(b).getChildNodes();
                            // If anything in this block throws, this Allegati element is skipped
                            // and not added, and the scan continues with the next body child.
                            try {
                                Attachments attach = new Attachments();
                                for (int attachIndex = 0; attachIndex < nElementsAllegati.getLength(); attachIndex++) {

                                    if (nElementsAllegati.item(attachIndex).getNodeName().equals("NomeAttachment")) {
                                        attach.setNome(getTagValue("NomeAttachment", (Element) nElementsBody.item(b)));
                                    } else if (nElementsAllegati.item(attachIndex).getNodeName().equals("FormatoAttachment")) {

                                        attach.setFormato(getTagValue("FormatoAttachment", (Element) nElementsBody.item(b)));
                                    } else if (nElementsAllegati.item(attachIndex).getNodeName().equals("Attachment")) {
                                        // Stores the text as written in the XML, turned into bytes
                                        // with the platform default charset. It is not decoded.
                                        attach.setAttachment(getTagValue("Attachment", (Element) nElementsBody.item(b)).getBytes());
                                    }
                                }
                                listAllegati.add(attach);
                            } catch (Exception ex) {

                            }
                            break;
                        }
                    }
                }
            } else {

                // Simplified layout: header values sit at different depths than in the ordinary
                // branch, so they are read by separate rules.
                for (int tempHeader = 0; tempHeader < doc.getElementsByTagName(
                        "FatturaElettronicaHeader").getLength(); tempHeader++) {
                    returnInvoice.setPathXML(filename);

                    Node nNodeHeader = doc.getElementsByTagName("FatturaElettronicaHeader").item(tempHeader);
                    if (nNodeHeader.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElementHeader = (Element) doc.getElementsByTagName("FatturaElettronicaHeader").item(tempHeader);
                        NodeList nElementsHeader = eElementHeader.getChildNodes();
                        for (int i = 0; i < nElementsHeader.getLength(); i++) {
                            NodeList nElementsIF;
                            switch (nElementsHeader.item(i).getNodeName()) {
                            case "CedentePrestatore":
                                nElementsIF = nElementsHeader.item(i).getChildNodes();
                                for (int iIF = 0; iIF < nElementsIF.getLength(); iIF++) {
                                    // Here IdFiscaleIVA sits directly under CedentePrestatore. The
                                    // name and the tax field both get IdPaese followed by
                                    // IdCodice, so IT and 123 give IT123.
                                    if (nElementsIF.item(iIF).getNodeName().equals("IdFiscaleIVA")) {
                                        Element elementIdFiscaleIVA = (Element) nElementsIF.item(iIF);
                                        returnInvoice.setCedentePrestatore(getTagValue("IdPaese", elementIdFiscaleIVA) + getTagValue("IdCodice", elementIdFiscaleIVA));
                                        returnInvoice.setPivaCedentePrestatore(getTagValue("IdPaese", elementIdFiscaleIVA) + getTagValue("IdCodice", elementIdFiscaleIVA));
                                    }
                                }
                                // A non-empty CodiceFiscale then replaces both values. For the
                                // name, the last match wins: Denominazione over CodiceFiscale over
                                // IdFiscaleIVA.
                                if (!getTagValue("CodiceFiscale", (Element) nElementsHeader.item(i)).isEmpty()) {
                                    returnInvoice.setCedentePrestatore(getTagValue("CodiceFiscale", (Element) nElementsHeader.item(i)));
                                    returnInvoice.setPivaCedentePrestatore(getTagValue("CodiceFiscale", (Element) nElementsHeader.item(i)));
                                }
                                if (!getTagValue("Denominazione", (Element) nElementsHeader.item(i)).isEmpty()) {
                                    returnInvoice.setCedentePrestatore(getTagValue("Denominazione", (Element) nElementsHeader.item(i)));
                                } else {
                                    // Cognome and Nome are used only when both are non-empty.
                                    // Otherwise the name kept from the steps above stays.
                                    if (!getTagValue("Cognome", (Element) nElementsHeader.item(i)).isEmpty() && !getTagValue("Nome", (Element) nElementsHeader.item(i)).isEmpty()) {
                                        returnInvoice.setCedentePrestatore(getTagValue("Cognome", (Element) nElementsHeader.item(i)) + " " + getTagValue("Nome", (Element) nElementsHeader.item(i)));
                                    }
                                }
                                break;
                            case "CessionarioCommittente":
                                nElementsIF = nElementsHeader.item(i).getChildNodes();
                                for (int iIF = 0; iIF < nElementsIF.getLength(); iIF++) {
                                    // For the buyer, IdFiscaleIVA is looked for one level deeper,
                                    // under IdentificativiFiscali.
                                    if (nElementsIF.item(iIF).getNodeName().equals("IdentificativiFiscali")) {
                                        NodeList nodeListIF = nElementsIF.item(iIF).getChildNodes();
                                        for (int iIF01 = 0; iIF01 < nodeListIF.getLength(); iIF01++) {
                                            if (nodeListIF.item(iIF01).getNodeName().equals("IdFiscaleIVA")) {
                                                Element elementIdFiscaleIVA = (Element) nodeListIF.item(iIF01);
                                                returnInvoice.setCessionarioCommittente(getTagValue("IdPaese", elementIdFiscaleIVA) + getTagValue("IdCodice", elementIdFiscaleIVA));
                                                returnInvoice.setPivaCFCessionarioCommittente(getTagValue("IdPaese", elementIdFiscaleIVA) + getTagValue("IdCodice", elementIdFiscaleIVA));
                                            }
                                        }
                                    }
                                }
                                // Applies the same order of precedence as for the seller, written
                                // to the buyer fields.
                                if (!getTagValue("CodiceFiscale", (Element) nElementsHeader.item(i)).isEmpty()) {
                                    returnInvoice.setCessionarioCommittente(getTagValue("CodiceFiscale", (Element) nElementsHeader.item(i)));
                                    returnInvoice.setPivaCFCessionarioCommittente(getTagValue("CodiceFiscale", (Element) nElementsHeader.item(i)));
                                }
                                if (!getTagValue("Denominazione", (Element) nElementsHeader.item(i)).isEmpty()) {
                                    returnInvoice.setCessionarioCommittente(getTagValue("Denominazione", (Element) nElementsHeader.item(i)));
                                } else {
                                    if (!getTagValue("Cognome", (Element) nElementsHeader.item(i)).isEmpty() && !getTagValue("Nome", (Element) nElementsHeader.item(i)).isEmpty()) {
                                        returnInvoice.setCessionarioCommittente(getTagValue("Cognome", (Element) nElementsHeader.item(i)) + " " + getTagValue("Nome", (Element) nElementsHeader.item(i)));
                                    }
                                }
                                break;
                            case "DatiTrasmissione":
                                // The PEC field is overwritten only with a non-empty value, so an
                                // earlier value survives an empty tag.
                                if (!getTagValue("PECDestinatario", (Element) nElementsHeader.item(i)).isEmpty()) {
                                    returnInvoice.setPECDestinatario(getTagValue("PECDestinatario", (Element) nElementsHeader.item(i)));
                                }

                                break;
                            }
                        }
                    }
                }

                // In the simplified layout only general data and attachments are read from the
                // body. Line details are not scanned, so the marker flag keeps whatever value it
                // had on entry.
                NodeList nListBody = doc.getElementsByTagName("FatturaElettronicaBody");
                Node nNodeBody = nListBody.item(body);
                if (nNodeBody.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElementBody = (Element) nNodeBody;
                    NodeList nElementsBody;

                    NodeList nElementsDatiGenerali;
                    NodeList nElementsAllegati;

                    nElementsBody = eElementBody.getChildNodes();
                    listAllegati.clear();
                    for (int b = 0; b < nElementsBody.getLength(); b++) {

                        switch (nElementsBody.item(b).getNodeName()) {
                        case "DatiGenerali":
                            nElementsDatiGenerali = nElementsBody.item(b).getChildNodes();
                            for (int d = 0; d < nElementsDatiGenerali.getLength(); d++) {
                                if (nElementsDatiGenerali.item(d).getNodeName().equals("DatiGeneraliDocumento")) {
                                    Element eElementDatiGeneraliDocumento = (Element) nElementsDatiGenerali.item(d);
                                    DateTimeStringConverter format = new DateTimeStringConverter(Locale.ITALY, "yyyy-MM-dd");
                                    // Applies the same year-month-day parsing as the ordinary
                                    // branch; a parse failure likewise ends in a null result.
                                    returnInvoice.setDataFattura(format.fromString(getTagValue("Data", eElementDatiGeneraliDocumento)));
                                    returnInvoice.setTipoDocumento(getTagValue("TipoDocumento", eElementDatiGeneraliDocumento));
                                    if (!getTagValue("Numero", eElementDatiGeneraliDocumento).isEmpty() && getTagValue("Numero", eElementDatiGeneraliDocumento) != null) {
                                        returnInvoice.setNumero(getTagValue("Numero", eElementDatiGeneraliDocumento));
                                    } else {
                                        returnInvoice.setNumero("0");
                                    }
                                    returnInvoice.setCausale(getTagValue("Causale", eElementDatiGeneraliDocumento));
                                }
                            }
                            break;
                        case "Allegati":
                            nElementsAllegati = nElementsBody.item(b).getChildNodes();
                            try {
                                Attachments attach = new Attachments();
                                for (int attachIndex = 0; attachIndex < nElementsAllegati.getLength(); attachIndex++) {

                                    if (nElementsAllegati.item(attachIndex).getNodeName().equals("NomeAttachment")) {
                                        attach.setNome(getTagValue("NomeAttachment", (Element) nElementsBody.item(b)));
                                    } else if (nElementsAllegati.item(attachIndex).getNodeName().equals("FormatoAttachment")) {

                                        attach.setFormato(getTagValue("FormatoAttachment", (Element) nElementsBody.item(b)));
                                    } else if (nElementsAllegati.item(attachIndex).getNodeName().equals("Attachment")) {
                                        // Stores the raw text bytes in the platform default
                                        // charset, as in the ordinary branch.
                                        attach.setAttachment(getTagValue("Attachment", (Element) nElementsBody.item(b)).getBytes());
                                    }
                                }
                                listAllegati.add(attach);
                            } catch (Exception ex) {

                            }
                            break;
                        }
                    }
                }
            }
            // Matches by namespace URI and local name at any depth below the root, so any prefix
            // on the element is accepted. This relies on the namespace-aware factory set up above.
            NodeList x509 = doc.getDocumentElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
            // Set on both branches: true when at least one certificate element exists.
            returnInvoice.setIsX509Certificate(x509.getLength() > 0);
            // Attachments are set only when at least one was collected. An invoice without
            // Allegati keeps whatever attachment list it already had.
            if (listAllegati.size() > 0) {
                returnInvoice.setAttachments(listAllegati);
            }

            return returnInvoice;
        } catch (Exception ex) {
            // Every failure, whether I/O, parsing, a missing node or a bad cast, is reported only
            // as null, and the exception is dropped.
            return null;
        }
    }

    /**
     * Parses the document at url and returns one Feed per item element, in document order, or an
     * empty list when there are none. I/O and parse errors propagate to the caller.
     */
    public List<Feed> readFeed() throws IOException, SAXException, ParserConfigurationException {
        List<Feed> feeds = new ArrayList<>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbFactory);
        DocumentBuilder builder
                = dbFactory.newDocumentBuilder();
        // This factory is not namespace-aware, so element names are matched exactly as written,
        // prefixes included.
        Document doc = builder.parse(url.openStream());
        // Tag that represents a single feed item
        NodeList nodes = doc.getElementsByTagName("item");

        /* Iterates through each feed item, extracts the corresponding
         details and stores it in a List of type Feed.
         */
        for (int i = 0; i < nodes.getLength(); i++) {
            // getElementsByTagName returns only elements, so this cast always holds.
            Element element = (Element) nodes.item(i);
            Feed feed = new Feed();
            // Collects content
            feed.setGuid(getTagValue("guid", element));
            // Fields whose tags are missing in an item are set to the empty string.
            feed.setTitle(getTagValue("title", element));
            feed.setDescription(getTagValue("description", element));
            // dc:creator is matched by its literal prefixed name. An item that uses another prefix
            // for the same namespace gets an empty author.
            feed.setAuthor(getTagValue("dc:creator", element));
            feed.setLink(getTagValue("link", element));
            // The pattern reads an abbreviated weekday, a two-digit day, an English month
            // abbreviation, a four-digit year, a 24-hour time and a numeric zone offset such as
            // +0000. Locale.US keeps the day and month names in English whatever the default
            // locale is.
            DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
            try {
                // A pubDate that fails to parse, including a missing one read as the empty string,
                // is only printed. The item is still added with pubDate left unset.
                feed.setPubDate(formatter.parse(getTagValue("pubDate", element)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            feeds.add(feed);
        }

        return feeds;
    }

    /**
     * Returns the text of the first descendant named sTag, at any depth below eElement. If that
     * element has CDATA children, the last CDATA child's value wins; otherwise its first child's
     * value is used. It returns the empty string when the tag is absent or has no children. For
     * example, a newline text node followed by CDATA x yields x, while a plain 12 yields 12.
     */
    private static String getTagValue(String sTag, Element eElement) {
        String value = "";
        if (eElement.getElementsByTagName(sTag).getLength() > 0) {
            NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
            if (nlList != null && nlList.getLength() > 0) {
                for (int i = 0; i < nlList.getLength(); i++) {
                    Node nValue = nlList.item(i);
                    // Prefers CDATA so that whitespace text around a CDATA section does not hide
                    // the real value.
                    if (nValue != null && nValue.getNodeType() == Node.CDATA_SECTION_NODE) {
                        value = nValue.getNodeValue();
                    }
                }
                // Reached when there is no CDATA child or its content is empty. Falls back to the
                // first child's value.
                if (value.isEmpty()) {
                    Node nValue = nlList.item(0);
                    if (nValue != null) {
                        value = nValue.getNodeValue();
                    }
                }
            }
        }
        return value;
    }
}
