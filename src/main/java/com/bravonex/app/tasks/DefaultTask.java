/*
 * Minimal Task that stores the name, priority and resident flag given to its constructor. execute
 * does nothing and returns false.
 */
package com.bravonex.app.tasks;

public class DefaultTask implements Task {
    String name;
    int priority;
    boolean resident;

    public DefaultTask(String name, int priority, boolean resident) {
        this.name = name;
        this.priority = priority;
        this.resident = resident;
    }


    @Override
    public boolean isResident() {
        return this.resident;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public boolean execute(Object data) {
        return false;
    }
}
