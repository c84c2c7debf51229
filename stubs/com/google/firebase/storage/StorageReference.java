// Stand-in (stubs/): a stored object's path in the Cloud Storage replacement (see FirebaseStorage).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder();
        for (String s : (path + "/" + pathString).split("/")) if (!s.isEmpty()) sb.append(sb.length() > 0 ? "/" : "").append(s);
        return new StorageReference(storage, sb.toString());
    }

    /** Copies the file now; the task is complete when returned and its listeners run on the main looper. */
    public UploadTask putFile(Uri uri) {
        File target = new File(storage.dir, path);
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            if (path.isEmpty() || !target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Cannot store at " + target);
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // The snapshot holds only the stored copy's file URI; Firebase's snapshot also reports
            // the object's metadata and byte counts, which this stub does not track.
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(target))));
        } catch (Exception e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }
}
