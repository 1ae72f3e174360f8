import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import entities.Invoice;

/**
 * Avvia il programma come l'utente (ViewSplash, poi ViewMain) con home e preferenze in target/,
 * e cerca finestre e controlli nelle sue scene.
 */
final class Programma {

    /**
     * TMP sits under this home, so pulisci deletes only inside it.
     */
    static final Path HOME = Paths.get(System.getProperty("user.home"));
    static final Path TMP = HOME.resolve("tmp");

    /**
     * Set only after both buttons are pressed, and kept across launches in the same JVM.
     */
    private static boolean approvate;

    private Programma() {
    }

    static Preferences settings() {
        return Preferences.userRoot().node("settings");
    }

    /** Primo avvio: niente cartella temporanea, niente preferenze. */
    static void pulisci() throws Exception {
        // This runs before impostazioniApprovate, which creates TMP again.
        cancella(TMP);
        if (approvate) {
            // Condizioni già approvate dall'utente in questo processo: un secondo dialogo modale
            // di approvazione nello stesso processo, senza window manager, blocca i popover.
            impostazioniApprovate();
        }
        // Clear, then flush, so the stored preferences are empty before the program reads them.
        settings().clear();
        settings().flush();
        System.setProperty("user.dir", HOME.toString());
        Files.deleteIfExists(HOME.resolve("setup.ini"));
    }

    /** Impostazioni già copiate da un avvio precedente, con le condizioni d'uso approvate. */
    static void impostazioniApprovate() throws IOException {
        Files.createDirectories(TMP);
        // Files.copy throws NullPointerException if the resource is missing from the classpath.
        Files.copy(Programma.class.getResourceAsStream("/res/assoinvoice.properties"), TMP.resolve("assoinvoice.properties"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // This must follow the copy, since REPLACE_EXISTING would drop these keys.
        Files.writeString(TMP.resolve("assoinvoice.properties"), "condizioni_uso=Versione1\nversione_in_uso="
                + new utility.Functions().getVersion() + "\n", java.nio.file.StandardOpenOption.APPEND);
    }

    static void cancella(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order deletes children before their folders. The result of delete() is
                // ignored, so a failure passes silently.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Cartella di lavoro indicata da setup.ini, come per l'utente al primo avvio. */
    static void setup(Path cartella, boolean enableSettings) throws IOException {
        Files.createDirectories(HOME);
        Files.writeString(HOME.resolve("setup.ini"), "[Settings]\nSourceFolder=" + cartella.toAbsolutePath()
                + "\nEnableSettings=" + (enableSettings ? "True" : "False") + "\n");
    }

    /**
     * Primo avvio, senza tutorial, sulla cartella indicata da setup.ini: attende la fine del
     * caricamento e torna l'avviso dei documenti non importati, se è comparso.
     */
    static Window avviaSuCartella(Path cartella) throws Exception {
        pulisci();
        // This is set after pulisci, which clears the preferences, and before lancia, so the
        // program reads it at start.
        settings().put("tutorial", "1");
        setup(cartella, true);
        lancia();
        // L'avviso dura pochi secondi e compare prima delle condizioni d'uso.
        Window avviso = attendi(8, () -> finestra(w -> !trova(w, Node.class, "non è stato importato").isEmpty()));
        approva();
        attendiCaricamento();
        return avviso;
    }

    /** Avvia ViewSplash e attende la finestra principale. */
    static Stage avvia() throws Exception {
        lancia();
        Stage main = attendi(30, () -> finestraPrincipale());
        // Lo splash (sempre in primo piano) svanisce in 1,5 s: fino ad allora si contende il fuoco.
        attendi(10, () -> finestra(w -> !trova(w, Labeled.class, "Avvio in corso").isEmpty()) == null);
        return main;
    }

    /** Avvia ViewSplash senza attendere la finestra principale. */
    static void lancia() throws Exception {
        // Starts the JavaFX toolkit if needed before any Platform call.
        FxToolkit.registerPrimaryStage();
        // Un nuovo avvio è un nuovo processo: il WebView statico dell'avvio precedente non si riusa.
        Field webView = ViewMain.class.getDeclaredField("webView");
        webView.setAccessible(true);
        // The field is static, so the target object is null.
        webView.set(null, null);
        fx(() -> {
            try {
                ViewSplash splash = new ViewSplash();
                splash.init();
                splash.start(new Stage());
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Avvia e approva le condizioni d'uso se vengono mostrate; attende la fine del caricamento. */
    static Stage avviaEApprova() throws Exception {
        Stage main = avvia();
        approva();
        attendiCaricamento();
        return main;
    }

    /** Approva le condizioni d'uso, se sono mostrate, con i due bottoni "Approvo". */
    static void approva() throws Exception {
        // The conditions window is the one with exactly two "Approvo" labels. If none appears
        // within 10 s, nothing is pressed.
        Window condizioni = attendi(10, () -> finestra(w -> trova(w, Labeled.class, "Approvo").size() == 2));
        if (condizioni != null) {
            premi(trova(condizioni, ButtonBase.class, "Approvo").get(0));
            // Looked up again after the first press, which has already run its FX events.
            premi(trova(condizioni, ButtonBase.class, "Approvo").get(1));
            approvate = true;
        }
    }

    /** Attende che la finestra di caricamento sia chiusa e i controlli di nuovo attivi. */
    static void attendiCaricamento() throws Exception {
        // The main window must be showing, because finestraPrincipale() is read without a null
        // check.
        attendi(120, () -> finestra(w -> w.getScene() != null && w.getScene().lookup(".progress-bar") != null) == null
                && !finestraPrincipale().getScene().lookup(".tab-pane-year").isDisabled());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Server HTTP su localhost che serve i file della cartella e annota i percorsi richiesti. */
    static HttpServer server(int porta, Path cartella, List<String> richieste) throws IOException {
        // Bound to loopback only. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/", scambio -> {
            // Requests are appended to the caller's list from the server's thread.
            richieste.add(scambio.getRequestURI().getPath());
            // substring(1) drops the leading slash so the path resolves inside cartella. "/"
            // resolves to cartella itself, which is not a regular file and gets 404.
            Path file = cartella.resolve(scambio.getRequestURI().getPath().substring(1));
            byte[] dati = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 sends no body.
            scambio.sendResponseHeaders(dati == null ? 404 : 200, dati == null ? -1 : dati.length);
            if (dati != null) {
                scambio.getResponseBody().write(dati);
            }
            scambio.close();
        });
        server.start();
        return server;
    }

    static Stage finestraPrincipale() {
        return (Stage) finestra(w -> w instanceof Stage && w.getScene() != null && w.getScene().lookup(".vboxCustom") != null);
    }

    static Window finestra(Predicate<Window> condizione) {
        // The window list is copied because windows may open or close during the scan.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && condizione.test(w)) {
                return w;
            }
        }
        return null;
    }

    /** Attende che valore dia un risultato non null, controllandolo sul thread JavaFX. */
    static <T> T attendi(int secondi, Callable<T> valore) throws Exception {
        // The long multiplication keeps large second counts from overflowing int.
        long fine = System.currentTimeMillis() + secondi * 1000L;
        while (System.currentTimeMillis() < fine) {
            // Each check may block up to 10 s, so the total wait can exceed the given seconds by
            // that much.
            T risultato = WaitForAsyncUtils.asyncFx(valore).get(10, TimeUnit.SECONDS);
            // FALSE counts as not yet, so boolean predicates can be polled.
            if (risultato != null && !Boolean.FALSE.equals(risultato)) {
                return risultato;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Esegue sul thread JavaFX e attende la fine. */
    static void fx(Runnable azione) {
        // Waits at most 20 s, then drains the events the action queued.
        WaitForAsyncUtils.waitForAsyncFx(20000, azione);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Preme un bottone senza attendere: il suo gestore può aprire un dialogo modale. */
    static void premi(ButtonBase bottone) {
        // runLater keeps a modal dialog's nested event loop from blocking the test thread.
        Platform.runLater(bottone::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Chiude i popover aperti, come un clic dell'utente altrove, e lascia finire le dissolvenze
     * in corso: una che finisse dopo la nuova apertura chiuderebbe il popover appena mostrato.
     */
    static void chiudiPopover() throws Exception {
        fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof org.controlsfx.control.PopOver)
                .forEach(w -> ((org.controlsfx.control.PopOver) w).hide(javafx.util.Duration.ZERO)));
        // Gives fades already running time to end before anything reopens.
        Thread.sleep(1000);
    }

    static <T extends Node> T nodo(String selettore) {
        @SuppressWarnings("unchecked")
        T nodo = (T) finestraPrincipale().getScene().lookup(selettore);
        return nodo;
    }

    @SuppressWarnings("unchecked")
    static ListView<Invoice> lista(String selettore) {
        return (ListView<Invoice>) finestraPrincipale().getScene().lookup(selettore);
    }

    static ListView<Invoice> fatture() {
        return lista(".list-view-fatture");
    }

    /** Il bottone della finestra principale con questo suggerimento. */
    static ButtonBase bottone(String tooltip) {
        for (ButtonBase b : tutti(finestraPrincipale().getScene().getRoot(), ButtonBase.class)) {
            if (b.getTooltip() != null && b.getTooltip().getText().equals(tooltip)) {
                return b;
            }
        }
        throw new AssertionError("bottone non trovato: " + tooltip);
    }

    /** Nodi del tipo dato nella finestra il cui testo contiene testo. */
    static <T> List<T> trova(Window w, Class<T> tipo, String testo) {
        List<T> trovati = new ArrayList<>();
        if (w.getScene() != null) {
            for (Node n : tutti(w.getScene().getRoot(), Node.class)) {
                // Only Labeled and Text carry text. Other nodes give null and never match.
                String t = n instanceof Labeled ? ((Labeled) n).getText() : n instanceof Text ? ((Text) n).getText() : null;
                if (tipo.isInstance(n) && t != null && t.contains(testo)) {
                    trovati.add(tipo.cast(n));
                }
            }
        }
        return trovati;
    }

    /** Una finestra aperta (popover, notifica, dialogo) che mostra il testo. */
    static Window conTesto(String testo) throws Exception {
        return attendi(10, () -> finestra(w -> !trova(w, Node.class, testo).isEmpty()));
    }

    static <T> List<T> tutti(Node radice, Class<T> tipo) {
        List<T> trovati = new ArrayList<>();
        if (tipo.isInstance(radice)) {
            trovati.add(tipo.cast(radice));
        }
        // A Control's children come from its skin, so without a skin there is nothing to walk.
        if (radice instanceof Control && ((Control) radice).getSkin() == null) {
            return trovati;
        }
        if (radice instanceof Parent) {
            for (Node figlio : ((Parent) radice).getChildrenUnmodifiable()) {
                trovati.addAll(tutti(figlio, tipo));
            }
        }
        return trovati;
    }

    /**
     * Risponde come l'utente a un dialogo GTK di scelta file o cartella (titolo: parte del titolo
     * della finestra) scrivendo il percorso e premendo Invio, con xdotool: senza window manager
     * la tastiera va alla finestra sotto il puntatore.
     */
    static void dialogo(String titolo, String percorso) throws Exception {
        String id = null;
        // Up to 100 tries at 200 ms, about 20 s.
        for (int i = 0; i < 100 && (id == null || id.isEmpty()); i++) {
            Thread.sleep(200);
            id = xdotool("search", "--onlyvisible", "--name", titolo).trim();
        }
        // Più finestre corrispondenti: la più recente, il dialogo, è l'ultima.
        String[] ids = id.split("\\s+");
        id = ids[ids.length - 1];
        // Without a window manager, keys go to the window under the pointer.
        xdotool("mousemove", "--window", id, "400", "300");
        Thread.sleep(300);
        // alt+Home moves the chooser to the home folder, then ctrl+l opens the location entry and
        // ctrl+a selects its text so the typed path replaces it.
        xdotool("key", "alt+Home");
        Thread.sleep(300);
        xdotool("key", "ctrl+l");
        xdotool("key", "ctrl+a");
        xdotool("type", "--delay", "20", percorso);
        Thread.sleep(700);
        // The pause lets autocompletion appear. Delete removes the completion added after the
        // typed path.
        xdotool("key", "Delete");
        Thread.sleep(300);
        xdotool("key", "Return");
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static String xdotool(String... argomenti) throws Exception {
        List<String> comando = new ArrayList<>(List.of("xdotool"));
        comando.addAll(List.of(argomenti));
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot stall the process.
        String uscita = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return uscita;
    }

    /**
     * Mette al posto di xdg-open (in target/test-bin, primo nel PATH dei test) uno script che
     * annota gli argomenti nel file restituito.
     */
    static Path xdgOpen() throws IOException {
        Path aperti = HOME.resolve("aperti.txt");
        Files.deleteIfExists(aperti);
        Path script = Paths.get("target", "test-bin", "xdg-open").toAbsolutePath();
        Files.createDirectories(script.getParent());
        // Single quotes keep spaces in the path intact. Each call appends one line with its
        // arguments.
        Files.writeString(script, "#!/bin/sh\necho \"$@\" >> '" + aperti + "'\n");
        // Without the execute bit, the PATH lookup would skip the script.
        script.toFile().setExecutable(true);
        return aperti;
    }

    /** Stampe completate dalla coda PDF di CUPS. */
    static int stampe() throws Exception {
        Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o", "PDF").redirectErrorStream(true).start();
        String uscita = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        // Each job line starts with the queue name and a dash, so "PDF-" counts only this queue's
        // jobs.
        return (int) uscita.lines().filter(l -> l.startsWith("PDF-")).count();
    }

    static Scene scena() {
        return finestraPrincipale().getScene();
    }

    static String leggi(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
