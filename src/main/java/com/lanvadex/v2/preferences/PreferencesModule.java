/*
 * Dagger module supplying one app-wide PreferencesAccess, backed by SharedPreferencesAccess, as a
 * library binding.
 */
package com.lanvadex.v2.preferences;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Module(library = true)
public class PreferencesModule {
    @Provides
    @Singleton
    @NotNull
    PreferencesAccess providePreferencesAccess() {
        return new SharedPreferencesAccess();
    }
}
