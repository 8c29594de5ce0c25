/*
 * Routes callers to discovery screens for nearby contacts, users and groups, and in enterprise
 * builds hosts them as tabs of this one screen. The three static starters read the
 * is_enterprise_client resource flag. When it is set they relaunch this activity with a
 * "DefaultTabIndex" extra naming a tab, and otherwise they open the matching standalone screen.
 * onCreate builds the tabs and then passes the matched display language to the shared
 * DiscoveryController, whose search cache onDestroy clears.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.norverex.android.R;
import com.norverex.android.gui.util.LocaleUtility;
import com.norverex.core.Log;
import com.norverex.core.controller.DiscoveryController;

import java.util.Locale;

public class SearchActivity extends TabActivityBase {

    private static final String TAG = UserProfileActivity.class.getSimpleName();
    
    /**
     * These indexes follow the order in which createTabs adds tabs: map 0, users 1, groups 2. They
     * are public and not final, so reassigning one changes the index the starters send without
     * changing the tab order.
     */
    public static int TAB_INDEX_MAP = 0;
    public static int TAB_INDEX_USER = 1;
    public static int TAB_INDEX_GROUP = 2;

    /**
     * Used only on the enterprise path, where the tab index travels as the "DefaultTabIndex" int
     * extra.
     */
    private static void startActivity(Context callingActivity, int defaultTabIndex) {
        Intent intent = new Intent(callingActivity, SearchActivity.class).putExtra("DefaultTabIndex", defaultTabIndex);
        callingActivity.startActivity(intent);
    }
    
    private static boolean isEnterpriseClient(Context context) {
        return context.getResources().getBoolean(R.bool.is_enterprise_client);
    }

    public static void startUserDiscoveryActivity(Context callingActivity) {
        // Enterprise builds open the users tab, and other builds open the user search screen with
        // a "CUSTOM_TITLE" extra taken from the search string.
        if (isEnterpriseClient(callingActivity))
            startActivity(callingActivity, TAB_INDEX_USER);
        else
            callingActivity.startActivity(new Intent(callingActivity, UserDiscoverySearchActivity.class).putExtra("CUSTOM_TITLE", callingActivity.getString(R.string.search)));
    }

    public static void startGroupDiscoveryActivity(Context callingActivity) {
        if (isEnterpriseClient(callingActivity))
            startActivity(callingActivity, TAB_INDEX_GROUP);
        else {
        	Resources r = callingActivity.getResources();
        	// Mirrors the group tab choice in createTabs: if either the category flag or the
        	// popular flag is true, GroupDiscoveryActivity opens, and only when both are false
        	// does the plain search screen open.
        	if(r.getBoolean(R.bool.show_tab_group_search_cateogry) || r.getBoolean(R.bool.show_tab_group_search_popular))
        		callingActivity.startActivity(new Intent(callingActivity, GroupDiscoveryActivity.class).putExtra("CUSTOM_TITLE", callingActivity.getString(R.string.discover_groups)));
        	else
        		callingActivity.startActivity(new Intent(callingActivity, GroupDiscoverySearchActivity.class).putExtra("CUSTOM_TITLE", callingActivity.getString(R.string.discover_groups)));
        }
    }

    public static void startMapDiscoveryActivity(Context callingActivity) {
        if (isEnterpriseClient(callingActivity))
            startActivity(callingActivity, TAB_INDEX_MAP);
        else {
            // Non-enterprise map discovery reuses the same nearby intent that createTabs puts in
            // the first tab.
            callingActivity.startActivity(ContactMapActivity.getIntentForNearbyContactable(callingActivity));
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Log.d(TAG, "onCreate");

        // Tabs are built before the language lookup, so a failure in createTabs, which is logged
        // and swallowed there, still lets the language be set.
        createTabs();

        final LocaleUtility lu = LocaleUtility.getInstance(getResources());
        final String displayLang = Locale.getDefault().getLanguage();
        // matchLanguage may return null for a display language it does not match, and the
        // controller's language id is then left unchanged.
        final LocaleUtility.Language lang = lu.matchLanguage(displayLang);
        
        if (lang != null)
            DiscoveryController.getInstance().setLanguageId(lang.getLanguageCode());
                
        
    }

    protected void createTabs(){
    	
    	final Resources r = this.getResources();
    	
        try {
        	{
        		Intent i = ContactMapActivity.getIntentForNearbyContactable(this);
        		addNewTab(ContactMapActivity.class.getCanonicalName(), i, R.drawable.tab_local, getString(R.string.nearby));
        	}
        	addNewTab(UserDiscoverySearchActivity.class.getCanonicalName(), R.drawable.tab_contacts, getString(R.string.users));
        	
        	
        	if(r.getBoolean(R.bool.show_tab_group_search_cateogry) || r.getBoolean(R.bool.show_tab_group_search_popular)) {
        		
        		// Passes "is_child_tab" as true, an extra that the standalone launch in
        		// startGroupDiscoveryActivity does not set.
        		addNewTab(GroupDiscoveryActivity.class.getCanonicalName(), new Intent(this, GroupDiscoveryActivity.class).putExtra("is_child_tab", true), R.drawable.tab_groups, getString(R.string.groups));
        	} else {
        		addNewTab(GroupDiscoverySearchActivity.class.getCanonicalName(), R.drawable.tab_groups, getString(R.string.groups));
        	}
        } catch ( Throwable e ) {
            // Throwable is caught, so if one tab fails the tabs added before it stay and the
            // activity still opens.
            Log.e( TAG, "createTabs", e );
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the shared controller's search cache before the superclass teardown, so results
        // do not outlive this screen.
        DiscoveryController.getInstance().clearSearchCache();
        super.onDestroy();
    }
    
}
