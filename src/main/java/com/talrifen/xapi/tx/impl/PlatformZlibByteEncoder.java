/*
 * Writes a two-byte signature, high byte first, straight to the underlying stream, then compresses
 * everything written through it with a zlib Deflater set to BEST_SPEED. The signature goes out in
 * the constructor, so it comes before every compressed byte, in the form the decoder reads. end()
 * finishes the compression, then releases the Deflater; if finishing fails, the error is logged
 * and rethrown as PlatformException, and the Deflater is not ended.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.tx.ProtocolEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformZlibByteEncoder extends DeflaterOutputStream implements ProtocolEncoder
{
    private Log log = LogFactory.getLog(PlatformZlibByteEncoder.class);

    private static final int ZLIB_SIGNATURE = 0xFFAD;

    private Deflater deflater;

    public PlatformZlibByteEncoder(OutputStream out) throws IOException
    {
        this(out, createDeflater());
    }

    private PlatformZlibByteEncoder(OutputStream out, Deflater def) throws IOException
    {
        super(out, def);
        this.deflater = def;

        // Written to the raw stream rather than through the deflater, so it stays uncompressed.
        writeSignature(out);
    }

    public void close() throws IOException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Closing: " + this);
        }

        super.close();
    }

    public void end() throws PlatformException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Ending: " + this);
        }

        try
        {
            // Writes the remaining compressed data without closing the stream; it must run before
            // deflater.end(), because finishing still uses the Deflater.
            finish();
        }
        catch(IOException e)
        {
            String msg = "Finishing PlatformZlibByteEncoder failed";
            if(log.isErrorEnabled())
            {
                log.error(msg, e);
            }

            throw new PlatformException(msg, e);
        }

        deflater.end();
    }

    private void writeSignature(OutputStream out) throws IOException
    {
        writeShort(out, ZLIB_SIGNATURE);
    }

    private void writeShort(OutputStream out, int s) throws IOException
    {
        // Uses the byte order the decoder's readShort expects: 0xFFAD goes out as 0xFF, then 0xAD.
        out.write((s >>> 8) & 0xFF);
        out.write((s >>> 0) & 0xFF);
    }

    private static Deflater createDeflater()
    {
        return new Deflater(Deflater.BEST_SPEED);
    }
}
