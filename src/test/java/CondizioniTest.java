/*
 * Runs the terms-of-use dialog on a clean first launch. The dialog has two Approvo and Non approvo
 * pairs, and the second pair unlocks only after the first approval. The test also covers the exit
 * question and the stored acceptance that hides the dialog on the next launch.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/** J2 condizioni d'uso: al primo avvio, quindi in un processo a sé. */
class CondizioniTest {

    @Test
    void approvateDueVolteNonSonoMostratePiuNonApprovoChiedeDiUscire() throws Exception {
        Programma.pulisci();
        Programma.settings().put("tutorial", "1");
        Programma.avvia();
        Window condizioni = Programma.conTesto("Condizioni d'uso - ");
        List<ButtonBase> approvo = Programma.trova(condizioni, ButtonBase.class, "Approvo");
        List<ButtonBase> nonApprovo = Programma.trova(condizioni, ButtonBase.class, "Non approvo");
        assertTrue(approvo.get(1).isDisabled() && nonApprovo.get(1).isDisabled());

        // Refusing asks whether to exit; Cancel must leave the terms window open.
        Programma.premi(nonApprovo.get(0));
        DialogPane domanda = (DialogPane) Programma.conTesto("Si desidera uscire?").getScene().lookup(".dialog-pane");
        Programma.premi((ButtonBase) domanda.lookupButton(ButtonType.CANCEL));
        assertTrue(condizioni.isShowing());

        Programma.premi(approvo.get(0));
        assertTrue(approvo.get(0).isDisabled() && nonApprovo.get(0).isDisabled());
        assertFalse(approvo.get(1).isDisabled() || nonApprovo.get(1).isDisabled());
        Programma.premi(approvo.get(1));
        assertFalse(condizioni.isShowing());
        // Approving both pairs closes the window and stores the accepted version.
        assertTrue(Programma.leggi(Programma.TMP.resolve("assoinvoice.properties")).contains("condizioni_uso=Versione1"));

        FxToolkit.cleanupStages();
        Programma.avvia();
        // The pause gives the terms dialog time to appear if it were going to.
        Thread.sleep(1500);
        assertNull(Programma.finestra(w -> !Programma.trova(w, ButtonBase.class, "Non approvo").isEmpty()));
    }
}
