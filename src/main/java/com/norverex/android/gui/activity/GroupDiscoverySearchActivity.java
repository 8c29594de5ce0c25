/*
 * Searches groups by name entered in a text box. A button press stores the lowercased query in
 * mLastSearch and searches from index 0 for 15 results. internalSearchMethod reads mLastSearch for
 * that page and any later one, so the field must be set before a search runs. The query survives
 * activity recreation through the saved-instance bundle, and onResume reruns it when one is
 * present.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.norverex.android.R;
import com.norverex.core.controller.DiscoveryController;

public class GroupDiscoverySearchActivity extends DiscoveryBaseActivity{

    /**
     * Page size for searches started by the button; onResume asks for 20 instead.
     */
    private final int PAGE_RESULT_NUM = 15;
    
    private View mSearchButton = null;
    private AutoCompleteTextView mSearchTextView = null;
    /**
     * The last submitted query, lowercased. It stays null until the first search, which stops
     * onResume from searching.
     */
    private String mLastSearch = null;
    
    Intent getMapViewIntent() {
        return null;
    }

    @Override
    protected int getDefaultContentViewId() {
        return R.layout.discovery_search_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mSearchButton = findViewById(R.id.button_search);
        mSearchTextView = (AutoCompleteTextView)findViewById(R.id.textView_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String textSearch = mSearchTextView.getText().toString();      
                // Empty text is ignored and the previous query is kept.
                if (textSearch.length()>0) {
                    // The comparison ignores case, so entering "Rock" after "rock" starts no new
                    // search. Only changed text restarts at index 0.
                    if (!textSearch.equalsIgnoreCase(mLastSearch)) {
                        mLastSearch = textSearch.toLowerCase();
                        search(0, PAGE_RESULT_NUM, true);
                    }
                } 
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Android calls onRestoreInstanceState before onResume, so a query restored after
        // recreation is searched again here.
        if (mLastSearch != null) {
            search(0, 20, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The key must match the one written in onSaveInstanceState. A null saved value means no
        // search runs on resume.
        mLastSearch = savedInstanceState.getString("current-search");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("current-search", mLastSearch);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void internalSearchMethod(int startIndex, int numOfResults) {
        DiscoveryController.getInstance().searchName(mLastSearch, startIndex, numOfResults, true, this);
    }



}
