/*
 * Dagger binding for MGWebActivity, which has no instance fields of its own to inject; its static
 * boxClient field is not set here. attach resolves only the members binding of
 * SherlockFragmentActivity, and getDependencies lists that single binding. injectMembers just
 * forwards to it, and get constructs a new activity and then runs that injection. attach must run
 * first, because supertype is null until then.
 */
package com.lanvadex.v2;

import com.actionbarsherlock.app.SherlockFragmentActivity;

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
public final class MGWebActivity$$InjectAdapter extends Binding<MGWebActivity>
		implements Provider<MGWebActivity>, MembersInjector<MGWebActivity> {
	private Binding<SherlockFragmentActivity> supertype;

	public MGWebActivity$$InjectAdapter() {
		super("com.lanvadex.v2.MGWebActivity", "members/com.lanvadex.v2.MGWebActivity", false, MGWebActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		// The "members/" prefix requests field injection for the superclass rather than
		// construction; false lets that class have no injectable members.
		supertype = (Binding<SherlockFragmentActivity>) linker.requestBinding("members/com.actionbarsherlock.app.SherlockFragmentActivity", MGWebActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	@Override
	public MGWebActivity get() {
		MGWebActivity result = new MGWebActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MGWebActivity object) {
		supertype.injectMembers(object);
	}

}
