package com.lanvadex.v2;

import com.lanvadex.v2.box.BoxApi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} used to inject the fields of {@link MGFilePickerActivity}
 * annotated with {@code @Inject}
 */
public final class MGFilePickerActivity$$InjectAdapter extends Binding<MGFilePickerActivity> implements Provider<MGFilePickerActivity>, MembersInjector<MGFilePickerActivity>
{
	private Binding<BoxApi> boxApi;
	private Binding<MGBaseActivity> supertype;
		
	/**
	 * Constructs a MGFilePickerActivity$$InjectAdapter.
	 */
	public MGFilePickerActivity$$InjectAdapter() {
		super("com.lanvadex.v2.MGFilePickerActivity", "members/com.lanvadex.v2.MGFilePickerActivity", false, MGFilePickerActivity.class);
	}

	/**
	 * {@inheritDoc}
	 * @param linker Used to request the bindings for {@code BoxApi} and the supertype members
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		boxApi = (Binding<BoxApi>)linker.requestBinding("com.lanvadex.v2.box.BoxApi", MGFilePickerActivity.class, getClass().getClassLoader());
		supertype = (Binding<MGBaseActivity>)linker.requestBinding("members/com.lanvadex.v2.MGBaseActivity", MGFilePickerActivity.class, getClass().getClassLoader(), false, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(boxApi);
		injectMembersBindings.add(supertype);
	}

	/**
	 * {@inheritDoc}
	 * @return An injected {@link MGFilePickerActivity}
	 */
	@Override
	public MGFilePickerActivity get() {
		MGFilePickerActivity result = new MGFilePickerActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * @param object A {@link MGFilePickerActivity} in which to inject the members
	 */
	@Override
	public void injectMembers(MGFilePickerActivity object) {
        object.boxApi = boxApi.get();
		supertype.injectMembers(object);
	}
}
