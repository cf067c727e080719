/*
 * Posts Runnables to a Handler bound to the thread that built the queue, while the queued messages
 * hold only weak references to the work. post wraps a Runnable in a Node, links it into a doubly
 * linked list behind a sentinel, and hands the Node's Task to the Handler. The list is what keeps
 * a pending Runnable alive; when the Task runs, it unlinks its Node first and then runs the
 * Runnable. One ReentrantLock, shared by all Nodes, guards every link change.
 */
package com.bravonex.baselib.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 通过当前线程的 Handler 执行任务；任务在执行前保存在链表中，执行时从链表移除。
 */
public class TaskQueue {
    /**
     * Every Node receives this same instance, so linking and unlinking from different threads are
     * serialized.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Head of the list: it holds no Runnable and is never posted, so a new node always has a
     * predecessor to link after.
     */
    final Node sentinel = new Node(lock, null);
    private final Handler.Callback callback;
    private final Handler handler;

    public TaskQueue() {
        this.callback = null;
        // Handler() binds to the Looper of the constructing thread, so the queue must be built on
        // a thread that has one, and posted tasks run there.
        this.handler = new MainHandler();
    }

    public final boolean post(final Runnable runnable) {
        // Returns Handler.post's result, which is false when the target Looper is quitting.
        return handler.post(wrapTask(runnable));
    }

    private Task wrapTask(Runnable runnable) {
        if (runnable == null) throw new NullPointerException("Runnable can't be null");
        Node node = new Node(lock, runnable);
        // Each new node goes directly after the sentinel, so the list runs from newest to oldest.
        sentinel.linkAfter(node);
        return node.task;
    }

    static class Node {
        /**
         * The strong reference that keeps posted work alive while the node is linked.
         */
        final Runnable runnable;
        final Task task;
        Node next;
        Node prev;
        Lock lock;

        public Node(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            // The Task points back weakly, so a queued message does not keep the node or its
            // Runnable alive once the list no longer does.
            this.task = new Task(new WeakReference<Runnable>(runnable), new WeakReference<TaskQueue.Node>(this));
        }

        /**
         * Calling this on a node that is already unlinked changes nothing, since both neighbours
         * are null.
         */
        public Task remove() {
            lock.lock();
            try {
                if (prev != null) prev.next = next;
                if (next != null) next.prev = prev;
                prev = next = null;
                return task;
            } finally {
                lock.unlock();
            }
        }

        public void linkAfter(Node node) {
            lock.lock();
            try {
                if (next != null) next.prev = node;
                node.next = next;
                next = node;
                node.prev = this;
            } finally {
                lock.unlock();
            }
        }
    }

    static class Task implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<Node> nodeRef;

        Task(WeakReference<Runnable> runnableRef, WeakReference<Node> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            final Runnable runnable = runnableRef.get();
            final Node node = nodeRef.get();
            if (node != null) {
                // Unlinks before running, so a Runnable that posts again gets a fresh node.
                node.remove();
            }
            // Null once the Runnable has been collected, e.g. after the queue itself became
            // unreachable; the task then does nothing.
            if (runnable != null) runnable.run();
        }
    }

    private static class MainHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef;

        MainHandler() {
            callbackRef = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (callbackRef == null) return;
            Handler.Callback callback = callbackRef.get();
            if (callback == null) return;
            callback.handleMessage(msg);
        }
    }
}
