/*
 * Runs TaskScheduler tasks at a later time through AlarmManager wake-up alarms. Each task id
 * becomes its own broadcast action aimed at Receiver, and the task object is kept in
 * mScheduledTasks under that id. When the alarm fires, Receiver removes the task from the single
 * instance's table and runs it on a new thread; the same receiver also handles boot completed by
 * signing in with stored auto sign-in data. The static mLock guards the table for both the
 * scheduler and the receiver.
 */
package com.norverex.android.integration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norverex.android.NorverexApplication;
import com.norverex.android.common.SignInData;
import com.norverex.android.service.NorverexService;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.Generic;
import com.norverex.core.Log;
import com.norverex.core.integration.TaskScheduler;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A task scheduler implementation for android devices
 */
public class AndroidTaskScheduler implements TaskScheduler
{
    private static final String TAG = "AndroidTaskScheduler";

    /**
     * Because Intent equality compares the action but not extras, a distinct action per id keeps
     * each task's PendingIntent distinct, and scheduling an id again replaces its earlier alarm.
     */
    private static final String ACTION_TASK_PREFIX = "com.norverex.android.intent.ACTION_TRIGGER_";
    private static final String INTENT_EXTRA_TASK_ID = "TASK_ID";

    /**
     * Static so that Receiver, a static nested class, locks the same object as the scheduler.
     */
    private static final Object mLock = new Object();
    /**
     * Receiver reads it; when no instance exists in this process, a fired alarm is only logged.
     */
    private static AndroidTaskScheduler sInstance;

    private final AlarmManager mAm;
    private final Context mContext;
    /**
     * Maps task id to task; an entry leaves on cancel or when its alarm fires.
     */
    private final Hashtable<String, TaskScheduler.Task> mScheduledTasks;

    public static AndroidTaskScheduler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidTaskScheduler(context);
        }

        return sInstance;
    }

    private AndroidTaskScheduler(Context ctx)
    {
        // The application context is kept, which lives as long as the process.
        mContext = ctx.getApplicationContext();
        mAm = ((AlarmManager) ctx.getSystemService( Context.ALARM_SERVICE ));
        mScheduledTasks = new Hashtable<>();
    }

    @Override
    public boolean isScheduled(Task aTask)
    {
        boolean isScheduled = false;

        if( aTask != null )
        {
            synchronized (mLock)
            {
                isScheduled = mScheduledTasks.containsKey( aTask.getId() );
            }
        }

        return isScheduled;
    }

    private PendingIntent getTaskIntent(String aTaskId)
    {
        Intent taskIntent = new Intent( mContext, Receiver.class );
        taskIntent.setAction(ACTION_TASK_PREFIX + aTaskId);
        taskIntent.putExtra(INTENT_EXTRA_TASK_ID, aTaskId);

        // Every task uses request code 0; the action alone tells their PendingIntents apart.
        return PendingIntent.getBroadcast( mContext, 0, taskIntent, PendingIntent.FLAG_IMMUTABLE );
    }

    @Override
    public void schedule(Task aTask, long aDelay)
    {
        final long now = System.currentTimeMillis();
        // RTC_WAKEUP uses the same wall-clock base as currentTimeMillis, e.g. a 30000 ms delay at
        // time T fires at T+30000, though set() may deliver later than asked.
        final long alarmTime = now + aDelay;

        synchronized (mLock)
        {
            mAm.set( AlarmManager.RTC_WAKEUP, alarmTime, getTaskIntent( aTask.getId() ) );
            // Replaces any earlier task with the same id, matching the replaced alarm.
            mScheduledTasks.put( aTask.getId(), aTask);
        }

        Log.d( TAG, "schedule: " + aTask + ", wakeupAt:" + Generic.formatDebugTime( alarmTime, now ) + ", totalTasks:"  + mScheduledTasks.size() );
    }

    @Override
    public void cancel(Task aTask)
    {
        if( aTask != null )
        {
            cancel(aTask.getId());
        }
    }

    @Override
    public void cancel(String aTaskId)
    {
        synchronized (mLock)
        {
            // Removing under mLock means a concurrent fire and cancel cannot both get the task.
            Task task = mScheduledTasks.remove( aTaskId );
            if( task != null )
            {
                Log.d( TAG, "cancel: " + task );
                // An equal PendingIntent is rebuilt to cancel the alarm registered in schedule.
                mAm.cancel( getTaskIntent( task.getId()) );
            }
        }
    }

    @Override
    public synchronized void cancelAll()
    {
        Log.d( TAG, "cancelAll" );

        // Iterate over a copy, cancel() removes entries from the table
        for( String taskId : new ArrayList<String>( mScheduledTasks.keySet() ) )
        {
            cancel( taskId );
        }
    }

    /**
     * When the alarm goes off Android will start this intent with the correct id.
     */
    public static class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            final String action = intent != null ? intent.getAction() : null;

            // Boot is handled here rather than as a task alarm.
            if( Intent.ACTION_BOOT_COMPLETED.equals( action ) )
            {
                // Load service if auto sign in is enabled on boot
                final NorverexSettings settings = NorverexApplication.getInstance( context ).getSettings();
                // Signs in only when settings exist, say to load on boot, and hold auto sign-in
                // data.
                if( settings != null && settings.loadsOnBoot() )
                {
                    final SignInData signInData = settings.getAutoSignInData();
                    if( signInData != null )
                    {
                        NorverexService.signIn(context, signInData);
                    }
                }
            }
            else if( action != null && action.startsWith( ACTION_TASK_PREFIX ) )
            {
                // The id comes from the extra, not from the action suffix.
                final String taskId = intent.getStringExtra( INTENT_EXTRA_TASK_ID );
                Log.v( TAG, "onReceive - taskId:" + taskId + ", intent:" + intent );

                if( sInstance != null && taskId != null )
                {
                    Task task;
                    synchronized (mLock)
                    {
                        // Removal makes every task one-shot; to run again it must be scheduled
                        // again.
                        task = sInstance.mScheduledTasks.remove( taskId );
                    }

                    if( task != null )
                    {
                        Log.d( TAG, "task triggered: " + task );

                        // Run the task on its own thread
                        new Thread( task ).start();
                    }
                    else
                    {
                        Log.w( TAG, "Something wrong - task[" + taskId + "] has not been found" );
                    }

                    Log.d( TAG, "left tasks:" + sInstance.mScheduledTasks.size() );
                }
                else
                {
                    Log.w( TAG, "Something wrong - taskId:" + taskId );
                }
            }
        }
    }
}
