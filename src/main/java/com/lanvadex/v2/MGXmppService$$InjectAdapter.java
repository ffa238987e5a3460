package com.lanvadex.v2;

import com.lanvadex.v2.network.RestCompatibility;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection site and it's provider.
 */
public final class MGXmppService$$InjectAdapter extends Binding<MGXmppService> implements Provider<MGXmppService>, MembersInjector<MGXmppService> {
	private Binding<RestCompatibility> rest;
	private Binding<Bus> bus;

	/**
	 * Provide key, members-injection key, not a singleton, and the class requiring it.
	 */
	public MGXmppService$$InjectAdapter() {
		super("com.lanvadex.v2.MGXmppService", "members/com.lanvadex.v2.MGXmppService", false,
				MGXmppService.class);
	}

	/**
	 * Requests the bindings for the injected fields from the linker.
	 */
	@Override
	public void attach(Linker linker) {
		// attach must run before get or injectMembers, or the field bindings are still null.
		rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility",
				MGXmppService.class, getClass().getClassLoader());
		bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus",
				MGXmppService.class, getClass().getClassLoader());
	}

	/**
	 * Invoked by a api implementation to append this type's dependencies to the
	 * given set.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(rest);
		injectMembersBindings.add(bus);
	}

	/**
	 * Returns an injected instance of this type.
	 */
	@Override
	public MGXmppService get() {
		// Built with the no-arg constructor, then its fields are filled by injectMembers.
		MGXmppService result = new MGXmppService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MGXmppService object) {
		object.rest = rest.get();
		object.bus = bus.get();
	}

}
