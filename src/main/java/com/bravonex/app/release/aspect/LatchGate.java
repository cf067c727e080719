/*
 * Reusable CountDownLatch: await blocks until countDown has run capacity times, and reset swaps in
 * a fresh latch of the same capacity.
 */
package com.bravonex.app.release.aspect;

import java.util.concurrent.CountDownLatch;

public class LatchGate {
  int capacity;
  CountDownLatch latch;

  public LatchGate(int capacity) {
    this.capacity = capacity;
    this.latch = new CountDownLatch(capacity);
  }

  public long getCount() {
    return latch != null ? latch.getCount() : 0L;
  }

  /**
   * Threads already blocked in await keep waiting on the old latch.
   */
  public void reset() {
    this.latch = new CountDownLatch(capacity);
  }

  public void countDown() {
    latch.countDown();
  }

  public void await() throws InterruptedException {
    latch.await();
  }
}
