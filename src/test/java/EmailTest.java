/*
 * Checks that invoices attached to certified-mail messages are found in .eml and .msg files, and
 * that the .msg writer keeps attachment bytes. Messages are built with JavaMail by email, written
 * out by salva or converted to .msg, and then loaded through a normal launch on their folder.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import entities.Invoice;
import utility.Independentsoft;

/** J16 fatture allegate a e-mail .eml e .msg. */
class EmailTest {

    @TempDir
    Path dir;

    /** Un messaggio PEC con un testo e, se nome non è null, l'allegato dato, dentro un multipart annidato. */
    static MimeMessage email(String nome, byte[] allegato) throws Exception {
        // A session with empty properties is enough to build and serialize a message; nothing is
        // sent.
        MimeMessage messaggio = new MimeMessage(Session.getInstance(new Properties()));
        messaggio.setSubject("POSTA CERTIFICATA: Invio File");
        messaggio.setFrom("sdi01@pec.example");
        MimeMultipart interno = new MimeMultipart();
        MimeBodyPart testo = new MimeBodyPart();
        testo.setText("Messaggio di posta certificata", "UTF-8");
        interno.addBodyPart(testo);
        if (nome != null) {
            MimeBodyPart parte = new MimeBodyPart();
            parte.setDataHandler(new DataHandler(new ByteArrayDataSource(allegato, "application/octet-stream")));
            parte.setFileName(nome);
            interno.addBodyPart(parte);
        }
        // The inner multipart is wrapped in one body part of an outer mixed multipart, so the
        // attachment sits one level deep.
        MimeBodyPart contenitore = new MimeBodyPart();
        contenitore.setContent(interno);
        MimeMultipart esterno = new MimeMultipart("mixed");
        esterno.addBodyPart(contenitore);
        messaggio.setContent(esterno);
        // saveChanges fills in the MIME headers before the message is written or converted.
        messaggio.saveChanges();
        return messaggio;
    }

    static void salva(MimeMessage messaggio, Path file) throws Exception {
        // writeTo emits the full message with its headers, which is the .eml form.
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            messaggio.writeTo(out);
        }
    }

    static byte[] fattura(String numero) {
        return Fatture.fattura("01234567890", "Alfa Forniture S.r.l.", "RSSMRA80A01H501U", "Beta Clienti S.p.A.", null,
                Fatture.body(numero, "2024-03-01", "")).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void fattureDaEmlEMsgCaricateConLIconaPec() throws Exception {
        Path cartella = dir.resolve("posta");
        java.nio.file.Files.createDirectories(cartella);
        salva(email("IT01234567890_00001.xml", fattura("E1")), cartella.resolve("pec1.eml"));
        // The second attachment is signed into .p7m form and must still be read as an invoice.
        salva(email("IT01234567890_00002.xml.p7m", Firme.p7m(fattura("E2"))), cartella.resolve("pec2.eml"));
        Independentsoft.convertToMsg(email("IT01234567890_00003.xml", fattura("E3"))).save(cartella.resolve("pec3.msg").toString(), true);
        // A message whose only attachment is not an invoice adds nothing to the list.
        salva(email("note.txt", "nessuna fattura".getBytes(StandardCharsets.UTF_8)), cartella.resolve("vuota.eml"));
        assertNotNull(Programma.avviaSuCartella(cartella));

        List<Invoice> fatture = Programma.fatture().getItems();
        assertEquals(List.of("E1", "E2", "E3"), fatture.stream().map(Invoice::getNumero).sorted().collect(Collectors.toList()));
        // Every loaded invoice must be marked as coming from mail.
        assertTrue(fatture.stream().allMatch(Invoice::getShowMail));
    }

    @Test
    void ilMsgScrittoSiRileggeConGliStessiByte() throws Exception {
        byte[] fattura = fattura("M1");
        Path msg = dir.resolve("m.msg");
        Independentsoft.convertToMsg(email("IT01234567890_00004.xml", fattura)).save(msg.toString(), true);

        // Reads the written file back with Apache POI, independently of the writer.
        try (MAPIMessage letto = new MAPIMessage(msg.toString())) {
            AttachmentChunks[] allegati = letto.getAttachmentFiles();
            assertEquals(1, allegati.length);
            assertEquals("IT01234567890_00004.xml", allegati[0].getAttachLongFileName().getValue());
            // Exactly one attachment, with the same long file name and the same bytes.
            assertArrayEquals(fattura, allegati[0].getAttachData().getValue());
        }
    }
}
