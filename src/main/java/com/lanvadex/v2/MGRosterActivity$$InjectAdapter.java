/*
 * Dagger binding that creates MGRosterActivity instances and fills their injected fields. attach
 * resolves the RestCompatibility binding and the members binding of MGBaseActivity, and
 * getDependencies reports both as members-injection dependencies. get constructs the activity and
 * then runs injectMembers, which sets the rest field and then hands the object to the superclass
 * binding so inherited fields are filled too. attach must run before get or injectMembers, since
 * both bindings are null until then.
 */
package com.lanvadex.v2;

import com.lanvadex.v2.network.RestCompatibility;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 *
 * This class is an internal implementation detail.
 */
public final class MGRosterActivity$$InjectAdapter extends Binding<MGRosterActivity>
		implements Provider<MGRosterActivity>, MembersInjector<MGRosterActivity> {
	private Binding<RestCompatibility> rest;
	private Binding<MGBaseActivity> supertype;

	public MGRosterActivity$$InjectAdapter() {
		// Arguments are the provider key, the members key, false for not a singleton, and the
		// class named in error reports.
		super("com.lanvadex.v2.MGRosterActivity", "members/com.lanvadex.v2.MGRosterActivity", false, MGRosterActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		rest = (Binding<RestCompatibility>) linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", MGRosterActivity.class, getClass().getClassLoader());
		// The "members/" key asks for injection of the superclass's fields rather than a way to
		// construct it; the false argument lets that class have no injectable members.
		supertype = (Binding<MGBaseActivity>) linker.requestBinding("members/com.lanvadex.v2.MGBaseActivity", MGRosterActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(rest);
		injectMembersBindings.add(supertype);
	}

	@Override
	public MGRosterActivity get() {
		MGRosterActivity result = new MGRosterActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MGRosterActivity object) {
		// The activity's own field is set first, then the superclass binding fills
		// MGBaseActivity's fields on the same object.
		object.rest = rest.get();
		supertype.injectMembers(object);
	}

}
