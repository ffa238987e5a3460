/*
 * Dagger binding for MGReturnUsersActivity that sets its rest field from the RestCompatibility
 * binding. It then passes the object to MGBaseActivity's members binding so inherited injected
 * fields are filled too. attach resolves both bindings. get builds a new activity with the
 * no-argument constructor and runs the same injectMembers path.
 */
package com.lanvadex.v2;

import com.lanvadex.v2.network.RestCompatibility;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MGReturnUsersActivity$$InjectAdapter extends Binding<MGReturnUsersActivity> implements Provider<MGReturnUsersActivity>, MembersInjector<MGReturnUsersActivity> {
  private Binding<RestCompatibility> rest;
  private Binding<MGBaseActivity> supertype;

  public MGReturnUsersActivity$$InjectAdapter() {
    super("com.lanvadex.v2.MGReturnUsersActivity", "members/com.lanvadex.v2.MGReturnUsersActivity", false, MGReturnUsersActivity.class);
  }

  @Override public void attach(Linker linker) {
    rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", MGReturnUsersActivity.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass, not for a way to construct
    // it.
    supertype = (Binding<MGBaseActivity>) linker.requestBinding("members/com.lanvadex.v2.MGBaseActivity", MGReturnUsersActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(rest);
    injectMembersBindings.add(supertype);
  }

  @Override public MGReturnUsersActivity get() {
    MGReturnUsersActivity result = new MGReturnUsersActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MGReturnUsersActivity object) {
    object.rest = rest.get();
    // The subclass field is set first, then the superclass fields through its own binding.
    supertype.injectMembers(object);
  }

}
