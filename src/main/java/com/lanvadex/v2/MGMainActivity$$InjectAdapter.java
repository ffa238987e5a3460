/*
 * Wires MGMainActivity into the dependency injection graph. attach asks the linker for bindings of
 * RestCompatibility, RestClient, Bus and the members of MGBaseActivity, and getDependencies
 * reports all four as members-injection dependencies. get builds an activity with the no-argument
 * constructor, and injectMembers fills the three fields from their bindings before passing the
 * object to the base-class binding. attach must run before get or injectMembers, because the
 * binding fields start out null.
 */
package com.lanvadex.v2;

import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MGMainActivity$$InjectAdapter extends Binding<MGMainActivity> implements Provider<MGMainActivity>, MembersInjector<MGMainActivity> {
  private Binding<RestCompatibility> rest;
  private Binding<RestClient> restClient;
  private Binding<Bus> bus;
  private Binding<MGBaseActivity> supertype;

  public MGMainActivity$$InjectAdapter() {
    // The provide key and the "members/" key let the linker find this binding under either lookup,
    // and false marks it as not a singleton.
    super("com.lanvadex.v2.MGMainActivity", "members/com.lanvadex.v2.MGMainActivity", false, com.lanvadex.v2.MGMainActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", com.lanvadex.v2.MGMainActivity.class, getClass().getClassLoader());
    restClient = (Binding<RestClient>) linker.requestBinding("com.lanvadex.v2.network.RestClient", com.lanvadex.v2.MGMainActivity.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", com.lanvadex.v2.MGMainActivity.class, getClass().getClassLoader());
    // The trailing false, true arguments let the base class resolve even when it declares no
    // injected members of its own.
    supertype = (Binding<MGBaseActivity>) linker.requestBinding("members/com.lanvadex.v2.MGBaseActivity", com.lanvadex.v2.MGMainActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(rest);
    injectMembersBindings.add(restClient);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public com.lanvadex.v2.MGMainActivity get() {
    com.lanvadex.v2.MGMainActivity result = new com.lanvadex.v2.MGMainActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.lanvadex.v2.MGMainActivity object) {
    object.rest = rest.get();
    object.restClient = restClient.get();
    object.bus = bus.get();
    // Base-class members are injected after this class's own three fields.
    supertype.injectMembers(object);
  }

}
