/*
 * Process-wide connector that forwards events and name/value pairs to a single AppMeasurement
 * instance and drops any call that fails the checks in the internal b_2 helper. The static a
 * method creates that instance once under double-checked locking. When firebaseApp.f() is true, it
 * also registers a handler that passes a flag from later events on to the measurement instance.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.ac;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.a.av;
import com.google.android.gms.measurement.a.l;
import com.google.firebase.a.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {

  /**
   * Volatile so that the double-checked creation in a publishes the fully built instance to other
   * threads.
   */
  private static volatile a_2 b;

  private final AppMeasurement c;
  final Map<String, Object> a;

  private b_2(AppMeasurement appMeasurement) {
    ac.a(appMeasurement);
    this.c = appMeasurement;
    this.a = new ConcurrentHashMap<>();
  }

  /** Returns the shared instance, creating it on first use. */
  public static a_2 a(
      com.google.firebase.b_2 firebaseApp, Context context, d subscriber) {
    ac.a(firebaseApp);
    ac.a(context);
    ac.a(subscriber);
    ac.a(context.getApplicationContext());

    // The second null check inside the class lock keeps two threads from both creating an
    // instance.
    if (b == null) {
      synchronized (b_2.class) {
        if (b == null) {
          Bundle bundle = new Bundle(1);
          if (firebaseApp.f()) {
            // Runnable::run as the executor makes the handler run on whichever thread dispatches
            // the event.
            subscriber.a(
                com.google.firebase.a_2.class,
                Runnable::run,
                event -> {
                  boolean isEnabled = event.b().a;
                  // Forwards data collection changes to the measurement instance.
                  synchronized (b_2.class) {
                    ((b_2) b).c.a(isEnabled);
                  }
                });
            bundle.putBoolean(
                "dataCollectionDefaultEnabled", firebaseApp.e());
          }
          b = new b_2(av.a(context, l.a(bundle)).i());
        }
      }
    }

    return b;
  }

  @Override
  public void a(String origin, String name, Bundle parameters) {
    // A null bundle becomes an empty one, so the checks below always receive a Bundle.
    if (parameters == null) {
      parameters = new Bundle();
    }
    // The three checks run in order. The event reaches logEventInternal only if all pass;
    // otherwise it is dropped without error.
    if (!com.google.firebase.analytics.connector.internal.b_2.a(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.b_2.a(name, parameters)) {
      return;
    }

    boolean validEventParams =
        com.google.firebase.analytics.connector.internal.b_2.a(origin, name, parameters);
    if (!validEventParams) {
      return;
    }
    c.logEventInternal(origin, name, parameters);
  }

  @Override
  public void a(String origin, String name, Object value) {
    if (!com.google.firebase.analytics.connector.internal.b_2.a(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.b_2.a(origin, name)) {
      return;
    }

    c.a(origin, name, value);
  }
}
