/*
 * Checks first-launch behaviour: stylesheet updates fetched from a local HTTP server, a corrupt
 * archive from that server, direct construction of the main application class, and the first-start
 * tutorial. Each test begins from Programma.pulisci and ends by closing all stages. Presetting
 * tutorial to 1, the value the tutorial test finds once the tutorial has run, keeps the tutorial
 * out of the other tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import com.sun.net.httpserver.HttpServer;

/** J1 avvio, J3 tutorial. */
class AvvioTest {

    @TempDir
    Path dir;

    @BeforeEach
    void primoAvvio() throws Exception {
        Programma.pulisci();
    }

    @AfterEach
    void chiudi() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void avvioCopiaImpostazioniEFogliDiStileEChiedeAggiornamenti() throws Exception {
        Programma.settings().put("tutorial", "1");
        // The served ministerial sheet has new content, while the extended one is a copy of the
        // bundled resource, so only the first should be reported as updated.
        Path servito = Files.createDirectories(dir.resolve("server"));
        Files.writeString(servito.resolve("fatturapa_v1.2_server.xsl"), "<!-- ministeriale aggiornato -->");
        Files.copy(getClass().getResourceAsStream("/res/foglio_di_stile_esteso.xsl"), servito.resolve("foglio_di_stile_esteso_server.xsl"));
        // A thread-safe list, because the server's handler threads append request paths while the
        // test thread reads them.
        List<String> richieste = new CopyOnWriteArrayList<>();
        HttpServer server = Programma.server(8765, servito, richieste);
        try {
            Stage main = Programma.avviaEApprova();

            assertTrue(Files.exists(Programma.TMP.resolve("assoinvoice.properties")));
            assertTrue(richieste.contains("/foglio_di_stile_esteso_server.xsl"), richieste.toString());
            assertTrue(richieste.contains("/fatturapa_v1.2_server.xsl"), richieste.toString());
            // The downloaded content replaces the local ministerial sheet, and the log records one
            // sheet already current and one updated.
            assertEquals("<!-- ministeriale aggiornato -->", Programma.leggi(Programma.TMP.resolve("fatturapa_v1.2.xsl")));
            String log = Programma.leggi(Programma.TMP.resolve("assoinvoice.log"));
            assertTrue(log.contains("Il foglio di stile AssoSoftware è già aggiornato."));
            assertTrue(log.contains("Il foglio di stile ministeriale è stato aggiornato dal server."));
            assertEquals(Programma.TMP + "/foglio_di_stile_esteso.xsl", Programma.settings().get("styleSheetsDefaulPath", ""));
            assertTrue(main.isMaximized());
        } finally {
            // Stopped in finally so port 8765 is free for the next test even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /** Impostazioni approvate di un avvio precedente, con il foglio ministeriale servito sotto questo nome. */
    static void impostazioni(String urlMinisteriale) throws Exception {
        // Registers the primary stage before writing approved settings; the properties file is
        // then rewritten so the ministerial sheet is requested under the given name.
        FxToolkit.registerPrimaryStage();
        Programma.impostazioniApprovate();
        Path file = Programma.TMP.resolve("assoinvoice.properties");
        Files.writeString(file, Programma.leggi(file).replace("fatturapa_v1.2_server.xsl", urlMinisteriale));
    }

    @Test
    void archivioCorrottoDalServerMostraLErroreEApreLaFinestra() throws Exception {
        Programma.settings().put("tutorial", "1");
        impostazioni("fatturapa_v1.2_server.zip");
        Path servito = Files.createDirectories(dir.resolve("server"));
        Files.copy(getClass().getResourceAsStream("/res/foglio_di_stile_esteso.xsl"), servito.resolve("foglio_di_stile_esteso_server.xsl"));
        // Text under a .zip name cannot be read as an archive, which must end in the startup error
        // dialog rather than stop the launch.
        Files.writeString(servito.resolve("fatturapa_v1.2_server.zip"), "non è un archivio zip");
        HttpServer server = Programma.server(8765, servito, new CopyOnWriteArrayList<>());
        try {
            Programma.lancia();
            Window errore = Programma.attendi(30, () -> Programma.finestra(w -> !Programma.trova(w, javafx.scene.Node.class, "Errore in fase di avvio").isEmpty()));
            assertNotNull(errore);
            Programma.premi(Programma.trova(errore, ButtonBase.class, "OK").get(0));
            // After OK the main window must still open.
            assertNotNull(Programma.attendi(30, () -> Programma.finestraPrincipale()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void avvioDirettoDiViewMainColCostruttoreSenzaArgomenti() throws Exception {
        // Come Application.launch nel main di ViewMain: costruttore senza argomenti, poi start.
        Programma.settings().put("tutorial", "1");
        impostazioni("fatturapa_v1.2_server.xsl");
        Platform.runLater(() -> {
            try {
                ((Application) ViewMain.class.getConstructor().newInstance()).start(new Stage());
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a failure in construction or start
                // is rethrown unchecked on the JavaFX thread.
                throw new IllegalStateException(e);
            }
        });
        assertNotNull(Programma.attendi(30, () -> Programma.finestraPrincipale()));
    }

    @Test
    void tutorialAlPrimoAvvioMostraIPassiEBloccaIComandi() throws Exception {
        Programma.avvia();
        Programma.approva();
        assertNotNull(Programma.conTesto("Seleziona la cartella di lavoro contenente le fatture elettroniche"));
        // While the tutorial shows its first step, the year tabs and the menu button are disabled.
        assertTrue(Programma.nodo(".tab-pane-year").isDisabled());
        assertTrue(Programma.nodo(".buttonMenu").isDisabled());
        assertNotNull(Programma.attendi(10, () -> Programma.finestra(w -> !Programma.trova(w, javafx.scene.Node.class, "Seleziona l'anno desiderato").isEmpty())));
        // The tutorial flag is already stored as 1 during the first run.
        assertEquals("1", Programma.settings().get("tutorial", ""));

        Programma.premi((ButtonBase) Programma.nodo(".buttonCloseTutorial"));
        assertFalse(Programma.nodo(".tab-pane-year").isDisabled());
        // The 2.5-second pause gives a pending step time to show; none must appear, and the close
        // button must be gone.
        Thread.sleep(2500);
        assertNull(Programma.finestra(w -> !Programma.trova(w, javafx.scene.Node.class, "Seleziona il mese desiderato").isEmpty()));
        assertNull(Programma.nodo(".buttonCloseTutorial"));
    }
}
