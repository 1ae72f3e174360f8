/*
 * Stand-in for the Attachment class of the commercial Outlook .msg library
 * (com.independentsoft.msg), which no public registry serves. It holds only the members that this
 * program calls: one attachment of a Message, with its file names and its bytes.
 */
package com.independentsoft.msg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Attachment {

    private final String fileName;
    private final String longFileName;
    private final byte[] buffer;

    public Attachment(String fileName, String longFileName, byte[] buffer) {
        this.fileName = fileName;
        this.longFileName = longFileName;
        this.buffer = buffer;
    }

    /** Builds an attachment from its name and its bytes; the name serves as long name too. */
    public Attachment(String fileName, byte[] buffer) {
        this(fileName, fileName, buffer);
    }

    public String getFileName() {
        return fileName;
    }

    public String getLongFileName() {
        return longFileName;
    }

    byte[] getBuffer() {
        return buffer;
    }

    /** Writes the attachment's bytes to the given file. */
    public void save(String filePath) throws IOException {
        Files.write(Paths.get(filePath), buffer == null ? new byte[0] : buffer);
    }
}
