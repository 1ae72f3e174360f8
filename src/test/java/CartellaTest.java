/*
 * Covers the working folder in four cases: one named at setup and remembered afterwards, one
 * picked through the settings dialog and reloaded, one with no invoices, and one with too many
 * files. Each test clears state, marks the tutorial as seen and closes all stages at the end. The
 * generated folder yields four invoices because its two-body file counts twice and the malformed
 * file is rejected.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

/** J4 cartella di lavoro. */
class CartellaTest {

    @TempDir
    Path dir;

    @BeforeEach
    void primoAvvio() throws Exception {
        Programma.pulisci();
        Programma.settings().put("tutorial", "1");
    }

    @AfterEach
    void chiudi() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void cartellaDiSetupCaricataERicordataAlRiavvio() throws Exception {
        Path cartella = Fatture.cartella(dir.resolve("fatture"));
        Programma.setup(cartella, false);
        Programma.lancia();
        // The malformed rotta.xml is the one document reported as not imported.
        assertNotNull(Programma.conTesto("Un documento non è stato importato per errori durante l'elaborazione!"));
        Programma.approva();
        Programma.attendiCaricamento();
        assertEquals(4, Programma.fatture().getItems().size());
        assertEquals(cartella.toString(), Programma.settings().get("directoryDefault", ""));
        Programma.premi((ButtonBase) Programma.nodo(".buttonMenu"));
        Window impostazioni = Programma.conTesto("Seleziona la directory di lavoro:");
        // With the folder taken from setup, the folder button in the settings window is disabled.
        assertTrue(((ButtonBase) impostazioni.getScene().lookup(".buttonSettings")).isDisabled());

        FxToolkit.cleanupStages();
        // Without setup.ini, the restart can only find the folder through the saved
        // directoryDefault.
        Files.delete(Programma.HOME.resolve("setup.ini"));
        Programma.avviaEApprova();
        assertEquals(4, Programma.fatture().getItems().size());
    }

    @Test
    void bottoneCartellaEAggiornaRileggonoLaCartella() throws Exception {
        Path cartella = Fatture.cartella(dir.resolve("scelta"));
        Programma.avviaEApprova();
        Programma.premi((ButtonBase) Programma.nodo(".buttonMenu"));
        Window impostazioni = Programma.conTesto("Seleziona la directory di lavoro:");
        // Il dialogo GTK gira nel suo ciclo di eventi: non si attende il thread JavaFX.
        javafx.application.Platform.runLater(((ButtonBase) impostazioni.getScene().lookup(".buttonSettings"))::fire);
        Programma.dialogo("Seleziona la directory di lavoro", cartella + "/");
        // Waits for all four invoices before waiting for the load to finish.
        Programma.attendi(30, () -> Programma.fatture().getItems().size() == 4);
        Programma.attendiCaricamento();
        assertEquals(4, Programma.fatture().getItems().size());

        // A new file with invoice number 9 is written after loading, so only a reload can raise
        // the count from 4 to 5.
        Files.writeString(cartella.resolve("f3.xml"), Fatture.fattura("11111111111", "Epsilon S.p.A.", "RSSMRA80A01H501U",
                "Beta Clienti S.p.A.", null, Fatture.body("9", "2024-09-01", "")));
        Programma.premi((ButtonBase) Programma.nodo(".buttonMenu"));
        impostazioni = Programma.conTesto("Seleziona la directory di lavoro:");
        // The reset button rereads the current folder.
        Programma.premi((ButtonBase) impostazioni.getScene().lookup(".buttonReset"));
        Programma.attendi(30, () -> Programma.fatture().getItems().size() == 5);
        assertEquals(5, Programma.fatture().getItems().size());
    }

    @Test
    void cartellaSenzaFattureLoDice() throws Exception {
        Path vuota = Files.createDirectories(dir.resolve("vuota"));
        // A non-XML file keeps the folder non-empty while holding no invoice.
        Files.writeString(vuota.resolve("note.txt"), "niente");
        Programma.setup(vuota, true);
        Programma.lancia();
        assertNotNull(Programma.conTesto("Nessuna fattura elettronica trovata!"));
        assertEquals(0, Programma.fatture().getItems().size());
    }

    @Test
    void diecimilaFileChiedonoPrimaEPossonoNonChiederePiu() throws Exception {
        Path tanti = Files.createDirectories(dir.resolve("tanti"));
        // Ten thousand empty .xml files trigger the many-files question before any loading.
        for (int i = 0; i < 10000; i++) {
            Files.createFile(tanti.resolve(i + ".xml"));
        }
        Programma.setup(tanti, true);
        Programma.lancia();
        Window domanda = Programma.conTesto("Sono stati rilevati più di 10000 file");
        DialogPane pane = (DialogPane) domanda.getScene().lookup(".dialog-pane");
        CheckBox nonMostrare = Programma.trova(domanda, CheckBox.class, "Non mostrare più in futuro").get(0);
        // Ticking the box and answering No stores Never for the question and saves the folder, yet
        // loads no invoice.
        Programma.premi(nonMostrare);
        Programma.premi((ButtonBase) pane.lookupButton(ButtonType.NO));
        Programma.attendi(30, () -> Programma.finestraPrincipale());
        Programma.approva();

        assertEquals("Never", Programma.settings().get("optMessageMoreFiles", ""));
        assertEquals(tanti.toString(), Programma.settings().get("directoryDefault", ""));
        assertEquals(0, Programma.fatture().getItems().size());
    }
}
