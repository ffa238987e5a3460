/*
 * Dagger binding that builds MGLanvadex with its no-argument constructor and then fills the
 * preferences field from the PreferencesAccess binding resolved by the linker. get and
 * injectMembers share one path, because get only constructs the object and then delegates to
 * injectMembers.
 */
package com.lanvadex.v2;

import com.lanvadex.v2.preferences.PreferencesAccess;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for MGLanvadex. Only preferences is injected, and attach must run before
 * injectMembers or the binding is still null.
 */
public final class MGLanvadex$$InjectAdapter extends Binding<MGLanvadex> implements Provider<MGLanvadex>, MembersInjector<MGLanvadex> {
  private Binding<PreferencesAccess> preferences;

  public MGLanvadex$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix. The false
    // flag marks the binding as not a singleton, so each get creates a new MGLanvadex.
    super("com.lanvadex.v2.MGLanvadex", "members/com.lanvadex.v2.MGLanvadex", false, MGLanvadex.class);
  }

  @Override public void attach(Linker linker) {
    preferences = (Binding<PreferencesAccess>) linker.requestBinding("com.lanvadex.v2.preferences.PreferencesAccess", MGLanvadex.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The dependency is listed only among the members-injection bindings, because construction
    // takes no arguments and the field is set afterwards.
    injectMembersBindings.add(preferences);
  }

  @Override public MGLanvadex get() {
    MGLanvadex result = new MGLanvadex();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MGLanvadex object) {
    object.preferences = preferences.get();
  }

}
