/*
 * Keeps one lazily built instance behind the class lock; clearInstance drops the TemplateManager
 * singleton first and then this one, so the next getInstance call builds a fresh object.
 */
package com.bravonex.cloudlib.template;

/** Front for clearing what is held in memory about downloaded templates once their files are gone. */
public class TemplateResourceManager {
    private static TemplateResourceManager instance;

    public static synchronized TemplateResourceManager getInstance() {
        if (instance == null) instance = new TemplateResourceManager();
        return instance;
    }

    public void clearInstance() {
        TemplateManager.clearInstance();
        synchronized (TemplateResourceManager.class) {
            instance = null;
        }
    }
}
