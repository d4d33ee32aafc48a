/*
 * Wraps the output stream given to writeTo so every chunk of the multipart body is passed on
 * unchanged while a running byte count goes to the listener after each write.
 */
package com.example.fahad.video_upload_play;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class AndroidMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public AndroidMultiPartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The count lives in this wrapper, so each writeTo call starts again from 0.
        super.writeTo(new FilterOutputStream(outstream) {
            long transferred = 0;

            // Overriding this avoids FilterOutputStream's byte-at-a-time default; the total, e.g.
            // 4096 then 8192, is reported after each chunk.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.transferred(++transferred);
            }
        });
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
