package com.norverex.android.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.SignInData;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.PasswordCrypto;

/**
 * Sign-in form. It keeps the entered details in NorverexSettings and signs in through the UI
 * handler, which moves on to MainActivity once online. Saved auto sign-in data signs in at once
 * unless the starter prevented it.
 */
public class LoginActivity extends ActivityBase {

	/** Boolean extra: false prevents the automatic sign-in. A missing extra allows it. */
	private static final String EXTRA_AUTO_SIGNIN = "AUTO_SIGNIN";

	private EditText mUsername;
	private EditText mPassword;
	private CheckBox mRememberDetails;
	private CheckBox mAutoSignIn;
	private EditText mZone;

	public static void start(final Activity aFrom, final boolean aPreventAutoSignIn) {
		final Intent intent = new Intent(aFrom, LoginActivity.class);
		intent.putExtra(EXTRA_AUTO_SIGNIN, !aPreventAutoSignIn);
		aFrom.startActivity(intent);
	}

	@Override
	public int getNorverexActivityAccessFlags() {
		return 2;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);

		mUsername = (EditText) findViewById(R.id.email_address);
		mPassword = (EditText) findViewById(R.id.password_field);
		mRememberDetails = (CheckBox) findViewById(R.id.remember_details_option);
		mAutoSignIn = (CheckBox) findViewById(R.id.auto_sign_in);
		mZone = (EditText) findViewById(R.id.zone);

		final NorverexSettings settings = getSettings();
		final boolean savePassword = settings.getBoolean(NorverexSettings.SAVE_PASSWORD, false);
		mUsername.setText(settings.getString(NorverexSettings.USERNAME, ""));
		if (savePassword) {
			final String passwordEnc = settings.getString(NorverexSettings.PASSWORD, null);
			if (!TextUtils.isEmpty(passwordEnc)) {
				mPassword.setText(PasswordCrypto.decrypt(passwordEnc));
			}
		}
		mRememberDetails.setChecked(savePassword);
		mAutoSignIn.setChecked(settings.getBoolean(NorverexSettings.AUTO_SIGNIN, false));

		// The zone is only asked for where the build shows it.
		final int zoneVisibility = getResources().getBoolean(R.bool.show_zone_field) ? View.VISIBLE : View.GONE;
		mZone.setVisibility(zoneVisibility);
		findViewById(R.id.zone_label).setVisibility(zoneVisibility);
		if (zoneVisibility == View.VISIBLE) {
			mZone.setText(settings.getString(NorverexSettings.ZONE, getString(R.string.default_zone_id)));
		}

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				signIn();
			}
		});

		// Only on a fresh start, so recreating the screen does not sign in again.
		if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_AUTO_SIGNIN, true)) {
			final SignInData autoSignInData = settings.getAutoSignInData();
			if (autoSignInData != null) {
				mUiHandler.signIn(autoSignInData);
			}
		}
	}

	private NorverexSettings getSettings() {
		return NorverexApplication.getInstance(this).getSettings();
	}

	/**
	 * Saves the form to the settings and signs in with it. Auto sign-in needs the password, so it
	 * saves the password as well.
	 */
	private void signIn() {
		final String username = mUsername.getText().toString().trim();
		final String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			mUiHandler.showToast(getString(R.string.must_enter_user_and_password));
			return;
		}

		final boolean autoSignIn = mAutoSignIn.isChecked();
		final boolean savePassword = mRememberDetails.isChecked() || autoSignIn;

		final NorverexSettings settings = getSettings();
		settings.setString(NorverexSettings.USERNAME, username);
		settings.setString(NorverexSettings.PASSWORD, savePassword ? PasswordCrypto.encrypt(password) : null);
		settings.setBoolean(NorverexSettings.SAVE_PASSWORD, savePassword);
		settings.setBoolean(NorverexSettings.AUTO_SIGNIN, autoSignIn);

		final SignInData signInData = new SignInData(username, password);
		if (mZone.getVisibility() == View.VISIBLE) {
			final String zone = mZone.getText().toString().trim();
			settings.setString(NorverexSettings.ZONE, zone);
			signInData.setZone(zone);
		}

		mUiHandler.signIn(signInData);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menu.clear();
		final MenuInflater inflater = getMenuInflater();
		if (null == inflater) return false;
		inflater.inflate(R.menu.menu_sign_in, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// Exit is shared with the other sign-in screens.
		if (SignInActivity.onMenuSelected(this, item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.menu_create_account_id:
				// The first-run screen, opened on its registration tab.
				startActivity(new Intent(this, SignInActivity.class).putExtra(TabActivityBase.INTENT_EXTRA_DEFAULT_TAB_INDEX, 1));
				finish();
				return true;

			case R.id.menu_help_id:
				startActivity(new Intent(this, HelpActivity.class));
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
