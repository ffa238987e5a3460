package com.lanvadex.v2.task.network;

import com.lanvadex.v2.Event;
import com.lanvadex.v2.network.MGHttpClient;
import com.lanvadex.v2.util.MGAsyncTask;

/**
 * A task that needs the network: when the device is offline it posts Event.NoNetworkConnection
 * instead of running.
 */
public abstract class NetworkTask<Params, Progress, Result> extends MGAsyncTask<Params, Progress, Result> {

    @SafeVarargs
    @Override
    public final void customExecute(Params... params) {
        if (MGHttpClient.deviceConnected()) {
            super.customExecute(params);
        } else {
            Event.bus().post(new Event.NoNetworkConnection());
        }
    }
}
