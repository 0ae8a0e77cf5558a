/*
 * Writes the pieces of a multipart/form-data body onto a DataOutputStream. Each part method first
 * writes the --boundary delimiter line if asked to, then its headers, a blank line, the content
 * and a closing CRLF. When withBoundary is false, the caller must already have written that
 * delimiter. writeCloseBoundary ends the body with --boundary--, then flushes and closes the
 * stream, so it must come last. Text goes through writeBytes, which writes the low eight bits of
 * each char.
 */
package ru.talvovan.app_288000059642.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class MultipartWriter {
    public static void writeBoundary(DataOutputStream dataOutputStream, String boundary) {
        if (dataOutputStream != null && boundary != null) {
            try {
                dataOutputStream.writeBytes(String.format("--%s\r\n", boundary));
            } catch (Throwable th) {
                // rethrowUnchecked throws th itself, so an IOException reaches the caller
                // unchanged even though this method declares none.
                throw rethrowUnchecked(th);
            }
        }
    }

    public static void writeCloseBoundary(DataOutputStream dataOutputStream, String boundary) {
        if (dataOutputStream != null && boundary != null) {
            try {
                dataOutputStream.writeBytes(String.format("--%s--", boundary));
                dataOutputStream.flush();
                // Closing the stream here means no part can be written after the close boundary.
                dataOutputStream.close();
            } catch (Throwable th) {
                throw rethrowUnchecked(th);
            }
        }
    }

    /**
     * header is written as one complete header line followed by CRLF, so it must not carry its own
     * line ending; any null among the stream, boundary, header or content type makes the call
     * write nothing.
     */
    public static void writeBinaryPart(DataOutputStream dataOutputStream, String boundary, String header, String contentType, byte[] data, boolean withBoundary) {
        try {
            if (dataOutputStream != null && boundary != null && header != null && contentType != null) {
                if (withBoundary) {
                    dataOutputStream.writeBytes(String.format("--%s\r\n", boundary));
                }
                dataOutputStream.writeBytes(String.format("%s\r\n", header));
                dataOutputStream.writeBytes(String.format("Content-Type: %s\r\n\r\n", contentType));
                // data must be non-null; a failure here is rethrown unchanged by the catch below.
                dataOutputStream.write(data);
                dataOutputStream.writeBytes("\r\n");
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public static void writeFormField(DataOutputStream dataOutputStream, String boundary, String name, String value, boolean withBoundary) throws IOException {
        // Any null argument makes the call write nothing, so that field is skipped without notice.
        if (dataOutputStream != null && boundary != null && name != null && value != null) {
            if (withBoundary) {
                dataOutputStream.writeBytes(String.format("--%s\r\n", boundary));
            }
            dataOutputStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", name));
            // The value is written as-is through writeBytes, one byte per char.
            dataOutputStream.writeBytes(String.format("%s", value));
            dataOutputStream.writeBytes("\r\n");
        }
    }

    public static void writeByteField(DataOutputStream dataOutputStream, String boundary, String name, byte[] data, boolean withBoundary) throws IOException {
        if (dataOutputStream != null && boundary != null && name != null) {
            if (withBoundary) {
                dataOutputStream.writeBytes(String.format("--%s\r\n", boundary));
            }
            dataOutputStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", name));
            // data must be non-null, since its length is read.
            dataOutputStream.write(data, 0, data.length);
            dataOutputStream.writeBytes("\r\n");
        }
    }

    public static void writeStreamPart(DataOutputStream dataOutputStream, String boundary, String header, String contentType, InputStream inputStream, boolean withBoundary) throws IOException {
        if (dataOutputStream != null && boundary != null && header != null && contentType != null) {
            if (withBoundary) {
                dataOutputStream.writeBytes(String.format("--%s\r\n", boundary));
            }
            dataOutputStream.writeBytes(String.format("%s\r\n", header));
            dataOutputStream.writeBytes(String.format("Content-Type: %s\r\n\r\n", contentType));
            StringUtils.copyStream(inputStream, dataOutputStream);
            dataOutputStream.writeBytes("\r\n");
        }
    }

    /**
     * A file part whose Content-Type follows the file name of path, or
     * application/octet-stream when the name tells none.
     */
    public static void writeFile(DataOutputStream dataOutputStream, String boundary, String header, String path, InputStream inputStream, boolean withBoundary) throws IOException {
        // For example, photo.jpg gives image/jpeg; a null path or an unknown extension falls back
        // to application/octet-stream.
        String contentType = path != null ? URLConnection.guessContentTypeFromName(path) : null;
        writeStreamPart(dataOutputStream, boundary, header, contentType != null ? contentType : "application/octet-stream", inputStream, withBoundary);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // The cast to T is unchecked, so the original throwable is thrown unchanged; the declared
        // RuntimeException result is never produced and only lets callers write throw
        // rethrowUnchecked(th).
        throw (T) th;
    }
}
