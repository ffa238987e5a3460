package com.lanvadex.v2.network;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * A Retrofit client which aggregates request statistics and dispatches them to a
 * {@link com.lanvadex.v2.network.StatsRetrofitClient.Storage}
 */
public class StatsRetrofitClient implements Client {

    private Client client;
    private Storage storage;

    public StatsRetrofitClient(Client client, Storage storage) {
        this.client = client;
        this.storage = storage;
    }

    @Override
    public Response execute(Request request) throws IOException {
        // Only IOException and RuntimeException are counted, and both are rethrown unchanged, so
        // callers see the same failure. Errors pass through uncounted.
        try {
            Response r = client.execute(request);
            // Counted as a success whenever the wrapped client returns, whatever the response
            // status.
            storage.reportSuccess();
            return r;
        } catch (IOException e) {
            storage.reportFailure(e);
            throw e;
        } catch (RuntimeException e) {
            storage.reportFailure(e);
            throw e;
        }
    }

    /**
     * A Storage is used to dispatch stats which have been reported by an instance of
     * the {@link com.lanvadex.v2.network.StatsRetrofitClient}.
     */
    public interface Storage {
        /**
         * Reports that a request to retrofit invoked {@link retrofit.client.Client} successfully
         */
        void reportSuccess();

        /**
         * Reports that a request to retrofit invoked {@link retrofit.client.Client}
         * and threw a {@link java.io.IOException} or {@link RuntimeException}
         * @param t the Throwable which occurred when invoked
         */
        void reportFailure(Throwable t);
    }

    /**
     * Counters live only in memory and start from zero in each process.
     */
    public static class MemoryStorage implements Storage {

        private final String TAG = "StatsRetrofitClient";
        private int total = 0;
        private int successes = 0;

        /**
         * Logs when total is a multiple of this. With 1, every request logs; with 10, logging
         * would happen at totals 10, 20 and so on.
         */
        private int reportRate = 1;

        /**
         * Keyed by exact runtime class, so each subclass gets its own count.
         */
        private Map<Class<? extends Throwable>, Integer> counts = new HashMap<Class<? extends Throwable>, Integer>();

        private void reportCommon() {
            if (total % reportRate == 0) {
                Crashlytics.log(Log.INFO, TAG, "Total: " + total + " Successes: " + successes);
                Crashlytics.log(Log.INFO, TAG, counts.toString());
            }
        }

        @Override
        public synchronized void reportSuccess() {
            total++;
            successes++;
            reportCommon();
        }

        @Override
        public synchronized void reportFailure(@NotNull Throwable t) {
            total++;
            Class<? extends Throwable> klass = t.getClass();
            // For example, two SocketTimeoutExceptions leave {SocketTimeoutException=2}.
            if (counts.containsKey(klass)) {
                counts.put(klass, counts.get(klass) + 1);
            } else {
                counts.put(klass, 1);
            }
            reportCommon();
        }
    }
}
