/*
 * Stand-in for the Drive API's OpenFileActivityOptions: what the file picker shows.
 */
package com.google.android.gms.drive;

/**
 * Keeps only the title, while the Drive API's options can also filter which files are shown.
 */
public class OpenFileActivityOptions {

    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    final String activityTitle;

    private OpenFileActivityOptions(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public static class Builder {
        private String activityTitle;

        public Builder setActivityTitle(String activityTitle) {
            this.activityTitle = activityTitle;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(activityTitle);
        }
    }
}
