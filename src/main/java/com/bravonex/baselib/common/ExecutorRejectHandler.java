/*
 * Contract for deciding what happens to a task that a ThreadPoolExecutor has refused.
 */
package com.bravonex.baselib.common;

import java.util.concurrent.ThreadPoolExecutor;

interface ExecutorRejectHandler {
    void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
