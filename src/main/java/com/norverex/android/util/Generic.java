/*
 * Static helpers used by the Android UI: they turn status codes and enum values into string
 * resource ids or text, decide which group moderation actions the current account may apply to a
 * member, check connectivity and device features, rebuild launch intents from recent tasks, add
 * group hotlinks to text and save images to the gallery. The class keeps no mutable state; the
 * group decisions read the MyAccountController and GroupController singletons at call time. Most
 * lookups fall back to a default (null, the offline or connecting string, the app name) instead of
 * throwing for unknown input.
 */
package com.norverex.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Time;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.norverex.android.R;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Generic {

	private static final String TAG = Generic.class.getSimpleName();


	/**
	 * Reads an array resource as a list of resource ids; a null Resources gives null, not an empty
	 * array.
	 */
	public static int[] getIntArray(Resources aResReader, int aArrayResId) {
		int[] intArray = (int []) null;
		if(aResReader != null) {
			TypedArray ar = aResReader.obtainTypedArray(aArrayResId);
			int len = ar.length();
			intArray = new int[len];
			for (int i = 0; i < len; ++i) {
				// An entry that is not a resource reference comes back as 0, the default passed
				// here.
				intArray[i] = ar.getResourceId(i, 0);
			}
			// The TypedArray must be recycled after use; the ids are already copied into intArray,
			// so nothing reads it afterwards.
			ar.recycle();
		}
		return intArray;
	} // getIntArray

	/**
	 * Only the listed category numbers map to a string; any other value, such as 9 or 20, returns
	 * null.
	 */
	public static String getCategoryName(int category , Resources r){
		String categoryName = null;
		switch (category){
		case 8:categoryName = r.getString(R.string.category_8);break;
		case 10:categoryName = r.getString(R.string.category_10);break;
		case 12:categoryName = r.getString(R.string.category_12);break;
		case 13:categoryName = r.getString(R.string.category_13);break;
		case 14:categoryName = r.getString(R.string.category_14);break;
		case 15:categoryName = r.getString(R.string.category_15);break;
		case 16:categoryName = r.getString(R.string.category_16);break;
		case 17:categoryName = r.getString(R.string.category_17);break;
		case 18:categoryName = r.getString(R.string.category_18);break;
		case 19:categoryName = r.getString(R.string.category_19);break;
		case 25:categoryName = r.getString(R.string.category_25);break;
		case 26:categoryName = r.getString(R.string.category_26);break;
		}
		return categoryName;
	}

	/**
	 * Codes 1, 2, 3, 4, 6 and 7 get their own string; any other code, including 0 and 5, keeps the
	 * connecting string set as the starting value.
	 */
	public static int connectionStatusToStrId(int aStatus) {
		int resStr = R.string.connection_state_connecting;
		switch(aStatus) {
		case 7:
			resStr = R.string.connection_state_signing_out;
			break;

		case 6:
			resStr = R.string.connection_state_reestablishing;
			break;

		case 1:
			resStr = R.string.connection_state_logging_in;
			break;

		case 2:
			resStr = R.string.connection_state_sync_contacts;
			break;

		case 3:
			resStr = R.string.connection_state_sync_groups;
			break;

		case 4:
			resStr = R.string.connection_state_sync_messages;
			break;

		default:
			//leave as connecting
			break;
		}
		return resStr;
	}
	
	/**
	 * A null state, or one equal to none of the listed constants, gives the offline string;
	 * matching uses equals, not identity.
	 */
	public static int onlineStateToStrId(OnlineConstants.OnlineStatus aState) {
		int resId = R.string.offline;
		if(aState != null) {
			if( aState.equals(OnlineConstants.STATUS_ONLINE))
				resId = R.string.online;		
			else if( aState.equals(OnlineConstants.STATUS_AWAY))
				resId = R.string.away;
			else if( aState.equals(OnlineConstants.STATUS_BUSY))
				resId = R.string.busy;
			else if( aState.equals(OnlineConstants.STATUS_INVISIBLE))
				resId = R.string.invisible;
			else if( aState.equals(OnlineConstants.STATUS_CONNECTING))
				resId = R.string.connection_state_connecting;
		}
		return resId;
	} // onlineStatetoStrId
	
	
	/**
	 * Builds the moderation actions that the signed-in account may apply to aContact in aGroup;
	 * the owner of the group always gets an empty list, as does any case where either side's admin
	 * status is unknown.
	 */
	public static LinkedList<GroupAdminConstants.GroupAdminStatus> getAllowedAdminActions( ContactData aContact , GroupData aGroup){
		LinkedList<GroupAdminConstants.GroupAdminStatus> result  = new LinkedList<GroupAdminConstants.GroupAdminStatus>();
		try{
			if(aGroup.getOwnerId() != aContact.getId()){ // if its not the owner of the group
				ContactData me = MyAccountController.getInstance().getContactData();
				GroupController groupController = GroupController.getInstance();
				long groupId = aGroup.getId();
				long bridgeId = aGroup.getBridgeId();
				// Both the target's and our own membership record are looked up by the group id
				// and bridge id, so a contact missing from this group yields null and falls into
				// the logged branches below.
				GroupContactsCollection.GroupContact groupContact = groupController.getGroupContact(groupId, bridgeId, aContact.getId());
				GroupAdminConstants.GroupAdminStatus contactStatus = groupContact != null ? groupContact.getAdminStatus() : null;
				if(contactStatus!= null){// if we know the status of the contact
					GroupContactsCollection.GroupContact myGroupContact = groupController.getGroupContact(groupId, bridgeId, me.getId());
					GroupAdminConstants.GroupAdminStatus adminStatus = myGroupContact != null ? myGroupContact.getAdminStatus() : null;
					if( adminStatus != null){// and if we know our status as an admin
						// Admins and moderators are treated as one protected class; it decides
						// both whether role changes are offered and whether the member actions are
						// skipped.
						boolean bIsAdminMod = (contactStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER ||  contactStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER);
						// Example: we are admin and the contact is normal, so this adds ADMIN and
						// MODERATE, and the block below adds SILENCE, BAN and KICK, giving five
						// actions; if the contact is an admin, only ADMIN and MODERATE are
						// returned.
						if (adminStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER ){
							if( bIsAdminMod || // admins can change the role of admins and mods
									contactStatus == GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER) // or of normal members
							{
								result.add(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER); // add the available role changes
								result.add(GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER);
							}
						}
						else if (adminStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER){
							// Example: we are moderator and the contact is silenced, so this check
							// passes and the result is SILENCE, BAN and KICK, with no role
							// changes.
							if(bIsAdminMod){ // mods cannot act on admins or mods
								return result; // return empty list
							}
						}
						else{ // no admin category so nothing to do
							return result; // return empty list
						}
						
						// ok, we made it this far , add the other categories 
						if (!bIsAdminMod){
							if( contactStatus == GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER ||
									contactStatus == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER ) // if the contact is normal or silenced
							{
								result.add(GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER); // add the member actions
								result.add(GroupAdminConstants.GROUP_ACTION_BAN_MEMBER);
								result.add(GroupAdminConstants.GROUP_ACTION_KICK_MEMBER);
							}
							else{ // otherwise only kick is available
								result.add(GroupAdminConstants.GROUP_ACTION_KICK_MEMBER);
							}
						}
					}
					else{
						Log.e(TAG, "getAllowedAdminActions: no group admin status is set for us in the group: " + aGroup.getDisplayName());
					}
				}
				else{
					Log.e(TAG, "getAllowedAdminActions: no group admin status is set for contact " + aContact.getId() + " in the group " + aGroup.getDisplayName());
				}
			}
		}catch (NullPointerException e) {
			Log.e(TAG, "getAllowedAdminActions", e);
		}
		return result;
	}

	/**
	 * A network that is still connecting counts as connected; either wifi or mobile is enough.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean wifiConnected = false;
		boolean cellConnected = false;

		try
		{
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo cellInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiConnected = wifiInfo != null ? wifiInfo.isConnectedOrConnecting() : false;
			cellConnected = cellInfo!= null ? cellInfo.isConnectedOrConnecting(): false;
		}catch(Exception e){
			Log.e(TAG, "isNetworkConnected - e:" + e.toString());
		}

		return wifiConnected || cellConnected;
	}

	/**
	 * The difference is signed, so future times show a plus sign; only a gap of more than one
	 * minute ahead switches to minutes.
	 */
	public static String formatDebugTime(long unixTime, long now) {
		Time time = new Time();
		time.set(unixTime);

		long diff = unixTime - now;
		String timeStr = "";
		// Example: unixTime 150000 ms after now gives "(+2 mins)" after integer division, while
		// 300000 ms before now stays in seconds and gives "(-300 secs)".
		if(diff > 60*1000) {
			diff = diff / (60*1000);
			timeStr = String.format("%s (%+d mins)", time.format("%H:%M:%S"), diff);
		}
		else {
			diff = diff / 1000;
			timeStr = String.format("%s (%+d secs)", time.format("%H:%M:%S"), diff);			
		}
		return timeStr;
	}

	public static String formatDebugTime(long unixTime) {		
		String timeStr = "null";
		// Zero or a negative time prints the text "null" instead of a clock time.
		if(unixTime > 0) {
			Time time = new Time();
			time.set(unixTime);

			timeStr = String.format("%s", time.format("%H:%M:%S"));		
		}
		return timeStr;
	}

	private static final int MAX_RECENT_TASKS = 8;

	/**
	 * Looks for the activity in the latest recent tasks so the caller can relaunch it with the
	 * task's own intent; if none matches, a fresh intent for the class is returned.
	 */
	public static Intent getIntentFromRecentTasks( Context context , Class<?> activityClass){

		PackageManager pm = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		// Only the last MAX_RECENT_TASKS tasks are searched, so an older task for the same
		// activity falls through to the new-intent fallback.
		List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(MAX_RECENT_TASKS, 0);
		ResolveInfo resolveInfo = pm.resolveActivity(new Intent(context, activityClass), 0);
		int numTasks = recentTasks.size();
		for (int i = 0; i < numTasks; ++i) {
			ActivityManager.RecentTaskInfo recentInfo = recentTasks.get(i);
			Intent intent = new Intent(recentInfo.baseIntent);
			// The original activity, when the task records one, replaces the base intent's
			// component so the comparison below uses the activity that actually started the task.
			if (recentInfo.origActivity != null) {
				intent.setComponent(recentInfo.origActivity);
			}
			// Check the activity
			if (resolveInfo != null &&
					resolveInfo.activityInfo.packageName.equals(intent.getComponent().getPackageName()) &&
					resolveInfo.activityInfo.name.equals(intent.getComponent().getClassName())) {
				// The reset-task flag is cleared and NEW_TASK set, so the copied intent can be
				// started from a non-activity context without resetting the task it targets.
				intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		}
		// the activity was not found in the recent tasks, just send a new one
		Log.w(TAG, "cannot find activity intent from recentTasks : " + activityClass);
		Intent intent = new Intent(context, activityClass);
		// CLEAR_TOP makes an existing instance of the activity in the target task come to the
		// front instead of a new one being stacked above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Resolves a content Uri to a file path through the media store's DATA column; an empty result
	 * set or a failed query returns null.
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity a )
	{
		String result = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery hands the cursor to the activity, which manages its lifecycle, so it is not
		// closed here.
		Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
		if(cursor != null)
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if(cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		else
		{
			Log.w(TAG, "Couldn't get path from URI: " + contentUri.getPath());
		}
		return result;
	}

	/**
	 * Formats a group event message from the source's and target's display names; a null target is
	 * formatted as an empty name.
	 */
	public static String createGroupActionText(Context c, Contactable source, Contactable target, int type)
	{
		String result = null;
		String sourceName = source.getDisplayName();
		String targetName = "";

		if (target != null)
		{
			targetName = target.getDisplayName();
		}  

		switch(type)
		{
		case 8: // silence
			result = String.format(c.getString(R.string.action_silenced), sourceName, targetName);
			break;
		case 16: // kick
			result = String.format(c.getString(R.string.action_kicked), sourceName, targetName);
			break;
		case 1: // admin
			result = String.format(c.getString(R.string.action_admined), sourceName, targetName);
			break;
		case 0: // reset
			result = String.format(c.getString(R.string.action_reset), sourceName, targetName);
			break; 
		case 2: // mod
			result = String.format(c.getString(R.string.action_modded), sourceName, targetName);
			break;
		case 4: // ban
			result = String.format(c.getString(R.string.action_banned), sourceName, targetName);
			break;
		case -1: // leave
			// Leave and join messages take only the source name, so target is ignored for these
			// types.
			result = String.format(c.getString(R.string.left_the_group), sourceName);
			break;
		case -2: // join
			result = String.format(c.getString(R.string.joined_the_group), sourceName);
			break;
		// An unknown type is only logged and the method returns null, so callers must handle a
		// missing message.
		default:
			Log.w("createGroupActionText", "Unsupported group notify type: " + type);
		}

		return result;
	}
	
	/**
	 * Only an explicit disabled setting counts as off; the default enabled state and an explicitly
	 * enabled component both return true.
	 */
	public static boolean isPackageEnabled(Context context, Class<?> clz) {
		PackageManager pm = context.getPackageManager();
		return PackageManager.COMPONENT_ENABLED_STATE_DISABLED != pm.getComponentEnabledSetting(new ComponentName(context, clz));
	}
	
	/**
	 * Maps a device type code to a label; any code outside 1 to 7 keeps the app name.
	 */
	public static String getDeviceName( Context context , int devType){
		String result=context.getString(R.string.app_name);
		switch (devType) {
		case 1:
			result = context.getString(R.string.bot);
			break;
		case 2:
			result = context.getString(R.string.pc);
			break;
		case 3:
			result = context.getString(R.string.mobile);
			break;
		case 4:
			result = context.getString(R.string.mac);
			break;
		case 5:
			result = context.getString(R.string.iphone);
			break; 
		case 6:
			result = context.getString(R.string.ipad);
			break;
		case 7:
			result = context.getString(R.string.android);
			break;
		default:
			break; 
		}
		return result;
	}
	
	/**
	 * Turns bracketed text such as "[Cats]" into links when the allow_group_hotlinks flag is set:
	 * groups we are not in link to the join path, groups we are in link to the chat path.
	 */
	public static void addGroupLinks(TextView textView, Context c)
	{
		if (c.getResources().getBoolean(R.bool.allow_group_hotlinks))
		{
			String appName = c.getString(R.string.app_name);

			Linkify.MatchFilter mfJoin = new Linkify.MatchFilter() {
				public boolean acceptMatch(CharSequence s, int start, int end) {
					// The length checked is that of the whole text passed to the filter, not of
					// the match.
					if (s.length() > 2) // [x] at least
			        {
						// Drops the surrounding brackets and spaces, so "[ Cats ]" looks up the
						// group named "Cats"; -1L is passed as the second lookup argument.
						String groupName = s.toString().substring(start+1, end-1).trim();
						GroupData group = GroupController.getInstance().getGroup(groupName, -1L);
						if (group==null) // not joined yet
						{
							return true;
						}
			        }
					return false;
			    }
			};
			Linkify.MatchFilter mfChat = new Linkify.MatchFilter() {
				public boolean acceptMatch(CharSequence s, int start, int end) {
					if (s.length() > 2) // [x] at least
			        {
						String groupName = s.toString().substring(start+1, end-1).trim();
						GroupData group = GroupController.getInstance().getGroup(groupName, -1L);
						if (group!=null) // already joined
						{
							return true;
						}
			        }
					return false;
			    }
			};
			// Strips the brackets from the matched text, so "[Cats]" becomes the path segment
			// "Cats" appended to the scheme.
			Linkify.TransformFilter tf = new Linkify.TransformFilter() {
				public String transformUrl(Matcher match, String url) {
					return url.substring(1, url.length()-1).trim();
			    }
			};
			// Both passes use the same pattern; the two filters accept opposite cases, so each
			// bracketed name gets at most one of the two links. The \B anchors mean a bracket
			// directly after a letter or digit, as in "a[Cats]", is not matched.
			Linkify.addLinks(textView, Pattern.compile("\\B\\[[\\w ]*\\]\\B"), appName+"://groups/join/", mfJoin, tf);
			Linkify.addLinks(textView, Pattern.compile("\\B\\[[\\w ]*\\]\\B"), appName+"://groups/chat/", mfChat, tf);
		}
	}

	public static boolean supportsMultitouch(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	/**
	 * Adds the picture file to the device's picture gallery. aDeleteSource removes the file once
	 * it is saved. A failure is shown as a toast and gives false.
	 */
	public static boolean saveImageToGallery(Activity activity, String path, boolean aDeleteSource) {
		boolean saved = false;
		try {
			final File file = new File(path);
			// insertImage returns null when the media store does not add the image, which also
			// counts as a failure; the file name is used as the gallery title.
			saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, file.getName(), null) != null;
			if (saved && aDeleteSource) {
				file.delete();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveImageToGallery", e);
		}
		// The toast covers both a missing file and an insert that returned null.
		if (!saved) {
			Toast.makeText(activity, R.string.error_save_file, Toast.LENGTH_LONG).show();
		}
		return saved;
	}
}
