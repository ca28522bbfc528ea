/*
 * Stand-in for the Drive API's Metadata of a Drive file.
 */
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;
    private final String originalFilename;
    private final String mimeType;

    Metadata(DriveId driveId, String originalFilename, String mimeType) {
        this.driveId = driveId;
        this.originalFilename = originalFilename;
        this.mimeType = mimeType;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    /**
     * The text after the name's last dot, or null when it has none.
     */
    public String getFileExtension() {
        int dot = originalFilename.lastIndexOf('.');
        return dot < 0 ? null : originalFilename.substring(dot + 1);
    }

    public String getMimeType() {
        return mimeType;
    }
}
