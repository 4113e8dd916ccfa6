/*
 * Builds the component registry. The event bus n goes in first, then each registrar's components
 * and any extra ones, and each interface a component provides is mapped to that component's shared
 * provider. The constructor throws i when a dependency whose b() is true has no provider. b looks
 * providers up, and a(boolean) resolves selected components and then releases queued events.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.ac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class l implements b_2 {
  private final Map<Class<?>, p<?>> b = new HashMap<>();
  private final List<a_2<?>> a;
  private final n c_3;

  public l(
      Executor defaultExecutor,
      Iterable<e> registrars,
      a_2<?>... additionalComponents) {
    c_3 = new n(defaultExecutor);
    List<a_2<?>> components = new ArrayList<>();

    // Registers c_3 under n and both bus interfaces, so other components can depend on the bus.
    components.add(
        a_2.a(
            c_3, n.class, com.google.firebase.a.d.class, com.google.firebase.a.c.class));

    for (e registrar : registrars) {
      components.addAll(registrar.getComponents());
    }

    Collections.addAll(components, additionalComponents);
    this.a = Collections.unmodifiableList(m.a(components));
    for (a_2<?> component : this.a) {
      a(component);
    }
    // Runs after all components are registered, so registration order cannot cause a false
    // failure.
    a();
  }

  @SuppressWarnings("unchecked")
  @Override
  public final <T> com.google.firebase.b.a_2<T> b(Class<T> anInterface) {
    ac.a(anInterface, "Null interface requested.");
    // Returns null for an interface that no component provides.
    return (com.google.firebase.b.a_2<T>) b.get(anInterface);
  }

  public final void a(boolean isDefaultApp) {
    for (a_2<?> component : a) {
      if (component.e() || (component.f() && isDefaultApp)) {
        // Resolving one provided interface is enough, because all of a component's interfaces
        // share a single provider.
        a((Class) component.a().iterator().next());
      }
    }
    // From here on the bus stops queueing and replays the held events.
    c_3.a();
  }

  private <T> void a(final a_2<T> component) {
    p<T> provider = new p<>(component.c(), new r(component, this));
    for (Class<? super T> providedInterface : component.a()) {
      b.put(providedInterface, provider);
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked", "SuspiciousMethodCalls"})
  private void a() {
    for (a_2<?> component : a) {
      for (f dependency : component.b()) {
        if (dependency.b()) {
          if (!b.containsKey(dependency.a())) {
            throw new i(
                String.format("Unsatisfied dependency for component %s: %s", component,
                    dependency.a()));
          }
        }
      }
    }
  }

  @Override
  public final Object a(Class cls) {
    return c.a(this, cls);
  }
}
