package com.lanvadex.v2.task.network;

import com.lanvadex.v2.network.RestCompatibility;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifestation of the {@code Injector} which adapts the bind mappings from the
 * class {@code com.lanvadex.v2.task.network.ChangeAvailabilityTask}
 * to its own member-injection logic.
 */
public final class ChangeAvailabilityTask$$InjectAdapter extends Binding<ChangeAvailabilityTask> implements MembersInjector<ChangeAvailabilityTask> {

  /**
   * The only dependency; there is no supertype binding because the class implements Runnable
   * directly.
   */
  private Binding<RestCompatibility> rest;

  public ChangeAvailabilityTask$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into an
    // existing ChangeAvailabilityTask.
    super(null, "members/com.lanvadex.v2.task.network.ChangeAvailabilityTask", false, ChangeAvailabilityTask.class);
  }

  /**
   * Used internally to link bindings/provider together
   */
  @Override
  public void attach(Linker linker) {
    rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", ChangeAvailabilityTask.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported so the graph can check it for cycles.
    injectMembersBindings.add(rest);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given type's
   * supertypes, all the way up to {@code Object}, not including any Android
   * framework classes.
   */
  @Override
  public void injectMembers(ChangeAvailabilityTask object) {
    // Sets the single @Inject field; there are no superclass members to inject.
    object.rest = rest.get();
  }

}
