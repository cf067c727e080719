package com.bravonex.app.tasks;

/**
 * Represents a task that is executed by a TaskRunner instance in priority order.
 */
public interface Task {
    /**
     * TaskRunner runs lower values first.
     */
    int getPriority();

    /**
     * Only resident tasks are run.
     */
    boolean isResident();
    boolean execute(Object data);
}
