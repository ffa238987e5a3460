/*
 * Injects RemoveUserTask for Dagger. attach resolves the RestCompatibility binding and the
 * MGAsyncTask members binding, getDependencies reports both, and injectMembers uses them, so
 * attach has to run first.
 */
package com.lanvadex.v2.task.network;

import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for RemoveUserTask, including its supertype.
 */
public final class RemoveUserTask$$InjectAdapter extends Binding<RemoveUserTask> implements MembersInjector<RemoveUserTask> {

    private Binding<RestCompatibility> rest;
    private Binding<MGAsyncTask> supertype;

    public RemoveUserTask$$InjectAdapter() {
        // Null provide key with a members key: this binding never builds instances, it only fills
        // them in after construction.
        super(null, "members/com.lanvadex.v2.task.network.RemoveUserTask", false, RemoveUserTask.class);
    }

    @Override
    public void attach(Linker linker) {
        rest = (Binding<RestCompatibility>)
                linker.requestBinding("com.lanvadex.v2.network.RestCompatibility", RemoveUserTask.class, getClass().getClassLoader());
        supertype = (Binding<MGAsyncTask>)
                linker.requestBinding("members/com.lanvadex.v2.util.MGAsyncTask", RemoveUserTask.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings is left untouched because nothing here is constructor-injected.
        injectMembersBindings.add(rest);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RemoveUserTask object) {
        object.rest = rest.get();
        // Supertype injection follows the subclass field.
        supertype.injectMembers(object);
    }
}
