/*
 * Edits the signed-in user's extended profile through a preference screen and a few dialogs.
 * onCreate takes the profile from MyAccountController, or starts an empty one, finds each
 * preference by key and attaches a listener that writes each change straight into mProfile. After
 * each write, setSummaries redraws the summaries and checkboxes from the profile. Date of birth,
 * tags, URLs and the looking-for mask are edited in managed dialogs built in onCreateDialog; tags
 * and URLs are staged in two list adapters and copied into the profile only when OK is pressed.
 * The staged lists survive recreation through the saved-instance bundle, and onPause hands the
 * profile back to the controller.
 */
package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.norverex.android.R;
import com.norverex.core.Log;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.ContactExtendedProfile;

import java.sql.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EditProfileActivity extends PreferenceActivityBase implements 
NorverexActivityInterface
{
	/**
	 * Preference handles looked up by key in onCreate; any of them is null if the XML lacks that
	 * key, which is why most uses are guarded.
	 */
	EditTextPreference mFirstName;
	EditTextPreference mMiddleName;
	EditTextPreference mSurname;
	ListPreference mRelationShipStatus;
	ListPreference mGender;
	Preference mDob;
	Preference mLookingFor;
	EditTextPreference mAboutMe;
	Preference mTags;
	Preference mUrls;
	CheckBoxPreference mHideAge;
	CheckBoxPreference mHideDob;
	CheckBoxPreference mIncludeInResults;
	/**
	 * Working copy of the profile that every listener mutates; onCreate never leaves it null, and
	 * onPause passes it to the controller.
	 */
	ContactExtendedProfile mProfile;
	/**
	 * One LengthFilter array shared by the three name fields and the about-me field.
	 */
	InputFilter filters[];

	/**
	 * Bundle keys for the staged tag and URL lists, which can hold entries the user has not yet
	 * confirmed with OK.
	 */
	private static final String RESTORE_TAG_DATA = "tags-adapter-data";
	private static final String RESTORE_URL_DATA = "urls-adapter-data";
	
	private static final String TAG = EditProfileActivity.class.getSimpleName();

	/**
	 * Staging lists shown in the tag and URL dialogs; created empty in onCreate, then filled
	 * either from the saved bundle or from the profile when their dialog is first built.
	 */
	private UrlTagAdapter mUrlsAdapter = null;
	private UrlTagAdapter mTagsAdapter = null;
	/**
	 * Raised once an adapter has been filled, so onCreateDialog does not add the profile's entries
	 * on top of restored ones.
	 */
	private boolean mRestoredUrls = false;
	private boolean mRestoredTags = false;

	@Override
	public int getNorverexActivityAccessFlags() {

		return 4;
	}

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them and returns null for any other id.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int URLS_DIALOG_ID = 1;
	private static final int TAGS_DIALOG_ID = 2;
	private static final int LOOKINGFOR_DIALOG_ID = 3;

	/**
	 * Android calls this after onCreate, so the adapters already exist and are empty; restored
	 * entries are appended and the flags raised so the dialog code keeps them instead of loading
	 * the profile.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		int i;
		// getStringArray returns null when the key is absent, for instance when nothing was saved
		// for that list.
		String restoreTags[] = state.getStringArray(RESTORE_TAG_DATA);
		String restoreUrls[] = state.getStringArray(RESTORE_URL_DATA);

		if(restoreTags != null && mTagsAdapter != null) {
			for(i=0;i<restoreTags.length;i++) {
				mTagsAdapter.add(restoreTags[i]);
			}
			mRestoredTags = true;
		}

		if(restoreUrls != null && mUrlsAdapter != null) {
			for(i=0;i<restoreUrls.length;i++) {
				mUrlsAdapter.add(restoreUrls[i]);
			}
			mRestoredUrls = true;
		}
	}

	/**
	 * Copies each adapter item by item into a String array. A list with zero items is still saved
	 * as an empty array, which on restore is not null, so it still marks the adapter as filled and
	 * keeps the profile's entries from being loaded.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int i;
		if(mTagsAdapter != null) {
			String saveData[] = new String[mTagsAdapter.getCount()];
			for(i=0;i<mTagsAdapter.getCount();i++) {
				saveData[i] = mTagsAdapter.getItem(i);
			}
			outState.putStringArray(RESTORE_TAG_DATA, saveData);
		}
		if(mUrlsAdapter != null) {
			String saveData[] = new String[mUrlsAdapter.getCount()];
			for(i=0;i<mUrlsAdapter.getCount();i++) {
				saveData[i] = mUrlsAdapter.getItem(i);
			}
			outState.putStringArray(RESTORE_URL_DATA, saveData);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference lookups below can find them.
		addPreferencesFromResource(R.xml.edit_profile_preferences);
		// Both adapters use one row layout whose text view shows the entry and which must also
		// hold the remove button that UrlTagAdapter wires up.
		mUrlsAdapter = new UrlTagAdapter(this,R.layout.url_tags_list_item,R.id.textView_tag_url_data);
		mTagsAdapter = new UrlTagAdapter(this,R.layout.url_tags_list_item,R.id.textView_tag_url_data);
		// If the controller or its contact data is missing, the problem is logged and an empty
		// profile is used below, so listeners can always write to mProfile.
		MyAccountController myAccountController = MyAccountController.getInstance();
		if(myAccountController != null) {
			ContactData contactData = myAccountController.getContactData();
			if(contactData != null) {
				mProfile = contactData.getExtendedProfile();
			}
			else {
				Log.e(TAG, "MyAccountController ContactData is null!!!");
			}
		}
		else {
			Log.e(TAG, "MyAccountController is null!!!");
		}

		if(mProfile == null)
			mProfile = new ContactExtendedProfile();
		
		// The order matches the relationship codes 0 to 6 that the listener below assigns and that
		// setSummaries maps back to these labels.
		final String relshipentries[] = {
			getString(R.string.unspecified),
			getString(R.string.single),
			getString(R.string.in_relationship),
			getString(R.string.engaged),
			getString(R.string.married),
			getString(R.string.its_complicated),
			getString(R.string.in_open_relationship)
		};
		
		// Localized labels serve as both entries and values, so the gender listener has to compare
		// against getString results to recover the numeric code.
		final String sexentries[] = {
			getString(R.string.unspecified),
			getString(R.string.male),
			getString(R.string.female)
		};
		
		mFirstName = (EditTextPreference) findPreference("first_name");
		mMiddleName = (EditTextPreference) findPreference("middle_name");
		mSurname = (EditTextPreference) findPreference("surname");
		mGender = (ListPreference) findPreference("gender");
		mDob = (Preference) findPreference("dob");
		mRelationShipStatus = (ListPreference) findPreference("relationship_status");
		mLookingFor = (Preference) findPreference("looking_for");
		mAboutMe = (EditTextPreference) findPreference("about_me");
		mTags = (Preference) findPreference("tags");
		mUrls = (Preference) findPreference("urls");
		mHideAge = (CheckBoxPreference) findPreference("hide_age");
		mHideDob = (CheckBoxPreference) findPreference("hide_dob");
		mIncludeInResults = (CheckBoxPreference) findPreference("include_in_search");

		// The checkbox means "appear in search", the inverse of the profile's opt-out flag:
		// checked stores false and unchecked stores true.
		if(mIncludeInResults != null) {
			mIncludeInResults.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					
					// newValue is the checkbox's proposed state; returning true lets the
					// preference keep it.
					Boolean val = (Boolean) newValue;
					if(val == true) {
						mProfile.setSearchOptOut(false);
					}
					else {
						mProfile.setSearchOptOut(true);
					}
					setSummaries();
					return true;
				}
				
			});
		}

		// Length limit for the text fields.
		filters = new InputFilter[1];
		// Typed or pasted text in each field is capped at 512 characters.
		filters[0] = new InputFilter.LengthFilter(512);


		if(mFirstName != null) {
			mFirstName.getEditText().setFilters(filters);
			mFirstName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					// The input is trimmed and a blank result stored as null, so setSummaries
					// shows "unspecified" rather than an empty summary; " x " is stored as "x" and
					// "   " as null.
					String toSet = ((String) newValue).trim();
					if(toSet.length() < 1)
						toSet = null;
					mProfile.setFirstName(toSet);
					setSummaries();
					return true;
				}

			});
		}

		if(mMiddleName != null) {
			mMiddleName.getEditText().setFilters(filters);
			mMiddleName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					// Same trim-to-null rule as the first name.
					String toSet = ((String) newValue).trim();
					if(toSet.length() < 1)
						toSet = null;
					mProfile.setMiddleName(toSet);
					setSummaries();
					return true;
				}

			});
		}

		if(mSurname != null) {
			mSurname.getEditText().setFilters(filters);
			mSurname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					// Same trim-to-null rule as the first name.
					String toSet = ((String) newValue).trim();
					if(toSet.length() < 1)
						toSet = null;
					
					mProfile.setSurname(toSet);
					setSummaries();
					return true;
				}

			});
		}

		if(mAboutMe != null) {
			mAboutMe.getEditText().setFilters(filters);
			mAboutMe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					// Same trim-to-null rule; the stored text can be long, so its summary is later
					// shortened by preferenceSummaryCut.
					String toSet = ((String) newValue).trim();
					if(toSet.length() < 1)
						toSet = null;
					mProfile.setAbout(toSet);
					setSummaries();
					return true;
				}

			});
		}

		if(mGender != null) {
			mGender.setEntries(sexentries);
			mGender.setEntryValues(sexentries);
			mGender.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Matching is done on the localized label: the value equal to
					// getString(R.string.male) stores 1, the female label stores 2, and
					// "unspecified" or anything else stores 0.
					if(getString(R.string.male).equals(newValue)) {
						mProfile.setSex(1);
					}
					else if(getString(R.string.female).equals(newValue)) {
						mProfile.setSex(2);
					}
					else {
						mProfile.setSex(0);
					}
					setSummaries();
					return true;
				}

			});	
		}
		
		if(mDob != null) {
			mDob.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// showDialog builds the dialog through onCreateDialog on first use for this id
					// and reuses that dialog on later clicks.
					showDialog(DATE_DIALOG_ID);
					return true;
				}
			});
		}

		if(mRelationShipStatus != null) {
			mRelationShipStatus.setEntries(relshipentries);
			mRelationShipStatus.setEntryValues(relshipentries);
			mRelationShipStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// The chosen label is matched back to its code in the order of relshipentries;
					// a label that matches none stores 0.
					if(getString(R.string.single).equals(newValue)) {
						mProfile.setRelationshipStatus(1);
					}
					else if(getString(R.string.in_relationship).equals(newValue)) {
						mProfile.setRelationshipStatus(2);
					}
					else if(getString(R.string.engaged).equals(newValue)) {
						mProfile.setRelationshipStatus(3);
					}
					else if(getString(R.string.married).equals(newValue)) {
						mProfile.setRelationshipStatus(4);
					}					
					else if(getString(R.string.its_complicated).equals(newValue)) {
						mProfile.setRelationshipStatus(5);
					}
					else if(getString(R.string.in_open_relationship).equals(newValue)) {
						mProfile.setRelationshipStatus(6);
					}
					else {
						mProfile.setRelationshipStatus(0);
					}

					setSummaries();
					return true;
				}

			});
		}

		if(mLookingFor != null) {
			mLookingFor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(LOOKINGFOR_DIALOG_ID);
					return true;
				}
			});
		}

		if(mTags != null) {
			mTags.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(TAGS_DIALOG_ID);
					return true;
				}
			});
		}

		if(mUrls != null) {
			mUrls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(URLS_DIALOG_ID);
					return true;
				}
			});
		}

		// One listener serves both boxes and rebuilds the whole two-bit flag on each change: the
		// changed box contributes its new value, the other box its current checked state.
		if(mHideAge != null || mHideDob != null) {
			Preference.OnPreferenceChangeListener dobPrivacyChanged = new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// bit 1 hides the age, bit 2 hides the date of birth
					int dobflag = 0;
					// For example, hide_age switched on while hide_dob is already checked gives 1
					// | 2 = 3; hide_dob switched off while hide_age is unchecked gives 0.
					if(preference.getKey().equals("hide_age")) {
						if((Boolean) newValue == true)
							dobflag |= 1;
						if(mHideDob != null && mHideDob.isChecked()) 
							dobflag |= 2;
					}
					else if(preference.getKey().equals("hide_dob")) {			
						if((Boolean) newValue == true)
							dobflag |= 2;
						if(mHideAge != null && mHideAge.isChecked())
							dobflag |= 1;
					}
					
					mProfile.setDateOfBirthFlag(dobflag);
					return true;
				}
			};
			
			if(mHideAge != null)
				mHideAge.setOnPreferenceChangeListener(dobPrivacyChanged);
			
			if(mHideDob != null)
				mHideDob.setOnPreferenceChangeListener(dobPrivacyChanged);
		}

		int layResId = mUrls.getLayoutResource();

		Log.e(TAG,getLayoutInflater().inflate(layResId, null).toString() + " res id:" + layResId);
	}

	/**
	 * Android calls this only the first time each id is shown and keeps the returned dialog, so
	 * the listeners and adapters captured here live as long as the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog tagDialog = null;
		switch (id) {
		case DATE_DIALOG_ID: {
			// The picker opens on today's date, not on the stored birth date.
			GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
			DatePickerDialog datePicker = new DatePickerDialog(this, 
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// java.sql.Date's deprecated constructor takes years since 1900 and a
							// zero-based month, which matches DatePicker's monthOfYear.
							Date checkDate = new Date((year-1900),monthOfYear,dayOfMonth);
							// The span from birth to now in milliseconds is read as a Date counted
							// from the epoch; its getYear() counts from 1900, so subtracting 70
							// leaves whole years elapsed. A span of 20 years and a few days lands
							// 20 years after the epoch, getYear() is 90, and realAge is 20.
							long msAge = System.currentTimeMillis();
							msAge -= checkDate.getTime();
							Date ageDate = new Date(msAge);
							int realAge = 0;
							realAge = ageDate.getYear() - 70;

							Toast t;
							// Ages below 13 or above 125 only show a toast; the profile keeps its
							// previous date.
							if(realAge < 13) {
								t = Toast.makeText(getApplicationContext(), R.string.underage, Toast.LENGTH_LONG);
								t.show();
							}
							else if(realAge > 125) {
								t = Toast.makeText(getApplicationContext(), R.string.invalid_age, Toast.LENGTH_LONG);
								t.show();
							}
							else {
								// The profile stores a one-based month, so June, which the picker
								// reports as 5, is saved as 6.
								mProfile.setDateOfBirth(dayOfMonth, monthOfYear + 1, year);
								setSummaries();
							}
						}
					}, 
					cal.get(GregorianCalendar.YEAR), 
					cal.get(GregorianCalendar.MONTH),
					cal.get(GregorianCalendar.DAY_OF_MONTH));
			tagDialog = datePicker;
			break;
		}
		case TAGS_DIALOG_ID: {
			// A null tag list is handled like an empty one, so the fill loop runs zero times.
			String []tags = mProfile.getTags();
			if(tags == null)
				tags = new String[0];
			
			// The adapter is filled from the profile only if the bundle did not already fill it,
			// so restored edits that were never confirmed are kept.
			if(!mRestoredTags) {					
				
				int i;
				for(i=0;i<tags.length;i++) {
					mTagsAdapter.add(tags[i]);
				}
				mRestoredTags = true;
			}					
			
			tagDialog = createTagUrlDialog(
					getString(R.string.tags), 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							int i;
							// OK copies the staged list into a new array and replaces the
							// profile's tags as a whole; an empty list stores a zero-length array,
							// not null.
							String []newTags = new String[mTagsAdapter.getCount()];
							for(i=0;i<mTagsAdapter.getCount();i++){
								newTags[i] = mTagsAdapter.getItem(i);
							}
							mProfile.setTags(newTags);
							setSummaries();
						}

					}, mTagsAdapter);
			// Cancel puts the adapter back to the profile's tags, so unconfirmed edits are dropped.
			((AlertDialog) tagDialog).setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String []savedTags = mProfile.getTags();
							// The adapter is cleared before refilling so it ends up holding
							// exactly the profile's tags.
							mTagsAdapter.clear();
							if(savedTags != null) {
								for(int i=0;i<savedTags.length;i++)
									mTagsAdapter.add(savedTags[i]);
							}
							dialog.dismiss();
						}
					});
			setSummaries();
			break;
		} 
		case URLS_DIALOG_ID: {

			// A null URL list is handled like an empty one; filling follows the same restore rule
			// as tags.
			String []urls = mProfile.getUrls();
			if(urls == null)
				urls = new String[0];
			if(!mRestoredUrls) {					
				int i;
				for(i=0;i<urls.length;i++) {
					mUrlsAdapter.add(urls[i]);
				}
				mRestoredUrls = true;
			}	

			tagDialog = createTagUrlDialog(
					getString(R.string.websites), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int i;
							// OK replaces the profile's URLs with the staged list as a whole, in
							// adapter order.
							String []newUrls = new String[mUrlsAdapter.getCount()];
							for(i=0;i<mUrlsAdapter.getCount();i++){
								newUrls[i] = mUrlsAdapter.getItem(i);
							}
							mProfile.setUrls(newUrls);
							setSummaries();
						}
					}, mUrlsAdapter);
			// Cancel puts the adapter back to the profile's URLs, so unconfirmed edits are dropped.
			((AlertDialog) tagDialog).setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String []savedUrls = mProfile.getUrls();
							mUrlsAdapter.clear();
							if(savedUrls != null) {
								for(int i=0;i<savedUrls.length;i++)
									mUrlsAdapter.add(savedUrls[i]);
							}
							dialog.dismiss();
						}
					});
			break;
		}
		case LOOKINGFOR_DIALOG_ID: {
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.looking_for);
			View v = getLayoutInflater().inflate(R.layout.looking_for_dialog, null);
			
			// bits: 1 friendship, 2 dating, 4 relationship, 8 networking
			int currentAfter = mProfile.getAfter();
			final CheckBox checkBoxFriendship = (CheckBox) v.findViewById(R.id.checkBox_friendship);
			final CheckBox checkBoxDating = (CheckBox) v.findViewById(R.id.checkBox_dating);
			final CheckBox checkBoxRelation = (CheckBox) v.findViewById(R.id.checkBox_relationship);
			final CheckBox checkBoxNetworking = (CheckBox) v.findViewById(R.id.checkBox_networking);

			// Each set bit pre-checks its box; a stored mask of 9 checks friendship and
			// networking.
			if((currentAfter & 1) > 0)
				checkBoxFriendship.setChecked(true);
			if((currentAfter & 2) > 0)
				checkBoxDating.setChecked(true);
			if((currentAfter & 4) > 0)
				checkBoxRelation.setChecked(true);
			if((currentAfter & 8) > 0)
				checkBoxNetworking.setChecked(true);

			builder.setView(v);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The mask is rebuilt from the four boxes alone, so bits other than 1, 2, 4
					// and 8 in the old value are not kept; friendship plus networking checked
					// gives 1 | 8 = 9.
					int newAfter = 0;
					if(checkBoxFriendship.isChecked())
						newAfter |= 1;
					if(checkBoxDating.isChecked())
						newAfter |= 2;
					if(checkBoxRelation.isChecked())
						newAfter |= 4;
					if(checkBoxNetworking.isChecked())
						newAfter |= 8;
					mProfile.setAfter(newAfter);
					setSummaries();
				}

			});
			// Cancel only dismisses, leaving the stored mask as it was.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}				
			});
			tagDialog = builder.create();
			break;
		}
		}
		return tagDialog;
	}

	/**
	 * This builds the shared add/remove list dialog. positiveAction decides what is saved. Callers
	 * replace Cancel to put the adapter back, leaving the profile unchanged.
	 */
	private Dialog createTagUrlDialog(
			String title,
			DialogInterface.OnClickListener positiveAction,
			final ArrayAdapter<String> adapter
			) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		View v = getLayoutInflater().inflate(R.layout.tags_urls_dialog, null);

		final Button addButton = (Button) v.findViewById(R.id.button_add);
		final EditText data = (EditText) v.findViewById(R.id.editText_data);
		final ListView list = (ListView) v.findViewById(R.id.url_tags_list);

		// Plain single-line text input that asks the keyboard not to offer suggestions for tags
		// and URLs.
		data.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		list.setAdapter(adapter);
		addButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Entries are trimmed and blanks ignored; duplicates are not checked, so the same
				// text can be added twice. The field is cleared after each add so the next entry
				// starts empty.
				String text = data.getText().toString();
				if(text != null) {
					text = text.trim();
					if(text.length() > 0) {
						adapter.add(text);
						adapter.notifyDataSetChanged();
						data.setText("");
					}
				}
			}
		});

		builder.setView(v);
		builder.setPositiveButton(R.string.ok, positiveAction);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}				
		});
		return builder.create();
	}


	/**
	 * Summaries are rebuilt on every resume so they match mProfile after dialogs, restoration or a
	 * return to the screen.
	 */
	protected void onResume() {
		super.onResume();
		setSummaries();
	}

	/**
	 * Each pause writes the whole working profile back through the controller, so there is no
	 * separate save step; tag and URL edits staged in the adapters but never confirmed with OK are
	 * not part of it.
	 */
	protected void onPause() {
		super.onPause();
		if(mProfile != null)
			MyAccountController.getInstance().setExtendedProfile(mProfile);
		else
			Log.e(TAG, "Extended profile could not be set, was null! Finishing.");
	}

	/**
	 * A null value shows the localized "unspecified", and that same text also becomes the
	 * preference's default value.
	 */
	private void setSummaryDefaultCombo(Preference p, String value) {
		if(value == null)
			value = getString(R.string.unspecified);
		p.setSummary(value);
		p.setDefaultValue(value);
	}
	
	/**
	 * Redraws every summary and checkbox from mProfile; the listeners call it after writing, so
	 * what is shown follows the profile rather than the preferences' own stored values.
	 */
	private void setSummaries() {
		String summaryText = null;

		if(mFirstName != null) {
			summaryText = mProfile.getFirstName();
			setSummaryDefaultCombo(mFirstName,summaryText);
		}	

		if(mMiddleName != null) {
			summaryText = mProfile.getMiddleName();
			setSummaryDefaultCombo(mMiddleName,summaryText);
		}

		if(mSurname != null) {
			summaryText  = mProfile.getSurname();
			setSummaryDefaultCombo(mSurname,summaryText);
		}		

		if(mGender != null) {
			int gendercode = mProfile.getSex();
			switch(gendercode) {
			default:
				mGender.setSummary(getString(R.string.unspecified));
				break;
			case 1:
				mGender.setSummary(getString(R.string.male));
				break;
			case 2:
				mGender.setSummary(getString(R.string.female));
				break;
			}
		}

		if(mDob != null) {
			// A value of -2 in any date part is treated as an unset birth date.
			if(	mProfile.getDobDay() == -2 ||
				mProfile.getDobMonth() == -2 ||	
				mProfile.getDobYear() == -2)
				mDob.setSummary(getString(R.string.unspecified));
			else {
				// The stored one-based month goes back to the zero-based form Date expects, then
				// the date is formatted in the device's date style.
				Date dobDate = new Date(mProfile.getDobYear()-1900,mProfile.getDobMonth()-1,mProfile.getDobDay());
				String dobdString = DateFormat.getDateFormat(getApplicationContext()).format(dobDate);
				mDob.setSummary(dobdString);
			}
		}

		if(mRelationShipStatus != null) {
			summaryText = getString(R.string.unspecified);
			switch(mProfile.getRelationshipStatus()) {
			case 1:
				summaryText = getString(R.string.single);
				break;
			case 2:
				summaryText = getString(R.string.in_relationship);
				break;
			case 3:
				summaryText = getString(R.string.engaged);
				break;
			case 4:
				summaryText = getString(R.string.married);
				break;
			case 5:
				summaryText = getString(R.string.its_complicated);
				break;
			case 6:
				summaryText = getString(R.string.in_open_relationship);
				break;
			}
			mRelationShipStatus.setSummary(summaryText);
		}

		if(mLookingFor != null) {

			summaryText = null;

			// Labels for the set bits are joined with ", " in bit order; a mask of 6 shows the
			// dating and relationship labels, and a mask of 0 shows "unspecified".
			if((mProfile.getAfter() & 1) > 0) {
				summaryText = getString(R.string.friendship);
			}
			
			if((mProfile.getAfter() & 2) > 0) {
				if(summaryText != null)
					summaryText += ", " + getString(R.string.dating);
				else
					summaryText = getString(R.string.dating);
			}
				
			if((mProfile.getAfter() & 4) > 0) {
				if(summaryText != null)
					summaryText += ", " + getString(R.string.relationship);
				else
					summaryText = getString(R.string.relationship);
			}
				
			if((mProfile.getAfter() & 8) > 0) {
				if(summaryText != null)
					summaryText += ", " + getString(R.string.networking);
				else
					summaryText = getString(R.string.networking);
			}

			if(summaryText == null)
				summaryText = getString(R.string.unspecified);

			mLookingFor.setSummary(summaryText);
		}

		if(mAboutMe != null) {
			summaryText = mProfile.getAbout();

			summaryText = preferenceSummaryCut(summaryText);
			setSummaryDefaultCombo(mAboutMe,summaryText);
		}
		int i;
		if(mTags != null) {
			summaryText = null;
			String []tags = mProfile.getTags();
			// Joining only starts when the first tag is non-empty, so a list whose first tag is
			// empty shows "unspecified"; otherwise a list of "a" and "b" becomes "a, b" before the
			// length cut.
			if(tags != null && tags.length != 0 && tags[0].length() != 0) {
				for(i=0;i<tags.length;i++) {
					if(summaryText == null)
						summaryText = "";
					else
						summaryText += ", ";
					summaryText += tags[i];
				}
			}
			if(summaryText == null)
				summaryText = getString(R.string.unspecified);
			
			summaryText = preferenceSummaryCut(summaryText);
			mTags.setSummary(summaryText);
		}
		
		if(mUrls != null) {
			summaryText = null;
			String []urls = mProfile.getUrls();
			// Same join and empty-first-entry rule as the tags.
			if(urls != null && urls.length != 0 && urls[0].length() != 0) {
				for(i=0;i<urls.length;i++) {
					if(summaryText == null)
						summaryText = "";
					else
						summaryText += ", ";
					summaryText += urls[i];
				}
			}
			
			if(summaryText == null)
				summaryText = getString(R.string.unspecified);
			
			summaryText = preferenceSummaryCut(summaryText);
			mUrls.setSummary(summaryText);
		}
		
		// The two checkboxes are set from bits 1 and 2 of the flag that dobPrivacyChanged writes.
		int dobflag = mProfile.getDateOfBirthFlag();
		if(mHideAge != null) {
			if((dobflag & 1) <= 0)
				mHideAge.setChecked(false);
			else
				mHideAge.setChecked(true);
		}

		if(mHideDob != null) {
			if((dobflag & 2) <= 0)
				mHideDob.setChecked(false);
			else
				mHideDob.setChecked(true);
		}
		
		// Inverse of the opt-out flag, matching the mapping in the include-in-search listener.
		if(mIncludeInResults != null) {
			if(mProfile.hasOptedOutOfSearch()) {
				mIncludeInResults.setChecked(false);
			}
			else {
				mIncludeInResults.setChecked(true);
			}
		}
	}
	
	/**
	 * List adapter for the tag and URL dialogs that adds a working remove button to each row.
	 */
	private class UrlTagAdapter extends ArrayAdapter<String> {
		public UrlTagAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		/**
		 * The listener is set again on each bind because rows are recycled, and it captures this
		 * bind's position. remove deletes the first equal string, so with duplicates the earliest
		 * copy goes, which looks the same in the list.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			final ArrayAdapter<String> adapter = this;
			Button removeButton = (Button) v.findViewById(R.id.button_Remove);
			removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					adapter.remove(adapter.getItem(position));
					adapter.notifyDataSetChanged();
				}

			});
			
			return v;
		}
	}
	
	/**
	 * Caps summaries at 90 characters: longer text keeps its first 86 characters plus " ...". A
	 * 100-character string becomes 86 + 4 = 90 characters; a 90-character one is returned
	 * unchanged, and null passes through.
	 */
	private String preferenceSummaryCut(String in) {
		String additional = " ...";
		int cutOff = 90;
		if(in != null && in.length() > cutOff)
			in = in.substring(0, cutOff-additional.length())+additional;
		return in;
	}
}
