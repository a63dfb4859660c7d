/*
 * Wraps an output stream and keeps a running total in bytesWritten of the bytes passed through it.
 */
package com.dorrato.dgncamera.home;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends FilterOutputStream {
    public long bytesWritten;

    public CountingOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public final void write(int i) throws IOException {
        this.out.write(i);
        this.bytesWritten++;
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) throws IOException {
        // The whole slice is forwarded in one call, unlike FilterOutputStream's default, which
        // writes byte by byte. The count is added only after the write returns, so a write that
        // throws adds nothing.
        this.out.write(buffer, offset, count);
        this.bytesWritten += count;
    }
}
