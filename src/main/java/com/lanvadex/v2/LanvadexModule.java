/*
 * Supplies the app's shared REST clients and event bus to a Dagger object graph. A static
 * OkHttpClient and Gson instance are set up once, when the class loads, and every Retrofit adapter
 * built here reuses them. Two adapters call Box: one for API calls and one for OAuth, each on its
 * own host. A third adapter calls the chat service: it stacks two request interceptors, routes
 * calls through a StatsRetrofitClient, and turns selected HTTP error statuses into typed
 * exceptions. Each provider is @Singleton, so the graph builds each object once and then reuses
 * it.
 */
package com.lanvadex.v2;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvadex.v2.box.Box;
import com.lanvadex.v2.box.BoxApi;
import com.lanvadex.v2.box.BoxOAuth;
import com.lanvadex.v2.box.retrofit.Api;
import com.lanvadex.v2.box.retrofit.OAuth;
import com.lanvadex.v2.exceptions.BadRequestException;
import com.lanvadex.v2.exceptions.RateLimitException;
import com.lanvadex.v2.exceptions.ServerErrorException;
import com.lanvadex.v2.exceptions.UnauthorizedException;
import com.lanvadex.v2.network.AuthTokenInterceptor;
import com.lanvadex.v2.network.MGHttpClient;
import com.lanvadex.v2.network.MGRestCallManager;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.network.StatsRetrofitClient;
import com.lanvadex.v2.network.UserAgentRequestInterceptor;
import com.lanvadex.v2.pin.MGPinActivity;
import com.lanvadex.v2.preferences.PreferencesModule;
import com.lanvadex.v2.task.network.AddUsersTask;
import com.lanvadex.v2.task.network.BoxCheckTokensTask;
import com.lanvadex.v2.task.network.BoxGetAccessTokens;
import com.lanvadex.v2.task.network.ChangeAvailabilityTask;
import com.lanvadex.v2.task.network.ComposeTask;
import com.lanvadex.v2.task.network.FetchDirectoryTask;
import com.lanvadex.v2.task.network.FetchInstitutionsTask;
import com.lanvadex.v2.task.network.FetchRosterTask;
import com.lanvadex.v2.task.network.ImageUploadTask;
import com.lanvadex.v2.task.network.LeaveConversationTask;
import com.lanvadex.v2.task.network.LoginTask;
import com.lanvadex.v2.task.network.RegisterTask;
import com.lanvadex.v2.task.network.RemoveUserTask;
import com.lanvadex.v2.task.network.ResetPasswordTask;
import com.lanvadex.v2.task.network.SaveProfileTask;
import com.lanvadex.v2.task.network.SendImageMessageTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGChatlistFragment;
import com.lanvadex.v2.view.MGComposeFragment;
import com.lanvadex.v2.view.MGDirectoryFragment;
import com.lanvadex.v2.view.MGEditProfileFragment;
import com.lanvadex.v2.view.MGFilePickerFragment;
import com.lanvadex.v2.view.MGRosterFragment;
import com.lanvadex.v2.view.MGUserListFragment;
import com.lanvadex.v2.view.MGWelcomeFragment;
import com.lanvadex.v2.view.conversation.MGConversationFragment;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import dagger.Provides;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

@dagger.Module(
    includes = {
        PreferencesModule.class
    },
    injects = {
        MGLanvadex.class,
        MGMainActivity.class,
        MGConversationActivity.class,
        MGComposeActivity.class,
        MGImageViewActivity.class,
        MGRosterActivity.class,
        MGRosterFragment.class,
        MGPinActivity.class,
        MGWebActivity.class,
        MGEditProfileActivity.class,
        MGReturnUsersActivity.class,
        MGDirectoryFragment.class,
        MGWelcomeFragment.class,
        MGEditProfileFragment.class,
        MGUserListFragment.class,
        MGWelcomeActivity.class,
        MGChatlistFragment.class,
        MGComposeFragment.class,
        MGFilePickerActivity.class,
        MGFilePickerFragment.class,
        MGConversationFragment.class,
        MGBaseFragment.class,
        MGBaseActivity.class,
        GCMIntentService.class,
        MGXmppService.class,
        ChangeAvailabilityTask.class,
        LoginTask.class,
        AddUsersTask.class,
        BoxCheckTokensTask.class,
        BoxGetAccessTokens.class,
        ComposeTask.class,
        FetchInstitutionsTask.class,
        FetchRosterTask.class,
        ImageUploadTask.class,
        LeaveConversationTask.class,
        RegisterTask.class,
        RemoveUserTask.class,
        ResetPasswordTask.class,
        SaveProfileTask.class,
        SendImageMessageTask.class,
        FetchDirectoryTask.class
    },
    staticInjections = {
        MGWebActivity.class,
        GCMIntentService.class
    },
    library = true
)
public class LanvadexModule {
    // Static, so every module instance and every adapter below shares this one client and its
    // settings.
    private static OkHttpClient okHttpClient = new OkHttpClient();
    private static Gson gson;

    static {
        // Runs before any provider can be called, so all three adapters get the 5-second connect
        // timeout, because each wraps this same client in its own OkClient.
        okHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        // Field names map to underscored JSON keys both ways; for example, a field named authToken
        // is read from and written as auth_token.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    // Marked @Nullable because it just returns whatever MGRestCallManager.getInstance() gives;
    // singleton scope means that first result is cached for the graph.
    @Provides @Nullable @Singleton
    RestCompatibility provideRestCompatibility() {
        return MGRestCallManager.getInstance();
    }

    @Provides @Singleton @NotNull
    BoxApi provideBoxApi() {
        // Logging is set to NONE, so request and response bodies are not logged; the Retrofit
        // proxy for Api is then wrapped by Box.createApi.
        return Box.createApi(
                new RestAdapter.Builder()
                .setEndpoint("https://api.box.com")
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new GsonConverter(gson))
                .build()
                .create(Api.class)
        );
    }

    @Provides @Singleton @NotNull
    BoxOAuth provideBoxOAuth() {
        // OAuth calls use a different host from API calls, so they need their own adapter instead
        // of sharing the one in provideBoxApi.
        return Box.createOAuth(
                new RestAdapter.Builder()
                .setEndpoint("https://box.com")
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new GsonConverter(gson))
                .build()
                .create(OAuth.class)
        );
    }

    @Provides @Singleton
    Bus provideBus() {
        // Delegates to Event.bus() rather than building a Bus here, so injected code gets whatever
        // that method returns.
        return Event.bus();
    }

    @Provides @Singleton
    RestClient provideRestClient() {
        // Every chat-service request goes through this wrapper, which holds the shared OkClient
        // and an in-memory storage, instead of going to OkClient directly.
        StatsRetrofitClient client = new StatsRetrofitClient(new OkClient(okHttpClient), new StatsRetrofitClient.MemoryStorage());
        // The user-agent interceptor runs before the auth-token interceptor, in the order they are
        // passed to the chain.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("https://api.chatservice.example")
                .setRequestInterceptor(new ChainedRequestInterceptor(
                        new UserAgentRequestInterceptor(MGHttpClient.getAgent()),
                        new AuthTokenInterceptor()))
                .setErrorHandler(new ErrorHandler() {
                    // Maps HTTP error statuses to typed exceptions; other errors pass through unchanged
                    @NotNull
                    @Override
                    public Throwable handleError(@NotNull RetrofitError cause) {
                        // Starts from the original RetrofitError, so any failure not matched below
                        // is returned unchanged.
                        RuntimeException e = cause;

                        // The response is null when no HTTP reply arrived, such as a network
                        // failure, so the error passes through as a plain RetrofitError.
                        Response r = cause.getResponse();
                        if (r != null) {
                            // For example, status 429 becomes a RateLimitException wrapping the
                            // cause, while 404 hits default and stays a RetrofitError.
                            switch (r.getStatus()) {
                                case 400: e = new BadRequestException(cause); break;
                                case 401: e = new UnauthorizedException(cause); break;
                                case 429: e = new RateLimitException(cause); break;
                                case 500: e = new ServerErrorException(cause); break;
                                default: break;
                            }
                        }

                        return e;
                    }
                })
                .setConverter(new GsonConverter(gson))
                .setClient(client)
                .build();

        // Returns a Retrofit proxy; each RestClient method call goes through the interceptors,
        // stats client and error handler set above.
        return adapter.create(RestClient.class);
    }

    // RestAdapter.Builder accepts a single RequestInterceptor, so this class merges several into
    // one.
    private static class ChainedRequestInterceptor implements RequestInterceptor {
        private ArrayList<RequestInterceptor> interceptors;

        private ChainedRequestInterceptor(RequestInterceptor... interceptors) {
            // Copies the varargs into its own list; the order given to the constructor is the
            // order they run.
            this.interceptors = new ArrayList<RequestInterceptor>(Arrays.asList(interceptors));
        }

        @Override
        public void intercept(RequestFacade request) {
            // Runs each interceptor in turn on the same request; if one throws, the ones after it
            // do not run.
            for (RequestInterceptor i : interceptors)
                i.intercept(request);
        }
    }
}
