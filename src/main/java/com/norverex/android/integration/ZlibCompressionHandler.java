/*
 * Inflates a packet body in place when its "os" header gives the uncompressed size. A value of -1
 * means the body is left as it is, and values below -1 are logged and also left alone. Otherwise
 * the body is inflated in 4096-byte chunks up to that size, and then replaced with whatever was
 * produced, with a size mismatch or an error only logged.
 */
package com.norverex.android.integration;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.interfaces.CompressionHandler;
import com.norverex.core.integration.jswitch.packet.Packet;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * Compatible with the <code>zlib</code> compression method used in {@link java.util.zip.Deflater} and {@link Inflater}
 */
public class ZlibCompressionHandler implements CompressionHandler
{
    private static final String TAG = ZlibCompressionHandler.class.getSimpleName();

    @Override
    public void decompress( Packet aPacket )
    {
        // An "os" of 0 skips the loop and leaves the body as an empty array.
        final int serverGivenSize = aPacket.getHeaderInt( "os" );
        if( serverGivenSize < -1 )
        {
            Log.e( TAG, "Invalid original size given by server: " + serverGivenSize );
        }
        else if( serverGivenSize != -1 )
        {
            final byte[] compressedData = aPacket.getBody().toByteArray();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] chunk = new byte[ 4096 ];
            int actualSize = 0;

            Log.d( TAG, "Decompressing packet @ " + compressedData.length + " with original size of " + serverGivenSize );
            Inflater deflater = new Inflater();

            deflater.setInput(compressedData, 0, compressedData.length);

            try
            {
                // Example: with os 10000, inflate asks for 4096, 4096, then min(4096, 1808) = 1808
                // bytes, ending at exactly 10000.
                while( actualSize < serverGivenSize && !deflater.finished() )
                {
                    int count = deflater.inflate( chunk, 0, Math.min( chunk.length, serverGivenSize - actualSize ) );
                    // inflate returns 0 when it needs more input or a dictionary, so breaking
                    // stops a loop that would make no progress.
                    if( count == 0 )
                    {
                        break;
                    }
                    output.write( chunk, 0, count );
                    actualSize += count;
                }

                // A mismatch is only logged; the partial output still becomes the body.
                if( actualSize != serverGivenSize )
                {
                    Log.e( TAG, "Server gave us size: " + serverGivenSize + " our size was " + actualSize + "." );
                }
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Failed to decompress packet.", e );
            }

            // Releases the Inflater's native resources; the catch does not rethrow, so this also
            // runs after a failure.
            deflater.end();

            aPacket.setBody( output.toByteArray() );
        }
    }
}
