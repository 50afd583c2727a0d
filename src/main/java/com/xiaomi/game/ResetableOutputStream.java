/*
 * OutputStream that forwards every write, flush and close to a wrapped stream and leaves reset()
 * to subclasses, which define what clearing the written data means.
 */
package com.xiaomi.game;

import java.io.IOException;
import java.io.OutputStream;

abstract class ResetableOutputStream extends OutputStream
{
    protected OutputStream out;

    public ResetableOutputStream(OutputStream out)
    {
        // A null target is rejected at construction, so the forwarding methods never need to check
        // it.
        if(out == null) {
            throw new IllegalArgumentException("outputstream is null");
        }
        this.out = out;
    }

    public abstract void reset();

    public void close()
            throws IOException
    {
        out.close();
    }

    public void flush()
            throws IOException
    {
        out.flush();
    }

    /**
     * Each overload forwards directly, so the wrapped stream's own bulk writes are used instead of
     * OutputStream's byte-by-byte defaults.
     */
    public void write(int b)
            throws IOException
    {
        out.write(b);
    }

    public void write(byte b[])
            throws IOException
    {
        out.write(b);
    }

    public void write(byte b[], int off, int len)
            throws IOException
    {
        out.write(b, off, len);
    }


}
