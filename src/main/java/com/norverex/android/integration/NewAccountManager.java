package com.norverex.android.integration;

import android.content.Context;

import com.norverex.android.R;
import com.norverex.core.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * In-client registration over HTTP with the registration server named by the
 * default_registration_host/port/file strings. Two steps, each run on its own thread and reported
 * to the listener from that thread:
 * <ol>
 * <li>requestCapture: GET file?action=captcha gives a PNG in the body and its token in the
 * X-Captcha-Token header;</li>
 * <li>registerAccount: POST of the form fields email, password, token, captcha gives 200
 * "OK &lt;subscriberId&gt;", or a refusal (403 wrong captcha, 409 account exists, 400 bad request)
 * whose body getLastServerMessage returns.</li>
 * </ol>
 * One instance lives between createInstance and destroyInstance, so a registration screen that is
 * paused and resumed finds the captcha it already fetched.
 */
public class NewAccountManager
{
    private static final String TAG = "NewAccountManager";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The step the manager is at. A finished step stays current until the next one starts, so
     * STAGE_FETCHING_CAPTURE also means a captcha is held.
     */
    public enum Stage
    {
        STAGE_NOT_STARTED,
        STAGE_FETCHING_CAPTURE,
        STAGE_REGISTERING
    }

    public enum Error
    {
        ERROR_NONE,
        /** cancel() was called while the step ran. */
        ERROR_CANCELED,
        /** Another step is still running. */
        ERROR_IN_PROGRESS,
        /** The server could not be reached or the connection failed. */
        ERROR_NETWORK,
        /** The server answered but refused; getLastServerMessage holds its answer. */
        ERROR_REFUSED
    }

    public interface Listener
    {
        /**
         * The result of a step. May be called on any thread.
         */
        void onNewAccountResult( Stage aStage, Error aError );
    }

    private static NewAccountManager sInstance;

    private Listener mListener;
    private Stage mStage = Stage.STAGE_NOT_STARTED;
    private byte[] mImageData;
    private String mCaptchaToken;
    private String mLastServerMessage = "";
    private boolean mRunning;
    /**
     * Raised by cancel and close, so the result of a step started before is dropped.
     */
    private int mGeneration;
    private HttpURLConnection mConnection;

    public static synchronized NewAccountManager createInstance()
    {
        if ( sInstance == null )
        {
            sInstance = new NewAccountManager();
        }
        return sInstance;
    }

    public static synchronized NewAccountManager getInstance()
    {
        return sInstance;
    }

    public static synchronized void destroyInstance()
    {
        if ( sInstance != null )
        {
            sInstance.close();
            sInstance = null;
        }
    }

    private NewAccountManager()
    {
    }

    public synchronized void setListener( Listener aListener )
    {
        mListener = aListener;
    }

    public synchronized Stage getCurrentStage()
    {
        return mStage;
    }

    /**
     * The PNG of the captcha last fetched, or null.
     */
    public synchronized byte[] getImageData()
    {
        return mImageData;
    }

    /**
     * The server's answer to the last refused step, or the connection error.
     */
    public synchronized String getLastServerMessage()
    {
        return mLastServerMessage;
    }

    /**
     * Fetches a new captcha. The result comes as STAGE_FETCHING_CAPTURE; on ERROR_NONE
     * getImageData holds the picture.
     */
    public void requestCapture( final Context aContext )
    {
        final int generation;
        synchronized ( this )
        {
            if ( mRunning )
            {
                Log.w( TAG, "requestCapture: a step is already running" );
                return;
            }
            mRunning = true;
            mStage = Stage.STAGE_FETCHING_CAPTURE;
            mImageData = null;
            mCaptchaToken = null;
            generation = mGeneration;
        }
        final String url = getUrl( aContext ) + "?action=captcha";
        new Thread( "NewAccountManager.captcha" )
        {
            @Override
            public void run()
            {
                Error error;
                byte[] image = null;
                String token = null;
                String message = "";
                try
                {
                    final HttpURLConnection connection = open( url, generation );
                    final int status = connection.getResponseCode();
                    final byte[] body = readBody( connection );
                    if ( status == HttpURLConnection.HTTP_OK )
                    {
                        image = body;
                        token = connection.getHeaderField( "X-Captcha-Token" );
                        error = Error.ERROR_NONE;
                    }
                    else
                    {
                        message = new String( body, "UTF-8" );
                        error = Error.ERROR_REFUSED;
                    }
                }
                catch ( IOException e )
                {
                    Log.e( TAG, "requestCapture", e );
                    message = e.toString();
                    error = Error.ERROR_NETWORK;
                }
                Listener listener;
                synchronized ( NewAccountManager.this )
                {
                    if ( generation != mGeneration )
                    {
                        return;
                    }
                    mRunning = false;
                    mConnection = null;
                    mImageData = image;
                    mCaptchaToken = token;
                    mLastServerMessage = message;
                    listener = mListener;
                }
                if ( listener != null )
                {
                    listener.onNewAccountResult( Stage.STAGE_FETCHING_CAPTURE, error );
                }
            }
        }.start();
    }

    /**
     * Sends the registration with the captcha text the user typed. The result comes as
     * STAGE_REGISTERING; ERROR_NONE means the account exists now.
     *
     * @return ERROR_NONE if the request was started, ERROR_IN_PROGRESS while another step runs
     */
    public Error registerAccount( final String aEmail, final String aPassword, final String aCaptcha, final Context aContext )
    {
        final int generation;
        final String token;
        synchronized ( this )
        {
            if ( mRunning )
            {
                return Error.ERROR_IN_PROGRESS;
            }
            mRunning = true;
            mStage = Stage.STAGE_REGISTERING;
            generation = mGeneration;
            token = mCaptchaToken;
        }
        final String url = getUrl( aContext );
        new Thread( "NewAccountManager.register" )
        {
            @Override
            public void run()
            {
                Error error;
                String message;
                try
                {
                    final String form = "email=" + encode( aEmail ) + "&password=" + encode( aPassword )
                                        + "&token=" + encode( token ) + "&captcha=" + encode( aCaptcha );
                    final byte[] formBytes = form.getBytes( "UTF-8" );
                    final HttpURLConnection connection = open( url, generation );
                    connection.setRequestMethod( "POST" );
                    connection.setDoOutput( true );
                    connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                    connection.setFixedLengthStreamingMode( formBytes.length );
                    final OutputStream out = connection.getOutputStream();
                    try
                    {
                        out.write( formBytes );
                    }
                    finally
                    {
                        out.close();
                    }
                    final int status = connection.getResponseCode();
                    message = new String( readBody( connection ), "UTF-8" ).trim();
                    error = ( status == HttpURLConnection.HTTP_OK && message.startsWith( "OK" ) ) ? Error.ERROR_NONE : Error.ERROR_REFUSED;
                }
                catch ( IOException e )
                {
                    Log.e( TAG, "registerAccount", e );
                    message = e.toString();
                    error = Error.ERROR_NETWORK;
                }
                Listener listener;
                synchronized ( NewAccountManager.this )
                {
                    if ( generation != mGeneration )
                    {
                        return;
                    }
                    mRunning = false;
                    mConnection = null;
                    mLastServerMessage = message;
                    listener = mListener;
                }
                if ( listener != null )
                {
                    listener.onNewAccountResult( Stage.STAGE_REGISTERING, error );
                }
            }
        }.start();
        return Error.ERROR_NONE;
    }

    /**
     * Abandons the running step and reports it as ERROR_CANCELED. A captcha already held is
     * kept; a cancelled fetch leaves the manager not started.
     */
    public void cancel()
    {
        final Stage stage;
        final Listener listener;
        synchronized ( this )
        {
            if ( !mRunning )
            {
                return;
            }
            stage = mStage;
            abort();
            mStage = ( mImageData != null ) ? Stage.STAGE_FETCHING_CAPTURE : Stage.STAGE_NOT_STARTED;
            listener = mListener;
        }
        if ( listener != null )
        {
            listener.onNewAccountResult( stage, Error.ERROR_CANCELED );
        }
    }

    /**
     * Abandons any running step without a report and forgets the captcha, so the next
     * requestCapture starts over.
     */
    public synchronized void close()
    {
        abort();
        mStage = Stage.STAGE_NOT_STARTED;
        mImageData = null;
        mCaptchaToken = null;
    }

    private void abort()
    {
        mGeneration++;
        mRunning = false;
        final HttpURLConnection connection = mConnection;
        mConnection = null;
        if ( connection != null )
        {
            // Makes the blocked worker fail; its result is dropped by the generation check.
            connection.disconnect();
        }
    }

    private HttpURLConnection open( final String aUrl, final int aGeneration ) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL( aUrl ).openConnection();
        connection.setConnectTimeout( CONNECT_TIMEOUT_MS );
        connection.setReadTimeout( READ_TIMEOUT_MS );
        connection.setUseCaches( false );
        synchronized ( this )
        {
            if ( aGeneration != mGeneration )
            {
                throw new IOException( "cancelled" );
            }
            mConnection = connection;
        }
        return connection;
    }

    private static byte[] readBody( final HttpURLConnection aConnection ) throws IOException
    {
        InputStream in;
        try
        {
            in = aConnection.getInputStream();
        }
        catch ( IOException e )
        {
            // Error statuses carry their body on the error stream.
            in = aConnection.getErrorStream();
            if ( in == null )
            {
                throw e;
            }
        }
        try
        {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ( ( read = in.read( buffer ) ) != -1 )
            {
                body.write( buffer, 0, read );
            }
            return body.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static String encode( final String aValue ) throws IOException
    {
        return URLEncoder.encode( aValue != null ? aValue : "", "UTF-8" );
    }

    private static String getUrl( final Context aContext )
    {
        return "http://" + aContext.getString( R.string.default_registration_host ) + ":"
               + aContext.getString( R.string.default_registration_port )
               + aContext.getString( R.string.default_registration_file );
    }
}
