/*
 * Checks ZpandTimer's callbacks through ShadowZpandTimer's static counters, and that
 * ZpandMod.postDrv runs its work on the main thread. The counters keep counting across tests, so
 * each is read first and the checks compare against that start. Timers fire only when
 * Robolectric's main looper is idled or a shadow AlarmManager alarm is fired.
 */
package com.zenrimex.cmcc.app.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.zenrimex.cmcc.app.stubs.ShadowZpandMod;
import com.zenrimex.cmcc.app.stubs.ShadowZpandTimer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ZpandTimerTest {

    private static void start(long millis) {
        // start is private and static, so it is reached by reflection; the argument is the delay
        // in milliseconds.
        ReflectionHelpers.callStaticMethod(ZpandTimer.class, "start", ClassParameter.from(long.class, millis));
    }

    @Test
    public void timersFireActiveThroughTheHandlerAndTheAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        int inits = ShadowZpandTimer.sInits.get();
        int actives = ShadowZpandTimer.sActives.get();
        int destroys = ShadowZpandTimer.sDestroys.get();
        ZpandTimer.init(context, "test");
        // init is counted once per call.
        assertEquals(inits + 1, ShadowZpandTimer.sInits.get());

        start(100);
        // Idling exactly 100 ms runs the short timer, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(actives + 1, ShadowZpandTimer.sActives.get());

        start(10000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The 10-second timer is scheduled as an alarm; firing it and then idling runs the work it
        // posts, for the second active.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(actives + 2, ShadowZpandTimer.sActives.get());

        // stop cancels both kinds
        start(100);
        start(10000);
        ReflectionHelpers.callStaticMethod(ZpandTimer.class, "stop");
        // Idling 20 s passes both delays; the count staying at +2 and no alarm left show that stop
        // removed both the looper message and the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(actives + 2, ShadowZpandTimer.sActives.get());

        ZpandTimer.destroy();
        assertEquals(destroys + 1, ShadowZpandTimer.sDestroys.get());
    }

    @Test
    public void postDrvRunsDriveMsgOnTheMainThread() throws Exception {
        ShadowZpandMod.sDriveMsgThreads.clear();
        // Called from a worker thread, so the thread recorded by driveMsg shows whether the work
        // was moved.
        Thread worker = new Thread(() -> ReflectionHelpers.callStaticMethod(ZpandMod.class, "postDrv"));
        worker.start();
        worker.join();
        // The posted work runs only when the main looper idles, after the worker has ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ShadowZpandMod.sDriveMsgThreads.poll(1, TimeUnit.SECONDS));
    }
}
