/*
 * Tests updating the XSL stylesheets from a download server and the proxy connection settings, on
 * one program start shared by ordered tests. Setup rewrites the settings so the ministerial
 * stylesheet is fetched under a .zip name. It also starts a local HTTP server, through
 * Programma.server on port 8765, that serves a folder and records request paths. The first test
 * presses the cloud button twice and checks which stylesheet messages appear, and that the
 * unzipped new stylesheet replaced the working copy. The second calls the comparison routine
 * directly. The third saves proxy settings through the form, checks the password is not written as
 * typed, and downloads through a recording local proxy.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import utility.Functions;

/**
 * J18 aggiornamento dei fogli di stile dal server (bottone nuvola), J19 impostazioni di
 * connessione (proxy): un solo avvio, con il foglio ministeriale servito come .zip.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FogliDiStileTest {

    /**
     * Static, so the per-class setup and all tests share one folder.
     */
    @TempDir
    static Path dir;

    /**
     * Folder the local server publishes; tests drop or delete files here to control what a
     * download finds.
     */
    static Path servito;
    static HttpServer server;
    /**
     * Request paths recorded by the server; copy-on-write because server threads add to it while
     * the test thread reads it.
     */
    static final List<String> RICHIESTE = new CopyOnWriteArrayList<>();

    /**
     * The per-class lifecycle allows this setup method to be non-static.
     */
    @BeforeAll
    void avvio() throws Exception {
        Programma.avviaSuCartella(Fatture.cartella(dir.resolve("fatture")));
        // Il foglio ministeriale servito come .zip.
        Path impostazioni = Programma.TMP.resolve("assoinvoice.properties");
        // Replaces only the server file name and keeps every other setting as the program wrote
        // it; the settings file must already exist in TMP after start.
        Files.writeString(impostazioni, Programma.leggi(impostazioni).replace("fatturapa_v1.2_server.xsl", "fatturapa_v1.2_server.zip"));
        servito = Files.createDirectories(dir.resolve("server"));
        server = Programma.server(8765, servito, RICHIESTE);
    }

    @AfterAll
    void ferma() {
        // Stops the server with no grace delay.
        server.stop(0);
    }

    /**
     * Closes any popover and opens the settings window from the menu button, which is found by its
     * update heading.
     */
    static Window impostazioni() throws Exception {
        Programma.chiudiPopover();
        Programma.premi((ButtonBase) Programma.nodo(".buttonMenu"));
        return Programma.conTesto("Aggiornamento fogli di stile dal server");
    }

    /**
     * Writes a zip with one entry of UTF-8 text; closing the stream finishes the entry and writes
     * the archive directory.
     */
    static void zip(Path file, String nome, String testo) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(nome));
            zip.write(testo.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    @Order(1)
    void nuvolaScaricaConfrontaESostituisce() throws Exception {
        // The extended stylesheet is served identical to the local one, so it must be reported as
        // already up to date.
        Files.copy(Programma.TMP.resolve("foglio_di_stile_esteso.xsl"), servito.resolve("foglio_di_stile_esteso_server.xsl"));
        // The ministerial one gets an extra comment before the closing tag, so it differs and must
        // replace the local file.
        String nuovo = Programma.leggi(Programma.TMP.resolve("fatturapa_v1.2.xsl")).replace("</xsl:stylesheet>",
                "<!-- versione 2 --></xsl:stylesheet>");
        zip(servito.resolve("fatturapa_v1.2_server.zip"), "fatturapa_v1.2_server.xsl", nuovo);

        Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonCloud"));
        assertNotNull(Programma.conTesto("Il foglio di stile AssoSoftware è già aggiornato."));
        assertNotNull(Programma.conTesto("Il foglio di stile ministeriale è stato aggiornato dal server."));
        assertEquals(nuovo, Programma.leggi(Programma.TMP.resolve("fatturapa_v1.2.xsl")));
        // Shows that the .zip name from the rewritten settings was the one actually requested.
        assertTrue(RICHIESTE.contains("/fatturapa_v1.2_server.zip"), RICHIESTE.toString());

        // With the served extended stylesheet deleted its download fails, while the ministerial
        // one, already replaced, now matches.
        Files.delete(servito.resolve("foglio_di_stile_esteso_server.xsl"));
        Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonCloud"));
        assertNotNull(Programma.conTesto("Attenzione, non è possibile scaricare il foglio di stile AssoSoftware dal server."));
        assertNotNull(Programma.conTesto("Il foglio di stile ministeriale è già aggiornato."));
    }

    @Test
    @Order(2)
    void verificaAggiornamentoDaIlTipoDiEsito() throws Exception {
        Path cartella = Files.createDirectories(dir.resolve("verifica"));
        // Trailing slash, because the method receives a folder prefix that the file names are
        // appended to.
        String percorso = cartella + "/";
        Functions funzioni = new Functions();
        // Return codes as asserted: -1 when the downloaded file is missing; 1 when it differs from
        // the working copy, or there is none, and is copied over it; 0 when both match. Trace:
        // missing gives -1, "uno" gives 1, the same again gives 0, "due" gives 1 and the working
        // copy becomes "due".
        assertEquals(-1, funzioni.VerificaAggiornamentoFoglioDiStile(percorso, "scaricato.xsl", "lavoro.xsl"));
        Files.writeString(cartella.resolve("scaricato.xsl"), "uno");
        assertEquals(1, funzioni.VerificaAggiornamentoFoglioDiStile(percorso, "scaricato.xsl", "lavoro.xsl"));
        assertEquals(0, funzioni.VerificaAggiornamentoFoglioDiStile(percorso, "scaricato.xsl", "lavoro.xsl"));
        Files.writeString(cartella.resolve("scaricato.xsl"), "due");
        assertEquals(1, funzioni.VerificaAggiornamentoFoglioDiStile(percorso, "scaricato.xsl", "lavoro.xsl"));
        assertEquals("due", Programma.leggi(cartella.resolve("lavoro.xsl")));
    }

    @Test
    @Order(3)
    void proxySalvatoConPasswordCifrataEUsatoPerScaricare() throws Exception {
        // Request URIs seen by the fake proxy.
        List<String> passati = new CopyOnWriteArrayList<>();
        // Loopback with port 0 picks a free port. The handler answers every path with a fixed body
        // and records the request URI.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", scambio -> {
            // A request sent through an HTTP proxy carries the absolute URI, so the recorded
            // string starts with scheme and host.
            passati.add(scambio.getRequestURI().toString());
            byte[] dati = "<!-- dal proxy -->".getBytes(StandardCharsets.UTF_8);
            scambio.sendResponseHeaders(200, dati.length);
            scambio.getResponseBody().write(dati);
            scambio.close();
        });
        proxy.start();
        try {
            Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonConfig"));
            Window modulo = Programma.conTesto("PARAMETRI SERVER PROXY");
            CheckBox usaProxy = Programma.trova(modulo, CheckBox.class, "Utilizza un server proxy").get(0);
            List<TextField> campi = Programma.tutti(modulo.getScene().getRoot(), TextField.class);
            // The four text fields in order: host, port, user and password, set on the FX thread
            // along with the checkbox.
            Programma.fx(() -> {
                usaProxy.setSelected(true);
                campi.get(0).setText("127.0.0.1");
                campi.get(1).setText(String.valueOf(proxy.getAddress().getPort()));
                campi.get(2).setText("mario");
                campi.get(3).setText("segreta");
            });
            Programma.premi(Programma.trova(modulo, ButtonBase.class, "Conferma").get(0));
            // Saving can finish after the click returns, so the test polls the settings file until
            // the user name appears.
            Programma.attendi(5, () -> Programma.leggi(Programma.TMP.resolve("assoinvoice.properties")).contains("ProxyUsername=mario"));

            String salvate = Programma.leggi(Programma.TMP.resolve("assoinvoice.properties"));
            assertTrue(salvate.contains("ProxyAbilitato=True") && salvate.contains("ProxyUsername=mario"), salvate);
            // The password must not appear as typed in the settings file, yet the reopened form
            // must show it again.
            assertFalse(salvate.contains("segreta"), salvate);

            Programma.premi((ButtonBase) impostazioni().getScene().lookup(".buttonConfig"));
            modulo = Programma.conTesto("PARAMETRI SERVER PROXY");
            List<TextField> riaperti = Programma.tutti(modulo.getScene().getRoot(), TextField.class);
            assertEquals("127.0.0.1", riaperti.get(0).getText());
            assertEquals("segreta", riaperti.get(3).getText());
            assertTrue(Programma.trova(modulo, CheckBox.class, "Utilizza un server proxy").get(0).isSelected());

            Path scaricati = Files.createDirectories(dir.resolve("scaricati"));
            // The host name is under the reserved .example domain, so the download can only
            // succeed if it goes through the local proxy.
            assertTrue(new Functions().downloadFile("http://fogli.example/foglio.xsl", scaricati + "/"));
            assertEquals(1, passati.size());
            // The download adds a cacheFrom query parameter to the URL it requests.
            assertTrue(passati.get(0).startsWith("http://fogli.example/foglio.xsl?cacheFrom="), passati.get(0));
            assertEquals("<!-- dal proxy -->", Programma.leggi(scaricati.resolve("foglio.xsl")));
        } finally {
            // Stops the proxy even when an assertion fails.
            proxy.stop(0);
        }
    }
}
