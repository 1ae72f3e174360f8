/*
 * Builds minimal electronic invoices as XML text and writes a sample folder for the tests. fattura
 * wraps one header around any number of bodies built by body, and cartella combines them into
 * files, one of them malformed.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Fatture FatturaPA 1.2 di prova.
 */
final class Fatture {

    private Fatture() {
    }

    /**
     * Concatenates the arguments into the XML unescaped, so they must be plain text. piva serves
     * as both the transmitter code and the supplier VAT number. The PEC element is written only
     * when pec is not null, and the bodies are joined in order, so two bodies give one file with
     * two documents.
     */
    static String fattura(String piva, String cedente, String cf, String cessionario, String pec, String... bodies) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<p:FatturaElettronica xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\" versione=\"FPR12\">"
                + "<FatturaElettronicaHeader><DatiTrasmissione><IdTrasmittente><IdPaese>IT</IdPaese><IdCodice>" + piva
                + "</IdCodice></IdTrasmittente><ProgressivoInvio>00001</ProgressivoInvio><FormatoTrasmissione>FPR12</FormatoTrasmissione>"
                + "<CodiceDestinatario>0000000</CodiceDestinatario>" + (pec == null ? "" : "<PECDestinatario>" + pec + "</PECDestinatario>")
                + "</DatiTrasmissione><CedentePrestatore><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>" + piva
                + "</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>" + cedente + "</Denominazione></Anagrafica>"
                + "<RegimeFiscale>RF01</RegimeFiscale></DatiAnagrafici><Sede><Indirizzo>Via Roma</Indirizzo><CAP>00100</CAP>"
                + "<Comune>Roma</Comune><Nazione>IT</Nazione></Sede></CedentePrestatore><CessionarioCommittente><DatiAnagrafici>"
                + "<CodiceFiscale>" + cf + "</CodiceFiscale><Anagrafica><Denominazione>" + cessionario + "</Denominazione></Anagrafica>"
                + "</DatiAnagrafici><Sede><Indirizzo>Via Milano</Indirizzo><CAP>20100</CAP><Comune>Milano</Comune><Nazione>IT</Nazione>"
                + "</Sede></CessionarioCommittente></FatturaElettronicaHeader>" + String.join("", bodies) + "</p:FatturaElettronica>";
    }

    /**
     * Every body has the same amounts: 10 units at 10.00 give 100.00, plus 22% VAT of 22.00, for a
     * total of 122.00 paid by transfer to one fixed IBAN. The Causale is Fornitura plus the
     * number, the text the tests wait for, and altro is appended at the end of the body.
     */
    static String body(String numero, String data, String altro) {
        return "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa>"
                + "<Data>" + data + "</Data><Numero>" + numero + "</Numero><ImportoTotaleDocumento>122.00</ImportoTotaleDocumento>"
                + "<Causale>Fornitura " + numero + "</Causale></DatiGeneraliDocumento></DatiGenerali><DatiBeniServizi>"
                + "<DettaglioLinee><NumeroLinea>1</NumeroLinea><Descrizione>Carta A4</Descrizione><Quantita>10.00</Quantita>"
                + "<PrezzoUnitario>10.00</PrezzoUnitario><PrezzoTotale>100.00</PrezzoTotale><AliquotaIVA>22.00</AliquotaIVA>"
                + "<AltriDatiGestionali><TipoDato>ASWTRIGA</TipoDato><RiferimentoTesto>Prezzo scontato #OS#</RiferimentoTesto></AltriDatiGestionali>"
                + "</DettaglioLinee><DatiRiepilogo><AliquotaIVA>22.00</AliquotaIVA><ImponibileImporto>100.00</ImponibileImporto>"
                + "<Imposta>22.00</Imposta></DatiRiepilogo></DatiBeniServizi><DatiPagamento><CondizioniPagamento>TP02</CondizioniPagamento>"
                + "<DettaglioPagamento><ModalitaPagamento>MP05</ModalitaPagamento><ImportoPagamento>122.00</ImportoPagamento>"
                + "<IBAN>IT60X0542811101000000123456</IBAN></DettaglioPagamento></DatiPagamento>" + altro + "</FatturaElettronicaBody>";
    }

    /**
     * Cartella con due fornitori e due clienti su due anni: f1.xml (Alfa a Beta, marzo 2023, con
     * PEC), f2.xml (Gamma a Delta, giugno 2024), sub/lotto.xml (Alfa a Delta, due body di gennaio
     * e febbraio 2024) e rotta.xml, che non è una fattura.
     */
    static Path cartella(Path dir) throws IOException {
        // The subfolder makes the sample include a file below the top level.
        Files.createDirectories(dir.resolve("sub"));
        scrivi(dir.resolve("f1.xml"), fattura("01234567890", "Alfa Forniture S.r.l.", "RSSMRA80A01H501U", "Beta Clienti S.p.A.",
                "alfa@pec.example", body("1/2023", "2023-03-15", "")));
        scrivi(dir.resolve("f2.xml"), fattura("09876543210", "Gamma Servizi S.n.c.", "BNCLGU75B02F205X", "Delta Logistica S.r.l.",
                null, body("7", "2024-06-30", "")));
        // Two bodies in one file become two list entries, bringing the folder to four invoices.
        scrivi(dir.resolve("sub/lotto.xml"), fattura("01234567890", "Alfa Forniture S.r.l.", "BNCLGU75B02F205X", "Delta Logistica S.r.l.",
                null, body("20/2024", "2024-01-10", ""), body("21/2024", "2024-02-11", "")));
        // Not well-formed XML, so loading reports it as one document not imported.
        scrivi(dir.resolve("rotta.xml"), "<non una fattura");
        return dir;
    }

    static void scrivi(Path file, String testo) throws IOException {
        Files.createDirectories(file.getParent());
        // Writes UTF-8 bytes to match the encoding declared in the XML prolog; parents are created
        // first so nested paths work.
        Files.write(file, testo.getBytes(StandardCharsets.UTF_8));
    }
}
