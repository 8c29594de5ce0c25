package com.norverex.android.gui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norverex.android.R;
import android.app.TabActivity;
import android.widget.TabHost;
import com.norverex.core.Log;

/**
 * TabActivityBase is a helper to store and restore the selected tab.
 *
 */
public class TabActivityBase extends TabActivity implements NorverexActivityInterface {

	public static final String INTENT_EXTRA_DEFAULT_TAB_INDEX = "DefaultTabIndex";
    public static final String INTENT_EXTRA_IS_CHILD_TAB = "is_child_tab";

    private static final String PREF_KEY_SAVED_TAB_INDEX = "SavedTabIndex";
	private static final String TAG = TabActivityBase.class.getSimpleName();

    private boolean mIsChildTab = false;

	protected void setIsChildTab(boolean aIsChildTab)
	{
		mIsChildTab = aIsChildTab;
	}

	protected boolean isChildTab()
	{
		return mIsChildTab;
	}
	
	/**
	 * Both tag and intent are required; a null throws IllegalArgumentException before anything is
	 * added to the host.
	 */
	protected void addNewTab(final String aTabTag, final Intent aIntent, final int aIconId, final String aTabText) {
		if ((aTabTag == null) || (aIntent == null))
		{
			throw new IllegalArgumentException("aTabTag or aIntent cannot be null.");
		}
		
		final TabHost pHost = getTabHost();
		final TabHost.TabSpec tab = pHost.newTabSpec(aTabTag);
		
		tab.setContent(aIntent);
		
		// set the tab indicator
		setCorrectIndicator(aIconId, aTabText, tab);
		
		// add the tab into the host
		pHost.addTab(tab);
	}

	
	/**
	 * The class name doubles as the tab tag and is resolved inside this app's own package.
	 */
	protected void addNewTab(final String activityClassCanonicalName, final int aIconId, final String aTabText) {
		final TabHost pHost = getTabHost();
		final TabHost.TabSpec tab = pHost.newTabSpec(activityClassCanonicalName);
		
		// get Activity class reference
		final ComponentName oneActivity = new ComponentName(getPackageName(), activityClassCanonicalName);
		
		// set the Activity as content of the tab
		tab.setContent(new Intent().setComponent(oneActivity));
		
		// set the tab indicator
		setCorrectIndicator(aIconId, aTabText, tab);

		// add the tab into the host
		pHost.addTab(tab);
	}

	/**
	 * Passing -1 as the icon id makes this a text-only tab.
	 */
	protected void addNewTab(final String activityClassCanonicalName, final String aTabText) {
		final TabHost pHost = getTabHost();
		final TabHost.TabSpec tab = pHost.newTabSpec(activityClassCanonicalName);
		
		// get Activity class reference
		final ComponentName oneActivity = new ComponentName(getPackageName(), activityClassCanonicalName);
		
		// set the Activity as content of the tab
		tab.setContent(new Intent().setComponent(oneActivity));
		
		// set the tab indicator
		setCorrectIndicator(-1, aTabText, tab);

		// add the tab into the host
		pHost.addTab(tab);
	}
	
	/**
	 * An icon id of -1 means no icon. The indicator is icon plus text, icon only, or text only,
	 * and child tabs use the tab2 layouts instead of the default look. With no icon the text
	 * branch is taken even when aTabText is null.
	 */
	private void setCorrectIndicator(final int aIconId, final String aTabText, final TabHost.TabSpec tab)
	{
		Drawable icon = null;
		if (aIconId != -1)
		{
			icon = getResources().getDrawable(aIconId);
		}
		
		if ((icon != null) && (aTabText != null)) // there is an icon and text for the tab indicator
		{
			if (mIsChildTab == true)
			{
				tab.setIndicator(createIndicatorView(R.layout.tab2_indicator_icon_text, aTabText, icon));
			}
			else
			{
				tab.setIndicator(aTabText, icon);
			}
			
		}
		else if (icon != null) // there is an icon only for the tab indicator
		{
			if (mIsChildTab == true)
			{
				tab.setIndicator(createIndicatorView(R.layout.tab2_indicator_icon, null, icon));
			}
			else
			{
				tab.setIndicator("", icon);
			}
		}
		else // there is a text only for the tab indicator
		{
			
			if (mIsChildTab == true)
			{
				tab.setIndicator(createIndicatorView(R.layout.tab2_indicator_text, aTabText, null));
			}
			else
			{
				tab.setIndicator(aTabText);
			}
		}
	}

	/**
	 * Inflates a tab indicator layout and fills its title text and icon
	 * image, where the layout has them.
	 */
	private View createIndicatorView(final int aLayoutResId, final String aTabText, final Drawable aIcon)
	{
		final View indicator = getLayoutInflater().inflate(aLayoutResId, getTabWidget(), false);
		final TextView title = (TextView) indicator.findViewById(R.id.title);
		if (title != null)
		{
			title.setText(aTabText);
		}
		final ImageView iconView = (ImageView) indicator.findViewById(R.id.icon);
		if (iconView != null)
		{
			iconView.setImageDrawable(aIcon);
		}
		return indicator;
	}

	protected void addNewTab(String aTagTag, TabHost.TabContentFactory aTabViewFactory,
			int aIconId, String aTabText) {

		final TabHost pHost = getTabHost();
		final TabHost.TabSpec tab = pHost.newTabSpec(aTagTag);
		
		// set the factory as content of the tab
		tab.setContent(aTabViewFactory);
		
		// set the tab indicator
		setCorrectIndicator(aIconId, aTabText, tab);

		// add the tab into the host
		pHost.addTab(tab);
		
	}

	public TabActivityBase()
	{
	}
	
	@Override
	public int getNorverexActivityAccessFlags() {
		return 4;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		final TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // we use custom title bar, test for custom title request and apply if needed
        // test for a request to convert this particular tab activity to a "sub-tab"
        // we apply different strip android:id="@id/tab2_strip" in the layout
        final Intent intent = getIntent();
        final String customTitle = intent.getStringExtra("CUSTOM_TITLE");
        Log.d(TAG, "customTitle:" + customTitle);
        boolean customTitleEnabled = false;
        // requestWindowFeature must run before setContentView, so the title request comes first.
        if (customTitle != null) {
        	customTitleEnabled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        // A custom title always switches to child-tab mode, so the subtabs layout is used.
        if( (intent.getBooleanExtra(INTENT_EXTRA_IS_CHILD_TAB, false))
             || customTitleEnabled) {
            setIsChildTab(true);
        }

        if(isChildTab()) {
            setContentView(R.layout.subtabs_layout);
        } else {
            setContentView(R.layout.maintabs_layout);
        }

        // we have custom title, apply and set title only if we do have a title set
        if ( customTitleEnabled ) {
        	// The custom title layout can only be set after setContentView, which completes the
        	// request made above.
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			setTitle(customTitle);
		}

    }
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		final TabHost host = getTabHost();
		if (host != null){

			// set-up the on key listener
			host.setOnKeyListener(new TabController());

			// restore last selected tab index
			final int defaultIndex = getIntent().getIntExtra(INTENT_EXTRA_DEFAULT_TAB_INDEX, -1);
			// An index in the intent wins over the saved one. The extra stays in the intent, so
			// every resume selects that tab again.
			if(defaultIndex != -1) {
				host.setCurrentTab(defaultIndex);
			}
			else {
				// no default specified get saved value.
				final int savedTabIndex = getPreferences(MODE_PRIVATE).getInt(PREF_KEY_SAVED_TAB_INDEX, -1);
				Log.d(TAG, "restore " + getLocalClassName() + ".savedTabIndex:" + savedTabIndex );
				// A negative value means nothing was saved yet, so the host's current tab is kept.
				if(savedTabIndex >= 0) {
					host.setCurrentTab(savedTabIndex);
				}
			}
						
		}
	}
	
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		final TabHost host = getTabHost();
		if (host != null){
			
			// remove the on key listener
			host.setOnKeyListener(null);
			
			// save index of selected tab
			final SharedPreferences pref = getPreferences(MODE_PRIVATE);
			Log.d(TAG, "save " + getLocalClassName() + ".savedTabIndex:" + host.getCurrentTab() );
			// commit writes synchronously, so the index is stored before the pause completes.
			pref.edit().putInt(PREF_KEY_SAVED_TAB_INDEX, host.getCurrentTab()).commit();
						
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Handles key events from the tab host. Only key-up events are considered, and it returns
	 * false when the host has no children.
	 */
	protected class TabController implements View.OnKeyListener {
		@Override
		public boolean onKey(View aView, int aKeyCode, KeyEvent aKeyEvent) {
			final TabHost pHost = getTabHost();
	
			int currentTabIndex, tabNumber;
	
			if ((aKeyEvent != null)
					&& (pHost != null)
					&& (aKeyEvent.getAction() == KeyEvent.ACTION_UP)) {
				tabNumber = pHost.getTabWidget().getTabCount();
	
				if (tabNumber == 0) {
					return false;
				}
	
				currentTabIndex = pHost.getCurrentTab();
	
				switch (aKeyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					if (currentTabIndex > 0) {
						currentTabIndex--;
						pHost.setCurrentTab(currentTabIndex);
					}
	
					return true;
				}
	
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					if (currentTabIndex < (tabNumber - 1)) {
						currentTabIndex++;
						pHost.setCurrentTab(currentTabIndex);
					}
				}
	
				default:
					break;
				}
	
			} // end if ((aKeyEvent != null)
	
			return false;
		}
	}
}
