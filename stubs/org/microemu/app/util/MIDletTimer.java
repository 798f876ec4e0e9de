/*
 * Stand-in for MicroEmulator's MIDlet timer (microemulator 2.0.4, org.microemu.app.util), which its
 * class loader puts in place of java.util.Timer in MIDlet code; this one comes first on the class
 * path and shadows it. MicroEmulator's works out its next wake-up before it runs a task, so a task
 * scheduled while one runs (a screen slide's repaint, whose paint schedules the next frame) is not
 * seen and the timer waits for ever. This one looks at its tasks again after each run.
 */
package org.microemu.app.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.log.Logger;

public class MIDletTimer extends Timer implements Runnable {

    /** The timers of each running MIDlet, ended with it. */
    private static final Map midlets = new HashMap();

    private final MIDletContext context = MIDletBridge.getMIDletContext();

    /** Scheduled tasks (MIDletTimerTask); its lock guards them. */
    List tasks = new ArrayList();

    private boolean cancelled;

    public MIDletTimer() {
        super(true);
        synchronized (midlets) {
            List timers = (List) midlets.get(context);
            if (timers == null) {
                midlets.put(context, timers = new ArrayList());
            }
            timers.add(this);
        }
        new MIDletThread(this).start();
    }

    public void schedule(TimerTask task, Date time) {
        enqueue(task, time.getTime(), 0);
    }

    public void schedule(TimerTask task, Date first, long period) {
        enqueue(task, first.getTime(), period);
    }

    public void schedule(TimerTask task, long delay) {
        enqueue(task, System.currentTimeMillis() + delay, 0);
    }

    public void schedule(TimerTask task, long delay, long period) {
        enqueue(task, System.currentTimeMillis() + delay, period);
    }

    public void scheduleAtFixedRate(TimerTask task, Date first, long period) {
        enqueue(task, first.getTime(), period);
    }

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        enqueue(task, System.currentTimeMillis() + delay, period);
    }

    private void enqueue(TimerTask task, long time, long period) {
        MIDletTimerTask t = (MIDletTimerTask) task;
        synchronized (tasks) {
            t.timer = this;
            t.time = time;
            t.period = period;
            tasks.add(t);
            tasks.notify();
        }
    }

    public void cancel() {
        synchronized (midlets) {
            List timers = (List) midlets.get(context);
            if (timers != null) {
                timers.remove(this);
            }
        }
        synchronized (tasks) {
            cancelled = true;
            tasks.clear();
            tasks.notify();
        }
    }

    /** Runs each task when due; the wait is worked out anew, under the lock, after every run. */
    public void run() {
        while (true) {
            MIDletTimerTask due = null;
            synchronized (tasks) {
                if (cancelled) {
                    return;
                }
                long now = System.currentTimeMillis();
                long next = Long.MAX_VALUE;
                for (Iterator i = tasks.iterator(); i.hasNext();) {
                    MIDletTimerTask t = (MIDletTimerTask) i.next();
                    if (t.time <= now && (due == null || t.time < due.time)) {
                        due = t;
                    } else if (t.time > now) {
                        next = Math.min(next, t.time);
                    }
                }
                if (due == null) {
                    try {
                        tasks.wait(next == Long.MAX_VALUE ? 0 : next - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                tasks.remove(due);
                if (due.period > 0) {
                    due.time = now + due.period;
                    tasks.add(due);
                } else {
                    due.oneTimeTaskExcecuted = true;
                }
            }
            try {
                due.run();
            } catch (Throwable e) {
                Logger.debug("MIDlet timer task failed", e);
            }
        }
    }

    /** Called by MicroEmulator (MIDletThread) when a MIDlet ends: ends its timers. */
    public static void contextDestroyed(MIDletContext context) {
        List timers;
        synchronized (midlets) {
            timers = (List) midlets.remove(context);
        }
        for (int i = 0; timers != null && i < timers.size(); i++) {
            ((MIDletTimer) timers.get(i)).cancel();
        }
    }
}
