/*
 * Wraps an entity from MultipartEntityBuilder that is built on first use and dropped after each
 * addPart, and passes every HttpEntity call to it. writeTo wraps the output stream so each write
 * reports the running byte count to the listener. All parts must be added before sending, since a
 * later addPart yields a new entity.
 */
package com.ralnotor.troposphere.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http_android.Header;
import org.apache.http_android.HttpEntity;
import org.apache.http_android.entity.mime.MultipartEntityBuilder;
import org.apache.http_android.entity.mime.content.ContentBody;

/**
 * A multipart entity that reports the bytes written so far while it is sent.
 */
public class ProgressMultiPartEntity implements HttpEntity {

    public interface ProgressListener {
        /**
         * total is the running count of bytes written since this writeTo began, not the size of
         * the last write.
         */
        void transferred(long total);
    }

    private final ProgressListener listener;
    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private HttpEntity entity;

    public ProgressMultiPartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    public void addPart(String name, ContentBody body) {
        builder.addPart(name, body);
        // Drops the built entity, so the next use includes the new part.
        entity = null;
    }

    private HttpEntity entity() {
        if (entity == null) {
            entity = builder.build();
        }
        return entity;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        entity().writeTo(new FilterOutputStream(outstream) {
            // A new counter for each writeTo call, so a repeated send counts again from zero.
            private long total;

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                // Single-byte writes add one each: the third one reports 3.
                listener.transferred(++total);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Counted after the write returns, so the listener sees only bytes the stream
                // accepted, on the writing thread.
                out.write(b, off, len);
                total += len;
                listener.transferred(total);
            }
        });
    }

    @Override
    public boolean isRepeatable() {
        return entity().isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return entity().isChunked();
    }

    @Override
    public long getContentLength() {
        return entity().getContentLength();
    }

    @Override
    public Header getContentType() {
        return entity().getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return entity().getContentEncoding();
    }

    @Override
    public InputStream getContent() throws IOException {
        return entity().getContent();
    }

    @Override
    public boolean isStreaming() {
        return entity().isStreaming();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void consumeContent() throws IOException {
        entity().consumeContent();
    }
}
