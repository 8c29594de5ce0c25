package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.constants.HandshakeConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.monetisation.CreditUpdateListener;
import com.norverex.core.controller.monetisation.MonetisationHelper;
import com.norverex.core.controller.monetisation.Product;
import com.norverex.core.controller.monetisation.PurchaseReceipt;
import com.norverex.core.integration.HandshakeListener;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.PersonalAccountListener;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.location.IsoCountry;
import com.norverex.core.location.Locator;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.ContactExtendedProfile;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.contact.LocationAccessControl;
import com.norverex.core.security.DefaultSecurityManager;
import com.norverex.core.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MyAccountControllerBase extends NorverexController implements HandshakeConstants {
	
	public static final int PROPERTY_XPAX_ID = 0x01;
	public static final int PROPERTY_NORVEREX_SPAM_FILTER = 0x02;
	public static final int PROPERTY_BRIDGES_SPAM_FILTER = 0x04;
	public static final int PROPERTY_BRIDGES_HISTORY = 0x08;

	
	private static String TAG = "MyAccountController";
	
	private int mFlags = 0;
	
	
	// Location service
	private ContactData mAccountContactData;
	private LocationAccessControl myLocationAcl;
	private final ControllerListenerManager mLocationServiceListeners = new ControllerListenerManager();
	private Locator mLocationService;
	// 1 = automatic, 2 = manual, 3 = disabled
	private int mLocationServiceMode;
	
	// Login
	private final Hashtable loginListeners = new Hashtable();
	// Online status
	private final Hashtable onlineStatusListeners = new Hashtable();
	// Contact data init
	private final Hashtable contactDataInitializedListeners = new Hashtable();
	// New version listeners
	private final Hashtable newVersionListeners = new Hashtable();
	
	private String mUsername;
	private String mPasswordMD5;
	private String xpaxUserId;
	
	// Private listener instance.
	private final PrivateLoginListener mPrivateListener = new PrivateLoginListener();
	
	private MonetisationHelper mMonetisationHelper;
	private ContactListControllerBase mContactListController;

	private int connectionStatus = -1;
	private OnlineConstants.OnlineStatus mOnlineStatus = OnlineConstants.STATUS_OFFLINE;
	private OnlineConstants.OnlineStatus mDesiredStatus = OnlineConstants.STATUS_OFFLINE;
	
	// Constructor
	public MyAccountControllerBase() {
		mLocationServiceMode = 3;
	}
	
	public String getUserName() {
		return mUsername;
	}
	
	public String getPasswordMD5() {
		return mPasswordMD5;
	}
	
	public long getCreditBalance() {
		return mMonetisationHelper.getCreditBalance();
	}

	public void addLocationControlListener ( MyLocationServiceListener aListener ) {
		if ( aListener != null ) {
			mLocationServiceListeners.addControllerListener ( aListener );
		}			
	}
	
	public void addLoginListener(MyLoginListener listener) {
		loginListeners.put(listener, listener);
	}

	public void addOnlineStatusListener(MyOnlineStatusListener listener) {
		onlineStatusListeners.put(listener, listener);
	}

	public void addContactDataInitializedListener(MyContactDataInitializedListener listener) {
		contactDataInitializedListeners.put(listener, listener);
	}

	/**
	 * Add a listener for notification of new client updates.
	 * 
	 * @param listener
	 */
	public void addNewVersionListener(MyVersionListener listener) {
		newVersionListeners.put(listener, listener);
	}

	public int getLocatorMode() {
		return mLocationServiceMode;
	}
	
	public void setLocator(Locator locator) {
		mLocationService = locator;
		if ( mLocationService == null ) mLocationServiceMode = 3;
	}
	public Locator getLocator() {
		return mLocationService;
	}
	
	public void removeOnlineStatusListener(MyOnlineStatusListener listener) {
		onlineStatusListeners.remove(listener);
	}
	public void removeLoginListener(MyLoginListener listener) {
		loginListeners.remove(listener);
	}
	
	public void removeLocationControlListener ( MyLocationServiceListener aListener ) {
		if ( aListener != null ) {
			mLocationServiceListeners.removeControllerListener ( aListener );
		}			
	}
	
	public void setJswitch(JSwitchConnection jswitch) {
		super.setJswitch(jswitch);
		mMonetisationHelper = new MonetisationHelper(jswitch);
		
		jswitch.addLoginListener(mPrivateListener);
		jswitch.addHandshakeListener(mPrivateListener);
		jswitch.addPersonalAccountListener(mPrivateListener);
	}
	
	// Changes the online visibility status; ignored while offline.
	public void changeOnlineStatus(OnlineConstants.OnlineStatus status)
	{
		if(!OnlineConstants.STATUS_OFFLINE.equals(mOnlineStatus))
		{
			mDesiredStatus = status;
			if ( isOnline() ) {
				jswitch.sendMyPresenceOnlineStatus ( status );
				notifyOnlineStatusChange ( status );
			}
		}
	}
	
	private void fireContactDataInitialized(){
		Enumeration e = contactDataInitializedListeners.keys();
		while(e.hasMoreElements()){
			MyContactDataInitializedListener listener = (MyContactDataInitializedListener)e.nextElement();
			listener.contactDataInitialized(mAccountContactData);
		}
	}

	public int getConnectionStatus() {
		return connectionStatus;
	}
	
	/**
	 * Get the current user's contact data object.
	 * 
	 * @return
	 */
	public ContactData getContactData() {
		return mAccountContactData;
	}

	/**
	 * Get this user's ID, or -1 if there is no contact data.
	 * 
	 * @return
	 */
	public long getId() {
		return mAccountContactData == null ? -1 : mAccountContactData.getId();
	}
	
	/**
	 * Get the current online visibility status.
	 * 
	 * @return
	 */
	public OnlineConstants.OnlineStatus getOnlineStatus() {
		return mOnlineStatus;
	}
	
	@Override
	void handleOutOfMemory() {
	}
	
	/**
	 * Indicates whether the current login is complete.
	 * 
	 * The account details have been downloaded and the contact data has been initialized.
	 * 
	 * @return
	 */
	public boolean isInitialized(){
		return mAccountContactData != null;
	}
	
	/**
	 * Answer whether the user is online or not. This method works out the online state from the current connection state of the controller.
	 * 
	 * @return true if online, false otherwise.
	 */
	public boolean isOnline() {
		OnlineConstants.OnlineStatus currentStatus = mOnlineStatus;
		
		// If we are offline or trying to sign in, then we must not be online
		if(OnlineConstants.STATUS_OFFLINE.equals(currentStatus) || OnlineConstants.STATUS_CONNECTING.equals(currentStatus))
		{
			return false;
		}
		
		return true;		
	}
	
	private void setHandshakeStatus(int status, int percent)
	{
		// If this is a new state, call code to update the online status.
		if(status != connectionStatus)
		{
			// Save the new state
			connectionStatus = status;
			
			switch(status)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
					notifyOnlineStatusChange(OnlineConstants.STATUS_CONNECTING);
					break;
			}
		}
		
		// call code which notifies any UI listeners etc.
		notifyLoginProgressChange(status, percent);		
	}
	
	/**
	 * Sets the contact data of the current user and notifies the contact data initialized listeners.
	 * 
	 * @param data - the new contact data. Cannot be null.
	 */
	public void setContactData(ContactData data){
		if(data == null){
			Log.e(TAG, "setContactData - the parameter cannot be null.");
		}else{
			if (mAccountContactData != null && mContactListController != null){
				mContactListController.removeContactObserver(mAccountContactData, mPrivateListener);	
			}
			mAccountContactData = data;
			
			if(mContactListController != null){
				mContactListController.addContactObserver(data, mPrivateListener);
			}
			fireContactDataInitialized();
		}
		
	}
	
	/**
	 * Changes this contact's details and sends them to the server.
	 * 
	 * @param nickname new screen name.
	 * @param personalStatus new personal status message.
	 * @param onlineStatus can be null.
	 */
	public void setIdentity(String nickname, String personalStatus) {
		setIdentity(nickname, personalStatus, null);
	}
	public void setIdentity(String nickname, String personalStatus, OnlineConstants.OnlineStatus onlineStatus) {		
		jswitch.sendMyPresence (personalStatus, onlineStatus, nickname);		
		ContactData data = getContactData();
		if (data != null) {
			data.setIdentity(nickname, personalStatus, onlineStatus);
		} else {
			Log.e(TAG, "MyAccountController has null contact data!!!");
		}
	}
	
	/**
	 * Sets the extended personal profile for this contact.
	 * 
	 * @param extProfile - a complete object which includes all fields.
	 */
	public void setExtendedProfile(ContactExtendedProfile extProfile) {
		if(mAccountContactData != null) {			
			mAccountContactData.setExtendedProfile(extProfile);
			jswitch.sendExtendedProfileUpdate(extProfile);
		} else {
			Log.e(TAG, "MyAccountController has null contact data!!!");
		}
	}
	
	/**
	 * The devices location can be updated automatically.
	 */
	public void setLocationServiceAutoMode() {
		Locator locationService = mLocationService;
		startLocationService();
		if ( (locationService != null) && (mLocationServiceMode != 1) )  {
			if( isOnline() ) {
				locationService.startTracking();			
			}
			
			mLocationServiceMode = 1;
			notifyLocationServiceAutomatic ();
		}
	}

	/**
	 * The location service has been set manually
	 */
	public void setLocationServiceManualMode(final IsoCountry aCountry, final String aArea) {
		if ( (aCountry != null) && (aArea != null) ) {
			Locator locationService = mLocationService;
			if ( locationService != null )
				locationService.stopTracking();
			if (jswitch != null)	
				jswitch.sendMyLocationManual ( aCountry, aArea );
			
			mLocationServiceMode = 2;
			notifyLocationServiceManual ( aCountry, aArea );
		}
	}
	
	/**
	 * The location service is disabled.
	 * Location tracking is shut down.
	 */
	public void setLocationServiceDisabled() {
		Locator locationService = mLocationService;
		if ( (locationService != null) && (mLocationServiceMode != 3) ) {
			locationService.stopTracking();
			if (jswitch != null)	
				jswitch.sendMyLocationServiceDisabled ();
			
			mLocationServiceMode = 3;
			notifyLocationServiceDisabled ();
		}
	}
	
//----------------------------------------------------------------------------------------
// Location service event notification methods
//----------------------------------------------------------------------------------------
	
	private void notifyLocationServiceManual ( final IsoCountry aCountry, final String aArea ) {
		if ( mLocationServiceListeners.size() == 0 )
			return;
		
		ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction () {
			public boolean performAction(Object aListener) {
				((MyLocationServiceListener) aListener).manualLocationServiceStarted ( aCountry, aArea ); 
				return true;
			}
		};
		
		mLocationServiceListeners.performListenerAction ( action );
	}

	private void notifyLocationACLReceived ( final LocationAccessControl aACL ) {
		if ( (mLocationServiceListeners.size() == 0) ||  (aACL == null) )
			return;
		
		ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction () {
			public boolean performAction(Object aListener) {
				((MyLocationServiceListener) aListener).accessControlReceived ( aACL ); 
				return true;
			}
		};
		
		mLocationServiceListeners.performListenerAction ( action );
	}

	
	private void notifyLocationServiceDisabled () {
		if ( mLocationServiceListeners.size() == 0 )
			return;
		
		ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction () {
			public boolean performAction(Object aListener) {
				((MyLocationServiceListener) aListener).locationServiceDisabled (); 
				return true;
			}
		};
		
		mLocationServiceListeners.performListenerAction ( action );
	}

	private void notifyLocationServiceAutomatic () {
		if ( mLocationServiceListeners.size() == 0 )
			return;
		
		ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction () {
			public boolean performAction(Object aListener) {
				((MyLocationServiceListener) aListener).autoLocationServiceStarted (); 
				return true;
			}
		};
		
		mLocationServiceListeners.performListenerAction ( action );
	}

	private void notifyLocationReceived ( final Location aLocation ) {
		if ( (mLocationServiceListeners.size() == 0) || (aLocation == null) )
			return;
		
		ControllerListenerManager.ListenerAction action = new ControllerListenerManager.ListenerAction () {
			public boolean performAction(Object aListener) {
				((MyLocationServiceListener) aListener).myLocationReceived ( aLocation ); 
				return true;
			}
		};
		
		mLocationServiceListeners.performListenerAction ( action );
	}

	/**
	 * Sets the initial access control of the location service.
	 * 
	 * @param allowContacts
	 * @param allowGroups
	 * @param allowEveryone
	 */
	public void setLocationServiceAccessControl ( boolean allowContacts, boolean allowGroups, boolean allowEveryone) {
		myLocationAcl = new LocationAccessControl(allowContacts, allowGroups, allowEveryone);
		jswitch.sendMyLocationAccessControl(allowContacts, allowGroups, allowEveryone);
	}
	
	/**
	 * Answer the location of the current user.
	 * 
	 * @return An object describing this users location, or null if they do not have a location set.
	 */
	public Location getMyLocation ()
	{
		// Should never happen, but check just in case.
		return (mAccountContactData == null)?null:mAccountContactData.getLocation ();
	}
	
	/**
	 * Answer the primary location access control used by the current user, ie; which privilege
	 * level contacts must have in order to allow them to see the user's location.
	 * @return an object describing the users Access Control settings.  Will be null if none yet set.
	 */
	public LocationAccessControl getMyLocationAccessControl ()
	{
		return myLocationAcl;
	}

	
	
	/**
	 * Update the online state, call all online listeners to indicate new 
	 * status
	 * 
	 * @param status
	 */
	private void notifyOnlineStatusChange ( OnlineConstants.OnlineStatus status) {
		if (status == null || status.equals(mOnlineStatus)) {
			return;
		}
		
		// Save the new state
		mOnlineStatus = status;
		
		// Notify the UI, etc.
		Enumeration e = onlineStatusListeners.keys();
		while(e.hasMoreElements()){
			MyOnlineStatusListener listener = (MyOnlineStatusListener)e.nextElement();
			listener.myOnlineStatusChanged(status);
		}	
	}
	
	/**
	 * Call all online status listeners to indicate a new progress change
	 * 
	 * @param state
	 * @param progress
	 */	
	private void notifyLoginProgressChange(int state, int progress)
	{		
		Enumeration e = onlineStatusListeners.keys();
		while(e.hasMoreElements()){
			MyOnlineStatusListener listener = (MyOnlineStatusListener)e.nextElement();
			listener.myLoginProgressChanged(state, progress);
		}
	}
		
	public void setXpaxUserId(String xpaxUserId) {
		this.xpaxUserId = xpaxUserId;
	}
	
	/**
	 * Signs in without a zone.
	 */
	public void signIn(String aUserName, String aPassword, OnlineConstants.OnlineStatus status) {
		signIn(aUserName, aPassword, status, null);
	}
	
	/**
	 * Authenticate with the server, providing this information.
	 * 
	 * @param aUserName - user name
	 * @param aPassword - the password
	 */
	public void signIn(String aUserName, String aPassword, OnlineConstants.OnlineStatus status, String zoneId) {
		if(aUserName == null || aUserName.length() == 0 
				|| aPassword == null || aPassword.length() == 0 ){
			return;
		}
		
		if(status == null){
			return;
		}
				
		// Only allow this request if we are currently offline.
		if(!OnlineConstants.STATUS_OFFLINE.equals(mOnlineStatus))
		{
			return;
		}
		
		// Clear out any previous connection status
		connectionStatus = -1;
		
		byte[] md5;
		try {
			md5 = DefaultSecurityManager.md5(aPassword.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			md5 = DefaultSecurityManager.md5(aPassword.getBytes());
		}
		
		final String md5PasswordStr = StringUtil.asHexString(md5);
		
		// A different user signing in: clean up the previous user's info
		if(mUsername != null && mPasswordMD5 != null){
			if(mUsername.equalsIgnoreCase(aUserName) && mPasswordMD5.equalsIgnoreCase(md5PasswordStr)){
				// Ok
			}else{
				cleanSignedInInfo();
			}
				
		}
		
		mUsername = aUserName;
		mPasswordMD5 = md5PasswordStr;

		// Get the xpax user id if the 'pings' property is enabled
		final boolean sendMelmeliaPing = ((mFlags & PROPERTY_XPAX_ID) != 0);
		final boolean enableSpamFilter = ((mFlags & PROPERTY_NORVEREX_SPAM_FILTER) != 0);
		final boolean enableBridgeSpamFilter = ((mFlags & PROPERTY_BRIDGES_SPAM_FILTER) != 0);
		final boolean enableBridgeHistory = ((mFlags & PROPERTY_BRIDGES_HISTORY) != 0);
		final String xPax = sendMelmeliaPing ? xpaxUserId :  null;		
		
		mDesiredStatus = status; // Save the desired status
		jswitch.sendSignInRequest(aUserName, aPassword, status, xPax, enableSpamFilter, enableBridgeSpamFilter, enableBridgeHistory, zoneId);		
	}
	
	public void setProperties(int aFlags) {		
		mFlags = aFlags;
		Log.d(TAG, "Properties flags set to: " + mFlags);
	}

	public int getProperties()	{
		return mFlags;
	}
	
	@Override
	void signedOut(boolean aSessionAlive) {
	}
	
	public void signOut() {		
		processSignOut(0);
	}
	
	public void signOut(int aKeepAlive) {
		processSignOut(aKeepAlive);
	}

	private void processSignOut(int aKeepAliveTime) {
		// If we are being signed out while online, then let the UI update us. Otherwise, we do it below
		boolean bWasOnline = isOnline();
		
		// Tell the Jswitch to sign out
		if (jswitch != null) {
			// Add the keep-alive-time so that we can log back in again within
			// this time and still remain signed in.
			jswitch.sendSignOut(aKeepAliveTime);
		}
		
		// Now tell any listeners that we signed out
		Vector listeners = getSignOutListeners();
		if (listeners != null)
		{
			for(int i=0; i< listeners.size(); i++)
			{
				((NorverexController)listeners.elementAt(i)).signedOut(aKeepAliveTime > 0);
			}
			
			// Notify our controller listeners that we signed out
			if((bWasOnline == false) && (mPrivateListener != null)) {
				mPrivateListener.logonSignedOut();
			}
		}
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("MyContactDetails = ").append(mAccountContactData);
		
		return buffer.toString();
	}
	
	private class PrivateLoginListener implements LoginListener, ContactableObserver, HandshakeListener, PersonalAccountListener {
		
		private Location currentLocation;
		
		public void contactableUpdate(Contactable contactable) {
			
			final OnlineConstants.OnlineStatus newStatus = contactable.getOnlineStatus();
			if(OnlineConstants.STATUS_OFFLINE.equals(newStatus) && OnlineConstants.STATUS_INVISIBLE.equals(mDesiredStatus)){
			}
			
			Location ourLocation = contactable.getLocation();
			if(ourLocation != currentLocation){
				currentLocation = ourLocation;
				notifyLocationReceived(ourLocation);
			}
			
		}
		
		public void handshakeStatusChanged(int status, int percent) {
			setHandshakeStatus(status, percent);			
		}
		
		/**
		 * Inform the controller that the connection to the JSwitch has been lost.
		 */
		public void logonConnectionLost() {

			stopLocationService();
			
			notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);
				
			Enumeration e = loginListeners.keys();
			while(e.hasMoreElements()){
				MyLoginListener listener = (MyLoginListener)e.nextElement();
				listener.connectionLost();
			}
			
		}

		/**
		 * Inform the controller that an attempt to sign-in to the service failed.
		 */
		public void logonFailed(String errorMessage) {
						
			cleanSignedInInfo();
			
			notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);
			
			Enumeration e = loginListeners.keys();
			while(e.hasMoreElements()){
				MyLoginListener listener = (MyLoginListener)e.nextElement();
				listener.loginFailed(errorMessage);
			}
		}

		/**
		 * Inform the controller that the sign-in succeeded.
		 */
		public void logonSuccess(OnlineConstants.OnlineStatus logonStatus) {
			startLocationService();
			notifyOnlineStatusChange(logonStatus);		
			// the balance comes back in personalCreditBalanceReceived
			jswitch.sendCreditBalanceQuery();
			
			Enumeration e = loginListeners.keys();
			while(e.hasMoreElements()){
				MyLoginListener listener = (MyLoginListener)e.nextElement();
				listener.loginSuccess();
			}			
		}

		/**
		 * Inform the controller that a new version of the Application has been made available.
		 */
		public void logonNewVersion(String version, String url, String desc, boolean isMandatory){
			Enumeration e = newVersionListeners.keys();
			while(e.hasMoreElements()){
				MyVersionListener listener = (MyVersionListener)e.nextElement();
				listener.newVersionAvailable(version, url, desc, isMandatory);
			}
		}

		/**
		 * Inform the controller that the user has been signed out.
		 */
		public void logonSignedOut() {
			// Notify our listeners
			cleanSignedInInfo();
			stopLocationService();
			notifyOnlineStatusChange ( OnlineConstants.STATUS_OFFLINE );
				
			Enumeration e = loginListeners.keys();
			while(e.hasMoreElements()){
				MyLoginListener listener = (MyLoginListener)e.nextElement();
				listener.loggedOut();
			}
		}

		public void logonGhosted() {
			cleanSignedInInfo();
			stopLocationService();
			setHandshakeStatus(8, 0);
			notifyOnlineStatusChange(OnlineConstants.STATUS_OFFLINE);
				
			Enumeration e = loginListeners.keys();
			while(e.hasMoreElements()){
				MyLoginListener listener = (MyLoginListener)e.nextElement();
				listener.ghosted();
			}
			
		}

		public void logonNewSession(boolean isResuming) {
			if(!isResuming){
				// Drop the contact data of the previous session
				mAccountContactData = null;
			}
		}

		public void pesonalContactDataReceived(ContactData contactData) {
			setContactData(contactData);
		}

		public void personalCreditBalanceReceived(int creditAmount) {
			mMonetisationHelper.setCreditBalance(creditAmount);
		}

		public void personalAccessControlReceived(LocationAccessControl acl) {
			myLocationAcl = acl;
			notifyLocationACLReceived(acl);
		}
		
	}
	
	public boolean isPremiumAccount() {
		return (mAccountContactData != null) && ((mAccountContactData.getPriviliges() & 0x100000) != 0);
	}
	
	public boolean isStaff() {
		return (mAccountContactData != null) && ((mAccountContactData.getPriviliges() & 0x1000) != 0);
	}
	
	public boolean isVip() {
		return (mAccountContactData != null) && ((mAccountContactData.getPriviliges() & 0x200000) != 0);
	}
	
	public void sendAdvertImpression(String advertImpressionId) {
		jswitch.sendAdvertImpression(advertImpressionId);
	}
	
	public Vector getBlockedContacts(){
		return null;
		
	}
	
	/**
	 * Send a product query.
	 * @param productNumber
	 */
	public Product sendProductQuery(int productNumber){
		return mMonetisationHelper.queryItem(productNumber);
	}
	
	/**
	 * Purchase an item for yourself.
	 * @param productNumber
	 */
	public PurchaseReceipt sendProductPurchase(int productNumber){
		if(mAccountContactData == null) {
			Log.e(TAG, "User data is null!!!");
			return null;
		} else {
			return mMonetisationHelper.purchaseItem(productNumber, mAccountContactData.getId());
		}
	}
	
	/**
	 * Purchase an item for a group or another contact.
	 * 
	 * @param productNumber
	 * @param target
	 * @return
	 */
	public PurchaseReceipt sendProductPurchase(int productNumber, long target) {
		return mMonetisationHelper.purchaseItem(productNumber, target);
	}
	
	public void addCeditListener(CreditUpdateListener listener){
		mMonetisationHelper.addCeditListener(listener);
	}
	
	public void removeCreditListener(CreditUpdateListener listener){
		mMonetisationHelper.removeCreditListener(listener);
	}
	
	private void cleanSignedInInfo(){
		mAccountContactData = null;
		mMonetisationHelper.clean();
		myLocationAcl = null;
		mPrivateListener.currentLocation = null;
		
		mPasswordMD5 = null;
	}
	
	public String constructAutoSigninRedirectUrl(String autoSigninLocation, String relativePath) {
		if(autoSigninLocation == null || relativePath == null) {
			Log.w(TAG, "constructAutoSigninRedirectUrl(): Null parameters passed, returning null.");
			return null;
		}
		
		if(getUserName() == null || getPasswordMD5() == null) {
			Log.e(TAG, "Null user information!!! User:" + getUserName() + ", MD5:" + (getPasswordMD5() == null ? "null" : "set"));
			return null;
		}
		
		Log.d(TAG, "Constructing auto-signin URL: " + autoSigninLocation + "...&redirect=" + relativePath);
		
		String fullUrl = autoSigninLocation;
		fullUrl += "?email=" + urlEncode(getUserName());
		fullUrl += "&md5=" + getPasswordMD5();
		fullUrl += "&redirect=" + urlEncode(relativePath);
		
		return fullUrl;
	}

	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public void setControllers(ContactListControllerBase contacts) {
		this.mContactListController = contacts;
	}
	
	private void startLocationService(){
		if ( mLocationService != null && mLocationServiceMode == 1 ) {
			mLocationService.startTracking();
		}
	}
	
	private void stopLocationService(){
		// Stop location service regardless of which mode it is in;
		if ( mLocationService != null ) {
			mLocationService.stopTracking();
		}
	}
}
