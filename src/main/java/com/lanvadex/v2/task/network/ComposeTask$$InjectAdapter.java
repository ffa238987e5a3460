package com.lanvadex.v2.task.network;

import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifestation of the {@code Injector} which adapts the bind mappings from the
 * class {@code com.lanvadex.v2.task.network.ComposeTask}
 * to its own member-injection logic.
 */
public final class ComposeTask$$InjectAdapter extends Binding<ComposeTask> implements MembersInjector<ComposeTask> {

  private Binding<RestCompatibility> rest;
  private Binding<MGAsyncTask> supertype;


  public ComposeTask$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into an
    // existing ComposeTask and never constructs one.
    super(null, "members/com.lanvadex.v2.task.network.ComposeTask", false, ComposeTask.class);
  }

  /**
   * Used internally to link bindings/provider together
   */
  @Override
  public void attach(Linker linker) {
    rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", ComposeTask.class, getClass().getClassLoader());
    // The false and true flags let MGAsyncTask be linked even if it has no @Inject fields of its
    // own.
    supertype = (Binding<MGAsyncTask>) linker.requestBinding("members/com.lanvadex.v2.util.MGAsyncTask", ComposeTask.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are reported here so the graph can check them for cycles.
    injectMembersBindings.add(rest);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given type's
   * supertypes, all the way up to {@code Object}, not including any Android
   * framework classes.
   */
  @Override
  public void injectMembers(ComposeTask object) {
    object.rest = rest.get();
    // The own field is set first, then the supertype's members, so every @Inject field up the
    // hierarchy is filled.
    supertype.injectMembers(object);
  }

}
