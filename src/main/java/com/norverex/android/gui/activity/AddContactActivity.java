/*
 * Provides a form for inviting a contact, either as a native contact or through one of the user's
 * online bridges. The static startActivity helpers pass a username and a bridge id as intent
 * extras. onCreate fills the service spinner, and onResume uses those extras once to preselect the
 * bridge and prefill the id field. The OK button sends the invite through ContactListController
 * for the chosen item and closes the activity.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.core.Log;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.ContactData;

public class AddContactActivity extends ActivityBase {
	private static final String TAG = AddContactActivity.class.getSimpleName();
	private Spinner mSpinnerServices;
	private TextView mTitleServices;
	private EditText mContactIdTextEditor;
	private EditText mInviteMessageTextEditor;

	private ArrayAdapter<ServiceContactItem> mAdapter;

	/**
	 * Intent extra keys shared by startActivity and onResume.
	 */
	private static final String USERNAME = "USERNAME";

	private static final String BRIDGE_ID = "BRIDGE_ID";

	/**
	 * A bridgeId of -1 means no bridge, because onResume looks up bridges only for ids above -1.
	 */
	public static void startActivity(Context context, String username,
			long bridgeId) {

		Intent intent = new Intent(context, AddContactActivity.class);
		intent.putExtra(USERNAME, username);
		intent.putExtra(BRIDGE_ID, bridgeId);
		context.startActivity(intent);
	}

	public static void startActivity(Context context, Contactable contact) {
		// The cast to ContactData runs only after isGroup has ruled groups out; personal contacts,
		// groups and null all skip the prefill.
		if (contact != null && !contact.isGroup()
				&& !((ContactData) contact).isPersonalContact()) {
			
			if (((ContactData) contact).isBridgedContact()) {
				// we got bridged contact
				ContactData buddy = (ContactData) contact;
				long bridgeId = buddy.getBridgeId();
				startActivity(context, String
						.valueOf(((ContactData) contact).getId()), bridgeId);
			}else{
				startActivity(context, String
						.valueOf(((ContactData) contact).getId()), -1);
			}
		} else {
			// Only null still opens an empty form; the warning below is logged for every case in
			// this branch, null included.
			if(contact == null)
				startActivity(context, "", -1);
			
			Log.w(TAG, "something wrong");
		}
	}


	public int getNorverexActivityAccessFlags()
	{
		return 4;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.add_contact);

		Bridge bridges[] = BridgeController.getInstance().getSubscribedBridges();
		// Adapter to use with spinner
		mAdapter = new ArrayAdapter<ServiceContactItem>(this,
				android.R.layout.simple_spinner_item);
		// we want to use the default android spinner behavior
		mAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner order puts the user's own account first, if known, then each subscribed bridge
		// that is online.
		ContactData myContact = MyAccountController.getInstance().getContactData();
		if(myContact != null){
			mAdapter.add(new ServiceContactItem(myContact));
		}
		for (Bridge bridge : bridges) {
			if(bridge.isOnline()){
					mAdapter.add(new ServiceContactItem(bridge));
			}
		}
		
		mTitleServices = (TextView) findViewById(R.id.title_services);
		mSpinnerServices = (Spinner) findViewById(R.id.spinner_services);
		mSpinnerServices.setAdapter(mAdapter);
		
		// With no available bridge types the service chooser is hidden.
		if(BridgeController.getInstance().getAvailableBridgeTypes() == null)
		{
			mTitleServices.setVisibility(View.GONE);
			mSpinnerServices.setVisibility(View.GONE);
		}

		mContactIdTextEditor = (EditText) findViewById(R.id.email_field);
		mInviteMessageTextEditor = (EditText) findViewById(R.id.message_field);

		Button buttonOk = (Button) findViewById(R.id.ButtonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ServiceContactItem selected = (ServiceContactItem) mSpinnerServices.getSelectedItem();
				// Bridge items invite through that bridge, while the own-account item has a null
				// bridge and sends a plain invite; both text fields are trimmed.
				if(selected.bridge != null)
				{
				ContactListController.getInstance().inviteBridgeContact(
							mContactIdTextEditor.getText().toString().trim(),
							mInviteMessageTextEditor.getText().toString()
									.trim(), selected.bridge);
				
				}else{
					ContactListController.getInstance().inviteContact(
							mContactIdTextEditor.getText().toString().trim(),
							mInviteMessageTextEditor.getText().toString()
									.trim());
				}
				finish();
			}

		});

		Button buttonCancel = (Button) findViewById(R.id.ButtonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Each extra is used and then removed, so a later resume keeps whatever the user selected
		// or typed.
		Intent intent = getIntent();

		// set up the default value if any
		if (intent.hasExtra(BRIDGE_ID)) {
			long bridgeId = intent.getLongExtra(BRIDGE_ID, -1);
			if (bridgeId > -1) {
				Bridge bridge = BridgeController.getInstance().getBridge(bridgeId);
				// Matching relies on ServiceContactItem.equals; if the bridge is not in the
				// spinner, for example because it is offline, the selection stays unchanged.
				ServiceContactItem selection = new ServiceContactItem(bridge);
				SpinnerAdapter adapt = mSpinnerServices.getAdapter();
				for (int i = 0; i < adapt.getCount() ; i++) {
					if(selection.equals(adapt.getItem(i))){
						mSpinnerServices.setSelection(i);
						break;
					}
				}
			}
			intent.removeExtra(BRIDGE_ID);
		}
		if (intent.hasExtra(USERNAME)) {
			mContactIdTextEditor.setText(intent.getStringExtra(USERNAME));
			intent.removeExtra(USERNAME);
		}
	}

	
	/**
	 * Spinner entry wrapping either a contactable or a bridge; each constructor sets exactly one
	 * of the two and leaves the other null.
	 */
	class ServiceContactItem {
		final Contactable contactable;
		final Bridge bridge;

		public ServiceContactItem(Contactable contactable) {
			this.contactable = contactable;
			this.bridge = null;
		}

		public ServiceContactItem(Bridge bridge) {
			this.bridge = bridge;
			this.contactable = null;
		}

		/**
		 * Two items are equal when their bridges are equal or both null, and their contactables
		 * are equal or both null.
		 */
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof ServiceContactItem) {
				ServiceContactItem oItem = (ServiceContactItem) o;

				if (bridge != null) {
					if (!bridge.equals(oItem.bridge))
						return false;
				} else if (oItem.bridge != null)
					return false;

				if (contactable != null) {
					if (!contactable.equals(oItem.contactable))
						return false;
				} else if (oItem.contactable != null)
					return false;

				result = true;
			}
			return result;
		}

		public int hashCode() {
			return contactable.hashCode();
		}

		/**
		 * ArrayAdapter shows this text in the spinner: the app name and display name for the own
		 * account, or the bridge type name and bridge username for a bridge.
		 */
		public String toString() {
			return bridge == null ? getString(R.string.app_name) + ": "
					+ contactable.getDisplayName() : BridgeController
					.getInstance().getSupportedBridgeType(
							bridge.getBridgeTypeId()).getName()
					+ " : " + bridge.getUsername();
		}
	}
}
