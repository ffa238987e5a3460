package com.lanvadex.v2;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvadex.v2.network.RestCompatibility;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code MGImageViewActivity}'s {@code @Inject} annotated fields and constructors
 * as well as a reference to its superclass binding. Bindings are actually instances of this class
 * and dagger links them together into a complete graph.
 */
public final class MGImageViewActivity$$InjectAdapter extends Binding<MGImageViewActivity>
    implements Provider<MGImageViewActivity>, MembersInjector<MGImageViewActivity> {
  private Binding<RestCompatibility> rest;
  private Binding<SherlockFragmentActivity> supertype;

  public MGImageViewActivity$$InjectAdapter() {
    // The "members/" key is the one used for member injection. false marks the binding as not a
    // singleton.
    super("com.lanvadex.v2.MGImageViewActivity", "members/com.lanvadex.v2.MGImageViewActivity",
        false, MGImageViewActivity.class);
  }

  @Override public void attach(Linker linker) {
    rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility",
        MGImageViewActivity.class, getClass().getClassLoader());
    // The supertype's members binding is linked so that inherited @Inject fields are injected as
    // well.
    supertype = (Binding<SherlockFragmentActivity>) linker.requestBinding(
        "members/com.actionbarsherlock.app.SherlockFragmentActivity",
        MGImageViewActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both bindings serve member injection. Construction needs none, since get uses the no-arg
    // constructor.
    injectMembersBindings.add(rest);
    injectMembersBindings.add(supertype);
  }

  @Override public MGImageViewActivity get() {
    MGImageViewActivity result = new MGImageViewActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MGImageViewActivity object) {
    // Fields of this class are set before the supertype's. rest is only valid after attach has
    // linked it.
    object.rest = rest.get();
    supertype.injectMembers(object);
  }
}
