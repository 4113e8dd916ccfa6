/*
 * Event bus that keeps, for each event type, a concurrent map from handlers to the executors they
 * run on. Events published before a() is called wait in the queue b. a() takes that queue, sets b
 * to null so later events dispatch at once, and then replays the held events in order.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.ac;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class n implements com.google.firebase.a.c, com.google.firebase.a.d {

  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> a =
      new HashMap<>();
  /**
   * Non-null means dispatch is still held back. a() sets it to null, and nothing refills it
   * afterwards.
   */
  private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();
  private final Executor c;

  n(Executor executor) {
    this.c = executor;
  }

  /**
   * Queues the event while pending events are held back, otherwise dispatches it to the handlers
   * subscribed to its type.
   */
  public void a(com.google.firebase.a.a_2<?> event) {
    ac.a(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Dispatch runs outside the lock. Handlers are matched on the exact type from event.a(), and
    // each one runs on its own executor.
    for (final Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((com.google.firebase.a.b_2) entry.getKey()).a(event));
    }
  }

  private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> b(
      com.google.firebase.a.a_2<?> event) {
    Map<com.google.firebase.a.b_2<Object>, Executor> handlers =
        a.get(event.a());

    // Returns the live entry set of a ConcurrentHashMap, so a handler registered during dispatch
    // may or may not be reached.
    return handlers == null ? Collections.emptySet() : handlers.entrySet();
  }

  /** Registers a handler for events of a type. */
  @Override
  public synchronized <T> void a(Class<T> type, Executor executor,
      com.google.firebase.a.b_2<? super T> handler) {
    ac.a(type);
    ac.a(handler);
    ac.a(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }

    ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor> classSubscribers =
        a.get(type);
    // Registering the same handler again for a type replaces its executor rather than adding a
    // second entry.
    classSubscribers.put((com.google.firebase.a.b_2<Object>) handler, executor);
  }

  /** Registers a handler for events of a type on the default executor. */
  @Override
  public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> handler) {
    a(type, c, handler);
  }

  final void a() {
    Queue<com.google.firebase.a.a_2<?>> pending = null;
    synchronized (this) {
      if (b != null) {
        pending = b;
        // Once b is null, events published by other threads dispatch directly and can run before
        // the replayed ones.
        b = null;
      }
    }
    if (pending != null) {
      for (com.google.firebase.a.a_2<?> event : pending) {
        a(event);
      }
    }
  }
}
