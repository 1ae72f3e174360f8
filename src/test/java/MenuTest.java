/*
 * Tests the context menu, the info window and its link, the legend, the contact button, resetting
 * settings and exit, on one program start that the last ordered test ends. Links and mail
 * addresses opened by the program end up in the file returned by Programma.xdgOpen, and the tests
 * poll that file for the expected text. Exit is tested with a SecurityManager whose checkExit, on
 * the FX thread, records the status and throws instead of ending the JVM. The test then checks
 * that the HTML previews in TMP are gone while the settings file stays.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * J20 legenda, J21 informazioni, J22 contattaci, J23 reset, J24 uscita, J25 menu contestuale: un
 * solo avvio, che l'ultimo test chiude.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {

    @TempDir
    static Path dir;

    /**
     * File where opened URLs are recorded; set before the program starts.
     */
    static Path aperti;

    @BeforeAll
    void avvio() throws Exception {
        aperti = Programma.xdgOpen();
        Programma.avviaSuCartella(Fatture.cartella(dir.resolve("fatture")));
    }

    /** Clic destro sull'elenco delle fatture: il menu contestuale. */
    static ContextMenu menu() throws Exception {
        Programma.chiudiPopover();
        // Fires, on the FX thread, a secondary-button click at (10, 10) with screen position (300,
        // 300), then waits for a ContextMenu window to appear.
        Programma.fx(() -> Event.fireEvent(Programma.fatture(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 300, 300,
                MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, true, null)));
        return (ContextMenu) Programma.attendi(5, () -> Programma.finestra(w -> w instanceof ContextMenu));
    }

    static void scegli(ContextMenu menu, String voce) {
        // The item is looked up by its exact text; get() fails the test if no item has it.
        MenuItem item = menu.getItems().stream().filter(i -> voce.equals(i.getText())).findFirst().get();
        // Hides the menu and fires the item in one FX task, then waits for pending FX events so
        // the action has run before the method returns.
        Platform.runLater(() -> {
            menu.hide();
            item.fire();
        });
        org.testfx.util.WaitForAsyncUtils.waitForFxEvents();
    }

    static Window impostazioni() throws Exception {
        Programma.chiudiPopover();
        Programma.premi((ButtonBase) Programma.nodo(".buttonMenu"));
        // Opens the settings window, recognized here by its working-directory prompt.
        return Programma.conTesto("Seleziona la directory di lavoro:");
    }

    static void rispondi(String domanda, ButtonType risposta) throws Exception {
        // Finds the dialog showing the question and presses the button for the given answer.
        DialogPane pane = (DialogPane) Programma.conTesto(domanda).getScene().lookup(".dialog-pane");
        Programma.premi((ButtonBase) pane.lookupButton(risposta));
    }

    /** Le anteprime HTML nella cartella temporanea. */
    static long html() throws Exception {
        // The stream from Files.list holds the directory open until closed, hence
        // try-with-resources.
        try (java.util.stream.Stream<Path> file = Files.list(Programma.TMP)) {
            return file.filter(f -> f.toString().endsWith(".html")).count();
        }
    }

    @Test
    @Order(1)
    void menuContestualeEInformazioniConILink() throws Exception {
        ContextMenu menu = menu();
        // Items with no text are dropped before the four labels are compared.
        assertEquals(List.of("Informazioni", "Visualizza tutorial", "Resetta impostazioni di default", "Chiudi"),
                menu.getItems().stream().map(MenuItem::getText).filter(t -> t != null).collect(Collectors.toList()));
        scegli(menu, "Informazioni");
        Window informazioni = Programma.conTesto("CONTORIA");
        // The version string must appear in some node of the info window.
        assertFalse(Programma.trova(informazioni, javafx.scene.Node.class, new utility.Functions().getVersion()).isEmpty());
        Hyperlink sito = Programma.trova(informazioni, Hyperlink.class, "Sito ufficiale").get(0);
        Programma.premi(sito);
        // Opening the link happens asynchronously, so the capture file is polled until the address
        // shows up.
        Programma.attendi(10, () -> Files.exists(aperti) && Programma.leggi(aperti).contains("http://www.contoria.example/invoice"));
        assertTrue(Programma.leggi(aperti).contains("http://www.contoria.example/invoice"));
    }

    @Test
    @Order(2)
    void legendaEContattaci() throws Exception {
        Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonGuide"));
        // The legend window is recognized by its text.
        assertNotNull(Programma.conTesto("Numero"));

        Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonContact"));
        Programma.attendi(10, () -> Programma.leggi(aperti).contains("mailto:"));
        assertTrue(Programma.leggi(aperti).contains("mailto:info@supporto.example?subject=Richiesta%20informazioni"));
    }

    @Test
    @Order(3)
    void resetDimenticaCartellaFoglioEScelta() throws Exception {
        // Stores a value so the reset can be seen removing it.
        Programma.settings().put("optMessageMoreFiles", "Never");
        scegli(menu(), "Resetta impostazioni di default");
        // Cancel must leave the settings untouched, shown by the working directory still being
        // set.
        rispondi("Si desidera eliminare i settings di default?", ButtonType.CANCEL);
        assertFalse(Programma.settings().get("directoryDefault", "").isEmpty());

        scegli(menu(), "Resetta impostazioni di default");
        rispondi("Si desidera eliminare i settings di default?", ButtonType.OK);
        // OK removes the working directory, the stylesheet path and the stored choice.
        assertNull(Programma.settings().get("directoryDefault", null));
        assertNull(Programma.settings().get("styleSheetsDefaulPath", null));
        assertNull(Programma.settings().get("optMessageMoreFiles", null));
    }

    @Test
    @Order(4)
    void chiudiAnnullatoEsciConfermatoPulisceETermina() throws Exception {
        scegli(menu(), "Chiudi");
        // Both the menu item and a window close request ask for confirmation; cancelling each must
        // keep the main window open.
        rispondi("Si desidera uscire?", ButtonType.CANCEL);
        Platform.runLater(() -> Programma.finestraPrincipale().fireEvent(new WindowEvent(Programma.finestraPrincipale(),
                WindowEvent.WINDOW_CLOSE_REQUEST)));
        rispondi("Si desidera uscire?", ButtonType.CANCEL);
        assertTrue(Programma.finestraPrincipale().isShowing());

        int[] uscita = {-1};
        // checkExit intercepts only on the FX thread, so exits from other threads go through. The
        // empty checkPermission denies nothing else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int stato) {
                if (Platform.isFxApplicationThread()) {
                    uscita[0] = stato;
                    // Throwing stops System.exit after the status is recorded, which keeps the
                    // test JVM running.
                    throw new SecurityException("uscita del programma");
                }
            }

            @Override
            public void checkPermission(java.security.Permission permesso) {
            }
        });
        try {
            Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonExit"));
            // At least one HTML preview exists before confirming, so the zero count afterwards
            // shows that exit removed them.
            assertTrue(html() > 0);
            DialogPane domanda = (DialogPane) Programma.conTesto("Si desidera uscire?").getScene().lookup(".dialog-pane");
            // Dopo OK il thread JavaFX termina: non lo si attende.
            Platform.runLater(((ButtonBase) domanda.lookupButton(ButtonType.OK))::fire);
            // Polls up to 100 times at 100 ms, about 10 seconds, until the recorded status is 0.
            for (int i = 0; i < 100 && uscita[0] != 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
        assertEquals(0, uscita[0]);
        assertEquals(0, html());
        // Exit keeps the settings file.
        assertTrue(Files.exists(Programma.TMP.resolve("assoinvoice.properties")));
    }
}
