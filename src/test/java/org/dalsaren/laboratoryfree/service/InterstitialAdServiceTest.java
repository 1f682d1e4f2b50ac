/*
 * Binds LoadAdService directly and shows ads through its ServiceBinder. It counts tasks run after
 * an ad closes and load events heard by a registered listener. Ad events take effect only when the
 * main looper is idled, so the tests check the counts before and after idle().
 */
package org.dalsaren.laboratoryfree.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import org.dalsaren.laboratoryfree.activity.Screens;
import org.dalsaren.laboratoryfree.service2.EventListener;
import org.dalsaren.laboratoryfree.service2.ServiceBinder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LoadAdService through its binder, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdServiceTest {

    /**
     * Counts only loads heard after registration, so the load made at creation is not in it.
     */
    private int loads;
    private int done;
    private final EventListener counter = () -> loads++;

    @Before
    public void setUp() {
        Screens.prepare();
        Screens.freeMember(true);
    }

    private ServiceBinder bind() {
        // setupService creates the service; the binder from onBind is then used just as the
        // screens use it.
        ServiceBinder binder = (ServiceBinder) Robolectric.setupService(LoadAdService.class).onBind(new Intent());
        binder.registerListener(counter);
        return binder;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePreloadedAdAndRunsTheTaskWhenItCloses() {
        // The service loaded its ad when it was created.
        ServiceBinder binder = bind();
        binder.showAd(() -> done++);
        assertEquals(0, done);
        idle();
        // Closed: the task ran once and the next ad is preloaded.
        assertEquals(1, done);
        assertEquals(1, loads);

        // showAd() alone shows the ad and runs nothing when it closes.
        binder.showAd();
        idle();
        assertEquals(1, done);
        assertEquals(2, loads);
    }

    @Test
    public void withoutAnAdTheTaskRunsAtOnce() {
        // A member with green-gold VIP time is shown no ads.
        long now = System.currentTimeMillis();
        Screens.login(2, now + Screens.DAY, now, true, "");
        ServiceBinder binder = bind();
        binder.showAd(() -> done++);
        // With no ad to show, the task runs inside showAd itself, before any idle.
        assertEquals(1, done);
        idle();
        assertEquals(0, loads);
    }

    @Test
    public void aFailedLoadIsRetriedAndListenersHearOnlyLoads() {
        ServiceBinder binder = bind();
        // The next three loads fail; the retries end with one success, which the listener hears
        // once.
        MobileAds.failNextLoad(3);
        binder.showAd(() -> done++);
        idle();
        assertEquals(1, done);
        assertEquals(1, loads);
        // The retry brought an ad: the next task waits for it again.
        binder.showAd(() -> done++);
        assertEquals(1, done);
        idle();
        assertEquals(2, done);

        // Once unregistered, the listener misses the next load, so loads stays at 2 although the
        // task still runs.
        binder.unregisterListener(counter);
        binder.showAd(() -> done++);
        idle();
        assertEquals(3, done);
        assertEquals(2, loads);
    }
}
