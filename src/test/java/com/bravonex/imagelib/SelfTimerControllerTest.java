/*
 * Drives SelfTimerController's mode cycle and countdown on the paused main looper. Each listener
 * callback is recorded as text so the whole sequence can be compared at once. The mode order is
 * disabled, 3 seconds, 10 seconds, then back to disabled, and switching mode during a countdown
 * cancels it.
 */
package com.bravonex.imagelib;

import static org.junit.Assert.*;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.imagelib.camera.SelfTimerController;
import com.bravonex.imagelib.camera.SelfTimerController.SelfTimerMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelfTimerControllerTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty list and a
     * fresh timer in the disabled mode.
     */
    private final List<String> events = new ArrayList<>();
    private final SelfTimerController timer = new SelfTimerController(ApplicationProvider.getApplicationContext(),
            new SelfTimerController.CountdownListener() {
                public void onStart(long ms) { events.add("start " + ms); }
                public void onTick(long ms) { events.add("tick " + ms); }
                public void onFinished() { events.add("finish"); }
                public void onCancelled() { events.add("cancel"); }
            });

    @Test
    public void modesCycleAndThreeSecondTimerCountsDownEachSecond() {
        assertEquals(SelfTimerMode.SELF_TIMER_DISABLED, timer.getCurrentMode());
        // In the disabled mode start does nothing: no event is recorded and the timer is not
        // running.
        timer.start();
        assertFalse(timer.isRunning());
        assertEquals(SelfTimerMode.SELF_TIMER_3_SECS, timer.nextMode());
        timer.start();
        // Advancing 4 seconds covers the 3 second count. The first tick comes straight after
        // start, then one each second from 3000 down to 0, then finish.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(List.of("start 3000", "tick 3000", "tick 2000", "tick 1000", "tick 0", "finish"), events);
        assertFalse(timer.isRunning());
        assertEquals(SelfTimerMode.SELF_TIMER_10_SECS, timer.nextMode());
        assertEquals(SelfTimerMode.SELF_TIMER_DISABLED, timer.nextMode());
    }

    @Test
    public void switchingModeWhileCountingCancelsTheCountdown() {
        timer.nextMode();
        timer.start();
        // At 1.5 seconds the ticks for 3000 and 2000 have fired. Changing mode then cancels, and
        // five more seconds bring no further tick or finish.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        timer.nextMode();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("start 3000", "tick 3000", "tick 2000", "cancel"), events);
    }
}
