/*
 * One-shot tasks run on the frame loop thread: each is due at MainCanvas.getElapsed() + its delay
 * (scheduling it again replaces the old time). processTasks takes every due task out, then runs
 * each while holding the session lock, so a task may schedule itself again.
 */
package vft.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import vft.ui.com.ebuddy.messenger.Session;

public final class TaskScheduler {
	private static final TaskScheduler INSTANCE = new TaskScheduler();
	private final Hashtable tasks = new Hashtable();

	public static TaskScheduler getInstance() {
		return INSTANCE;
	}

	public synchronized void schedule(Runnable task, int delayMs) {
		tasks.put(task, new Integer(MainCanvas.getElapsed() + delayMs));
	}

	public synchronized void cancel(Runnable task) {
		tasks.remove(task);
	}

	public void processTasks() {
		int now = MainCanvas.getElapsed();
		Vector due = new Vector();
		synchronized (this) {
			for (Enumeration e = tasks.keys(); e.hasMoreElements();) {
				Object t = e.nextElement();
				if (((Integer) tasks.get(t)).intValue() <= now) {
					due.addElement(t);
				}
			}
			for (int i = 0; i < due.size(); i++) {
				tasks.remove(due.elementAt(i));
			}
		}
		Object lock = Session.getInstance().getLock();
		for (int i = 0; i < due.size(); i++) {
			synchronized (lock) {
				try {
					((Runnable) due.elementAt(i)).run();
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
