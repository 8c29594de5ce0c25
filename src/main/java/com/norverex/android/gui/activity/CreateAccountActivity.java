/*
 * Runs the account registration tab: it checks the form input, asks the shared NewAccountManager
 * to register the account, then saves the credentials and signs in through MyAccountController,
 * opening MainActivity once login succeeds. Each onResume calls CreateAccountUIController.start,
 * which builds a ViewHolder over the form widgets, registers itself as the manager's listener and
 * shows or requests the captcha. Manager results come back through onNewAccountResult and are
 * handled on the UI thread. Each onPause calls stop, which detaches both listeners and destroys
 * the manager only when the activity is finishing. Alert and wait dialogues are requested by ID
 * through showDialog and built in onCreateDialog.
 */
package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.integration.NewAccountManager;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.PasswordCrypto;
import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.controller.MyLoginListener;

/**
 * Its custom dialogues go through ChildActivityBase.showCustomDialogue, so they are dismissed when
 * the activity stops.
 */
public class CreateAccountActivity extends ChildActivityBase {

	/**
	 * Tag for debugging.
	 */
	private static final String TAG = CreateAccountActivity.class.getName();
	
	////////////////////////////////////////////////////////////////////////////
	// ENUMERATORS //

	/**
	 * General enumerators for local dialogues.
	 */
	private final static int DLG_ID_INVALID_EMAIL_OR_PASSWORD = 1;
	private final static int DLG_ID_SHORT_PASSWORD			  = 2;
	private final static int DLG_ID_PASSWORDS_DO_NOT_MATCH	  = 3;
	/**
	 * The same wait dialogue covers three waits: the captcha download, the registration request
	 * and the sign-in after registration.
	 */
	private final static int DLG_ID_PLEASE_WAIT				  = 4;
	private final static int DLG_ID_NO_CAPTION_DATA			  = 5;
	private final static int DLG_ID_SERVER_ERROR			  = 6;
	
	////////////////////////////////////////////////////////////////////////////
	// DATA //
	
	private int MIN_PASSWORD_LENGTH = 4;
	
	/**
	 * Created in the constructor, so it already exists when onResume and onPause use it.
	 */
	CreateAccountUIController mUIController;
	
	////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION //
	
	public CreateAccountActivity()
	{
		// Only the controller object is built here; its ViewHolder is created in start(), because
		// findViewById needs the layout that onCreate sets.
		mUIController = new CreateAccountUIController();
	}
	
	@Override
	protected void onCreate( final Bundle icicle ) {
		super.onCreate(icicle);
		// Must come before onResume, because the ViewHolder built in start() looks up its widgets
		// in this layout.
		setContentView(R.layout.create_account_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d( TAG, "onResume" );
		// Runs on every resume, so each resume gets a fresh ViewHolder and the manager listener is
		// attached again.
		mUIController.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if ( null != mUIController )
			mUIController.stop();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is cleared before inflating, so repeated prepares do not add the items twice.
		menu.clear();
		final MenuInflater inflater = getMenuInflater();
		if ( null == inflater ) return false;
		inflater.inflate(R.menu.menu_sign_in, menu);
		return true;
	}
	
	/**
	 * Menu selections are handled by the sign in activity.
	 */
	@Override
   	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		Log.d( TAG, "onMenuItemSelected" );
		// The shared handler acts only on the exit item and returns false for any other item.
		return SignInActivity.onMenuSelected(this, item);
 	}
	
	
	@Override
	public Dialog onCreateDialog(final int id)
	{
		// The Activity calls this only the first time an ID is shown and reuses that dialogue
		// until removeDialog; this is why onPrepareDialog refreshes the server error text.
		Dialog dialogue = null;
		switch (id)
		{
			case DLG_ID_INVALID_EMAIL_OR_PASSWORD:
			{
    			dialogue = createMessageDialogue( R.string.missing_information, getString( R.string.must_enter_user_and_password ), null );
            	break;
			}
           
           	case DLG_ID_SHORT_PASSWORD:
           	{
    			dialogue = createMessageDialogue( R.string.missing_information, getString( R.string.password_too_short ), null );
               	break;
           	}

	    	case DLG_ID_PASSWORDS_DO_NOT_MATCH:
           	{
    			dialogue = createMessageDialogue( R.string.missing_information, getString( R.string.passwords_donot_match ), null );
               	break;
           	}
           	
           	case DLG_ID_NO_CAPTION_DATA:
           	{
    			dialogue = createMessageDialogue( R.string.missing_information, getString( R.string.caption_data ), null );
               	break;
           	}
           	
           	case DLG_ID_SERVER_ERROR:
           	{
           		// Retry closes the manager and re-runs initialiseCaptcha, which starts a new
           		// download only if the stage it then reads is STAGE_NOT_STARTED.
           		DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener()
    			{
	    			public void onClick( final DialogInterface dialog, final int which )
	    			{
	    				// Retry: close the controller and request a new captcha.
	    				NewAccountManager controller = NewAccountManager.getInstance();
	    				if ( null != controller )
	    				{
							controller.close();
							mUIController.initialiseCaptcha();
						}
	    			}
        		};
        		
           		// The text is the failure prompt followed by the manager's last server message.
           		// onPrepareDialog rebuilds it for later showings.
           		String message = getString( R.string.registration_failed_prompt ) + 
           						 NewAccountManager.getInstance().getLastServerMessage();
        		dialogue = createMessageDialogue( R.string.registration_failed, message, retry );
           		break;
           	}
           
           	// Wait dialogue
           	case DLG_ID_PLEASE_WAIT:
           	{
           		// Cancel stops the manager's request and removes the wait dialogue, so the next
           		// showDialog builds a fresh one. The result that follows with ERROR_CANCELED is
           		// ignored in onNewAccountResult.
           		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
           		{
	    			public void onClick( final DialogInterface dialog, final int which )
	    			{
	    				NewAccountManager manager = NewAccountManager.getInstance();
	    				if ( null != manager )
	    					manager.cancel();
						try
						{
							removeDialog( DLG_ID_PLEASE_WAIT );
						}
						catch ( IllegalArgumentException e )
            	    	{
        	               	Log.e( TAG, "Dilaogue.onClick", e );
        	    		}
        	    	}
        		};
        		
        		// The back key cannot dismiss this dialogue, so its single button is the only way
        		// out apart from a result arriving.
        		dialogue = createProgressDialogue(	getString( R.string.register ),
        											getString( R.string.please_wait ),
        											getString( R.string.cancel ),
        											cancel );
    			break;
           	}
           
           	default:
           	{
           		 // IDs that are not listed here go to the Activity's default handling.
           		 dialogue = super.onCreateDialog( id );
           	}
		};
		return dialogue;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog( id, dialog );
		// The Activity reuses the dialogue it created first, so the message is set again each time
		// to show the newest server message.
		if ( DLG_ID_SERVER_ERROR == id )
			((AlertDialog)dialog).setMessage( getString( R.string.registration_failed_prompt ) +
											  NewAccountManager.getInstance().getLastServerMessage() );
	}
	
	//---------------------------------------------
	// DIALOGUE CREATION
	//---------------------------------------------
	
	private Dialog createMessageDialogue( final int aTitleId, final String aMessage, final DialogInterface.OnClickListener aListener )
    {
    	// Construct an error reporting dialogue.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( aTitleId );
    	// The dialogue can only be closed by its single OK button. A null listener just lets the
    	// button dismiss it.
    	builder.setCancelable( false );
		builder.setNegativeButton( R.string.ok, aListener );
    	builder.setMessage( aMessage );
    	return builder.create();
    }
	
	private ProgressDialog createProgressDialogue( final String aTitle, final String aMessage, final String aTextButton, final DialogInterface.OnClickListener aButtonListener )
	{
		final ProgressDialog dialogue = new ProgressDialog( this );
    	dialogue.setTitle( aTitle );
    	dialogue.setMessage( aMessage );
    	dialogue.setButton( aTextButton, aButtonListener );
    	// As with the message dialogues, the back key cannot close it.
    	dialogue.setCancelable( false );
    	dialogue.setIndeterminate( false );
    	
    	return dialogue;
	}

	////////////////////////////////////////////////////////////////////////////
	// CLASSES //
	
	protected class CreateAccountUIController implements NewAccountManager.Listener, MyLoginListener
	{
		private final String TAG = CreateAccountUIController.class.getName();

		////////////////////////////////////////////////////////////////////////////
		// DATA //
		
		protected ViewHolder mRegistrationViewHolder;
		
		////////////////////////////////////////////////////////////////////////////
		// CREATION //
		
		public CreateAccountUIController()
		{
			// Stays null until start(); stop() sets it back to null, and onNewAccountResult checks
			// for that.
			mRegistrationViewHolder = null;
		}
		
		////////////////////////////////////////////////////////////////////////////
		// ACTIVITY LIFECYCLE //
		
		public void start()
		{
			// Create new view holder.
			mRegistrationViewHolder = new ViewHolder();

			// Any failure here is only logged, which leaves the screen without a manager listener
			// until the next resume.
			try
			{
				NewAccountManager controller = NewAccountManager.getInstance();
				// An existing manager is reused, so registration progress survives a pause and
				// resume; a new one is created only when none exists.
				if ( null == controller )
					controller = NewAccountManager.createInstance();
				
				// The listener is set before initialiseCaptcha so the result of any download it
				// requests reaches this controller.
				controller.setListener( this );
				initialiseCaptcha();
			}
			catch( Throwable e )
			{
				Log.e( TAG, "start()", e );
			}
		}
		
		protected void initialiseCaptcha()
		{
			// Check if we need to get a caption for the user.
			NewAccountManager controller = NewAccountManager.getInstance();
			NewAccountManager.Stage state = controller.getCurrentStage();
			byte[] imageData = controller.getImageData();
			// Shows whatever image the manager already holds; null or empty data hides the captcha
			// views.
			mRegistrationViewHolder.showCaptcha( imageData );
			// A download is requested only at STAGE_NOT_STARTED, so resuming during or after a
			// download does not request it again.
			if ( NewAccountManager.Stage.STAGE_NOT_STARTED == state )
			{
				// Not started, request caption download.
				controller.requestCapture( CreateAccountActivity.this.getApplicationContext() );
				showDialog( DLG_ID_PLEASE_WAIT );
			}
		}
		
		public void stop()
		{
			// Both listeners are detached so no callbacks reach this controller while the activity
			// is paused.
			NewAccountManager controller = NewAccountManager.getInstance();
			if ( null != controller )
				controller.setListener( null );

			MyAccountController myController = MyAccountController.getInstance();
			if ( null != myController )
				myController.removeLoginListener( this );
			
			// Close down the whole registration process.
			if ( CreateAccountActivity.this.isFinishing() )
				NewAccountManager.destroyInstance();
			
			mRegistrationViewHolder = null;
		}
		
		////////////////////////////////////////////////////////////////////////////
		// NEW ACCOUNT MANAGER //
		
		public void onNewAccountResult( final NewAccountManager.Stage aStage, final NewAccountManager.Error aError )
		{
			Log.d( TAG, "onNewAccountResult: stage " + aStage.toString() + ", error " + aError.toString() );
			// A cancel already removed the wait dialogue in its click handler, so nothing more is
			// done.
			if ( aError == NewAccountManager.Error.ERROR_CANCELED )
				return;

			final Runnable run = new Runnable()
			{
				public void run()
				{
					try
					{
						// The wait dialogue is removed before any result is shown. An
						// IllegalArgumentException here is only logged, so the result is still
						// reported.
						CreateAccountActivity.this.removeDialog( DLG_ID_PLEASE_WAIT );
		    		}
		    		catch ( IllegalArgumentException e )
					{
		            	Log.e( TAG, "onNewAccountResult: failed to dismiss wait dialogue.", e );
					}
					
					// Any error other than ERROR_NONE shows the server error dialogue, whatever
					// the stage.
					if ( NewAccountManager.Error.ERROR_NONE != aError )
					{
						// Report the server error.
						CreateAccountActivity.this.showDialog( DLG_ID_SERVER_ERROR );
					}
					else
					{
						NewAccountManager controller = NewAccountManager.getInstance();

						// A null holder means stop() ran before the result arrived, so the widgets
						// are not touched.
						if ( null == mRegistrationViewHolder )
						{
							// The holder has been dismissed before the result was
							// received - can't display dialogue.
						}
						else if ( aStage == NewAccountManager.Stage.STAGE_FETCHING_CAPTURE )
						{
							// Capture was obtained, display the image.
							byte[] imageData = controller.getImageData();
							mRegistrationViewHolder.showCaptcha( imageData );
						}
						else if ( aStage == NewAccountManager.Stage.STAGE_REGISTERING )
						{
							// The account was created successfully - now sign in!
							NorverexSettings settings = NorverexApplication.getInstance(CreateAccountActivity.this).getSettings();
							// The trimmed email becomes the saved username.
							settings.setString( "username", mRegistrationViewHolder.getUsername() );
							// The password is encrypted only if the trimmed text is not empty,
							// otherwise null is stored. For example, "  " trims to "", so
							// encPassword stays null.
							String encPassword = null;
							{
								// Check if there is any clear text to be encrypted.
								if ( !TextUtils.isEmpty( mRegistrationViewHolder.getPassword() ) )
								{
									// Remove white space.
									final String cleartext = mRegistrationViewHolder.getPassword().trim();
									if ( !TextUtils.isEmpty( cleartext ) )
										encPassword = PasswordCrypto.encrypt(cleartext);
								}
							}
							settings.setString( "password", encPassword );
							settings.setBoolean( "save_password", true );
							// Sign-in uses the clear text from the form fields, not the stored
							// encrypted value.
							signIn();
						}
					}
    			}
			};
			
			// runOnUiThread makes the dialogue and view changes run on the UI thread whichever
			// thread delivered the result.
			CreateAccountActivity.this.runOnUiThread( run );
		}
		
		private void signIn()
		{
			MyAccountController controller = MyAccountController.getInstance();
			if ( null != controller )
			{
				// The login listener is added before signIn so its callbacks are not missed;
				// stop() removes it.
				controller.addLoginListener(this);
				controller.signIn( mRegistrationViewHolder.getUsername(), mRegistrationViewHolder.getPassword(), OnlineConstants.STATUS_ONLINE);
				CreateAccountActivity.this.showDialog( DLG_ID_PLEASE_WAIT );
			}
		}
		
		////////////////////////////////////////////////////////////////////////////
		// MY ACCOUNT CONTROLLER //
		
		public void connectionLost() {}

		public void ghosted() {}

		public void loggedOut() {}

		public void loginFailed( String reason ) {}

		public void loginSuccess()
		{
			// Opens the main screen and finishes this one. The following onPause then sees
			// isFinishing and destroys the manager.
			Intent i = new Intent( CreateAccountActivity.this, MainActivity.class );
			CreateAccountActivity.this.startActivity(i);
			CreateAccountActivity.this.finish();
		}
		
		////////////////////////////////////////////////////////////////////////////
		// VIEW HOLDER //
		
		protected class ViewHolder implements android.view.View.OnClickListener
		{
			protected EditText mEmail;
			protected EditText mPassword;
			protected EditText mPasswordConfirm;
			protected Button mCreateAccount;
			
			protected EditText mCaptionText;
			protected ImageView mCaptionImage;
			
			public ViewHolder()
			{
				// Get the reference for the ui wigets we need to control at creation.
				mEmail = (EditText)findViewById(R.id.new_account_email_address);
				mPassword = (EditText)findViewById(R.id.new_account_password_field);
				mPasswordConfirm = (EditText)findViewById(R.id.new_account_password_field_confirm);
				mCreateAccount = (Button)findViewById(R.id.create_account_button);
				mCreateAccount.setOnClickListener(this);

				mCaptionImage = (ImageView)findViewById(R.id.new_account_capture_image);
				mCaptionText = (EditText)findViewById(R.id.new_account_caption_text);
			}
			
			public String getUsername()
			{
				return mEmail.getText().toString().trim();
			}
			
			public String getPassword()
			{
				return mPassword.getText().toString().trim();
			}
			
			public void onClick(View arg0) {
				try {
					String email = mEmail.getText().toString().trim();
					
					// The email must be non-empty after trimming and contain "@". For example,
					// "bob" fails and "a@" passes.
					if ((email == null) || (email.length()==0) || (!email.contains("@"))) {
						CreateAccountActivity.this.showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
					} else {
		                
						String password = mPassword.getText().toString().trim();
		                // Checks run in order: empty password, then length, then confirmation. For
		                // example, "abc" has length 3, which is under 4, so the short-password
		                // dialogue appears.
		                if ((password == null) || (password.length()==0)) {
		                	CreateAccountActivity.this.showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
		                } else if (password.length() < MIN_PASSWORD_LENGTH) {
							CreateAccountActivity.this.showDialog(DLG_ID_SHORT_PASSWORD);
						} else {
							String confirm = mPasswordConfirm.getText().toString().trim();
							if (!password.equals(confirm)) {
								CreateAccountActivity.this.showDialog(DLG_ID_PASSWORDS_DO_NOT_MATCH);
							} else {
								String userCaption = mCaptionText.getText().toString().trim();
								// Captcha text is required only while the captcha image is
								// visible; with no captcha shown, an empty string is passed on.
								if ( ( View.VISIBLE == mCaptionImage.getVisibility() ) && ( 0 == userCaption.length() ) )
								{
									CreateAccountActivity.this.showDialog( DLG_ID_NO_CAPTION_DATA );
								}
								else
								{
									// Request account registration.
									final NewAccountManager.Error error = NewAccountManager.getInstance().registerAccount( email, password, userCaption, getApplicationContext() );
									// A non-NONE return means the request failed at once. The
									// error is shown as a custom dialogue so onStop dismisses it;
									// otherwise the result comes later through onNewAccountResult.
									if ( NewAccountManager.Error.ERROR_NONE != error )
									{
										// Inform the user.
							        	Dialog dialog = createMessageDialogue(	R.string.error,
							        											getString( R.string.registration_failed_prompt ) + getString( R.string.registration_failed),
							        											null );

										showCustomDialogue( dialog );
									}
									else
									{
										// Account creation in progress - lets make the user wait.
										CreateAccountActivity.this.showDialog( DLG_ID_PLEASE_WAIT );
									}
								}
							}
						}
					}
				} catch ( NullPointerException e ) {
	               	Log.e( TAG, "ViewHolder.onClick", e );
					// Any NullPointerException during validation or the request is logged and
					// shown as the invalid input dialogue.
					CreateAccountActivity.this.showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
				}
			}

			/**
			 * Updates the image view with the given image data. If image data is null or empty then hide the image view.
			 */
			public void showCaptcha( final byte[] aImageData )
			{
				// Clearing the bitmap and hiding both views also stops onClick from requiring
				// captcha text.
				if ( ( null == aImageData ) || ( 0 == aImageData.length ) )
				{
					// Hide the capture.
					if ( View.VISIBLE == mCaptionImage.getVisibility() )
					{
						mCaptionImage.setVisibility(View.GONE);
						mCaptionImage.setImageBitmap(null);
					}
					if ( View.VISIBLE == mCaptionText.getVisibility() )
						mCaptionText.setVisibility(View.GONE);
				}
				else
				{
					// Obtain and show the new image.
					final Bitmap imageBmp = BitmapFactory.decodeByteArray( aImageData, 0, aImageData.length );
					// If decoding fails, the views are left as they were, so any earlier captcha
					// stays on screen.
					if ( null != imageBmp )
					{
						mCaptionImage.setVisibility(View.VISIBLE);
						mCaptionImage.setImageBitmap(imageBmp);
						mCaptionText.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
