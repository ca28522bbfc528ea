/*
 * Stand-in for the Drive API's DriveResource: a file or folder of the Drive.
 */
package com.google.android.gms.drive;

public class DriveResource {

    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    @Override
    public String toString() {
        return driveId.toString();
    }
}
