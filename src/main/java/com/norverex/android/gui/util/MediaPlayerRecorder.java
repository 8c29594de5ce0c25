/*
 * Records microphone audio into an in-memory byte array and plays queued audio clips one after
 * another, through a single shared instance. On the recording side, startRecording creates a
 * Recorder, which acts as the listener of an AudioRecorder and appends each delivered chunk to a
 * buffered stream backed by a ByteArrayOutputStream; stopRecording stops it, copies out the bytes
 * and releases it. On the playback side, startPlaying appends a clip to a FIFO queue and calls
 * playAudio, which starts a new Player for the head of the queue only when nothing is playing.
 * When a Player's AudioPlayer reports it has finished, the Player stops itself, tells that clip's
 * listener, and calls playAudio again, so queued clips play in sequence. Recording state is
 * guarded by mRecorderLock; playback uses mPlayerLock, and inside it the queue's own monitor.
 */
package com.norverex.android.gui.util;

import com.norverex.android.sound.AudioPlayer;
import com.norverex.android.sound.AudioPlayer.AudioPlayerListener;
import com.norverex.android.sound.AudioRecorder;
import com.norverex.android.sound.AudioRecorder.AudioRecorderListener;
import com.norverex.core.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class MediaPlayerRecorder
{
    private static final String TAG = MediaPlayerRecorder.class.getName();
    
    /**
     * Created lazily by getInstance on first use.
     */
    private static MediaPlayerRecorder mSelf = null;
    /**
     * Non-null from a successful startRecording until stopRecording or closeRecorder; read and
     * written only while holding mRecorderLock.
     */
    private Recorder mRecorder = null;
    private Object mRecorderLock = new Object();
    private Object mPlayerLock = new Object();
    private Player mPlayer = null;
    /**
     * Clips waiting to play: startPlaying adds at the tail and playAudio polls the head, always
     * while synchronized on this list.
     */
    private LinkedList<QueuedAudioData> mPlayerQueue = new LinkedList<QueuedAudioData>();
    
    private MediaPlayerRecorder()
    {
    }
    
    public static final MediaPlayerRecorder getInstance()
    {
        // The first call creates the object; every later call returns that same object.
        if ( mSelf == null )
        {
            mSelf = new MediaPlayerRecorder();
        }
        return mSelf;
    }
    
    // RECORDING ---------------------------------------------------------------------
    
    public void startRecording() throws ExceptionInInitializerError
    {
        // Only one recording at a time: a second start logs an error and leaves the first
        // recording running.
        synchronized ( mRecorderLock )
        {
            if ( mRecorder != null )
            {
                Log.e( TAG, "startRecording() - Previous recording has not been finished." );
            }
            else
            {
                Recorder recorder = new Recorder();
                recorder.start();
                // Assigned only after start() returns, so if start throws, mRecorder stays null
                // and a later call can try again.
                mRecorder = recorder;
            }
        }
    }
    
    public byte[] stopRecording()
    {
        byte[] audioData = null;
        synchronized ( mRecorderLock )
        {
            if ( mRecorder != null )
            {
                // Must come before getRecordedStream, which returns null while the AudioRecorder
                // is still set; stop also flushes the buffered stream so the last chunks reach
                // baos.
                mRecorder.stop();
                
                ByteArrayOutputStream baos = mRecorder.getRecordedStream();
                
                if ( baos != null )
                {
                    // toByteArray returns a copy, so closing and dropping the stream in release()
                    // below leaves the returned array intact.
                    audioData = baos.toByteArray();
                }
                
                mRecorder.release();
                mRecorder = null;
            }
            else
            {
                Log.e( TAG, "stopRecording() - No recordind pending." );
            }
        }
        // Null when no recording was pending or when the buffer was dropped after running out of
        // memory.
        return audioData;
    }
    
    private void notifyFinishedPlaying()
    {
        // Called from Player.onFinishedPlaying after that player has stopped, so playAudio sees
        // nothing playing and starts the next queued clip.
        playAudio();
    }
    
    /**
     * Discards a recording without returning its data.
     */
    public void closeRecorder()
    {
        synchronized ( mRecorderLock )
        {
            if ( mRecorder != null )
            {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }
    
    // PLAYBACK -------------------------------------------------------------------
    
    public void startPlaying( byte [] speexData, AudioPlayerListener audioListener, boolean clearQueue ) throws ExceptionInInitializerError
    {
        // Null or empty data is ignored: nothing is queued and nothing is started.
        if (( speexData != null ) && ( speexData.length != 0 ))
        {
            synchronized ( mPlayerQueue )
            {
                // Clearing drops only clips still waiting; a clip already playing continues, and
                // the new clip starts after it ends.
                if ( clearQueue )
                {
                    mPlayerQueue.clear();
                }
                mPlayerQueue.add( new QueuedAudioData( speexData, audioListener ));
            }
            // Called after the queue lock is released; playAudio takes mPlayerLock first and the
            // queue monitor inside it.
            playAudio();
        }
    }
    
    /**
     * Example: while clip A plays, startPlaying adds B and C; each call logs "Already playing",
     * and when A finishes the chain starts B, then C when B finishes.
     */
    private void playAudio()
    {
        synchronized ( mPlayerLock )
        {
            // Player.isPlaying turns false as soon as its stop() runs, which onFinishedPlaying
            // does first.
            if (( mPlayer != null ) && ( mPlayer.isPlaying() ))
            {
                Log.d( TAG, "startPlayingAudio() - Already playing" );
            }
            else
            {
                QueuedAudioData qad = null;
                synchronized ( mPlayerQueue )
                {
                    qad = (QueuedAudioData) mPlayerQueue.poll();
                }
                
                if ( qad != null )
                {
                    // Each clip gets a fresh Player, because a Player that has been started
                    // refuses a second start.
                    Player player = new Player();
                    player.start( qad.getAudioData(), qad.getAudioListener() );
                    mPlayer = player;
                }
            }
        }
    }
    
    public void stopPlaying()
    {
        synchronized ( mPlayerLock )
        {
            if (( mPlayer != null ) && ( mPlayer.isPlaying() ))
            {
                mPlayer.stop();
            }
            // Cleared even when the player had already finished, so isPlaying reports false
            // afterwards.
            mPlayer = null;
        }
    }
    
    public boolean isPlaying()
    {
        synchronized ( mPlayerLock )
        {
            return (( mPlayer != null ) && ( mPlayer.isPlaying() ));
        }
    }
    
    /**
     * Pairs one clip's bytes with the listener to tell when that clip ends.
     */
    private class QueuedAudioData
    {
        private byte [] mAudioData = null;
        private AudioPlayerListener mAudioListener = null;
        
        public QueuedAudioData( byte [] audioData, AudioPlayerListener audioListener )
        {
            mAudioData = audioData;
            mAudioListener = audioListener;
        }
        
        public byte[] getAudioData()
        {
            return mAudioData;
        }
        
        public AudioPlayerListener getAudioListener()
        {
            return mAudioListener;
        }
    }
    
    /**
     * Drives one AudioPlayer for one clip and receives its finish callback.
     */
    private class Player implements AudioPlayerListener
    {
        /**
         * Non-null from a successful start until stop; its being set is all that isPlaying
         * reports.
         */
        private AudioPlayer mPlayer = null;
        private AudioPlayerListener mPlayerListener = null;
        
        public void start( byte [] audioData, AudioPlayerListener audioListener ) throws IllegalStateException, IllegalArgumentException, ExceptionInInitializerError
        {
            if ( mPlayer != null )
            {
                Log.d( TAG, "Player.start - Already playing." );
            }
            else
            {
                AudioPlayer player = new AudioPlayer( 1 );
                // The listener is set before play() so the finish callback has a target from the
                // moment playback begins.
                player.setListener( this );
                player.play( audioData ); 
                
                // Assigned only after play() returns, so if play throws, this Player stays idle.
                mPlayerListener = audioListener;
                mPlayer = player;
            }
        }
        
        public void stop()
        {
            // Have to grab local reference. If we notify the whole world
            // and they call something that loops back around to close
            // we will end up interfering with ourselves !!
            AudioPlayer player = mPlayer;
            mPlayer = null;
            
            if ( player != null )
            {
                player.stop();
            }
        }
        
        /**
         * Reflects only whether stop() has run, not any state queried from the AudioPlayer.
         */
        public boolean isPlaying()
        {
            return (mPlayer != null );
        }
        
        @Override
        public void onFinishedPlaying() throws Exception
        {
            // Stops first so isPlaying is false before the caller's listener and the next clip
            // run; the caller's exceptions are logged, not thrown, so the queue still advances.
            stop();
            if ( mPlayerListener != null )
            {
                try
                {
                    mPlayerListener.onFinishedPlaying();
                }
                catch ( Exception e )
                {
                    Log.e( TAG, "Player.onFinishedPlaying", e );
                }
            }
            notifyFinishedPlaying();
        }
    }
    
    /**
     * Collects the chunks of one AudioRecorder into mRecordedData through mBufferedRecordedData.
     */
    private class Recorder implements AudioRecorderListener
    {
        private ByteArrayOutputStream mRecordedData = null;
        /**
         * Cleared when recording stops, so chunks arriving later find null and are ignored.
         */
        private BufferedOutputStream mBufferedRecordedData = null;
        /**
         * Non-null while recording; getRecordedStream refuses to return data while it is set.
         */
        private AudioRecorder mAudioRecorder = null;
        
        public void release()
        {
            // stop() logs a warning when the recording was already stopped, which is the case when
            // called from stopRecording.
            stop();
            deleteRecordedData();
        }
        
        public void start() throws ExceptionInInitializerError
        {
            if ( mAudioRecorder != null )
            {
                Log.w( TAG, "Recorder.start() - Recording has already been started" );
            }
            else
            {
                // Create streams
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Small chunk writes collect here and reach baos on flush in deleteBuffer.
                BufferedOutputStream bis = new BufferedOutputStream( baos );
                
                AudioRecorder audioRecorder = new AudioRecorder( 1 );
                audioRecorder.setListener( this );
                audioRecorder.start();
                
                // If we crashed we wouldn't get here !!
                mAudioRecorder = audioRecorder;
                
                mRecordedData = baos;
                mBufferedRecordedData = bis;
            }
        }
        
        public void stop()
        {
            // If we notify the whole world
            // and they call something that loops back around to stop
            // we will end up interfering with ourselves !!
            AudioRecorder audioRecorder = mAudioRecorder;
            mAudioRecorder = null;
            
            if ( audioRecorder == null )
            {
                Log.w( TAG, "Recorder.stop() - No recording currently pending." );
            }
            else
            {
                audioRecorder.stop();
                // Flushing after the recorder is stopped moves whatever is buffered into
                // mRecordedData before the wrapper is dropped.
                deleteBuffer();
            }
        }
        
        private void deleteBuffer()
        {
            BufferedOutputStream bos = mBufferedRecordedData;
            if ( bos != null )
            {
                synchronized ( bos )
                {
                    // Cleared before the flush so onDataAvailable, which reads the field once per
                    // call, stops writing to this stream.
                    mBufferedRecordedData = null;
                    
                    try
                    {
                        bos.flush();
                    }
                    catch( IOException e )
                    {
                        Log.e( TAG, "Recorder.stop()", e );
                    }
                }
            }
        }
        
        private void deleteRecordedData()
        {
            ByteArrayOutputStream baos = mRecordedData;
            if ( baos != null )
            {
                synchronized ( baos )
                {
                    // Closing a ByteArrayOutputStream has no effect, so dropping this reference is
                    // what releases the bytes.
                    mRecordedData = null;
                    
                    try
                    {
                        baos.close();
                    }
                    catch ( IOException e )
                    {
                        Log.e( TAG, "Recorder.deleteRecordedData()", e );
                    }
                }
            }
        }
        
        @Override
        public void onDataAvailable( byte [] audioData, int size ) throws Exception
        {
            // Null or empty chunks are ignored, as are chunks that arrive after the buffer was dropped.
            BufferedOutputStream bos = mBufferedRecordedData;
            if (( audioData != null ) && ( size != 0) && ( bos != null ))
            {
                try
                {
                    bos.write( audioData, 0, size );
                }
                catch ( OutOfMemoryError e )
                {
                    // Both streams are dropped so getRecordedStream later returns null and
                    // stopRecording yields null; the error is then rethrown to the AudioRecorder.
                    deleteBuffer();
                    deleteRecordedData();
                    Log.e( TAG, "Recorder.onDataAvailable()", e );
                    throw e;
                }
            }
        }
        
        public ByteArrayOutputStream getRecordedStream()
        {
            ByteArrayOutputStream ret = null;
            // Returns null while recording is still active, so callers must stop first.
            AudioRecorder audioRecorder = mAudioRecorder;
            if ( audioRecorder != null )
            {
                Log.w( TAG, "We are in the process of recording." );
            }
            else
            {
                ret = mRecordedData;
            }
            return ret;
        }
    }    
}
