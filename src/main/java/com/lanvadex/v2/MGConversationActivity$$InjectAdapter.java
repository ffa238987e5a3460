/*
 * Wires MGConversationActivity into Dagger's object graph. attach looks up three bindings: the
 * RestCompatibility and Bus field types, plus the members binding of MGBaseActivity. get and
 * injectMembers then use those bindings to build an instance or fill in an existing one. attach
 * must run before get or injectMembers, because both read the binding fields it sets.
 */
package com.lanvadex.v2;

import com.lanvadex.v2.network.RestCompatibility;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MGConversationActivity$$InjectAdapter extends Binding<MGConversationActivity> implements Provider<MGConversationActivity>, MembersInjector<MGConversationActivity> {
    private Binding<RestCompatibility> rest;
    private Binding<Bus> bus;
    private Binding<MGBaseActivity> supertype;

    public MGConversationActivity$$InjectAdapter() {
        // Registers under both a provide key and a "members/" key, so the graph can either
        // construct this activity or inject into one the platform created.
        super("com.lanvadex.v2.MGConversationActivity", "members/com.lanvadex.v2.MGConversationActivity", false, MGConversationActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each lookup names MGConversationActivity as the requester, so a missing binding is
        // reported against this class.
        rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", MGConversationActivity.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MGConversationActivity.class, getClass().getClassLoader());
        // The supertype lookup uses the "members/" key because only field injection into the base
        // class is needed, not construction.
        supertype = (Binding<MGBaseActivity>) linker.requestBinding("members/com.lanvadex.v2.MGBaseActivity", MGConversationActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(rest);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public MGConversationActivity get() {
        // Builds the activity with its no-argument constructor and then injects it the same way as
        // a platform-created instance.
        MGConversationActivity result = new MGConversationActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MGConversationActivity object) {
        object.rest = rest.get();
        object.bus = bus.get();
        // Subclass fields are assigned first, then the base-class binding injects the fields
        // declared on MGBaseActivity into the same object.
        supertype.injectMembers(object);
    }
}
