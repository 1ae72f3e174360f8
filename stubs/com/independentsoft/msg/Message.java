/*
 * Stand-in for the Message class of the commercial Outlook .msg library (com.independentsoft.msg),
 * which no public registry serves. It holds only the members that this program calls: it reads
 * an Outlook .msg file through Apache POI's HSMF and writes one as an OLE2 compound file through
 * POI's POIFS, with the attachment storages and property streams that .msg readers expect.
 */
package com.independentsoft.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.ByteChunk;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class Message {

    private static final int PT_LONG = 0x0003;
    private static final int PT_UNICODE = 0x001F;
    private static final int PT_BINARY = 0x0102;
    private static final int PR_MESSAGE_CLASS = 0x001A;
    private static final int PR_ATTACH_NUM = 0x0E21;
    private static final int PR_ATTACH_DATA_BIN = 0x3701;
    private static final int PR_ATTACH_FILENAME = 0x3704;
    private static final int PR_ATTACH_METHOD = 0x3705;
    private static final int PR_ATTACH_LONG_FILENAME = 0x3707;
    private static final int ATTACH_BY_VALUE = 1;
    private static final int PROP_READABLE_WRITABLE = 0x6;

    private final List<Attachment> attachments = new ArrayList<>();

    public Message() {
    }

    /** Reads the Outlook .msg file at filePath. */
    public Message(String filePath) throws IOException {
        try (MAPIMessage msg = new MAPIMessage(filePath)) {
            for (AttachmentChunks chunks : msg.getAttachmentFiles()) {
                ByteChunk data = chunks.getAttachData();
                attachments.add(new Attachment(valore(chunks.getAttachFileName()), valore(chunks.getAttachLongFileName()),
                        data == null ? null : data.getValue()));
            }
        } catch (RuntimeException e) {
            throw new IOException("File .msg non leggibile: " + filePath, e);
        }
    }

    private static String valore(StringChunk chunk) {
        return chunk == null ? null : chunk.getValue();
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /** Writes the message as an Outlook .msg file; an existing file is replaced only if overwrite. */
    public void save(String filePath, boolean overwrite) throws IOException {
        if (!overwrite && new File(filePath).exists()) {
            throw new IOException("Il file esiste già: " + filePath);
        }
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            DirectoryEntry root = fs.getRoot();
            byte[] messageClass = unicode("IPM.Note");
            root.createDocument(stream(PR_MESSAGE_CLASS, PT_UNICODE), new ByteArrayInputStream(messageClass));

            ByteArrayOutputStream properties = new ByteArrayOutputStream();
            properties.write(new byte[8]);
            properties.write(int32(0));                  // next recipient id
            properties.write(int32(attachments.size())); // next attachment id
            properties.write(int32(0));                  // recipients
            properties.write(int32(attachments.size())); // attachments
            properties.write(new byte[8]);
            properties.write(variableProperty(PR_MESSAGE_CLASS, PT_UNICODE, messageClass.length));
            root.createDocument("__properties_version1.0", new ByteArrayInputStream(properties.toByteArray()));

            DirectoryEntry nameId = root.createDirectory("__nameid_version1.0");
            for (String name : new String[]{"__substg1.0_00020102", "__substg1.0_00030102", "__substg1.0_00040102"}) {
                nameId.createDocument(name, new ByteArrayInputStream(new byte[0]));
            }

            for (int i = 0; i < attachments.size(); i++) {
                Attachment attachment = attachments.get(i);
                DirectoryEntry dir = root.createDirectory(String.format("__attach_version1.0_#%08X", i));
                byte[] fileName = unicode(attachment.getFileName());
                byte[] longFileName = unicode(attachment.getLongFileName());
                byte[] data = attachment.getBuffer() == null ? new byte[0] : attachment.getBuffer();
                dir.createDocument(stream(PR_ATTACH_FILENAME, PT_UNICODE), new ByteArrayInputStream(fileName));
                dir.createDocument(stream(PR_ATTACH_LONG_FILENAME, PT_UNICODE), new ByteArrayInputStream(longFileName));
                dir.createDocument(stream(PR_ATTACH_DATA_BIN, PT_BINARY), new ByteArrayInputStream(data));

                ByteArrayOutputStream attachProperties = new ByteArrayOutputStream();
                attachProperties.write(new byte[8]);
                attachProperties.write(fixedProperty(PR_ATTACH_NUM, PT_LONG, i));
                attachProperties.write(fixedProperty(PR_ATTACH_METHOD, PT_LONG, ATTACH_BY_VALUE));
                attachProperties.write(variableProperty(PR_ATTACH_FILENAME, PT_UNICODE, fileName.length));
                attachProperties.write(variableProperty(PR_ATTACH_LONG_FILENAME, PT_UNICODE, longFileName.length));
                attachProperties.write(variableProperty(PR_ATTACH_DATA_BIN, PT_BINARY, data.length));
                dir.createDocument("__properties_version1.0", new ByteArrayInputStream(attachProperties.toByteArray()));
            }

            try (OutputStream out = new FileOutputStream(filePath)) {
                fs.writeFilesystem(out);
            }
        }
    }

    private static String stream(int id, int type) {
        return String.format("__substg1.0_%04X%04X", id, type);
    }

    private static byte[] unicode(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] int32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** A 16-byte property entry holding a fixed-size value. */
    private static byte[] fixedProperty(int id, int type, int value) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id << 16 | type).putInt(PROP_READABLE_WRITABLE).putInt(value).putInt(0).array();
    }

    /** A 16-byte property entry for a value kept in its own stream; strings count their terminator. */
    private static byte[] variableProperty(int id, int type, int length) {
        int size = (type == PT_UNICODE) ? length + 2 : length;
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id << 16 | type).putInt(PROP_READABLE_WRITABLE).putInt(size).putInt(0).array();
    }
}
