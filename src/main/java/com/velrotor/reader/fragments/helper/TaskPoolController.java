package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.velrotor.reader.utilities.Compatibility;

import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the queued image downloads one after another on its own background thread; each task
 * reports its image through its own Notify. When the queue is empty the Notify given here is told.
 */
public class TaskPoolController extends AsyncTask<DownloadImageTask, Void, Void> {
    private final Context context;
    private final Notify notify;
    private final Queue<DownloadImageTask> pool = new ConcurrentLinkedQueue<DownloadImageTask>();

    public TaskPoolController(Context context, Notify notify) {
        this.context = context;
        this.notify = notify;
    }

    /**
     * Queues a download behind those already waiting.
     */
    public void addToPool(DownloadImageTask task) {
        pool.add(task);
    }

    @Override
    protected Void doInBackground(DownloadImageTask... tasks) {
        Collections.addAll(pool, tasks);
        DownloadImageTask task;
        while (!isCancelled() && (task = pool.poll()) != null) {
            task.doInBackground();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Tasks queued after the loop ended but before this controller finished run in a new one.
        if (!pool.isEmpty()) {
            Compatibility.get().startTask(new TaskPoolController(context, notify),
                    pool.toArray(new DownloadImageTask[pool.size()]));
            return;
        }
        if (notify != null) {
            notify.isDone();
        }
    }

    public static interface Notify {
        public void isDone();
    }
}
