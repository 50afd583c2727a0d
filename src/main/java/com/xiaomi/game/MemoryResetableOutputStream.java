/*
 * Resettable stream over a ByteArrayOutputStream, where reset() discards the bytes written so far
 * so the buffer can be reused.
 */
package com.xiaomi.game;

import java.io.ByteArrayOutputStream;

class MemoryResetableOutputStream extends ResetableOutputStream
{
    public MemoryResetableOutputStream(ByteArrayOutputStream out)
    {
        super(out);
    }
 
    /**
     * The cast relies on the constructor, which accepts only a ByteArrayOutputStream.
     */
    @Override
    public final void reset() {
        ((ByteArrayOutputStream)out).reset();
    }
}
