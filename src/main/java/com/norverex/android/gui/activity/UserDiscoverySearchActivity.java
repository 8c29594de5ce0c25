/*
 * Lets the user search for other users by text. The search button stores the entered text as the
 * last search and starts a search for the first page. The search method then sends that stored
 * text, not the live field, to the discovery controller. The last search text is kept across
 * recreation through the saved instance state and is run again on resume, so results reappear
 * without retyping.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.norverex.android.R;
import com.norverex.core.controller.DiscoveryController;

/*
 * 
 * Provides a search of user
 */

public class UserDiscoverySearchActivity extends DiscoveryBaseActivity{
	
	private final int PAGE_RESULT_NUM = 15;
	
	private View mSearchButton = null;
	
	private AutoCompleteTextView mSearchTextView = null;
	
	/**
	 * Remember the last search
	 * e.g. use it in order to restart search when Resume the activity
	 */
	private String mLastSearch = null;

	@Override
	Intent getMapViewIntent() {
		return ContactMapActivity.getIntentForNearbyContactable(this);
	}

	@Override
	protected int getDefaultContentViewId() {
		return R.layout.discovery_search_layout;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSearchButton = findViewById(R.id.button_search);
		mSearchTextView = (AutoCompleteTextView)findViewById(R.id.textView_search);
		mSearchTextView.requestFocus();
		
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v) {
				final String textSearch = mSearchTextView.getText().toString();
				// the search text should not be empty and should differ from the last search text
				if(textSearch.length() > 0 && (textSearch.equals(mLastSearch) == false) ){
					mLastSearch = textSearch;
					// Starts from offset 0 so a new query never continues the paging of the
					// previous one.
					search(0, PAGE_RESULT_NUM, true);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mLastSearch != null){
			// Reruns only if a search was made before. The page size here is 20, while a button
			// search uses PAGE_RESULT_NUM (15).
			search(0, 20, true);
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring this before resume means onResume sees the restored text. A saved null leaves
		// nothing to rerun.
		mLastSearch = savedInstanceState.getString("current-search");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("current-search", mLastSearch);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void internalSearchMethod( int start, int numOfResults) {
		// Reads mLastSearch, so text typed but not yet submitted with the button has no effect on
		// later pages.
		DiscoveryController.getInstance().searchUsers(mLastSearch, start, numOfResults, this);
		
	}

}
