/*
 * Hosts group discovery as tabs: the popular and categories tabs appear only when their boolean
 * resources are true, and the search tab is always added. On create it matches the device language
 * through LocaleUtility and, on a match, sets that language code on DiscoveryController. On
 * destroy it clears the controller's search cache before the base teardown.
 */
package com.norverex.android.gui.activity;

import android.content.res.Resources;
import android.os.Bundle;

import com.norverex.android.R;
import com.norverex.android.gui.util.LocaleUtility;
import com.norverex.core.Log;
import com.norverex.core.controller.DiscoveryController;

import java.util.Locale;

/**
 * The Group Discovery Activity gives the user access to the operations:
 * 1. Popular groups
 * 2. Group categories
 * 3. Group search
 */
public class GroupDiscoveryActivity extends TabActivityBase {

    private static final String TAG = UserProfileActivity.class.getSimpleName();


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate");

        createTabs();

        LocaleUtility localeUtility = LocaleUtility.getInstance(getResources());
        String displayLang = Locale.getDefault().getLanguage();

        // With no matching language the controller's language id is left as it was.
        LocaleUtility.Language lang = localeUtility.matchLanguage(displayLang);

        if (lang != null)
        {
            DiscoveryController.getInstance().setLanguageId(lang.getLanguageCode());
        }
    }    
    
    protected void createTabs() {

        final Resources res = getResources();

        // A failure while adding tabs is logged, keeping whatever tabs were added before it.
        try {
            // Create View
            if (res.getBoolean(R.bool.show_tab_group_search_popular)) {
                addNewTab(GroupDiscoveryPopularActivity.class.getCanonicalName(), getString(R.string.popular));
            }

            if (res.getBoolean(R.bool.show_tab_group_search_cateogry)) {
                addNewTab(GroupDiscoveryCategoriesActivity.class.getCanonicalName(), getString(R.string.categories));
            }

            addNewTab(GroupDiscoverySearchActivity.class.getCanonicalName(), getString(R.string.search));
        } catch (Throwable e) {
            Log.e(TAG, "createTabs", e);
        }
    }

    @Override
    protected void onDestroy() {
        DiscoveryController.getInstance().clearSearchCache();
        super.onDestroy();
    }    
}
