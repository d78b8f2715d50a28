/*
 * Reads a stream that starts with a two-byte signature, high byte first, followed by
 * zlib-compressed data that is inflated as it is read. The constructor reads and checks the
 * signature straight from the raw stream before any inflation, so a wrong or short header makes
 * construction fail with an IOException. close() closes the streams, while end() releases the
 * Inflater kept for that purpose.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.tx.ProtocolDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformZlibByteDecoder extends InflaterInputStream implements ProtocolDecoder
{
    private Log log = LogFactory.getLog(PlatformZlibByteDecoder.class);

    /**
     * Must equal the value the encoder writes.
     */
    private static final int ZLIB_SIGNATURE = 0xFFAD;

    private Inflater inflater;

    public PlatformZlibByteDecoder(InputStream in) throws IOException
    {
        this(in, createInflater());
    }

    private PlatformZlibByteDecoder(InputStream in, Inflater inf) throws IOException
    {
        super(in, inf);
        this.inflater = inf;

        // Runs after super(...) has set the inherited in field, so these two bytes never reach the
        // inflater.
        readSignature();
    }

    public void close() throws IOException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Closing: " + this);
        }

        super.close();
    }

    /**
     * Only releases the Inflater and does not close the stream; once ended, the Inflater cannot
     * inflate any more data.
     */
    public void end() throws PlatformException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Ending: " + this);
        }

        inflater.end();
    }

    private void readSignature() throws IOException
    {
        int signature = readShort(in);
        if(!isValidSignature(signature))
        {
            String sigAsString = "0x" + Integer.toHexString(signature);
            throw new IOException("Invalid ZLIB data format: signature=" + sigAsString);
        }
    }

    private boolean isValidSignature(int signature)
    {
        return (signature == ZLIB_SIGNATURE);
    }

    private int readShort(InputStream in) throws IOException
    {
        int a = in.read();
        int b = in.read();
        // Each read gives 0..255 or -1, so the OR is negative only if either byte hit end of
        // stream; bytes 0xFF and 0xAD give (0xFF << 8) + 0xAD = 0xFFAD.
        if((a | b) < 0)
        {
            throw new EOFException("Reading short failed");
        }

        return (a << 8) + (b << 0);
    }

    private static Inflater createInflater()
    {
        return new Inflater();
    }
}
