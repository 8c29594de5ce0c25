/*
 * Runs paged searches for nearby users or groups around a map point through the discovery
 * controller, and keeps them in two static maps, one per kind, so that requests close together
 * share one search. obtain() builds a candidate and returns an equal cached search, or a cached
 * one whose centre lies within a tenth of the radius, preferring one that still has results to
 * fetch; otherwise it registers the candidate and evicts the farthest entry when there are too
 * many. start() posts a timeout on the handler and asks for the next page. onDiscoveryResults
 * cancels that timeout, accumulates the results and reports them to the listener; if the timeout
 * fires first, it reports an abort instead. The volatile mStarted flag is shared by these paths
 * and blocks overlapping requests.
 */
package com.norverex.android.gui.map;

import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.norverex.core.Log;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.location.GeoLocation;
import com.norverex.core.model.Contactable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import junit.framework.Assert;

public class NearbySearch implements DiscoveryControllerBase.DiscoveryListener {
	public interface SearchListener {
		public void onSearchStarted(NearbySearch nearbySearch);

		public void onSearchCompleted(NearbySearch nearbySearch,
				int totalMatches, int leftCount,
				Vector<Contactable> userResults,
				Vector<Contactable> groupResults);

		public void onSearchAborted(NearbySearch nearbySearch, int errorCode);
	}

	/**
	 * Delay before mTimeoutChecker reports ERROR_TIMEOUT, set to 30 seconds.
	 */
	private static final long SEARCH_TIMEOUT_MILLIS = 30 * 1000;
	public static final int INITIAL_RESULT_FETCH_NUM = 20;
	public static final int MAX_RESULTS = 100;

	public static final int ERROR_TIMEOUT = -1;
	public static final int ERROR_NO_MORE_RESULTS = -2;

	private static final String TAG = NearbySearch.class.getSimpleName();
	public final int mSearchRadiusInMeter;

	public final boolean mIsGroupSearch;
	private final GeoPoint mGeoPoint;
	private volatile boolean mStarted = false;

	/**
	 * Stays -1 until the first response arrives, so hasNoMoreResults() is false and getLeftSize()
	 * returns 0 before any answer.
	 */
	private int mTotalMatches = -1;

	/**
	 * Counts every returned item, duplicates included, while mAllResults keeps only unique ones,
	 * so mAllResults.size() can be smaller than this.
	 */
	private int mFetchedSize = 0;
	private HashSet<Contactable> mAllResults = new HashSet<Contactable>(25);
	private Handler mHandler;
	private SearchListener mSearchListener;
	/**
	 * Updated when a cached search is reused for a nearby point, while mGeoPoint stays the centre
	 * that is actually searched.
	 */
	public GeoPoint mRequestedPoint;

	/**
	 * Runs on the handler and reports an abort only if the search is still waiting; a response
	 * that arrives first clears mStarted and removes this callback.
	 */
	private final Runnable mTimeoutChecker = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "search timer expired - started:" + mStarted);
			if (mStarted) {
				mStarted = false;

				if (mSearchListener != null)
					mSearchListener.onSearchAborted(NearbySearch.this,
							ERROR_TIMEOUT);
			}
		}
	};

	private NearbySearch(GeoPoint geoPoint, int searchRadiusInMeter,
			boolean isGroupSearch, Handler handler, SearchListener listener) {
		mRequestedPoint = geoPoint;
		mGeoPoint = geoPoint;

		mSearchRadiusInMeter = searchRadiusInMeter;
		mIsGroupSearch = isGroupSearch;
		mHandler = handler;
		mSearchListener = listener;

		// These checks run after the fields are assigned, and a failing one throws junit's
		// AssertionFailedError.
		Assert.assertNotNull(geoPoint);
		Assert.assertTrue(searchRadiusInMeter > 0);
		Assert.assertNotNull(handler);
		Assert.assertNotNull(listener);
	}

	private static final int MAX_NEARBY_SEARCH = 10;

	/**
	 * Each value is the distance from the most recently obtained candidate and is refreshed by
	 * every obtain() loop; a newly added search is stored with 0. The keys depend on equals and
	 * hashCode.
	 */
	private static HashMap<NearbySearch, Integer> sUserSearches = new HashMap<NearbySearch, Integer>();
	private static HashMap<NearbySearch, Integer> sGroupSearches = new HashMap<NearbySearch, Integer>();

	private static Object sLock = new Object();

	public static void destroyAll() {
		synchronized (sLock) {
			sUserSearches.clear();
			sGroupSearches.clear();
		}
	}

	/**
	 * Returns a snapshot holding only the user searches that are still waiting for a response.
	 */
	public static Collection<NearbySearch> getActiveUserSearches() {
		Vector<NearbySearch> activeSearches = new Vector<NearbySearch>();
		for (NearbySearch search : sUserSearches.keySet()) {
			if (search.isStarted())
				activeSearches.add(search);
		}

		return activeSearches;
	}

	public static Collection<NearbySearch> getActiveGroupSearches() {
		Vector<NearbySearch> activeSearches = new Vector<NearbySearch>();
		for (NearbySearch search : sGroupSearches.keySet()) {
			if (search.isStarted())
				activeSearches.add(search);
		}

		return activeSearches;
	}

	public static NearbySearch obtain(GeoPoint geoPoint,
			int searchRadiusInMeter, boolean isGroupSearch, Handler handler,
			SearchListener listener) {
		Log.d(TAG, "obtain - radiusMeter:" + searchRadiusInMeter);
		NearbySearch obtained = new NearbySearch(geoPoint, searchRadiusInMeter,
				isGroupSearch, handler, listener);

		HashMap<NearbySearch, Integer> searches;
		if (isGroupSearch)
			searches = sGroupSearches;
		else
			searches = sUserSearches;

		synchronized (sLock) {
			NearbySearch moreResultsNearestSearch = null;
			int minDistanceMoreResultsNearestSearch = Integer.MAX_VALUE;
			NearbySearch nearestSearch = null;
			int minDistanceNearestSearch = Integer.MAX_VALUE;
			NearbySearch farthestSearch = null;
			int maxDistanceFarthestSearch = Integer.MIN_VALUE;

			// Besides picking candidates, this loop rewrites each entry's stored distance from the
			// new point.
			for (NearbySearch search : searches.keySet()) {
				if (search.equals(obtained)) {
					// reuse same search
					Log.d(TAG, "NearbySearch reused same search");
					return search;
				}

				int distanceBetween = MapUtils.distanceBetween(
						obtained.mGeoPoint, search.mGeoPoint);

				searches.put(search, distanceBetween);

				Log.v(TAG, "distance update - " + search + ", distance:"
						+ distanceBetween);

				// find the farthest search
				if (distanceBetween > maxDistanceFarthestSearch) {
					farthestSearch = search;
					maxDistanceFarthestSearch = distanceBetween;
				}

				// A search that has not been answered yet counts as having more results, because
				// hasNoMoreResults() is false while mTotalMatches is -1.
				if (!search.hasNoMoreResults()
						&& distanceBetween < minDistanceMoreResultsNearestSearch) {
					moreResultsNearestSearch = search;
					minDistanceMoreResultsNearestSearch = distanceBetween;
				}

				if (distanceBetween < minDistanceNearestSearch) {
					nearestSearch = search;
					minDistanceNearestSearch = distanceBetween;
				}
			}

			// For a radius of 5000 the threshold is 500, so a cached search 300 away is reused and
			// one 600 away is not. Integer division makes the threshold 0 for radii under 10,
			// which leaves only an exact match reusable.
			int nearbyThreshold = searchRadiusInMeter / 10;
			if (moreResultsNearestSearch != null
					&& minDistanceMoreResultsNearestSearch < nearbyThreshold) {
				Log.d(TAG, "NearbySearch reused from the most nearby search:"
						+ moreResultsNearestSearch + ", distance between:"
						+ minDistanceMoreResultsNearestSearch
						+ ", hasNoMoreResutls:"
						+ moreResultsNearestSearch.hasNoMoreResults());

				// The reused search keeps its own centre and past results; only the point it
				// reports as requested changes.
				moreResultsNearestSearch.mRequestedPoint = geoPoint;
				return moreResultsNearestSearch;
			} else if (nearestSearch != null
					&& minDistanceNearestSearch < nearbyThreshold) {
				// reuse closest search
				Log.d(TAG, "NearbySearch reused from the most nearby search:"
						+ nearestSearch + ", distance between:"
						+ minDistanceNearestSearch + ", hasNoMoreResutls:"
						+ nearestSearch.hasNoMoreResults());

				nearestSearch.mRequestedPoint = geoPoint;
				return nearestSearch;
			} else {
				// Once an 11th entry is added, the farthest of the earlier entries is removed,
				// which keeps at most MAX_NEARBY_SEARCH searches of each kind.
				searches.put(obtained, 0);
				if (searches.size() > MAX_NEARBY_SEARCH)
					recycle(farthestSearch);

				Log.d(TAG, "NearySearch added:" + searches.size());
			}
		}

		return obtained;
	}

	private static void recycle(NearbySearch search) {
		synchronized (sLock) {
			if (search.mIsGroupSearch) {
				sGroupSearches.remove(search);
				Log.w(TAG, "A group search removed:" + sGroupSearches.size());
			} else {
				sUserSearches.remove(search);
				Log.w(TAG, "A user search removed:" + sUserSearches.size());
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof NearbySearch) {
			NearbySearch dest = (NearbySearch) o;

			// The handler and listener are compared by identity, so a search is shared only by a
			// caller that passes the same callback objects.
			boolean result = (mGeoPoint.equals(dest.mGeoPoint)
					&& mIsGroupSearch == dest.mIsGroupSearch
					&& this.mSearchRadiusInMeter == dest.mSearchRadiusInMeter && mHandler == dest.mHandler);
			result = result && mSearchListener == dest.mSearchListener;

			return result;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, so equal searches land in the same bucket
		// of the static maps.
		int result = 17;
		result = 31 * result + (mIsGroupSearch ? 1 : 0);
		result = 31 * result + mGeoPoint.getLatitudeE6();
		result = 31 * result + mGeoPoint.getLongitudeE6();
		result = 31 * result + mSearchRadiusInMeter;
		result = 31 * result + mHandler.hashCode();

		result = 31 * result + mSearchListener.hashCode();

		return result;
	}

	public GeoPoint getRequestedPoint() {
		return mRequestedPoint;
	}

	public Set<Contactable> getAllResults() {
		return mAllResults;
	}

	/**
	 * True only after a response in which the fetched count reaches the reported total, for
	 * example 20 fetched of 20.
	 */
	public boolean hasNoMoreResults() {
		return mTotalMatches != -1 && mFetchedSize == mTotalMatches;
	}

	public int getTotalMatches() {
		return mTotalMatches;
	}

	/**
	 * Clamped at zero, so the -1 unknown total gives 0 instead of a negative count.
	 */
	public int getLeftSize() {
		return Math.max(0, mTotalMatches - mFetchedSize);
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		Log.d(TAG, "start...");

		// An exhausted search aborts at once without setting mStarted or posting a timeout.
		if (hasNoMoreResults()) {
			Log.w(TAG, "No more resuluts for this search:" + mGeoPoint
					+ ", radius:" + mSearchRadiusInMeter);
			if (mSearchListener != null)
				mSearchListener.onSearchAborted(this, ERROR_NO_MORE_RESULTS);
		} else {
			// A second start while a request is still waiting is ignored, so only one request is
			// in flight.
			if (mStarted) {
				Log.w(TAG, "geoPoint:" + mGeoPoint + ", already started:"
						+ mStarted);
				return;
			}
			mStarted = true;

			if (mSearchListener != null)
				mSearchListener.onSearchStarted(this);

			// The next page begins after everything fetched so far.
			int begin = Math.max(0, mFetchedSize);

			mHandler.postDelayed(mTimeoutChecker, SEARCH_TIMEOUT_MILLIS);

			// The first call asks for 20 items, and later calls ask for all that remain. For
			// example, with a total of 57 and 20 fetched, the request is begin 20, size 37.
			int size = (mFetchedSize == 0) ? INITIAL_RESULT_FETCH_NUM
					: getLeftSize();

			GeoLocation geoLoc = MapUtils.getGeoLocation(mGeoPoint);
			float distanceDegree = MapUtils
					.meterToDegree(mSearchRadiusInMeter);
			Log.v(TAG, "SearchDistance:" + mSearchRadiusInMeter + ", degree:"
					+ distanceDegree);

			// This object is passed as the listener, so the answer comes back through
			// onDiscoveryResults.
			if (mIsGroupSearch) {
				DiscoveryController.getInstance().searchNearbyGroups(geoLoc,
						distanceDegree,
						begin, size, this);
			} else {

				DiscoveryController.getInstance().searchNearbyUsers(geoLoc,
						distanceDegree,
						begin, size, this);
			}
		}
	}

	@Override
	public void onDiscoveryResults(Vector results, int totalMatches) {
		// A response that arrives after the timeout has already fired is dropped and changes no
		// state.
		if (mStarted) {
			mHandler.removeCallbacks(mTimeoutChecker);

			// Each response overwrites the total with the latest value from the server.
			mTotalMatches = totalMatches;
			if (results != null) {
				mFetchedSize += results.size();
				mAllResults.addAll(results);
			}

			Log.d(TAG, "onDiscoveryResults - current:"
					+ (results != null ? results.size() : 0)
					+ ", totalFetched:" + mFetchedSize + ", fetchedUnique:"
					+ mAllResults.size() + ", totalMatches:" + totalMatches);

			// The flag is cleared before the listener is notified, so the listener can call
			// start() again to fetch the next page.
			mStarted = false;

			// Only this page goes in the user or group slot that matches the search kind, and the
			// other slot is null; the accumulated results are available through getAllResults().
			if (mSearchListener != null)
				if (mIsGroupSearch)
					mSearchListener.onSearchCompleted(this, mTotalMatches,
							getLeftSize(), null, results);
				else
					mSearchListener.onSearchCompleted(this, mTotalMatches,
							getLeftSize(), results, null);

		} else {
			Log.w(TAG,
					"onDiscoveryResults but waiting seems to be expired already");
		}
	}

	@Override
	public String toString() {
		return super.toString() + ", geoPoint:" + mGeoPoint;
	}
}
