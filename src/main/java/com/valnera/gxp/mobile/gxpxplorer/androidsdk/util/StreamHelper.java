/*
 * Static helpers for input streams: quietly closing one, or reading one to its end into a byte
 * array or a string. Both readers copy in 1 KB chunks into an in-memory buffer, so they hold the
 * whole content in memory and leave closing the stream to the caller.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamHelper
{
    /**
     * A null stream is skipped and any exception from close is swallowed, so this can run in
     * finally blocks without masking an earlier error.
     */
    public static void close(final InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (final Exception ignored)
            {
            }
        }
    }

    public static String read(final InputStream stream) throws IOException
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        int nRead;
        final byte[] buffer = new byte[1024];

        while ((nRead = stream.read(buffer)) != -1)
        {
            os.write(buffer, 0, nRead);
        }

        // The bytes are decoded with the platform default charset.
        return new String(os.toByteArray());
    }

    public static byte[] readBytes(final InputStream stream) throws IOException
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        int nRead;
        final byte[] buffer = new byte[1024];

        while ((nRead = stream.read(buffer)) != -1)
        {
            os.write(buffer, 0, nRead);
        }

        return os.toByteArray();
    }
}
