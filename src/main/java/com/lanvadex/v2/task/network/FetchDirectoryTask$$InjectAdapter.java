package com.lanvadex.v2.task.network;

import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.preferences.PreferencesAccess;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifestation of the {@code Injector} which adapts the bind mappings from the
 * class {@code com.lanvadex.v2.task.network.FetchDirectoryTask}
 * to its own member-injection logic.
 */
public final class FetchDirectoryTask$$InjectAdapter extends Binding<FetchDirectoryTask> implements MembersInjector<FetchDirectoryTask> {

  private Binding<RestClient> rest;
  private Binding<PreferencesAccess> preferences;


  public FetchDirectoryTask$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into an
    // existing FetchDirectoryTask.
    super(null, "members/com.lanvadex.v2.task.network.FetchDirectoryTask", false, FetchDirectoryTask.class);
  }

  /**
   * Used internally to link bindings/provider together
   */
  @Override
  public void attach(Linker linker) {
    rest = (Binding<RestClient>) linker.requestBinding("com.lanvadex.v2.network.RestClient", FetchDirectoryTask.class, getClass().getClassLoader());
    preferences = (Binding<PreferencesAccess>) linker.requestBinding("com.lanvadex.v2.preferences.PreferencesAccess", FetchDirectoryTask.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are reported here so the graph can check them for cycles.
    injectMembersBindings.add(rest);
    injectMembersBindings.add(preferences);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given type's
   * supertypes, all the way up to {@code Object}, not including any Android
   * framework classes.
   */
  @Override
  public void injectMembers(FetchDirectoryTask object) {
    object.rest = rest.get();
    // Both fields are set here; there are no superclass members to inject.
    object.preferences = preferences.get();
  }

}
