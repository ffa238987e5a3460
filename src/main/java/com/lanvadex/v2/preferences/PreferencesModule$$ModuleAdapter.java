/*
 * Registers PreferencesModule with Dagger 1 without reflection. The adapter creates the module and
 * contributes one binding, keyed by the PreferencesAccess interface name. That binding's get()
 * calls providePreferencesAccess on the module instance. The constructor flags mark the module as
 * not overriding, complete and a library, with no injectable types, static injections or includes.
 */
package com.lanvadex.v2.preferences;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class PreferencesModule$$ModuleAdapter extends ModuleAdapter<PreferencesModule> {
    private static final  String[] INJECTS = { };
    private static final  Class<?>[] STATIC_INJECTIONS = { };
    private static final  Class<?>[] INCLUDES = { };

    public PreferencesModule$$ModuleAdapter() {
        super(PreferencesModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
    }

    @Override public PreferencesModule newModule() {
        return new PreferencesModule();
    }

    @Override public void getBindings(BindingsGroup map, PreferencesModule module) {
        map.contributeProvidesBinding("com.lanvadex.v2.preferences.PreferencesAccess", new ProvidePreferencesAccessProvidesAdapter(module));
    }

    /**
     * A {@code Binding<PreferencesAccess>} implementation which satisfies
     * JSR-330 injection requests for {@code PreferencesAccess}
     * by invoking {@link PreferencesModule#providePreferencesAccess()}.
     */
    public static final class ProvidePreferencesAccessProvidesAdapter extends ProvidesBinding<PreferencesAccess> implements Provider<PreferencesAccess> {
        private final PreferencesModule module;

        public ProvidePreferencesAccessProvidesAdapter(PreferencesModule module) {
            // The key must match the one contributed in getBindings; true makes the binding a
            // singleton, mirroring @Singleton on the provider method, so the graph reuses the
            // first instance.
            super("com.lanvadex.v2.preferences.PreferencesAccess", true, "com.lanvadex.v2.preferences.PreferencesModule", "providePreferencesAccess");
            this.module = module;
            setLibrary(true);
        }

        @Override public PreferencesAccess get() {
            return module.providePreferencesAccess();
        }
    }
}
