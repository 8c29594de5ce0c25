/*
 * Loads the preference hierarchy from R.xml.preferences and, in one pass through onCreate, sets
 * each preference's summary and attaches a change listener. Checkbox summaries show the enabled or
 * disabled string, and list summaries show the chosen label. Most listeners write derived keys
 * through the preference's editor. Some also push state elsewhere: spam filter and third-party
 * history set bits 2, 4 and 8 of MyAccountController's properties, the start-up toggle goes to
 * NorverexSettings, and the join/leave toggle goes to MessageController. Resource flags and
 * account state remove or disable whole sections (spam filter, staff, premium, credits).
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.PreferenceKeys;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.core.Log;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MyAccountController;

public class SettingsActivity extends PreferenceActivity implements PreferenceKeys {

	private static final String TAG = SettingsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen prefScreen = this.getPreferenceScreen();

		final MyAccountController mac = MyAccountController.getInstance();

		final Preference runOnStartUpNote = this.findPreference("runAtStartUpNote");
		// The start-up note formats run_on_startup_note with the auto_sign_in label as its
		// argument.
		runOnStartUpNote.setSummary(String.format(getString(R.string.run_on_startup_note), getString(R.string.auto_sign_in)));
		final CheckBoxPreference runOnStartUpPref = (CheckBoxPreference) this
		         .findPreference("runAtStartUpPref");
		         runOnStartUpPref.setSummary(runOnStartUpPref.isChecked() ?
		                 getString(R.string.enabled) :
		                 getString(R.string.disabled));

		try {
		     // The start-up toggle can be used only once auto sign-in data has been saved. If
		     // getting that data throws NullPointerException, the error is logged and the enabled
		     // state stays as loaded from XML.
		     if (NorverexApplication.getInstance(getApplicationContext()).getSettings().getAutoSignInData() == null) {
		         runOnStartUpPref.setEnabled(false);
		     } else {
		         runOnStartUpPref.setEnabled(true);
		     }
		    } catch (NullPointerException e) {
		     Log.e(TAG, "Exception thrown while getting autosign in data.", e);
		    }
		    // The value goes to NorverexSettings.setLoadsOnBoot instead of the editor. Returning
		    // true also lets the preference keep its own checked value.
		    runOnStartUpPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		     @Override
		     public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		         Context c = getApplicationContext();
		         NorverexApplication application = NorverexApplication.getInstance(c);
		         NorverexSettings settings = application.getSettings();
		         final Boolean isChecked = (Boolean) newValue;
		         settings.setLoadsOnBoot(isChecked);
		         preference.setSummary(isChecked ? SettingsActivity.this.getString(R.string.enabled) : SettingsActivity.this.getString(R.string.disabled));
		         return true;
		     }
		    });
		
		// When allow_spam_filter is false, the else branch removes the whole spam filter category
		// instead.
		if( this.getResources().getBoolean(R.bool.allow_spam_filter)) {
			final CheckBoxPreference spamFilterNorverexPref = (CheckBoxPreference) this
	                 .findPreference("spamFilterNorverexPref");
	         final CheckBoxPreference spamFilterBridgePref = (CheckBoxPreference) this
	                 .findPreference("spamFilterBridgePref");
	         spamFilterNorverexPref.setSummary(spamFilterNorverexPref.isChecked() ?
	                 getString(R.string.enabled) :
	                 getString(R.string.disabled));
	         spamFilterBridgePref.setSummary(spamFilterBridgePref.isChecked() ?
	                 getString(R.string.enabled) :
	                 getString(R.string.disabled));

	
			spamFilterNorverexPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final Editor editor = preference.getEditor();
					final Boolean isChecked = (Boolean) newValue;
					// The preference state and bit 2 of the account properties are kept in step.
					// Checking sets the bit (5 becomes 7) and unchecking clears it (7 becomes 5),
					// and the result is written back through setProperties.
					editor.putBoolean("spamFilterNorverexPref", isChecked);
					int properties = mac.getProperties();
					if(isChecked) {
						properties |= 2;
					}else {
						properties &= ~2;
					}
					mac.setProperties(properties);
					preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));					
					return true;
				}
			});
			spamFilterBridgePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {

					final Editor editor = preference.getEditor();
					final Boolean isChecked = (Boolean) newValue;
					// Same scheme on bit 4: checking turns 3 into 7, and unchecking turns 7 into
					// 3.
					editor.putBoolean("spamFilterBridgePref", isChecked);
					int properties = mac.getProperties();
					if(isChecked) {
						properties |= 4;
					}else {
						properties &= ~4;
					}
					mac.setProperties(properties);
					preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));					
					return true;
				}
			});
		} else {
			// thin down the settings
			final PreferenceCategory spamFilter = (PreferenceCategory) this.findPreference("spamFilterCategory");
			final PreferenceScreen generalScreen = (PreferenceScreen) this.findPreference("generalScreen");
			// After the spam category is removed, the general screen is dropped too if nothing is
			// left in it, so no empty screen is shown.
			generalScreen.removePreference(spamFilter);
			if(generalScreen.getPreferenceCount() < 1) {
				prefScreen.removePreference(generalScreen);
			}
		}
		
		// These labels serve as both entries and entry values, so the stored value is the
		// localized text itself, and the listener below compares against the same strings.
		final String[] chatEntries = {
				               this.getString(R.string.large),
				               this.getString(R.string.medium),
				               this.getString(R.string.small) };


		final ListPreference chatSizePref = (ListPreference) this.findPreference("chatSizePref");
		chatSizePref.setEntries(chatEntries);
		chatSizePref.setEntryValues(chatEntries);
		chatSizePref.setSummary(chatSizePref.getValue());
		chatSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Editor editor = preference.getEditor();

				// Maps the chosen label to a style resource id stored under "chatTxtSizePref".
				// Medium, or any unmatched value, falls through to normal_text; for example,
				// picking the small label stores R.style.small_TextAppearance.
				if (getString(R.string.large).equals(newValue)) {
					editor.putInt("chatTxtSizePref", R.style.large_text);
				} else if (getString(R.string.small).equals(newValue)) {
					editor.putInt("chatTxtSizePref", R.style.small_TextAppearance);
				} else {
					editor.putInt("chatTxtSizePref", R.style.normal_text);
				}
				editor.commit();
				// The summary shows the label just chosen. The initial summary comes from
				// getValue, which may be null before any choice is stored.
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		final PreferenceCategory staffCategory = (PreferenceCategory) this.findPreference("staffCategory");

		// Staff accounts get the hide-add-services toggle. For everyone else the staff category is
		// taken off the display screen.
		if (MyAccountController.getInstance().isStaff()) {
			final CheckBoxPreference addServiceHidePref = (CheckBoxPreference) this
			         .findPreference("hideAddServicesPref");
			addServiceHidePref.setSummary(addServiceHidePref.isChecked() ?
			                 getString(R.string.enabled) :
			                 getString(R.string.disabled));
	
			addServiceHidePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final Editor editor = preference.getEditor();
					final Boolean isChecked = (Boolean) newValue;
					editor.putBoolean("hideAddServicesPref", isChecked);
					editor.commit();
					preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
					return true;
				}
			});
	
		}
		else {
			final PreferenceScreen displayScreen = (PreferenceScreen) this.findPreference("preferencescreen_display");
			displayScreen.removePreference(staffCategory);
		}
		
		// Five labels shared by the private and group notification lists, used again as both
		// entries and stored values.
		final String[] otherNotificationEntries = {
		               this.getString(R.string.sound_and_vibrate),
		               this.getString(R.string.sound),
		               this.getString(R.string.vibrate),
		               this.getString(R.string.silent),
		               this.getString(R.string.none)
		};

		final ListPreference privateNotificationPref = (ListPreference) this.findPreference("privateNotificationPref");
		final ListPreference groupNotificationPref = (ListPreference) this.findPreference("groupNotificationPref");
		final CheckBoxPreference privateVoiceNotificationPref = (CheckBoxPreference) this.findPreference("privateNotificationVoicePref");
		final CheckBoxPreference groupVoiceNotificationPref = (CheckBoxPreference) this.findPreference("groupNotificationVoicePref");
		final CheckBoxPreference showJoinsLeavesPref = (CheckBoxPreference) this.findPreference("showGroupJoinsLeavesPref");

		privateNotificationPref.setEntries(otherNotificationEntries);
		privateNotificationPref.setEntryValues(otherNotificationEntries);
		groupNotificationPref.setEntries(otherNotificationEntries);
		groupNotificationPref.setEntryValues(otherNotificationEntries);
		privateNotificationPref.setSummary(privateNotificationPref.getValue());
		groupNotificationPref.setSummary(groupNotificationPref.getValue());
		privateVoiceNotificationPref.setSummary(privateVoiceNotificationPref.isChecked() ?
		                getString(R.string.enabled) :
		                getString(R.string.disabled));
		groupVoiceNotificationPref.setSummary(groupVoiceNotificationPref.isChecked() ?
		                getString(R.string.enabled) :
		                getString(R.string.disabled));

		showJoinsLeavesPref.setSummary(showJoinsLeavesPref.isChecked() ?
                getString(R.string.enabled) :
                getString(R.string.disabled));

		
		privateNotificationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Editor editor = preference.getEditor();
				// The disabled flag is cleared first so that only "none" leaves it true. Choosing
				// "none" writes no sound or vibrate keys, so their earlier values stay. For
				// example, "vibrate" stores sound false, vibrate true and disabled false.
				editor.putBoolean("privateNotiticationDisabledPref", false);
				final String value = (String) newValue;

				if (value.equals(getString(R.string.sound_and_vibrate))) {
					editor.putBoolean("privateNotificationSoundPref", true);
					editor.putBoolean("privateNotiticationVibratePref", true);
				}
				else if (value.equals(getString(R.string.sound))) {
					editor.putBoolean("privateNotificationSoundPref", true);
					editor.putBoolean("privateNotiticationVibratePref", false);
				}
				else if (value.equals(getString(R.string.vibrate))) {
					editor.putBoolean("privateNotificationSoundPref", false);
					editor.putBoolean("privateNotiticationVibratePref", true);
				}
				else if (value.equals(getString(R.string.silent))) {
					editor.putBoolean("privateNotificationSoundPref", false);
					editor.putBoolean("privateNotiticationVibratePref", false);
				}
				else if (value.equals(getString(R.string.none))) {
					editor.putBoolean("privateNotiticationDisabledPref", true);
				}

				editor.commit();
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		privateVoiceNotificationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Editor editor = preference.getEditor();
				final Boolean isChecked = (Boolean) newValue;
				// Stored under a separate auto-voice key, independent of the private notification
				// list.
				editor.putBoolean("privateNotiticationAutoVoicePref", isChecked);
				editor.commit();
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				return true;
			}
		});

		groupNotificationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Editor editor = preference.getEditor();
				// The group list follows the same rules as the private one, using the group keys:
				// the disabled flag is reset first, and "none" keeps the old sound and vibrate
				// values.
				editor.putBoolean("groupNotiticationDisabledPref", false);
				final String value = (String) newValue;
				if (value.equals(getString(R.string.sound_and_vibrate))) {
					editor.putBoolean("groupNotificationSoundPref", true);
					editor.putBoolean("groupNotificationVibratePref", true);
				}
				else if (value.equals(getString(R.string.sound))) {
					editor.putBoolean("groupNotificationSoundPref", true);
					editor.putBoolean("groupNotificationVibratePref", false);
				}
				else if (value.equals(getString(R.string.vibrate))) {
					editor.putBoolean("groupNotificationSoundPref", false);
					editor.putBoolean("groupNotificationVibratePref", true);
				}
				else if (value.equals(getString(R.string.silent))) {
					editor.putBoolean("groupNotificationSoundPref", false);
					editor.putBoolean("groupNotificationVibratePref", false);
				}
				else if (value.equals(getString(R.string.none))) {
					editor.putBoolean("groupNotiticationDisabledPref", true);
				}

				editor.commit();
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		groupVoiceNotificationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Editor editor = preference.getEditor();
				final Boolean isChecked = (Boolean) newValue;
				editor.putBoolean("groupNotiticationAutoVoicePref", isChecked);
				editor.commit();
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				return true;
			}
		});

		showJoinsLeavesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Editor editor = preference.getEditor();
				final Boolean isChecked = (Boolean) newValue;
				editor.putBoolean("showGroupJoinsLeavesPref", isChecked);
				editor.commit();
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				// Besides being stored, the new value goes straight to MessageController, so the
				// change takes effect without re-reading preferences.
				MessageController.getInstance().setEnableJoinLeaves(isChecked);
				return true;
			}
		});
		
		
		// Disable Premium options in free version
		if(!this.getResources().getBoolean(R.bool.is_enterprise_client)){
			final Preference advertPref = this.findPreference("advertsPref");
			final CheckBoxPreference showAvatarsPref = (CheckBoxPreference) this.findPreference("showAvatarsPref");
			final CheckBoxPreference thirdPartyHistory = (CheckBoxPreference) this.findPreference("thirdPartyHistoryPref");
			final Preference thirdPartyHistoryNote = this.findPreference("thirdPartyHistoryNote");
			
			// Premium accounts get avatars, advert and third-party history enabled, with the
			// advert summary set to the disabled string. Other accounts see them disabled, with
			// the advert summary set to the enabled string.
			if ( mac.isPremiumAccount() ) {
				showAvatarsPref.setEnabled(true);
				advertPref.setEnabled(true);
				advertPref.setSummary(R.string.disabled);
				thirdPartyHistory.setEnabled(true);
				thirdPartyHistoryNote.setEnabled(true);
			} else {
				showAvatarsPref.setEnabled(false);
				advertPref.setEnabled(false);
				advertPref.setSummary(R.string.enabled);
				thirdPartyHistory.setEnabled(false);
				thirdPartyHistoryNote.setEnabled(false);
			}
			
			showAvatarsPref.setSummary(showAvatarsPref.isChecked() ? getString(R.string.enabled) : getString(R.string.disabled));
			
			showAvatarsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference,
				                 final Object newValue) {
					final Editor editor = preference.getEditor();
					final Boolean isChecked = (Boolean) newValue;
					editor.putBoolean("showAvatarsPref", isChecked);
					editor.commit();
					preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
					
					return true;
				}
			});
		
		
		thirdPartyHistory.setSummary(thirdPartyHistory.isChecked() ? getString(R.string.enabled) : getString(R.string.disabled));
		
		// Listeners are attached even when the preferences are disabled, but a disabled preference
		// cannot be changed from the screen.
		thirdPartyHistory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference,
			                 final Object newValue) {
				final Editor editor = preference.getEditor();
				// Bit 8 of the account properties follows this box: checking turns 2 into 10, and
				// unchecking turns 10 into 2. The new properties are written before the preference
				// key is committed.
				int properties = mac.getProperties();
				final Boolean isChecked = (Boolean) newValue;
				if(isChecked){
					properties |= 8;
				}else {
					properties &= ~8;
				}
				mac.setProperties(properties);
				
				editor.putBoolean("thirdPartyHistoryPref", isChecked);
				editor.commit();
				
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				return true;
			}
		});
		} else {
			// get rid of premium settings
			final PreferenceScreen premium = (PreferenceScreen) this.findPreference("premium");
			// Enterprise builds never show the premium screen, so it is removed from the root.
			prefScreen.removePreference(premium);
		}
		
		final Preference mVersion = this.findPreference("versionPref");
		try {
			final PackageManager pManager = this.getApplicationContext().getPackageManager();
			final String packageName = this.getApplicationContext().getPackageName();
			// Shows the installed package's versionName, or the error string if the package lookup
			// throws NameNotFoundException.
			final PackageInfo pckinfo = pManager.getPackageInfo(packageName,
			                 PackageManager.GET_META_DATA);
			mVersion.setSummary(pckinfo.versionName);
		} catch (final NameNotFoundException e) {
			mVersion.setSummary(R.string.error);
		}		
		
		// When show_credits_page is false, the credits screen is removed from the about screen.
		if(!this.getResources().getBoolean(R.bool.show_credits_page)) {
			final PreferenceScreen aboutScreen = (PreferenceScreen) this.findPreference("preferencescreen_about");
			final PreferenceScreen credits = (PreferenceScreen) this.findPreference("credits");
			aboutScreen.removePreference(credits);
		}
	}
}
