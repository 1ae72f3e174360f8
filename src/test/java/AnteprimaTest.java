/*
 * Drives the preview panel of the running application through one shared launch on a generated
 * invoice folder. It covers rendering, zoom, the three view styles, HTML export, opening with the
 * system program and printing. Tests run in the declared order and depend on each other: the view
 * chosen in the second test is left as Semplificata for the restart check in the last one. Each
 * test picks an invoice with seleziona, then waits in mostra until the WebView's HTML contains the
 * invoice's Causale text before asserting on it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import entities.Invoice;

/** J9 anteprima, J10 visualizzazioni, J11 esportazione, J12 e J13 stampa, J14 apertura: un solo avvio. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnteprimaTest {

    /**
     * Static so the single folder outlives every ordered test; the per-class lifecycle lets the
     * non-static setup method run once before them.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    void avvio() throws Exception {
        Programma.avviaSuCartella(Fatture.cartella(dir.resolve("fatture")));
    }

    /**
     * Looks the invoice up among the list items by number, so get() throws if the folder holds no
     * such invoice. Clearing before selecting makes the selection change even when the same
     * invoice is already selected, so the preview is refreshed.
     */
    static Invoice seleziona(String numero) throws Exception {
        Invoice fattura = Programma.fatture().getItems().stream().filter(f -> f.getNumero().equals(numero)).findFirst().get();
        Programma.fx(() -> {
            Programma.fatture().getSelectionModel().clearSelection();
            Programma.fatture().getSelectionModel().select(fattura);
        });
        return fattura;
    }

    /** L'HTML dell'anteprima, letto sul thread JavaFX. */
    static String html() {
        return (String) ((WebView) Programma.nodo(".web-view-custom")).getEngine().executeScript("document.documentElement.outerHTML");
    }

    /** Attende che l'anteprima mostri il testo. */
    static String mostra(String testo) throws Exception {
        // The condition yields null until the text appears; a null result at the limit given to
        // attendi fails the assertion with the expected text as message.
        String html = Programma.attendi(20, () -> {
            String mostrato = html();
            return mostrato.contains(testo) ? mostrato : null;
        });
        assertNotNull(html, testo);
        return html;
    }

    @SuppressWarnings("unchecked")
    static ComboBox<String> viste() {
        // Picks the view selector as the first combo box in the scene that offers Ministeriale
        // among its items.
        return (ComboBox<String>) Programma.tutti(Programma.scena().getRoot(), ComboBox.class).stream()
                .filter(c -> c.getItems().contains("Ministeriale")).findFirst().get();
    }

    @Test
    @Order(1)
    void anteprimaConTitoloEZoom() throws Exception {
        seleziona("1/2023");
        // The generated body puts Fornitura followed by the number in the Causale, so this text
        // marks the invoice's own preview.
        mostra("Fornitura 1/2023");
        assertEquals(1, Programma.trova(Programma.finestraPrincipale(), Labeled.class,
                "Alfa Forniture S.r.l. (01234567890 - alfa@pec.example)").size());

        // The first slider in the scene is the zoom; 1.5 must read back as 150%, and the
        // original-size button resets it to 1.0 and 100%.
        Slider zoom = Programma.tutti(Programma.scena().getRoot(), Slider.class).get(0);
        Programma.fx(() -> zoom.setValue(1.5));
        assertEquals(1, Programma.trova(Programma.finestraPrincipale(), Labeled.class, "Zoom: 150%").size());
        Programma.premi(Programma.bottone("Dimensioni originali..."));
        assertEquals(1.0, zoom.getValue());
        assertEquals(1, Programma.trova(Programma.finestraPrincipale(), Labeled.class, "Zoom: 100%").size());
    }

    @Test
    @Order(2)
    void visteCompletaSemplificataMinisteriale() throws Exception {
        seleziona("7");
        String completa = mostra("Fornitura 7");
        assertTrue(completa.contains("Documento:") && completa.contains("IT60X0542811101000000123456"), completa);

        Programma.fx(() -> viste().setValue("Semplificata"));
        // Waiting for the IBAN to disappear comes first because the previous HTML already contains
        // Fornitura 7, so mostra alone could return the old view.
        Programma.attendi(20, () -> !html().contains("IT60X0542811101000000123456"));
        String semplificata = mostra("Fornitura 7");
        assertFalse(semplificata.contains("IT60X0542811101000000123456"), semplificata);

        Programma.fx(() -> viste().setValue("Ministeriale"));
        Programma.attendi(20, () -> !html().contains("Documento:"));
        // The ministerial view keeps the IBAN but drops the Documento: label; switching to it also
        // stores its stylesheet path and the view name.
        String ministeriale = mostra("IT60X0542811101000000123456");
        assertFalse(ministeriale.contains("Documento:"), ministeriale);
        assertEquals(Programma.TMP + "/fatturapa_v1.2.xsl", Programma.settings().get("styleSheetsDefaulPath", ""));
        assertTrue(Programma.leggi(Programma.TMP.resolve("assoinvoice.properties")).contains("visualizzazione_in_uso=Ministeriale"));
        // Left on Semplificata so the last test can check that the choice survives a restart.
        Programma.fx(() -> viste().setValue("Semplificata"));
    }

    @Test
    @Order(3)
    void esportaLHtmlDoveSceglieLUtente() throws Exception {
        seleziona("7");
        mostra("Fornitura 7");
        Path destinazione = dir.resolve("esportata.html");
        // Fired through runLater so the modal file chooser does not block the test thread, which
        // then types the destination path into it.
        Platform.runLater(Programma.bottone("Esporta singola fattura...")::fire);
        Programma.dialogo(".", destinazione.toString());
        Programma.attendi(10, () -> Files.exists(destinazione));
        assertTrue(Programma.leggi(destinazione).contains("Fornitura 7"));
        assertNotNull(Programma.conTesto("Esportazione avvenuta correttamente!"));
    }

    @Test
    @Order(4)
    void doppioClicApreLHtmlConIlProgrammaDiSistema() throws Exception {
        Path aperti = Programma.xdgOpen();
        seleziona("7");
        // List cells exist only for rendered rows, so this waits for the one whose item is invoice
        // 7; empty cells have a null item.
        ListCell<?> cella = Programma.attendi(5, () -> Programma.tutti(Programma.fatture(), ListCell.class).stream()
                .filter(c -> c.getItem() != null && "7".equals(((Invoice) c.getItem()).getNumero())).findFirst().orElse(null));
        // Builds a synthesized primary-button click with click count 2 and fires it straight at
        // the cell, as a double click.
        Programma.fx(() -> Event.fireEvent(cella, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, false, null)));
        assertNotNull(Programma.attendi(10, () -> Files.exists(aperti)));
        // The recorded file holds the opened path, which must lie under TMP and contain the
        // invoice.
        Path html = Path.of(Programma.leggi(aperti).trim());
        assertTrue(html.startsWith(Programma.TMP) && Programma.leggi(html).contains("Fornitura 7"), html.toString());
    }

    @Test
    @Order(5)
    void stampaUnaEPoiPiuFatture() throws Exception {
        int prima = Programma.stampe();
        seleziona("7");
        mostra("Fornitura 7");
        Programma.premi(Programma.bottone("Stampa singola fattura..."));
        Window stampa = Programma.conTesto("Numero copie:");
        Programma.premi(Programma.trova(stampa, ButtonBase.class, "OK").get(0));
        assertNotNull(Programma.attendi(90, () -> Programma.stampe() == prima + 1), "una stampa");

        // Selecting all four invoices, counting both bodies of the two-body file, adds four prints
        // to the one already made, hence prima + 5.
        Programma.fx(() -> Programma.fatture().getSelectionModel().selectAll());
        Programma.premi(Programma.bottone("Stampa fatture (Multiselezione)..."));
        stampa = Programma.conTesto("Numero copie:");
        Programma.premi(Programma.trova(stampa, ButtonBase.class, "OK").get(0));
        assertNotNull(Programma.attendi(180, () -> Programma.stampe() == prima + 5), "quattro stampe");
    }

    @Test
    @Order(6)
    void laVistaSceltaTornaAlRiavvio() throws Exception {
        // Closes every stage and launches again, so the view must come back from the saved
        // settings.
        FxToolkit.cleanupStages();
        Programma.avviaEApprova();
        assertEquals("Semplificata", viste().getValue());
        seleziona("7");
        assertFalse(mostra("Fornitura 7").contains("IT60X0542811101000000123456"));
    }
}
