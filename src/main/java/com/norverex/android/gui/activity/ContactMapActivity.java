/*
 * Shows contacts and groups as markers on a Google map, in one of two modes chosen by an intent
 * extra: showing one contactable centered at its location, or searching for nearby contactables
 * around the map center. In search mode, the draw pass of a controller overlay watches zoom and
 * scroll changes and queues delayed messages on a UI handler. That handler starts user and group
 * SearchTask instances, which call the discovery controller. The results come back through the
 * listener, are posted to the UI thread, and are added as overlay items and to the shared
 * contactable cache. A reference-counted spinner animates at the map center while searches are
 * pending. In search mode, the map center and zoom are saved to default shared preferences on
 * pause and restored on resume.
 */
package com.norverex.android.gui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.norverex.android.R;
import com.norverex.android.gui.BaseUiHandler;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.storage.ContactableCache;
import com.norverex.core.Log;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.location.GPSInfo;
import com.norverex.core.location.GeoLocation;
import com.norverex.core.location.Locator;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupData;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Each instance runs in one view mode, read in onCreate, which decides which overlays exist and
 * whether searches, saved map state and the center cross are used.
 */
public class ContactMapActivity extends MapActivity {

    /** The tag used by the logging system. */
    private static final String TAG = ContactMapActivity.class.getSimpleName();
    
    /** Some search constants for the zoom level. */
    private static final int DEFAULT_ZOOM_LEVEL = 14;
    /**
     * Below this zoom level the contactable overlays draw nothing and the controller overlay
     * queues no searches.
     */
    private static final int MIN_ZOOM_FOR_ITEM_DISPLAY = 6;
    
    /** The scroll distance (in meters) that triggers a new search. */
    private static final float NEW_SEARCH_DISTANCE_THRESHOLD = 100.0f;
    
    /** Various intent extra keys. */
    private static final String INTENT_EXTRA_MODE = "mode";
    
    /** The view modes. */
    private static final int VIEW_CONTACTABLE = 1;
    /**
     * Mode values travel in the "mode" intent extra; any other value reaches the default branch in
     * onCreate and only logs a warning.
     */
    private static final int SEARCH_NEARBY_CONTACTABLE = 2;
    
    /** The map overlay item constants. */
    private static final int MAX_ITEM_SIZE = 800;
    
    /** The allow-to-do actions for discovery search. */
    private static final boolean ENABLE_USER_SEARCH = true;
    /**
     * These two flags gate the user branch and the group branch of SearchHandler.handleMessage
     * independently.
     */
    private static final boolean ENABLE_GROUP_SEARCH = true;
    
    /** The current view mode based on the intent. */
    private int mViewMode = VIEW_CONTACTABLE;
    
    /** Some info for the last search. */
    private int mLastSearchZoomLevel = 1;
    /**
     * Set by SearchTask.search to the center it searched; draw compares the current center against
     * it in pixels to decide on a scroll search, and while it is still null a first search is
     * queued instead. mLastSearchZoomLevel starts at 1 and is overwritten on every non-shadow
     * draw.
     */
    private GeoPoint mLastSearchLocation;
    
    /** The google map view instance. */
    private MapView mMapView;
    
    /** The map overlays. */
    private ContactableItemizedOverlay mContactOverlay;
    /**
     * Both overlays use the same class and differ only in their default marker; search results are
     * routed to one or the other by search type.
     */
    private ContactableItemizedOverlay mGroupOverlay;
    
    /** The user's own contactable. */
    private Contactable mMe;
    
    /** The in-memory cache for contactables. */
    private final ContactableCache mContactableCache = ContactableCache.getInstance();
    
    /** The search controller overlay. */
    private SearchControllerOverlay mControllerOverlay;

    /** The simple ui handler for the search task queue. */
    private SearchHandler mUiHandler;

    /** The last search task instances. */
    private SearchTask mLastUserSearch;
    /**
     * Kept so that the more-results menu item and a zoom-in at an unchanged center can call
     * search() again on the same task, which then continues from its page offset.
     */
    private SearchTask mLastGroupSearch;

    /** The background working thread, quit when the screen is destroyed. */
    private HandlerThread mWorkingThread;
    
    /**
     * Utility method to kick off the map
     * @param context the context
     * @param contactable the contactable instance. either ContactData or GroupData
     */
    public static void startActivity(Context context, Contactable contactable) {
        // The id goes under GROUP_ID or CONTACT_ID; onCreate reads both with a default of -1 and
        // looks up only ids greater than zero.
        Intent mapIntent = new Intent(context, ContactMapActivity.class);
        mapIntent.putExtra(INTENT_EXTRA_MODE, VIEW_CONTACTABLE);
        if (contactable.isGroup()) {
            mapIntent.putExtra("GROUP_ID", contactable.getId());
        }
        else {
            mapIntent.putExtra("CONTACT_ID", contactable.getId());
        }
        context.startActivity(mapIntent);
    }
    
    /**
     * Returns the intent without starting it, so the caller chooses how to launch the search mode.
     */
    public static Intent getIntentForNearbyContactable(Context context) {
        Intent mapIntent = new Intent(context, ContactMapActivity.class);
        mapIntent.putExtra(INTENT_EXTRA_MODE, SEARCH_NEARBY_CONTACTABLE);
        return mapIntent;
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.map_view_id; the cast below assumes it is a MapView.
        setContentView(R.layout.contact_map_view);
        
        // initialize the google map view.
        MapView mapView = (MapView) findViewById(R.id.map_view_id);
        mapView.setBuiltInZoomControls(true);
        mapView.setFocusable(true);
        mMapView = mapView;
        // Registering lets ContactableItemizedOverlay.onTap open a context menu on the map itself,
        // with the tapped item stored in the view's tag.
        registerForContextMenu(mapView);

        // in case we need to manage some pending jobs from the main thread.
        mUiHandler = new SearchHandler(this);

        // the layer for map view
        Drawable markerUser = getResources().getDrawable(R.drawable.map_icon);
        Drawable markerGroup = getResources().getDrawable(R.drawable.map_icon_group);
        // The markers are created here, but the overlays are populated later by the mode-specific
        // code and by SearchTask.run.
        mContactOverlay = new ContactableItemizedOverlay(markerUser);
        mGroupOverlay = new ContactableItemizedOverlay(markerGroup);
        mapView.getOverlays().add(mContactOverlay);
        mapView.getOverlays().add(mGroupOverlay);
        
        // initialize the working thread.
        HandlerThread workingThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // The background thread is started here and quit in onDestroy.
        workingThread.start();
        mWorkingThread = workingThread;

        // check starting intent
        final Intent intent = getIntent();

        // A missing mode extra falls back to VIEW_CONTACTABLE.
        mViewMode = intent.getIntExtra(INTENT_EXTRA_MODE, VIEW_CONTACTABLE);
        
        final Contactable me = MyAccountController.getInstance().getContactData();
        // mMe must be set before any createContactableOverlayItem call, because that method
        // returns null while mMe is null, and ContactableItemizedOverlay.add also reads it.
        mMe = me;
        
        switch (mViewMode) {
        case VIEW_CONTACTABLE: {
            Log.d(TAG, "VIEW_CONTACTABLE");

            final long contactId = intent.getLongExtra("CONTACT_ID", -1);
            final long groupId = intent.getLongExtra("GROUP_ID", -1);
            Contactable contactable = null;
            // A contact id takes priority over a group id; each is looked up in its controller
            // first and in the shared cache second.
            if (contactId > 0) {
                // for desired contact, give a center and add it to the overlay item.
                contactable = ContactListController.getInstance().getContact(contactId);
                if (contactable == null) {
                    contactable = ContactableCache.getInstance().findContact(contactId);
                }
            }
            else if (groupId > 0) {
                contactable = GroupController.getInstance().getGroup(groupId);
                if (contactable == null) {
                    contactable = ContactableCache.getInstance().findGroup(groupId);
                }
            }
            
            if (contactable != null) {
                final Location l = contactable.getLocation();
                // Only a location with coordinates centers the map and produces a marker;
                // otherwise the map keeps its initial view and stays empty.
                if (l != null && l.hasGeographicCoordinates()) {
                    mapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
                    mapView.getController().setCenter(GeoLocationEx.toGeoPoint(l));

                    // For the own contactable this places the marker at getMyLocation rather than
                    // at the stored location.
                    final ContactableOverlayItem overlayItem = this.createContactableOverlayItem(contactable);
                    if (overlayItem != null) {
                        if (contactable.isGroup()) {
                            mGroupOverlay.add(overlayItem);
                        }
                        else {
                            mContactOverlay.add(overlayItem);
                        }
                        Log.d(TAG, "added overlayItem:" + overlayItem);
                    }
                }
            }
            else {
                Log.w(TAG, "couldn't find the contactable from cache - contactId:" + contactId + ", groupId:" + groupId);
            }
            break;
        }
        case SEARCH_NEARBY_CONTACTABLE: {
            Log.d(TAG, "SEARCH_NEARBY_CONTACTABLE");
            
            // retrieve my location
            final GeoLocationEx geo = getMyLocation();
            if (geo != null) {
                // set zoom level as default and centering to the current location.
                final ContactableOverlayItem overlayItem = this.createContactableOverlayItem(me);
                if (overlayItem != null) {
                    mContactOverlay.add(overlayItem);
                }
                mapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
                mapView.getController().setCenter(geo.toGeoPoint());
            }
            else {
                // else set the zoom level to the lowest.
                mMapView.getController().setZoom(1);
            }
            
            // add controller overlay
            mControllerOverlay = new SearchControllerOverlay();
            // The controller overlay is appended after both marker overlays; it draws the center
            // cross and spinner and triggers searches from its draw pass.
            mapView.getOverlays().add(mControllerOverlay);
            
            // add the cached contactables to the overlays.
            for (ContactData contact : mContactableCache.getAllContacts()) {
                // Repopulates the map from contactables cached by earlier searches; entries
                // without coordinates produce no item and are skipped.
                final ContactableOverlayItem overlayItem = this.createContactableOverlayItem(contact);
                if (overlayItem != null) {
                    mContactOverlay.add(overlayItem);
                }
            }

            for (GroupData group : mContactableCache.getAllGroups()) {
                final ContactableOverlayItem overlayItem = this.createContactableOverlayItem(group);
                if (overlayItem != null) {
                    mGroupOverlay.add(overlayItem);
                }
            }
            break;
        }
        default:
            Log.w(TAG, "Unsupported request");
            break;
        }
    }
    
    /**
     * Only recenters and keeps the current zoom; the else branch drops to the widest zoom.
     */
    private void moveToMyLocation() {
        final GeoLocationEx geo = getMyLocation();
        if (geo != null) {
            // center to the current location.
            mMapView.getController().setCenter(geo.toGeoPoint());
        }
        else {
            // else set the zoom level to the lowest.
            mMapView.getController().setZoom(1);
        }
    }
    
    /**
     * Builds a new instance each call, using GPS info from the locator when available, otherwise
     * the account's stored location if it has coordinates, otherwise the fixed fallback below.
     */
    private GeoLocationEx getMyLocation() {
        // retrieve my location
        final Locator locator = MyAccountController.getInstance().getLocator();
        final GPSInfo info = locator.getGPSInfo();
        
        // The fallback stays in place when GPS info is absent and the stored location is absent or
        // has no coordinates.
        double lat = 51.529521, lon = -0.118103; // fallback location.
        if (info != null) {
            lat = info.getLatitude();
            lon = info.getLongitude();
        }
        else {
            Location ml = MyAccountController.getInstance().getMyLocation();
            if (ml != null && ml.hasGeographicCoordinates()) {
                lat = ml.getLat();
                lon = ml.getLon();
            }
        }
        return new GeoLocationEx(lat, lon);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res;
        // If no inflater is available, returning false means no options menu is shown.
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.menu_mapview, menu);
            res = true;
        }
        else {
            res = false;
        }
        return res;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The tag is set by ContactableItemizedOverlay.onTap just before openContextMenu, so it
        // holds the marker that was just tapped; any other view falls through to the default
        // handling.
        if (v.getTag() instanceof ContactableOverlayItem) {
            ContactableOverlayItem overlayItem = (ContactableOverlayItem) v.getTag();
            GuiUtility.buildContextMenu(this, menu, overlayItem.mContactable, null, new int[] { R.id.menu_contact_location });
        }
        else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
        // Recenters on the device's own location without changing the zoom level.
        case R.id.menu_my_location: {
            moveToMyLocation();
            res = true;
            break;
        }
        case R.id.menu_listmode: {
            startActivity(new Intent(this, UserDiscoveryNearbyActivity.class));
            res = true;
            break;
        }
        // Requests the next page of both last searches; a task whose previous request is still
        // pending only logs a warning, and with no prior search nothing happens, although the item
        // still counts as handled.
        case R.id.menu_more_results: {
            if (mLastUserSearch != null) {
                mLastUserSearch.search();
            }
            if (mLastGroupSearch != null) {
                mLastGroupSearch.search();
            }
            res = true;
            break;
        }
        }
        // Items not matched above are left to the platform's default handling.
        if (!res) {
            res = super.onMenuItemSelected(featureId, item);
        }
        return res;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The tag keeps the last tapped item after the menu closes, so the selection is applied to
        // that contactable.
        if (mMapView.getTag() instanceof ContactableOverlayItem) {
            ContactableOverlayItem co = (ContactableOverlayItem) mMapView.getTag();
            handled = GuiUtility.handleMenuItemSelected(this, item, co.mContactable, null, mUiHandler);
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Lifecycle calls are forwarded so the handler base class sees the activity's start, stop,
        // resume and pause.
        mUiHandler.onParentStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        mUiHandler.onParentStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mUiHandler.onParentResume();
        
        // Restoring applies only in search mode; a saved zoom greater than zero means an earlier
        // onPause has stored state.
        if (mViewMode == SEARCH_NEARBY_CONTACTABLE) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int savedZoomLevel = pref.getInt("zoomLevel", -1);
            if (savedZoomLevel > 0) {
                int latE6 = pref.getInt("mapCenter.latE6", -1);
                int lonE6 = pref.getInt("mapCenter.lonE6", -1);
                mMapView.getController().setZoom(savedZoomLevel);
                // Both keys default to -1, so the center is skipped only when both are unset; if
                // only one is stored, the other -1 is used as a coordinate.
                if (latE6 != -1 || lonE6 != -1) {
                    mMapView.getController().setCenter(new GeoPoint(latE6, lonE6));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mUiHandler.onParentPause();
        // Saved only in search mode, with the center in microdegrees as GeoPoint reports it;
        // commit writes synchronously before pause completes.
        if (mViewMode == SEARCH_NEARBY_CONTACTABLE) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            GeoPoint center = mMapView.getMapCenter();
            int zoomLevel = mMapView.getZoomLevel();
            edit.putInt("mapCenter.latE6", center.getLatitudeE6());
            edit.putInt("mapCenter.lonE6", center.getLongitudeE6());
            edit.putInt("zoomLevel", zoomLevel);
            edit.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Trims the shared singleton cache to 400 entries, half of MAX_ITEM_SIZE, so that cached
        // results survive but stay bounded for the next visit.
        mContactableCache.shrinkTo(MAX_ITEM_SIZE / 2);
        if (mWorkingThread != null) {
            // Quits the looper and clears the reference so it is not quit twice.
            mWorkingThread.quit();
            mWorkingThread = null;
        }
        Log.d(TAG, "onDestroy");
    }
    
    /**
     * This creates a contactable-based overlay item.
     * 
     * @param contactable input contactable
     * @return an instance of ContactOverlayItem, or null if it has no location or the own contactable is unknown
     */
    public ContactableOverlayItem createContactableOverlayItem(Contactable contactable) {
        // Returns null whenever mMe is unknown. The own contactable is placed at getMyLocation;
        // others need stored coordinates, converted to microdegrees by multiplying by 1E6 and
        // truncating, for example latitude 12.3456789 becomes 12345678.
        ContactableOverlayItem res = null;
        if (mMe != null) {
            if (contactable.equals( mMe)) {
                res = new ContactableOverlayItem(getMyLocation().toGeoPoint() /* use my own calculation */, contactable);
            }
            else {
                final Location l = contactable.getLocation();
                if (l != null && l.hasGeographicCoordinates()) {
                    GeoPoint geo = new GeoPoint((int)(l.getLat() * 1E6), (int)(l.getLon() * 1E6));
                    res = new ContactableOverlayItem(geo, contactable);
                }
            }
        }
        return res;
    }

    /**
     * Euclidean distance in screen pixels; for example, points (0,0) and (3,4) give 5.0.
     */
    private static double getDistance(Point p1, Point p2) {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Debounces search requests: each request is delivered 600 ms later, and a message that finds
     * a newer one still queued runs no search, so only the last request of a burst searches.
     */
    private class SearchHandler extends BaseUiHandler {
        
        private static final int MSG_WHAT_SEARCH = 10000;
        
        /**
         * The hint only matters when the center equals the last search center: then HINT_ZOOMIN
         * re-runs the search and the other hints do nothing.
         */
        private static final int HINT_FIRST = 1; // first search.
        private static final int HINT_ZOOMIN = 2; // increased zoom level.
        private static final int HINT_SCROLL = 3; // when scrolled.

        public SearchHandler(Activity activity) {
            super(activity);
        }
        
        public boolean hasAwaitingSearchTasks() {
            return hasMessages(MSG_WHAT_SEARCH);
        }
        
        /**
         * The hint travels in arg1; the second argument is unused.
         */
        public void putNewSearchTask(int hint) {
            Log.d(TAG, "putNewSearchTask - hint:" + hint);
            sendMessageDelayed(obtainMessage(MSG_WHAT_SEARCH, hint, 0), 600 /* ms */);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_WHAT_SEARCH: {
                
                final int hint = msg.arg1;

                // The message being handled has already left the queue, so hasMessages is true
                // only when a newer request is waiting.
                if (!hasAwaitingSearchTasks()) {
                    // skip if drag is occurring.
                    if (!mControllerOverlay.mOnScrolling) {

                        // Searches are keyed by the exact map center, compared with GeoPoint
                        // equality.
                        final GeoPoint currentCenter = mMapView.getMapCenter();
                        
                        if (ENABLE_USER_SEARCH) {
                            SearchTask lastUserSearch = mLastUserSearch;
                            // At the same center, only a zoom-in requests the next page of the
                            // existing task. A different center creates a fresh task, whose offset
                            // starts at zero, and replaces the old one.
                            if (lastUserSearch != null && lastUserSearch.mGeoPoint.equals(currentCenter)) {
                                if (hint == HINT_ZOOMIN) {
                                    // re-search by calling search method w/ same parameter. check the offset and continue.
                                    lastUserSearch.search();
                                }
                            }
                            else {
                                // new search task.
                                SearchTask newSearch = new SearchTask(SearchTask.SEARCH_TYPE_USER, currentCenter);
                                newSearch.search();
                                mLastUserSearch = newSearch;
                            }
                        }
                        
                        if (ENABLE_GROUP_SEARCH) {
                            SearchTask lastGruopSearch = mLastGroupSearch;
                            // Same decision as for users, applied to the group task.
                            if (lastGruopSearch != null && lastGruopSearch.mGeoPoint.equals(currentCenter)) {
                                if (hint == HINT_ZOOMIN) {
                                    // re-search by calling search method w/ same parameter. check the offset and continue.
                                    lastGruopSearch.search();
                                }
                            }
                            else {
                                // new search task.
                                SearchTask newSearch = new SearchTask(SearchTask.SEARCH_TYPE_GROUP, currentCenter);
                                newSearch.search();
                                mLastGroupSearch = newSearch;
                            }
                        }
                        // Returning here keeps a message that started searches away from the base
                        // handler.
                        return;
                    }
                    else {
                        // still scrolling, skip this search.
                        removeMessages(msg.what);
                    }
                }
            }
            default:
                super.handleMessage(msg);
                break;
            }
        }
    
    }
    
    /**
     * Tracks whether the user is touching the map, draws a center cross and the spinner, and
     * decides from each draw pass whether a new search should be queued.
     */
    class SearchControllerOverlay extends Overlay {

        /**
         * Set on ACTION_DOWN and cleared on ACTION_UP; while true, draw queues nothing and
         * handleMessage discards pending search messages.
         */
        private boolean mOnScrolling = false;

        /**
         * The spinner starts on the 0-to-1 transition and stops on 1-to-0. For example, user and
         * group searches raise the count to 2, and the spinner stops only after both have
         * released.
         */
        private int mProgressJobRefCount = 0;
        
        private final SpinnerAnimator mProgressSpinner;
        
        private final Paint mCenterCross;
        private final Paint mCenterCrossOnScroll;
        /**
         * Half-length in pixels of each arm of the center cross.
         */
        private final int CENTER_CROSS_RADIUS = 8;
        
        // for buffer
        Point mPointBuf1 = new Point();
        /**
         * Reused on every draw pass to avoid allocating points per frame; p1 is overwritten during
         * the distance check.
         */
        Point mPointBuf2 = new Point();

        public SearchControllerOverlay() {
            super();
            
            mCenterCross = new Paint();
            mCenterCross.setColor(Color.LTGRAY);
            
            mCenterCrossOnScroll = new Paint();
            mCenterCrossOnScroll.setColor(Color.GRAY);

            // initialize progress spinner.
            Bitmap spinner = BitmapFactory.decodeResource(getResources(), R.drawable.spinner_black_20);
            // mMapView and mUiHandler must already be assigned, so this overlay can only be built
            // after onCreate has set them.
            mProgressSpinner = new SpinnerAnimator(mMapView, spinner, mUiHandler);
        }
        
        public synchronized void requestProgressSpinner() {
            mProgressJobRefCount++;
            if (mProgressJobRefCount == 1) {
                mProgressSpinner.start();
            }
        }
        
        public synchronized void releaseProgressSpinner() {
            mProgressJobRefCount--;
            if (mProgressJobRefCount == 0) {
                mProgressSpinner.stop();
            }
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Everything is drawn in the non-shadow pass only, so the search checks run once per
            // frame.
            if (!shadow) {
                super.draw(canvas, mapView, shadow);
                
                Point p1 = mPointBuf1;
                Projection projection = mapView.getProjection();
                GeoPoint center = mapView.getMapCenter();
                // Projects the map center to screen pixels for the cross and the spinner.
                projection.toPixels(center, p1);

                // The cross switches to a darker gray while a touch is in progress.
                final Paint cross = mOnScrolling ? mCenterCrossOnScroll : mCenterCross;
                canvas.drawLine(p1.x - CENTER_CROSS_RADIUS, p1.y, p1.x + CENTER_CROSS_RADIUS, p1.y, cross);
                canvas.drawLine(p1.x, p1.y - CENTER_CROSS_RADIUS, p1.x, p1.y + CENTER_CROSS_RADIUS, cross);

                // draw spinner at the center.
                if (mProgressSpinner.mStarted) {
                    mProgressSpinner.draw(canvas, p1);
                }

                int zoomLevel = mapView.getZoomLevel();
                // For example, zooming from 13 to 14 queues a zoom-in search. At the same zoom,
                // moving the center more than 100 meters' worth of equator pixels since the last
                // search queues a scroll search. With no search yet and none pending, a first
                // search is queued.
                if (!mOnScrolling && zoomLevel >= MIN_ZOOM_FOR_ITEM_DISPLAY) {

                    if (zoomLevel > mLastSearchZoomLevel) {
                        mUiHandler.putNewSearchTask(SearchHandler.HINT_ZOOMIN);
                    }
                    else if (mLastSearchLocation != null) {
                        if (!mLastSearchLocation.equals(center)) {
                            Point p2 = mPointBuf2;
                            // p1 can be overwritten here because the cross and spinner have
                            // already been drawn with the center pixels.
                            projection.toPixels(mLastSearchLocation, p1);
                            projection.toPixels(center, p2);
                            double distance = getDistance(p1, p2);
                            // Converts the 100 meter threshold to a pixel length at the current
                            // zoom using equator scale.
                            float maxDistance = projection.metersToEquatorPixels(NEW_SEARCH_DISTANCE_THRESHOLD);
                            if (distance > maxDistance) {
                                mUiHandler.putNewSearchTask(SearchHandler.HINT_SCROLL);
                            }
                        }
                    }
                    else if (!mUiHandler.hasAwaitingSearchTasks()) {
                        mUiHandler.putNewSearchTask(SearchHandler.HINT_FIRST);
                    }
                }
                
                // Stored on every non-shadow pass, even while scrolling or below the minimum zoom,
                // so a zoom-in is detected only against the previous frame.
                mLastSearchZoomLevel = zoomLevel;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
            // Only ACTION_DOWN and ACTION_UP change the scrolling flag; moves leave it unchanged.
            switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.d(TAG, "onTouchEvent - ACTION_DOWN");
                mOnScrolling = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                Log.d(TAG, "onTouchEvent - ACTION_UP");
                mOnScrolling = false;
                break;
            }
            }
            // Returning the base result leaves panning and zooming to the map.
            return super.onTouchEvent(e, mapView);
        }
        
        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            return super.onTap(p, mapView);
        }
        
    }
    
    /**
     * One task exists per search type and center. search() sends one page request,
     * onDiscoveryResults stores the reply and posts the task to the UI handler, and run() turns
     * the results into markers; calling search() again continues from the computed offset.
     */
    private class SearchTask implements Runnable, DiscoveryControllerBase.DiscoveryListener {

        private static final int SEARCH_TYPE_USER = 1;
        private static final int SEARCH_TYPE_GROUP = 2;

        /**
         * The value -1 means no reply has arrived yet; afterwards it holds the server's latest
         * total match count.
         */
        private int mTotalMatches = -1;
        
        @SuppressWarnings("unchecked")
        private Vector mResults;
        
        /**
         * Counts matches not yet fetched; it is seeded with the total on the first reply and
         * reduced by each page's size.
         */
        private int mLeft = 0;

        private final int mSearchType;
        private final GeoPoint mGeoPoint;
        
        /**
         * Set when a request is sent and cleared by a reply or by the timeout, so it blocks
         * overlapping requests from one task and makes late replies be ignored.
         */
        private volatile boolean mStarted = false;
        
        /**
         * Runs on the UI handler 30 seconds after a request; if no reply arrived, it ends the
         * pending state and releases this task's spinner hold.
         */
        private final Runnable mTimeoutChecker = new Runnable() {
            
            public void run() {
                // called on timeout if no results arrived.
                Log.w(TAG, "[" + mSearchType + "] search timer expired - started:" + mStarted);
                if (mStarted) {
                    mStarted = false;
                    // release the spinner.
                    if (mControllerOverlay != null) {
                        mControllerOverlay.releaseProgressSpinner();
                    }
                }
            }
            
        };

        public SearchTask(int searchType, GeoPoint geoPoint) {
            mSearchType = searchType;
            mGeoPoint = geoPoint;
        }
        
        private float getMaxDistance() {
            // A fixed radius passed to both user and group discovery searches.
            return 5;
        }
        
        public void search() {
            Log.d(TAG, "[" + mSearchType + "] SearchTask - search:" + mGeoPoint);
            if (mGeoPoint != null && !mStarted) {
                final GeoLocationEx loc = GeoLocationEx.fromGeoPoint(mGeoPoint);
                
                // start search at the center position.
                if (mControllerOverlay != null) {
                    mControllerOverlay.requestProgressSpinner();
                }
                // Trace: the first call gives max(0, -1 - 0) = 0. After a reply with 50 matches
                // and 20 results, the total is 50 and 30 are left, so the next offset is 20; after
                // another 20, 10 are left and the offset is 40.
                final int from = Math.max(0, this.mTotalMatches - mLeft);
                if (mSearchType == SEARCH_TYPE_USER) {
                    // Each request asks for a page of 20 results starting at the computed offset.
                    DiscoveryController.getInstance().searchNearbyUsers(loc, getMaxDistance(), from, 20, this);
                }
                else {
                    DiscoveryController.getInstance().searchNearbyGroups(loc, getMaxDistance(), from, 20, this);
                }
                
                // Updated as soon as the request is sent, so the following draw passes measure
                // scroll distance from this center.
                mLastSearchLocation = mGeoPoint;
                mStarted = true;
                // The timeout is removed in onDiscoveryResults when a reply arrives in time.
                mUiHandler.postDelayed(mTimeoutChecker, 30 * 1000L /* 30 secs */);
            }
            else {
                Log.w(TAG, "[" + mSearchType + "] geoPoint:" + mGeoPoint + ", already started:" + mStarted);
            }
        }

        public void run() {
            // Retrieves the results and adds to overlay item.
            Vector results = mResults;
            // With no results, only the spinner hold is released.
            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    Contactable contactable = (Contactable) results.elementAt(i);
                    if (contactable != null) {
                        final ContactableOverlayItem overlayItem = createContactableOverlayItem(contactable);
                        if (overlayItem != null) {
                            // add it to the internal cache.
                            mContactableCache.addOrUpdate(contactable);
                            ContactableItemizedOverlay overlay;
                            if (mSearchType == SEARCH_TYPE_GROUP) {
                                overlay = mGroupOverlay;
                            }
                            else {
                                overlay = mContactOverlay;
                            }
                            // add() rejects items equal to existing ones, so overlapping pages do
                            // not duplicate markers.
                            overlay.add(overlayItem);
                        }
                    }
                }
                
                // Forces a redraw so the new markers appear right away.
                mMapView.invalidate();
            }

            // release the spinner.
            if (mControllerOverlay != null) {
                mControllerOverlay.releaseProgressSpinner();
            }
        }
        
        /**
         * Replies are applied only while a request is pending; the UI work is handed to the UI
         * handler through post(this).
         */
        public void onDiscoveryResults(Vector results, int matches) {
            if (mStarted) {
                mResults = results;

                // remove timeout checker.
                mUiHandler.removeCallbacks(mTimeoutChecker);
                
                // The first reply seeds both the total and the remaining count; later replies
                // refresh only the total, leaving mLeft to shrink by page sizes.
                if (mTotalMatches == -1) {
                    mTotalMatches = mLeft = matches;
                }
                else {
                    mTotalMatches = matches; 
                }
                
                if (results != null) {
                    mLeft = Math.max(0, mLeft - results.size());
                }
                
                Log.d(TAG, "[" + mSearchType + "] onDiscoveryResults - result:" + (results != null ? results.size() : 0) + ", matches:" + matches + ", left:" + mLeft);
                
                // post to ui handler to reflect changes.
                mUiHandler.post(this);
                
                // Cleared after posting so the next search() on this task is allowed.
                mStarted = false;
            }
            else {
                Log.w(TAG, "[" + mSearchType + "] onDiscoveryResults but waiting seems to be expired already");
            }
        }
        
    }

    /**
     * Backed by an ArrayList that the map reads through size() and createItem(); populate() must
     * run after every change so the overlay re-reads them.
     */
    class ContactableItemizedOverlay extends ItemizedOverlay<ContactableOverlayItem> {
        
        /** The overlay set for this layer. */
        private final ArrayList<ContactableOverlayItem> mOverlays = new ArrayList<ContactableOverlayItem>();
        
        public ContactableItemizedOverlay(Drawable defaultMarker) {
            // boundCenterBottom anchors each marker's bottom center on its point; populate in the
            // constructor registers the empty list.
            super(boundCenterBottom(defaultMarker));
            this.populate();
        }
        
        public boolean add(ContactableOverlayItem item) {
            // no more than MAX_ITEM_SIZE
            if (size() > MAX_ITEM_SIZE) {
                final int removeCount = MAX_ITEM_SIZE / 4;
                int i = 0;
                for (; i < removeCount; i++) {
                    // always remove the oldest remaining item.
                    mOverlays.remove(0);
                    this.populate();
                }
                
                Log.w(TAG, i + " old items were removed");
            }
            
            boolean added;
            // contains() relies on ContactableOverlayItem.equals, which compares contactables, so
            // the same contact found again is not added twice.
            if (!mOverlays.contains(item)) {
                // The own contactable receives the distinct "me" marker instead of the layer
                // default.
                if (ContactMapActivity.this.mMe.equals(item.mContactable)) {
                    item.setMarker(boundCenterBottom(getResources().getDrawable(R.drawable.map_icon_me)));
                }
                mOverlays.add(item);
                this.populate();
                added = true;
            }
            else {
                Log.v(TAG, "addOverlay tried to add duplicated item:" + item);
                added = false;
            }
            return added;
        }
        
        @Override
        protected ContactableOverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        public void clear() {
            mOverlays.clear();
            // Resets the focused index so it does not point past the emptied list.
            setLastFocusedIndex(-1);
            this.populate();
        }

        @Override
        public int size() {
            return mOverlays.size();
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (!shadow) {
                // Shadows are never drawn, and markers are hidden entirely below the minimum
                // display zoom.
                if (mapView.getZoomLevel() >= MIN_ZOOM_FOR_ITEM_DISPLAY) {
                    super.draw(canvas, mapView, shadow);
                }
            }
        }

        @Override
        protected boolean onTap(int index) {
            // Stores the tapped item in the map view's tag for the context-menu callbacks, then
            // opens the menu registered in onCreate; returning true consumes the tap.
            mMapView.setTag(mOverlays.get(index));
            openContextMenu(mMapView);
            
            return true;
        }
        
    }

    /**
     * Animates a spinner by cycling through eight pre-rotated frames at 45 degree steps, reposting
     * itself every 150 ms on the given handler while started and asking the parent view to redraw;
     * the controller overlay draws the current frame.
     */
    private static class SpinnerAnimator implements Runnable {
        
        private final View mParentView;
        private final Bitmap[] mSpinnerSet;
        private int mSpinnerIndex;
        private volatile boolean mStarted = false;
        private final Handler mHandler;

        public SpinnerAnimator(View parent, Bitmap baseBitmap, Handler handler) {
            super();
            
            mHandler = handler;
            mParentView = parent;

            // make rotated bitmap set.
            final Matrix m = new Matrix();
            // Frame 0 is the unrotated bitmap and frame k is rotated by k times 45 degrees,
            // matching the wrap at index 7 in run().
            mSpinnerSet = new Bitmap[8];
            mSpinnerSet[0] = baseBitmap;
            mSpinnerSet[1] = rotateBitmap(baseBitmap, m, 45.0f);
            mSpinnerSet[2] = rotateBitmap(baseBitmap, m, 90.0f);
            mSpinnerSet[3] = rotateBitmap(baseBitmap, m, 135.0f);
            mSpinnerSet[4] = rotateBitmap(baseBitmap, m, 180.0f);
            mSpinnerSet[5] = rotateBitmap(baseBitmap, m, 225.0f);
            mSpinnerSet[6] = rotateBitmap(baseBitmap, m, 270.0f);
            mSpinnerSet[7] = rotateBitmap(baseBitmap, m, 315.0f);
        }
        
        private Bitmap rotateBitmap(Bitmap bm, Matrix m, float degrees) {
            // Rotates about the bitmap's center with filtering; the resulting frame may be larger
            // than the source, which draw() handles by centering each frame by its own size.
            m.setRotate(degrees, bm.getWidth() / 2, bm.getHeight() / 2);
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        
        public synchronized void start() {
            if (!mStarted) {
                mStarted = true;
                // Removing pending callbacks first keeps only one animation loop running.
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }
        
        public synchronized void stop() {
            if (mStarted) {
                mStarted = false;
                mHandler.removeCallbacks(this);
                // A final redraw removes the last drawn frame from the screen.
                mParentView.postInvalidate();
            }
        }
        
        public Bitmap getBitmap() {
            return mSpinnerSet[mSpinnerIndex];
        }
        
        public void draw(Canvas canvas, Point point) {
            if (mStarted) {
                final Bitmap bm = getBitmap();
                // Centers the frame on the given point using that frame's own width and height.
                canvas.drawBitmap(bm, point.x - bm.getWidth() / 2, point.y - bm.getHeight() / 2, null);
            }
        }

        public void run() {
            mSpinnerIndex++;
            // Wraps the frame index from 7 back to 0.
            if (mSpinnerIndex > 7) {
                mSpinnerIndex = 0;
            }
            
            mParentView.postInvalidate();

            if (mStarted) {
                // The loop reschedules only while started, so stop() ends it after at most one
                // more frame.
                mHandler.postDelayed(this, 150 /* ms */);
            }
        }

    }
    
    /**
     * Uses the display name as title and the status string as snippet; equality and hash code
     * delegate to the contactable, so overlay duplicate checks match on the contact rather than on
     * the marker.
     */
    private class ContactableOverlayItem extends OverlayItem {

        private final Contactable mContactable;
        
        public ContactableOverlayItem(GeoPoint point, Contactable contactable) {
            super(point, contactable.getDisplayName(), contactable.getStatusString());
            mContactable = contactable;
        }
        
        @Override
        public boolean equals(Object o) {
            boolean res;
            if (o instanceof ContactableOverlayItem) {
                ContactableOverlayItem c = (ContactableOverlayItem) o;
                res = mContactable.equals(c.mContactable);
            }
            else {
                res = false;
            }
            return res;
        }
        
        @Override
        public int hashCode() {
            return mContactable.hashCode();
        }
        
        @Override
        public String toString() {
            return mContactable.toString();
        }
        
    }

    /**
     * Converts between degree coordinates and GeoPoint microdegrees; multiplying by 1E6 and
     * casting to int truncates toward zero, for example -0.1234567 becomes -123456.
     */
    public static class GeoLocationEx extends GeoLocation {

        public GeoLocationEx(double lat, double lon) {
            super(lat, lon);
        }
        
        public GeoPoint toGeoPoint() {
            return new GeoPoint((int) (mLat * 1E6), (int) (mLon * 1E6));
        }
        
        public static GeoLocationEx fromGeoPoint(GeoPoint gp) {
            // Dividing by 1E6 turns microdegrees back into degrees, for example 51500000 becomes
            // 51.5.
            return new GeoLocationEx(gp.getLatitudeE6() / 1E6, gp.getLongitudeE6() / 1E6);
        }
        
        /**
         * Returns null when the location is absent or has no coordinates, so callers must check
         * before centering.
         */
        public static GeoPoint toGeoPoint(Location l) {
            GeoPoint res;
            if (l != null && l.hasGeographicCoordinates()) {
                res = new GeoPoint((int)(l.getLat() * 1E6), (int)(l.getLon() * 1E6));
            }
            else {
                res = null;
            }
            return res;
        }
        
        public Location toLocation() {
            // Builds a Location from these coordinates, stamped with the current time, with nulls
            // and -1.0 for its remaining fields.
            return new Location(null, mLon, mLat, null, -1.0, null, null, null, System.currentTimeMillis());
        }
        
    }
    
}
