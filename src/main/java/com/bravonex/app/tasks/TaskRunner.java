/*
 * Runs registered tasks in ascending priority order, sorting them on a computation thread and
 * executing them on the main thread. addTask records each task's data and queues the task
 * directly, or into pendingTasks while a run is active. start merges the pending tasks, sorts,
 * appends the default task, and streams the tasks through a filter that keeps only resident ones.
 * The running flag is cleared on completion, on error or by stop, and it decides both where
 * addTask puts tasks and whether start does anything.
 */
package com.bravonex.app.tasks;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Responsible for controlling task run order according to priority value.
 */

public class TaskRunner {
    /**
     * This list is not cleared after a run, so a later start executes the same tasks again along
     * with any new ones.
     */
    private ArrayList<Task> tasks = new ArrayList<Task>();
    private CopyOnWriteArrayList<Task> pendingTasks = new CopyOnWriteArrayList<Task>();
    private AtomicBoolean running = new AtomicBoolean(false);
    private volatile Disposable subscription;
    /**
     * ConcurrentHashMap rejects null values, which is why addTask substitutes a plain Object for
     * null data.
     */
    private ConcurrentHashMap<Task, Object> taskData = new ConcurrentHashMap<Task, Object>();

    private final Object lock = new Object();
    private final Task defaultTask = new DefaultTask("service default", Integer.MAX_VALUE, true);
    public void addTask(Task task, Object data) {
        synchronized (lock) {
            if (task == null)
                return;

            if (data == null)
                data = new Object();

            // A task that is already known only gets its data replaced and is not queued a second
            // time.
            if (taskData.containsKey(task)) {
                taskData.put(task, data);
                return;
            }

            taskData.put(task, data);

            if (running.get()) {
                pendingTasks.add(task);
            } else {
                tasks.add(task);
            }
        }
    }

    public void start() {
        // A second call to start during a run returns here, and tasks added in the meantime wait
        // in pendingTasks.
        if (running.get())
            return;


        synchronized (lock) {
            running.set(true);
            tasks.addAll(pendingTasks);
            pendingTasks.clear();
        }

        // Tasks that are not resident are dropped, and the rest are executed one by one on the
        // main thread.
        subscription = Single.<ArrayList<Task>>create(emitter -> sortTasks(emitter))
                .toObservable()
                .flatMap(list -> toObservable(list))
                .filter(task -> isTaskActive(task))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Task>() {
                    @Override
                    public void accept(Task task) throws Exception {
                        runTask(task);
                    }

                    public void runTask(Task task) throws Exception {
                        // Tasks added through addTask always have non-null data. The default task
                        // was never registered, so it receives null.
                        Object data = taskData.containsKey(task) ? taskData.get(task):null;
                        // Exceptions are swallowed so that one failing task does not end the
                        // stream and skip the tasks after it.
                        try {
                            task.execute(data);
                        } catch (Exception ex) {
                        }
                        // running stays true until the whole run completes, so addTask keeps
                        // later tasks in pendingTasks.
                    }
                }, error -> onError(error), () -> running.set(false));
    }

    private void sortTasks(SingleEmitter<ArrayList<Task>> emitter) throws Exception {
        // With no tasks the run ends through onError, which only clears running.
        if (tasks.size() == 0) {
            emitter.onError(new RuntimeException("no promotion list"));
            return;
        }

        // Priorities 5, 1 and 3 run as 1, 3, 5, followed by the default task with
        // Integer.MAX_VALUE.
        Collections.sort(tasks, new PriorityComparator());

        // The default task is always appended last.
        if (!tasks.get(tasks.size() - 1).equals(defaultTask)) {
            tasks.add(defaultTask);
        }
        emitter.onSuccess(tasks);
    }

    private static Observable<Task> toObservable(
            ArrayList<Task> tasks) throws Exception {
        return Observable.fromIterable(tasks);
    }

    private static boolean isTaskActive(
            Task task) throws Exception {
        return task.isResident();
    }


    private void onError(Throwable error) throws Exception {
        running.set(false);
    }

    private void dispose() {
        // Only an active subscription is disposed, and clearing running lets a later start begin a
        // new run.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
            running.set(false);
        }
    }

    public void stop() {
        dispose();
    }

    static class PriorityComparator implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePriority((Task) lhs, (Task) rhs);
        }

        public int comparePriority(Task task, Task otherTask) {
            int returnVal = 0;

            // Lower priority values sort first. Equal values return 0, and because
            // Collections.sort is stable they keep their insertion order.
            if(task.getPriority() < otherTask.getPriority()){
                returnVal = -1;
            }else if(task.getPriority() > otherTask.getPriority()){
                returnVal = 1;
            }else{
                returnVal = 0;
            }
            return returnVal;
        }
    }

}
