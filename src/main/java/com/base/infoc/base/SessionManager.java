/*
 * Holds one random UUID per process as the session id. setSessionId replaces it but ignores null
 * or empty ids, and volatile makes the new id visible to all threads.
 */
package com.base.infoc.base;

import java.util.UUID;

/** The id of this app session; a bound report service hands over its own so both processes share it. */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    public volatile String sessionId = UUID.randomUUID().toString();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void setSessionId(String id) {
        if (id != null && !id.isEmpty()) sessionId = id;
    }
}
