/*
 * In @Before, signs ann in as a Peer, points the DiscoveryController singleton at her jswitch
 * connection, and clears its search cache. Each test creates groups through ann's API and runs one
 * or two searches. mListener queues each callback's found vector and total in mResults. names
 * takes the next queued result, checks the total against the expected count, and returns the group
 * names in the order they were given.
 */
package com.norverex.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norverex.core.model.group.GroupData;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;

/**
 * The query rules DiscoveryControllerBase writes and the stand-in's discovery reads: a name is a
 * prefix, the "?" category lines are alternatives that still meet the other lines, and pages follow
 * First-Match.
 */
public class DiscoveryQueryTest {
    private SwitchServer mServer;
    private Peer mAnn;
    /**
     * The controller is a shared singleton, so start resets its connection and cache for every
     * test; otherwise state could carry over between tests.
     */
    private final DiscoveryController mDiscovery = DiscoveryController.getInstance();
    private final BlockingQueue<Object[]> mResults = new LinkedBlockingQueue<Object[]>();
    /**
     * Each callback adds one {found, total} pair, so every search yields exactly one entry for
     * names to take.
     */
    private final DiscoveryControllerBase.DiscoveryListener mListener = (found, total) -> mResults.add(new Object[] {found, total});

    @Before
    public void start() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        mAnn = Peer.signedIn(38535, "ann@example.org", "secret1");
        mDiscovery.setJswitch(mAnn.jswitch);
        // Without clearing the cache, a search could be answered from earlier results instead of
        // by the server.
        mDiscovery.clearSearchCache();
    }

    @After
    public void stop() {
        mAnn.jswitch.sendSignOut(0);
        mServer.stop();
    }

    private void group(String name, String more) {
        // `more` is appended raw to the query string, so it must start with "&", and the name is
        // not URL-encoded.
        assertTrue(mAnn.api("action=norverex.group.create&name=" + name + more).contains("success"));
    }

    private List<String> names(int total) throws InterruptedException {
        // poll gives null after 30 seconds without a result, so a missing callback fails the test
        // at r[1] instead of waiting forever.
        Object[] r = mResults.poll(30, TimeUnit.SECONDS);
        assertEquals(total, r[1]);
        List<String> names = new ArrayList<String>();
        for (Object g : (Vector) r[0]) {
            names.add(((GroupData) g).getGroupName());
        }
        return names;
    }

    @Test
    public void nameIsAPrefix() throws Exception {
        group("cats", "");
        group("catering", "");
        group("scat", "");
        mDiscovery.searchName("Cat", 0, 10, true, mListener);
        // "Cat" matches "cats" and "catering" despite the capital letter, but not "scat", where it
        // is not at the start.
        assertEquals(List.of("cats", "catering"), names(2));
    }

    @Test
    public void categoryLinesAreAlternativesWithinTheFilters() throws Exception {
        group("pets", "&category_id=8");
        group("poems", "&category_id=10");
        group("secret pets", "&category_id=8&hidden=1");
        group("adult pets", "&category_id=8&adult=1");
        mDiscovery.searchCategory(8, 0, 10, true, mListener);
        // Only "pets" is found: "poems" has another category, and the hidden and adult groups are
        // left out even though they share category 8.
        assertEquals(List.of("pets"), names(1));
    }

    @Test
    public void pagesFollowFirstMatch() throws Exception {
        group("one", "");
        group("two", "");
        group("three", "");
        mDiscovery.searchPopular(0, 2, true, mListener);
        // The total is 3 while only the first two groups come back. The second call, starting at
        // 2, gets the one group that is left.
        assertEquals(List.of("one", "two"), names(3));
        mDiscovery.searchPopular(2, 2, true, mListener);
        assertEquals(List.of("three"), names(3));
    }
}
