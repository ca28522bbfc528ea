/*
 * Stand-in for the Drive API's DriveContents: an opened file's bytes to read, or new bytes to write.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DriveContents {

    private final InputStream inputStream;
    private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    DriveContents(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ByteArrayOutputStream getOutputStream() {
        return outputStream;
    }
}
