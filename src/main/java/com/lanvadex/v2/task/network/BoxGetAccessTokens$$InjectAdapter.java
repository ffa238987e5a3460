package com.lanvadex.v2.task.network;

import com.lanvadex.v2.box.BoxOAuth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifestation of the {@code Injector} which adapts the bind mappings from the
 * class {@code com.lanvadex.v2.task.network.BoxGetAccessTokens}
 * to its own member-injection logic.
 */
public final class BoxGetAccessTokens$$InjectAdapter extends Binding<BoxGetAccessTokens> implements MembersInjector<BoxGetAccessTokens> {

  private Binding<BoxOAuth> box;
  private Binding<NetworkTask> supertype;
  
  
  public BoxGetAccessTokens$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into an
    // existing BoxGetAccessTokens and never constructs one.
    super(null, "members/com.lanvadex.v2.task.network.BoxGetAccessTokens", false, BoxGetAccessTokens.class);
  }
  
  /**
   * Used internally to link bindings/provider together
   */
  @Override 
  public void attach(Linker linker) {
    box = (Binding<BoxOAuth>) linker.requestBinding("com.lanvadex.v2.box.BoxOAuth", BoxGetAccessTokens.class, getClass().getClassLoader());
    // The false and true flags let NetworkTask be linked even if it has no @Inject fields of its
    // own.
    supertype = (Binding<NetworkTask>) linker.requestBinding("members/com.lanvadex.v2.task.network.NetworkTask", BoxGetAccessTokens.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are reported here so the graph can check them for cycles.
    injectMembersBindings.add(box);
    injectMembersBindings.add(supertype);
  }
  
  /**
   * Injects any {@code @Inject} annotated fields in the given type's
   * supertypes, all the way up to {@code Object}, not including any Android
   * framework classes.
   */
  @Override 
  public void injectMembers(BoxGetAccessTokens object) {
    object.box = box.get();
    // The own field is set first, then NetworkTask's members, so every @Inject field up the
    // hierarchy is filled.
    supertype.injectMembers(object);
  }
  
}
