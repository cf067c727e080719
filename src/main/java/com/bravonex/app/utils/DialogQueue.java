/*
 * Keeps a process-wide list of ShowCondition callbacks, one per integer type and sorted by
 * ascending type, and asks them whether a dialog may show. showFirstAllowed asks them in order
 * until one returns true, while showDialog asks only the matching type; a BadTokenException is
 * logged and ends either walk. A type stored with setResumeType becomes pendingType on resume and
 * is asked again until it answers true. A value of 0 means no type.
 */
package com.bravonex.app.utils;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.WindowManager;

import com.bravonex.baselib.util.CrashlyticsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogQueue {

    private static DialogQueue instance = null;
    private boolean allowed = false;
    private boolean suspended = false;
    /**
     * Acts as a set of registered types: any nonzero value marks a type as present.
     */
    private SparseIntArray registeredTypes = new SparseIntArray(100);
    private List<DialogNode> nodes = new ArrayList<>(100);
    /**
     * Static, so it and resumeType outlive release() and carry into the next instance.
     */
    private static int pendingType = 0;
    private static int resumeType = 0;

    public static DialogQueue getInstance() {
        if (instance == null) {
            instance = new DialogQueue();
        }
        return instance;
    }

    public void registerListener(int type, ShowCondition listener) {
        CrashlyticsUtils.log("registerListener, dialog type : " + type);
        if (registeredTypes.get(type) != 0) { // type already registered
            CrashlyticsUtils.log("dialog type not exists or already been set");
            return;
        }
        // Inserts in ascending order: with nodes 2 and 5, type 3 goes in at index 1. Type 7 finds
        // no larger node, so node is left at 5 and type 7 is appended below. After a break, node
        // is larger than type, so that check adds nothing.
        int count = nodes.size();
        // An empty list takes the node at once; the loop then runs zero times and node stays null.
        if (count == 0) {
            registeredTypes.put(type, 1);
            nodes.add(0, new DialogNode(type, listener));
        }
        DialogNode node = null;
        for (int index = 0; index < count; index++) {
            node = nodes.get(index);
            if (type < node.type) {
                registeredTypes.put(type, 1);
                nodes.add(index, new DialogNode(type, listener));
                break;
            }
        }
        if (node != null && type > node.type) {
            registeredTypes.put(type, 1);
            nodes.add(count, new DialogNode(type, listener));
        }
    }

    public void resume() {
        // Moves a saved resume type into pendingType and clears it, so it is used once.
        if (resumeType != 0) {
            pendingType = resumeType;
            resumeType = 0;
        }
        showPending();
    }

    public void showFirstAllowed(WeakReference<Activity> ref) {
        DialogNode node = null;
        int count = nodes.size();
        for (int index = 0; index < count; index++) {
            try {
                // A cleared reference does not stop the walk; only a live, finishing activity
                // does.
                Activity activity = ref.get();
                if (activity != null) {
                    if (activity.isFinishing()) {
                        break;
                    }
                }
                node = nodes.get(index);
                allowed = node.condition.onAllowToShow();
                // The first true answer stops the walk, so lower types take precedence.
                if (allowed) {
                    break;
                }
            } catch(WindowManager.BadTokenException error) {
                if (node != null) {
                    CrashlyticsUtils.logException(new Throwable("WindowManager.BadTokenException node = " + node.type + ", error = " + error.getMessage()));
                } else {
                    CrashlyticsUtils.logException(new Throwable("WindowManager.BadTokenException error = " + error.getMessage()));
                }
                break;
            }
        }
    }

    public void showDialog(int type) {
        if (suspended) {
            return;
        }
        DialogNode node = null;
        int count = nodes.size();
        for (int index = 0; index < count; index++) {
            try {
                node = nodes.get(index);

                if (node.type == type) {
                    allowed = node.condition.onAllowToShow();
                    // A true answer clears pendingType so showPending does not ask again.
                    if (allowed) {
                        pendingType = 0;
                        break;
                    }
                }
            } catch(WindowManager.BadTokenException error) {
                if (node != null) {
                    CrashlyticsUtils.logException(new Throwable("WindowManager.BadTokenException node = " + node.type + ", error = " + error.getMessage()));
                } else {
                    CrashlyticsUtils.logException(new Throwable("WindowManager.BadTokenException error = " + error.getMessage()));
                }
                break;
            }
        }
    }

    public int getPendingType() {
        return pendingType;
    }

    public void showPending() {
        if (suspended) {
            return;
        }
        if (pendingType != 0) {
            showDialog(pendingType);
        }
    }

    public void setResumeType(int type) {
        resumeType = type;
    }

    /**
     * Leaves this instance without lists, so it must not be used again; getInstance then builds a
     * new empty one.
     */
    public void release() {
        registeredTypes.clear();
        registeredTypes = null;
        nodes.clear();
        nodes = null;
        instance = null;
    }

    private static class DialogNode {
        private int type;
        private ShowCondition condition;

        public DialogNode(int type, ShowCondition condition) {
            this.type = type;
            this.condition = condition;
        }
    }

    public interface ShowCondition {
        boolean onAllowToShow();
    }
}
