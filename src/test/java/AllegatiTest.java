/*
 * End-to-end UI test for an invoice's attachments. Setup writes one invoice XML with a PDF, a PNG
 * and a text attachment, then starts the program on its folder. The two ordered tests press the
 * row buttons in the invoice list. The first exports every attachment and compares the written
 * bytes with the originals. The second opens the preview and checks the PDF viewer, the image and
 * the unsupported-format message. The static byte arrays filled in avvio are what both tests
 * compare against.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J17 allegati della fattura: esportazione e anteprima (PDF con pdf.js, immagini, altri formati). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AllegatiTest {

    /**
     * Being static, with a per-class lifecycle, lets one folder serve avvio and both tests.
     */
    @TempDir
    static Path dir;

    static byte[] pdf;
    static byte[] png;
    static final byte[] TXT = "Note di consegna".getBytes(StandardCharsets.UTF_8);

    /** Un PDF di una pagina con un testo, con la tabella xref calcolata. */
    static byte[] pdf() {
        // There are five objects: catalog, page tree, page, content stream and font. The declared
        // Length 43 equals the character count of the stream text between stream and endstream.
        String[] oggetti = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length 43 >>\nstream\nBT /F1 18 Tf 40 100 Td (Allegato PDF) Tj ET\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The xref lists object 0 as the free head plus the five objects, hence the count 6 here
        // and Size 6 in the trailer.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < oggetti.length; i++) {
            // Each offset is taken before its object is appended, so it points at that object's
            // obj line; the first is 9, the length of the header line.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
        }
        int inizioXref = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(inizioXref).append("\n%%EOF\n");
        // ISO-8859-1 maps each character to one byte, so the character offsets above equal byte
        // offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static String allegato(String nome, String formato, byte[] dati) {
        return "<Allegati><NomeAttachment>" + nome + "</NomeAttachment><FormatoAttachment>" + formato + "</FormatoAttachment>"
                + "<Attachment>" + Base64.getEncoder().encodeToString(dati) + "</Attachment></Allegati>";
    }

    @BeforeAll
    void avvio() throws Exception {
        pdf = pdf();
        ByteArrayOutputStream immagine = new ByteArrayOutputStream();
        // A 20 by 10 all-black RGB image, encoded as PNG.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", immagine);
        png = immagine.toByteArray();
        Path cartella = dir.resolve("fatture");
        // The attachments are stored in the order PDF, PNG, TXT, which fixes the combo box indexes
        // used in the preview test.
        Fatture.scrivi(cartella.resolve("allegati.xml"), Fatture.fattura("01234567890", "Alfa Forniture S.r.l.", "RSSMRA80A01H501U",
                "Beta Clienti S.p.A.", null, Fatture.body("A1", "2024-04-04", allegato("ddt.pdf", "PDF", pdf)
                        + allegato("foto.png", "PNG", png) + allegato("note.txt", "TXT", TXT))));
        Programma.avviaSuCartella(cartella);
    }

    /**
     * Through Programma.attendi with a limit of 5, waits for the first button whose tooltip text
     * equals the given one, searching inside the graphic of each non-empty list cell.
     */
    static ButtonBase bottoneRiga(String tooltip) throws Exception {
        return Programma.attendi(5, () -> Programma.tutti(Programma.fatture(), ListCell.class).stream()
                .filter(c -> c.getItem() != null && c.getGraphic() != null)
                .flatMap(c -> Programma.tutti(c.getGraphic(), ButtonBase.class).stream())
                .filter(b -> b.getTooltip() != null && b.getTooltip().getText().equals(tooltip)).findFirst().orElse(null));
    }

    @Test
    @Order(1)
    void esportaTuttiGliAllegatiNellaCartellaScelta() throws Exception {
        Path destinazione = Files.createDirectories(dir.resolve("esportati"));
        ButtonBase esporta = bottoneRiga("Esporta allegati...");
        Platform.runLater(esporta::fire);
        // Answers the dialog titled Seleziona cartella with the destination path plus a trailing
        // slash.
        Programma.dialogo("Seleziona cartella", destinazione + "/");
        assertNotNull(Programma.conTesto("3 allegati esportati correttamente!"));
        // Byte-for-byte equality shows that each Base64 attachment was decoded and written
        // unchanged under its NomeAttachment name.
        assertArrayEquals(pdf, Files.readAllBytes(destinazione.resolve("ddt.pdf")));
        assertArrayEquals(png, Files.readAllBytes(destinazione.resolve("foto.png")));
        assertArrayEquals(TXT, Files.readAllBytes(destinazione.resolve("note.txt")));
    }

    @Test
    @Order(2)
    void anteprimaPdfImmagineEFormatoNonSupportato() throws Exception {
        Programma.premi(bottoneRiga("Anteprima allegati..."));
        Window popover = Programma.conTesto("Seleziona l'allegato");
        WebView vista = Programma.tutti(popover.getScene().getRoot(), WebView.class).get(0);
        @SuppressWarnings("unchecked")
        ComboBox<Object> elenco = Programma.tutti(popover.getScene().getRoot(), ComboBox.class).get(0);
        // All three attachments are offered, including the unsupported TXT.
        assertEquals(3, elenco.getItems().size());

        // pdf.js disegna la pagina in un canvas del visualizzatore.
        assertNotNull(Programma.attendi(30, () -> vista.getEngine().getLocation().endsWith("viewer/viewer.html")
                && (Integer) vista.getEngine().executeScript("document.querySelectorAll('canvas').length") == 1));
        // The viewer script in the program's temporary folder must mention the PDF's file name.
        assertTrue(Programma.leggi(Programma.TMP.resolve("viewer/viewer.js")).contains("ddt.pdf"));

        // Index 1 is foto.png, so the web view should load that image file directly.
        Programma.fx(() -> elenco.getSelectionModel().select(1));
        assertNotNull(Programma.attendi(10, () -> vista.getEngine().getLocation().endsWith("foto.png")));

        // Index 2 is the TXT attachment, which produces an unsupported-format message instead of a
        // preview.
        Programma.fx(() -> elenco.getSelectionModel().select(2));
        assertNotNull(Programma.attendi(10, () -> ((String) vista.getEngine().executeScript("document.body.innerHTML"))
                .contains("Formato del file TXT non supportato.")));
    }
}
