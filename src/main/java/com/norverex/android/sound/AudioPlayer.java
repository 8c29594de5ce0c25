package com.norverex.android.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norverex.core.Log;

/**
 * Plays one clip from memory on its own thread. Format 1 is the raw 16-bit mono PCM at 8 kHz that
 * AudioRecorder records. The listener hears of the end of the clip, but not of a stop().
 */
public class AudioPlayer
{
    private static final String TAG = AudioPlayer.class.getSimpleName();

    public interface AudioPlayerListener
    {
        /**
         * Called on the playing thread once the whole clip has played.
         */
        void onFinishedPlaying() throws Exception;
    }

    private final int mFormat;
    private AudioPlayerListener mListener = null;
    private volatile boolean mStopped = false;
    private AudioTrack mTrack = null;

    public AudioPlayer( int format )
    {
        if ( format != 1 )
        {
            throw new IllegalArgumentException( "Unsupported audio format " + format );
        }
        mFormat = format;
    }

    public void setListener( AudioPlayerListener listener )
    {
        mListener = listener;
    }

    /**
     * Starts playing and returns at once.
     *
     * @throws IllegalArgumentException for an empty clip
     * @throws IllegalStateException if this player has already been used
     * @throws ExceptionInInitializerError when no audio track can be opened
     */
    public void play( final byte [] data ) throws IllegalStateException, IllegalArgumentException, ExceptionInInitializerError
    {
        if ( data == null || data.length < 2 )
        {
            throw new IllegalArgumentException( "No audio data" );
        }
        if ( mTrack != null || mStopped )
        {
            throw new IllegalStateException( "Player already used" );
        }
        final int minSize = AudioTrack.getMinBufferSize( AudioRecorder.SAMPLE_RATE_HZ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
        if ( minSize <= 0 )
        {
            throw new ExceptionInInitializerError( "No playback buffer size for format " + mFormat );
        }
        final AudioTrack track = new AudioTrack( AudioManager.STREAM_MUSIC, AudioRecorder.SAMPLE_RATE_HZ, AudioFormat.CHANNEL_OUT_MONO,
                                                 AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM );
        if ( track.getState() != AudioTrack.STATE_INITIALIZED )
        {
            track.release();
            throw new ExceptionInInitializerError( "Audio track could not be initialised" );
        }
        track.play();
        mTrack = track;

        new Thread( "AudioPlayer" )
        {
            @Override
            public void run()
            {
                // Whole 16-bit samples only.
                final int length = data.length & ~1;
                final int frames = length / 2;
                final long start = System.nanoTime();
                int offset = 0;
                while ( !mStopped && offset < length )
                {
                    final int written = track.write( data, offset, Math.min( minSize, length - offset ) );
                    if ( written < 0 )
                    {
                        Log.e( TAG, "write failed: " + written );
                        break;
                    }
                    offset += written;
                }
                // The last buffer still has to drain: wait until the head has played every frame,
                // or for as long as the clip lasts.
                final long duration = frames * 1000L / AudioRecorder.SAMPLE_RATE_HZ;
                while ( !mStopped && track.getPlaybackHeadPosition() < frames
                        && ( System.nanoTime() - start ) / 1000000L < duration )
                {
                    try
                    {
                        Thread.sleep( 20 );
                    }
                    catch ( InterruptedException e )
                    {
                        break;
                    }
                }
                release( track );

                final AudioPlayerListener listener = mListener;
                if ( !mStopped && listener != null )
                {
                    try
                    {
                        listener.onFinishedPlaying();
                    }
                    catch ( Exception e )
                    {
                        Log.e( TAG, "onFinishedPlaying", e );
                    }
                }
            }
        }.start();
    }

    /**
     * Cuts the clip short. The listener is not called.
     */
    public void stop()
    {
        mStopped = true;
        final AudioTrack track = mTrack;
        if ( track != null )
        {
            try
            {
                track.pause();
                track.flush();
            }
            catch ( IllegalStateException e )
            {
                Log.w( TAG, "stop: " + e );
            }
        }
    }

    private static void release( AudioTrack track )
    {
        try
        {
            track.stop();
        }
        catch ( IllegalStateException e )
        {
            Log.w( TAG, "release: " + e );
        }
        track.release();
    }
}
