/*
 * Lets Dagger create and fill MGWelcomeActivity. attach asks the Linker for bindings of the three
 * injected field types and for the members binding of SherlockFragmentActivity, and
 * getDependencies reports them. injectMembers copies each resolved value into the activity and
 * then hands the object to the supertype binding. attach must run before get or injectMembers,
 * because the binding fields stay null until then.
 */
package com.lanvadex.v2;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class for {@code Dagger} to handle the injection of fields
 */
public final class MGWelcomeActivity$$InjectAdapter extends Binding<MGWelcomeActivity> implements Provider<MGWelcomeActivity>, MembersInjector<MGWelcomeActivity> {
    private Binding<RestCompatibility> rest;
    private Binding<RestClient> restClient;
    private Binding<Bus> bus;
    private Binding<SherlockFragmentActivity> supertype;

    public MGWelcomeActivity$$InjectAdapter() {
        // The first key names the class for provision and the "members/" key names it for field
        // injection; the false flag marks the binding as not a singleton, so each get builds a new
        // activity.
        super("com.lanvadex.v2.MGWelcomeActivity", "members/com.lanvadex.v2.MGWelcomeActivity", false,
                com.lanvadex.v2.MGWelcomeActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility",
                com.lanvadex.v2.MGWelcomeActivity.class, getClass().getClassLoader());
        restClient = (Binding<RestClient>) linker.requestBinding("com.lanvadex.v2.network.RestClient",
                com.lanvadex.v2.MGWelcomeActivity.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus",
                com.lanvadex.v2.MGWelcomeActivity.class, getClass().getClassLoader());
        // This binding is requested by its members key, so it fills the superclass's injectable
        // fields on an existing object rather than building a new instance.
        supertype = (Binding<SherlockFragmentActivity>) linker.requestBinding(
                "members/com.actionbarsherlock.app.SherlockFragmentActivity",
                com.lanvadex.v2.MGWelcomeActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are reported as members-injection dependencies and none as get dependencies,
        // because get builds the activity with its no-argument constructor.
        injectMembersBindings.add(rest);
        injectMembersBindings.add(restClient);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public com.lanvadex.v2.MGWelcomeActivity get() {
        com.lanvadex.v2.MGWelcomeActivity result = new com.lanvadex.v2.MGWelcomeActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.lanvadex.v2.MGWelcomeActivity object) {
        object.rest = rest.get();
        object.restClient = restClient.get();
        object.bus = bus.get();
        // Superclass fields are injected only after this class's three fields have been set.
        supertype.injectMembers(object);
    }
}
