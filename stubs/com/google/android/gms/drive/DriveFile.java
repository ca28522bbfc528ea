/*
 * Stand-in for the Drive API's DriveFile.
 */
package com.google.android.gms.drive;

public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 1;

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
