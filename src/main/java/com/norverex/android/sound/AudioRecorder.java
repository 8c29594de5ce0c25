package com.norverex.android.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.norverex.core.Log;

/**
 * Records from the microphone on its own thread and hands each chunk read to the listener as it
 * arrives. Format 1, the one voice clips use, is raw 16-bit mono PCM at 8 kHz; AudioPlayer plays
 * the same format, so a clip recorded here plays back there byte for byte.
 */
public class AudioRecorder
{
    private static final String TAG = AudioRecorder.class.getSimpleName();

    static final int SAMPLE_RATE_HZ = 8000;

    public interface AudioRecorderListener
    {
        /**
         * Called on the recording thread with the first size bytes of data filled. An exception
         * ends the recording.
         */
        void onDataAvailable( byte [] data, int size ) throws Exception;
    }

    private final int mFormat;
    private AudioRecorderListener mListener = null;
    private volatile boolean mRecording = false;
    private Thread mThread = null;

    public AudioRecorder( int format )
    {
        if ( format != 1 )
        {
            throw new IllegalArgumentException( "Unsupported audio format " + format );
        }
        mFormat = format;
    }

    public void setListener( AudioRecorderListener listener )
    {
        mListener = listener;
    }

    /**
     * @throws ExceptionInInitializerError when the microphone cannot be opened, e.g. without the
     *         RECORD_AUDIO permission or while another app records.
     */
    public void start() throws ExceptionInInitializerError
    {
        final int minSize = AudioRecord.getMinBufferSize( SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
        if ( minSize <= 0 )
        {
            throw new ExceptionInInitializerError( "No recording buffer size for format " + mFormat );
        }
        // Room for one second, so the thread has slack if the listener is slow.
        final int bufferSize = Math.max( minSize, SAMPLE_RATE_HZ * 2 );
        final AudioRecord record;
        try
        {
            record = new AudioRecord( MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT, bufferSize );
        }
        catch ( IllegalArgumentException e )
        {
            throw new ExceptionInInitializerError( e );
        }
        if ( record.getState() != AudioRecord.STATE_INITIALIZED )
        {
            record.release();
            throw new ExceptionInInitializerError( "Audio recorder could not be initialised" );
        }
        try
        {
            record.startRecording();
        }
        catch ( IllegalStateException e )
        {
            record.release();
            throw new ExceptionInInitializerError( e );
        }

        mRecording = true;
        mThread = new Thread( "AudioRecorder" )
        {
            @Override
            public void run()
            {
                android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
                // 100 ms a chunk.
                final byte [] chunk = new byte[ SAMPLE_RATE_HZ / 5 ];
                final long start = System.nanoTime();
                long total = 0;
                try
                {
                    while ( mRecording )
                    {
                        // A clip never holds more than the time recorded: an input that returns
                        // at once (an emulated one) is held to the sample rate.
                        final long ahead = total * 1000L / ( SAMPLE_RATE_HZ * 2 ) - ( System.nanoTime() - start ) / 1000000L;
                        if ( ahead > 0 )
                        {
                            Thread.sleep( ahead );
                            continue;
                        }
                        final int read = record.read( chunk, 0, chunk.length );
                        total += Math.max( read, 0 );
                        if ( read < 0 )
                        {
                            Log.e( TAG, "read failed: " + read );
                            break;
                        }
                        final AudioRecorderListener listener = mListener;
                        if ( read > 0 && listener != null )
                        {
                            listener.onDataAvailable( chunk, read );
                        }
                    }
                }
                catch ( Exception e )
                {
                    Log.e( TAG, "recording stopped", e );
                }
                catch ( OutOfMemoryError e )
                {
                    Log.e( TAG, "recording stopped", e );
                }
                finally
                {
                    mRecording = false;
                    try
                    {
                        record.stop();
                    }
                    catch ( IllegalStateException e )
                    {
                        Log.w( TAG, "stop: " + e );
                    }
                    record.release();
                }
            }
        };
        mThread.start();
    }

    /**
     * Returns once the recording thread has delivered its last chunk, so the listener has seen
     * all the data when this returns.
     */
    public void stop()
    {
        mRecording = false;
        final Thread thread = mThread;
        mThread = null;
        if ( thread != null && thread != Thread.currentThread() )
        {
            try
            {
                thread.join();
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
