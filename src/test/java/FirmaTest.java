/*
 * Checks how signed and time-stamped invoices are loaded, unpacked and verified, using envelopes
 * built by Firme. The first test opens a folder with the five valid variants plus one malformed
 * .p7m file, and expects five list items, so the malformed file is not listed. For three of the
 * five it selects the invoice, opens the signature-data popover and looks for the expected status
 * and signer line. The second test feeds a Base64 envelope and a signed envelope nested in a
 * time-stamp wrapper to Sign.extractSignAndMark and compares the extracted file with the original
 * XML byte by byte. The third alters signed bytes and checks that verification reports the
 * failure.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.scene.control.Labeled;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.bouncycastle.cms.CMSException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import entities.Invoice;
import utility.Functions;
import utility.Sign;

/** J15 fatture firmate (.p7m DER e Base64, firma XML) e marcate (.tsd, .p7m.tsd). */
class FirmaTest {

    /**
     * JUnit creates a fresh directory for each test, so the files one test writes never reach
     * another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void toolkit() throws Exception {
        // TestFX needs a registered primary stage before any test opens JavaFX windows; this runs
        // once for the class.
        FxToolkit.registerPrimaryStage();
    }

    static String testo(VBox dati) {
        // Joins the text of every Labeled under the box, one per line, so an assertion can search
        // a single string for status and signer lines.
        return Programma.tutti(dati, Labeled.class).stream().map(Labeled::getText).collect(Collectors.joining("\n"));
    }

    @Test
    void firmateEMarcateCaricateConIDatiDiFirmaNelPopover() throws Exception {
        Path cartella = Firme.cartella(dir.resolve("firmate"));
        // This file has a .p7m name but no CMS content; the count of five below holds only if it
        // is skipped while the five valid envelopes load.
        Files.write(cartella.resolve("rotta.xml.p7m"), "non è una busta CMS".getBytes(StandardCharsets.UTF_8));
        assertNotNull(Programma.avviaSuCartella(cartella));
        assertEquals(5, Programma.fatture().getItems().size());

        // Each case holds the file-name suffix that picks the invoice, the status text the popover
        // must show, and one line expected among the signer or time-stamp authority data.
        for (String[] caso : new String[][] {{"firmaxml.xml", "Firma XML valida", "Nome: Mario Rossi"},
                {"der.xml.p7m", "Firma valida", "Nome: Mario Rossi"},
                {"marcata.xml.tsd", "Marca temporale valida", "Autorità di marcatura: TSA di prova"}}) {
            // Matches on the end of the original path, so each suffix must be unique in the
            // folder; get() fails the test when nothing matches.
            Invoice fattura = Programma.fatture().getItems().stream().filter(f -> f.getPathOriginale().endsWith(caso[0])).findFirst().get();
            // Come il clic dell'utente sulla lista, che chiude il popover aperto.
            Programma.chiudiPopover();
            // The selection is changed on the FX thread; clearAndSelect drops the previous invoice
            // so the button acts on this one.
            Programma.fx(() -> Programma.fatture().getSelectionModel().clearAndSelect(Programma.fatture().getItems().indexOf(fattura)));
            Programma.premi(Programma.bottone("Dati di firma"));
            // Looks for the window that shows the status text; null means the popover never showed
            // it, and the file name becomes the failure message.
            Window popover = Programma.conTesto(caso[1]);
            assertNotNull(popover, caso[0]);
            String dati = Programma.trova(popover, Labeled.class, "").stream().map(Labeled::getText).collect(Collectors.joining("\n"));
            assertTrue(dati.contains(caso[2]), dati);
        }
    }

    @Test
    void contenutoEstrattoDaBase64EDaP7mDentroTsd() throws Exception {
        byte[] xml = Firme.fattura().getBytes(StandardCharsets.UTF_8);
        // Extraction writes into Programma.TMP, so that folder has to exist first.
        Files.createDirectories(Programma.TMP);
        Path base64 = Files.write(dir.resolve("b.xml.p7m"), Firme.p7mBase64(xml));
        // Upper-case .TSD extension around a signed envelope: extraction has to unwrap both layers
        // to give back the XML.
        Path annidata = Files.write(dir.resolve("n.xml.p7m.TSD"), Firme.tsd(Firme.p7m(xml)));

        String estratto = new Sign().extractSignAndMark(base64.toFile(), new Functions(), false);
        // The result is a path in TMP named after the input with every envelope extension removed:
        // b.xml.p7m gives b.xml, and n.xml.p7m.TSD gives n.xml.
        assertEquals(Programma.TMP.resolve("b.xml").toString(), estratto);
        assertArrayEquals(xml, Files.readAllBytes(Path.of(estratto)));
        estratto = new Sign().extractSignAndMark(annidata.toFile(), new Functions(), false);
        assertEquals(Programma.TMP.resolve("n.xml").toString(), estratto);
        assertArrayEquals(xml, Files.readAllBytes(Path.of(estratto)));

        Path rotta = Files.write(dir.resolve("r.xml.p7m"), "busta rotta".getBytes(StandardCharsets.UTF_8));
        // Plain text under a .p7m name makes extraction throw CMSException instead of returning a
        // path.
        assertThrows(CMSException.class, () -> new Sign().extractSignAndMark(rotta.toFile(), new Functions(), false));
    }

    @Test
    void documentiAlteratiNonVerificano() throws Exception {
        byte[] xml = Firme.fattura().getBytes(StandardCharsets.UTF_8);
        // Swaps a phrase of the same length inside the signed DER content, so the envelope still
        // parses but its digest no longer matches.
        Path p7m = Files.write(dir.resolve("a.xml.p7m"), Firme.altera(Firme.p7m(xml), "Carta A4", "Carta A5"));
        // This time-stamped envelope is left unaltered: it is the contrast case, and both its
        // stamp and its inner signature must verify.
        Path tsd = Files.write(dir.resolve("a.xml.p7m.tsd"), Firme.tsd(Firme.p7m(xml)));
        // Alters the invoice after the enveloped XML signature was computed over it.
        Path firmato = Files.write(dir.resolve("a.xml"), Firme.altera(Firme.xmlFirmato(Firme.fattura()), "Carta A4", "Carta A5"));

        String dati = testo(new Sign().verify(p7m.toString()));
        // A failed signature still shows the organization taken from the embedded certificate.
        assertTrue(dati.contains("Firma NON valida") && dati.contains("Organizzazione: Alfa Forniture S.r.l."), dati);
        dati = testo(new Sign().verify(tsd.toString()));
        assertTrue(dati.contains("Autorità di marcatura: TSA di prova") && dati.contains("Marca temporale valida")
                && dati.contains("Firma valida") && dati.contains("Data firma:"), dati);
        dati = testo(new Sign().verify(firmato.toString()));
        assertTrue(dati.contains("Firma XML NON valida"), dati);
    }
}
