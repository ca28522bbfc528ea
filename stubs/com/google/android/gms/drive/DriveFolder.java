/*
 * Stand-in for the Drive API's DriveFolder.
 */
package com.google.android.gms.drive;

public class DriveFolder extends DriveResource {

    DriveFolder(DriveId driveId) {
        super(driveId);
    }
}
