package com.lanvadex.v2;

import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} used to inject the fields of {@link MGEditProfileActivity}
 * annotated with {@code @Inject}
 */
public final class MGEditProfileActivity$$InjectAdapter extends Binding<MGEditProfileActivity> implements Provider<MGEditProfileActivity>, MembersInjector<MGEditProfileActivity>
{
	private Binding<RestCompatibility> rest;
	private Binding<RestClient> restClient;
	private Binding<MGBaseActivity> supertype;
		
	/**
	 * Constructs a MGEditProfileActivity$$InjectAdapter.
	 */
	public MGEditProfileActivity$$InjectAdapter() {
		super("com.lanvadex.v2.MGEditProfileActivity", "members/com.lanvadex.v2.MGEditProfileActivity", false, MGEditProfileActivity.class);
	}

	/**
	 * {@inheritDoc}
	 * @param linker Used to request the bindings for {@code RestCompatibility}, {@code RestClient} and the supertype members
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		rest = (Binding<RestCompatibility>)linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", MGEditProfileActivity.class, getClass().getClassLoader());
		restClient = (Binding<RestClient>)linker.requestBinding("com.lanvadex.v2.network.RestClient", MGEditProfileActivity.class, getClass().getClassLoader());
		supertype = (Binding<MGBaseActivity>)linker.requestBinding("members/com.lanvadex.v2.MGBaseActivity", MGEditProfileActivity.class, getClass().getClassLoader(), false, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(rest);
        injectMembersBindings.add(restClient);
		injectMembersBindings.add(supertype);
	}

	/**
	 * {@inheritDoc}
	 * @return An injected {@link MGEditProfileActivity}
	 */
	@Override
	public MGEditProfileActivity get() {
		MGEditProfileActivity result = new MGEditProfileActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * @param object A {@link MGEditProfileActivity} in which to inject the members
	 */
	@Override
	public void injectMembers(MGEditProfileActivity object) {
        object.rest = rest.get();
        object.restClient = restClient.get();
		supertype.injectMembers(object);
	}
}
