package utility;

import com.independentsoft.msg.Attachment;
import com.independentsoft.msg.Message;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Conversione di un messaggio e-mail (.eml) nel formato .msg, con tutti i suoi allegati.
 */
public class Independentsoft {

    /**
     * Crea un Message con ogni allegato del messaggio MIME, cercandoli anche nelle parti multipart
     * annidate e nei messaggi inclusi (come il postacert.eml delle PEC).
     */
    public static Message convertToMsg(MimeMessage mimeMessage) throws MessagingException, IOException {
        Message message = new Message();
        aggiungiAllegati(mimeMessage, message);
        return message;
    }

    /**
     * Walks the MIME tree depth-first, so attachments keep the order they have in the message.
     */
    private static void aggiungiAllegati(Part part, Message message) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                aggiungiAllegati(multipart.getBodyPart(i), message);
            }
        } else if (part.isMimeType("message/rfc822") && part.getContent() instanceof Part) {
            aggiungiAllegati((Part) part.getContent(), message);
        } else if (part.getFileName() != null) {
            try (InputStream in = part.getInputStream()) {
                // The file name is decoded from RFC 2047 form, and the whole part is read into
                // memory.
                message.getAttachments().add(new Attachment(MimeUtility.decodeText(part.getFileName()), in.readAllBytes()));
            }
        }
    }
}
