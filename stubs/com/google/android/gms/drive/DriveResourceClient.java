/*
 * Stand-in for the Drive API's DriveResourceClient. The Drive is a flat folder: each file is kept
 * under its title, and the MIME types given at creation in a properties file beside the folder.
 * Work that touches the files runs as a task on the main thread; its errors fail the task.
 */
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DriveResourceClient {

    private final File root;
    private final File mimeTypes;

    DriveResourceClient(File root) {
        this.root = root;
        this.mimeTypes = new File(root.getParentFile(), root.getName() + "-mimetypes.properties");
    }

    public Task<DriveFolder> getRootFolder() {
        // Always a fixed root with an empty id here, whereas the Drive API looks up the account's
        // root folder.
        return Tasks.forResult(new DriveFolder(new DriveId("")));
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null));
    }

    public Task<DriveFile> createFile(DriveFolder parent, final MetadataChangeSet changeSet, final DriveContents contents) {
        return Tasks.call(() -> {
            root.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(root, changeSet.title))) {
                contents.getOutputStream().writeTo(out);
            }
            Properties types = loadMimeTypes();
            types.setProperty(changeSet.title, changeSet.mimeType);
            try (OutputStream out = new FileOutputStream(mimeTypes)) {
                types.store(out, null);
            }
            return new DriveFile(new DriveId(changeSet.title));
        });
    }

    public Task<Metadata> getMetadata(final DriveResource resource) {
        return Tasks.call(() -> {
            String name = resource.getDriveId().getResourceId();
            if (!new File(root, name).isFile()) {
                throw new IOException("No such file on Drive: " + name);
            }
            return new Metadata(resource.getDriveId(), name, loadMimeTypes().getProperty(name));
        });
    }

    public Task<DriveContents> openFile(final DriveFile file, int mode) {
        // The mode is ignored and the file is always opened for reading, while the Drive API's
        // mode decides whether its contents can be read or written.
        return Tasks.call(() -> new DriveContents(new FileInputStream(new File(root, file.getDriveId().getResourceId()))));
    }

    public Task<Void> discardContents(final DriveContents contents) {
        return Tasks.call(() -> {
            if (contents.getInputStream() != null) {
                contents.getInputStream().close();
            }
            return null;
        });
    }

    private Properties loadMimeTypes() throws IOException {
        Properties types = new Properties();
        if (mimeTypes.isFile()) {
            try (InputStream in = new FileInputStream(mimeTypes)) {
                types.load(in);
            }
        }
        return types;
    }
}
