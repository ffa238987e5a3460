package com.lanvadex.v2;

import com.lanvadex.v2.box.BoxOAuth;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding that performs static injection.
 *
 * This class is an internal implementation detail.
 */
public final class MGWebActivity$$StaticInjection extends StaticInjection {
	private Binding<BoxOAuth> boxClient;

	@Override
	public void attach(Linker linker) {
		boxClient = (Binding<BoxOAuth>) linker.requestBinding("com.lanvadex.v2.box.BoxOAuth", MGWebActivity.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		// Sets the field shared by every MGWebActivity; token renewal fails with a null client
		// until this has run.
		MGWebActivity.boxClient = boxClient.get();
	}

}
