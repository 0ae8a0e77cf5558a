package ru.talvovan.app_288000059642.network;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

/**
 * Data prepared for sending, kept in a local file until it is attached. The files lie in the
 * temporary_chooser folder, which CameraUtils clears at app start.
 */
public class NetworkFile {
    private InputStream data;
    private File file;

    public void setData(InputStream data) {
        this.data = data;
    }

    /** Writes the data to a new local file; index tells the files of one batch apart. */
    public void store(int index) throws IOException {
        if (data == null)
            throw new IOException("no data");
        Context context = ApplicationCustom.getAppContext();
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temporary_chooser");
        directory.mkdirs();
        File target = File.createTempFile(String.format("tmp_store_%d_", index), ".bin", directory);
        FileOutputStream out = new FileOutputStream(target);
        try {
            StringUtils.copyStream(data, out);
        } finally {
            out.close();
        }
        file = target;
    }

    /** file: url of the stored data, null before store. */
    public String getLocalUrl() {
        return file == null ? null : Uri.fromFile(file).toString();
    }
}
