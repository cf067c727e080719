/*
 * Keeps a process-wide set of Runnables that run when a sign-in flow ends. Adding the same
 * listener twice keeps one copy, and the copy-on-write set lets a listener remove itself while it
 * is being run.
 */
package com.bravonex.cloudlib.sns.login

import java.util.concurrent.CopyOnWriteArraySet

/** Tells whoever waits that a sign-in flow has finished. */
class LoginManager {
    object Holder {
        private val listeners = CopyOnWriteArraySet<Runnable>()

        fun addLoginFinishListener(listener: Runnable) = listeners.add(listener)

        fun removeLoginFinishListener(listener: Runnable) = listeners.remove(listener)

        fun notifyLoginFinish() = listeners.forEach { it.run() }
    }
}
