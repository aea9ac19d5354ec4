/*
 * Gives native code a one-shot timer whose expiry calls native active(). init registers a
 * broadcast receiver for an action made unique by uniqueKey, then calls native doInit, and destroy
 * undoes both. start sends delays up to 6000 ms through a Handler and longer ones through an
 * AlarmManager broadcast, and stop cancels both kinds. sContext is also read by ZpandNet.
 */
package com.zenrimex.cmcc.app.avatar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZpandTimer {

    /**
     * Read on each start, so a setWakeup change affects only alarms set afterwards; the WAKEUP
     * type fires even while the device sleeps.
     */
    private static int					sType				= AlarmManager.ELAPSED_REALTIME_WAKEUP;
    private static BroadcastReceiver	sTimerReceiver		= null;
    private static AlarmManager			sAlarmManager		= null;
    private static Handler				sHandler			= null;
    /**
     * The uniqueKey suffix keeps this receiver from reacting to timer broadcasts from other
     * instances using another key.
     */
    private static String				sAction				= null;

    static Context						sContext			= null;

	public static void init(Context context, String uniqueKey)
	{
		sContext = context;
        sAction = "com.zenrimex.cmcc.app.avatar.ACTION_TIMER." + uniqueKey;

		sTimerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ZpandTimer.active();
			}
		};

		// A Handler with no looper argument binds to the thread calling init, so that thread needs
		// a looper, and short timers fire on it.
		sHandler = new Handler();

		sContext.registerReceiver(sTimerReceiver, new IntentFilter(sAction));
		sAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);

		doInit();
	}

    public static void destroy()
	{
		doDestroy();

		sAlarmManager = null;
		sContext.unregisterReceiver(sTimerReceiver);
		sTimerReceiver = null;
		sContext = null;
	}

    public static void setWakeup(boolean bWakeup)
	{
		sType = bWakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
    }

	private static void start(final long millis)
	{
		// start(6000) runs on the Handler, while start(6001) sets an alarm.
		if (millis <= 6000)
		{
			sHandler.postDelayed(new Runnable() {
				public void run()
				{
					active();
				}
			}, millis);
		}
        else
        {
			// setExactAndAllowWhileIdle still fires in Doze; from KitKat on, plain set() may be
			// delivered inexactly, so setExact is used there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				sAlarmManager.setExactAndAllowWhileIdle(sType, SystemClock.elapsedRealtime() + millis,
						timerOperation(sContext, millis));
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				sAlarmManager.setExact(sType, SystemClock.elapsedRealtime() + millis, timerOperation(sContext, millis));
			}
			else
			{
				sAlarmManager.set(sType, SystemClock.elapsedRealtime() + millis, timerOperation(sContext, millis));
			}
        }
    }

    private static void stop()
	{
		sAlarmManager.cancel(timerOperation(sContext, 0));

		// A null token removes every pending short-timer Runnable on this Handler.
		sHandler.removeCallbacksAndMessages(null);
    }

	/**
	 * Extras do not count when PendingIntents are matched, so every call with request code 0 and
	 * this action yields the same PendingIntent: a new alarm replaces the pending one, and stop's
	 * millis 0 intent still cancels it.
	 */
	private static PendingIntent timerOperation(Context context, long millis)
	{
		Intent intent = new Intent(sAction);
		if (millis != 0)
        {
			intent.putExtra("timer", "timer=" + millis);
        }
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String getCurrentTime()
    {
		// Formats the wall-clock time, for example "14:03:07.250".
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
    }

    private static native void doInit();

    private static native void doDestroy();

    private static native void active();
}
