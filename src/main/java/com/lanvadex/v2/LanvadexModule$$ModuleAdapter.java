package com.lanvadex.v2;

import com.lanvadex.v2.box.BoxApi;
import com.lanvadex.v2.box.BoxOAuth;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.preferences.PreferencesModule;
import com.squareup.otto.Bus;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class LanvadexModule$$ModuleAdapter extends ModuleAdapter<LanvadexModule> {
  /**
   * Members-injection keys, one for each class in the module's injects list, in the same order. A
   * class missing here cannot be injected through this graph.
   */
  private static final String[] INJECTS = { "members/com.lanvadex.v2.MGLanvadex", "members/com.lanvadex.v2.MGMainActivity", "members/com.lanvadex.v2.MGConversationActivity", "members/com.lanvadex.v2.MGComposeActivity", "members/com.lanvadex.v2.MGImageViewActivity", "members/com.lanvadex.v2.MGRosterActivity", "members/com.lanvadex.v2.view.MGRosterFragment", "members/com.lanvadex.v2.pin.MGPinActivity", "members/com.lanvadex.v2.MGWebActivity", "members/com.lanvadex.v2.MGEditProfileActivity", "members/com.lanvadex.v2.MGReturnUsersActivity", "members/com.lanvadex.v2.view.MGDirectoryFragment", "members/com.lanvadex.v2.view.MGWelcomeFragment", "members/com.lanvadex.v2.view.MGEditProfileFragment", "members/com.lanvadex.v2.view.MGUserListFragment", "members/com.lanvadex.v2.MGWelcomeActivity", "members/com.lanvadex.v2.view.MGChatlistFragment", "members/com.lanvadex.v2.view.MGComposeFragment", "members/com.lanvadex.v2.MGFilePickerActivity", "members/com.lanvadex.v2.view.MGFilePickerFragment", "members/com.lanvadex.v2.view.conversation.MGConversationFragment", "members/com.lanvadex.v2.view.MGBaseFragment", "members/com.lanvadex.v2.MGBaseActivity", "members/com.lanvadex.v2.GCMIntentService", "members/com.lanvadex.v2.MGXmppService", "members/com.lanvadex.v2.task.network.ChangeAvailabilityTask", "members/com.lanvadex.v2.task.network.LoginTask", "members/com.lanvadex.v2.task.network.AddUsersTask", "members/com.lanvadex.v2.task.network.BoxCheckTokensTask", "members/com.lanvadex.v2.task.network.BoxGetAccessTokens", "members/com.lanvadex.v2.task.network.ComposeTask", "members/com.lanvadex.v2.task.network.FetchInstitutionsTask", "members/com.lanvadex.v2.task.network.FetchRosterTask", "members/com.lanvadex.v2.task.network.ImageUploadTask", "members/com.lanvadex.v2.task.network.LeaveConversationTask", "members/com.lanvadex.v2.task.network.RegisterTask", "members/com.lanvadex.v2.task.network.RemoveUserTask", "members/com.lanvadex.v2.task.network.ResetPasswordTask", "members/com.lanvadex.v2.task.network.SaveProfileTask", "members/com.lanvadex.v2.task.network.SendImageMessageTask", "members/com.lanvadex.v2.task.network.FetchDirectoryTask"};
  /**
   * These classes get their static fields filled when the graph's static injection is run.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { MGWebActivity.class, GCMIntentService.class };
  private static final Class<?>[] INCLUDES = { PreferencesModule.class };

  public LanvadexModule$$ModuleAdapter() {
    // The arguments are: module class, injects, static injections, overrides = false, includes,
    // complete = true, library = true.
    super(LanvadexModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Used when the graph needs a LanvadexModule instance it was not handed.
   */
  @Override public LanvadexModule newModule() {
    return new LanvadexModule();
  }

  @Override public void getBindings(BindingsGroup map, LanvadexModule module) {
    map.contributeProvidesBinding("com.lanvadex.v2.network.RestCompatibility", new ProvideRestCompatibilityProvidesAdapter(module));
    map.contributeProvidesBinding("com.lanvadex.v2.box.BoxApi", new ProvideBoxApiProvidesAdapter(module));
    map.contributeProvidesBinding("com.lanvadex.v2.box.BoxOAuth", new ProvideBoxOAuthProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.lanvadex.v2.network.RestClient", new ProvideRestClientProvidesAdapter(module));
  }

  /**
   * A {@code Binding<RestCompatibility>} used to inject the {@link RestCompatibility} to the given object graph.
   * Use this binding when you want a {@link RestCompatibility} injected as a field in the dependent class.
   */
  public static final class ProvideRestCompatibilityProvidesAdapter extends ProvidesBinding<RestCompatibility> implements Provider<RestCompatibility> {
    private final LanvadexModule module;

    public ProvideRestCompatibilityProvidesAdapter(LanvadexModule module) {
      // The arguments are: key, singleton = true from @Singleton, the declaring module, and the
      // provider method name. Because singleton is true, the graph calls get() once and reuses the
      // result.
      super("com.lanvadex.v2.network.RestCompatibility", true, "com.lanvadex.v2.LanvadexModule", "provideRestCompatibility");
      this.module = module;
      // Library bindings are not reported as unused when the graph is validated.
      setLibrary(true);
    }

    @Override public RestCompatibility get() {
      return module.provideRestCompatibility();
    }
  }

  /**
   * A {@code Binding<BoxApi>} used to inject the {@link BoxApi} to the given object graph.
   * Use this binding when you want a {@link BoxApi} injected as a field in the dependent class.
   */
  public static final class ProvideBoxApiProvidesAdapter extends ProvidesBinding<BoxApi> implements Provider<BoxApi> {
    private final LanvadexModule module;

    public ProvideBoxApiProvidesAdapter(LanvadexModule module) {
      // The key must match the BoxApi return type of provideBoxApi.
      super("com.lanvadex.v2.box.BoxApi", true, "com.lanvadex.v2.LanvadexModule", "provideBoxApi");
      this.module = module;
      setLibrary(true);
    }

    @Override public BoxApi get() {
      return module.provideBoxApi();
    }
  }

  /**
   * A {@code Binding<BoxOAuth>} used to inject the {@link BoxOAuth} to the given object graph.
   * Use this binding when you want a {@link BoxOAuth} injected as a field in the dependent class.
   */
  public static final class ProvideBoxOAuthProvidesAdapter extends ProvidesBinding<BoxOAuth> implements Provider<BoxOAuth> {
    private final LanvadexModule module;

    public ProvideBoxOAuthProvidesAdapter(LanvadexModule module) {
      // The key must match the BoxOAuth return type of provideBoxOAuth.
      super("com.lanvadex.v2.box.BoxOAuth", true, "com.lanvadex.v2.LanvadexModule", "provideBoxOAuth");
      this.module = module;
      setLibrary(true);
    }

    @Override public BoxOAuth get() {
      return module.provideBoxOAuth();
    }
  }

  /**
   * A {@code Binding<Bus>} used to inject the {@link Bus} to the given object graph.
   * Use this binding when you want a {@link Bus} injected as a field in the dependent class.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
    private final LanvadexModule module;

    public ProvideBusProvidesAdapter(LanvadexModule module) {
      // With singleton set, the whole graph shares one Bus.
      super("com.squareup.otto.Bus", true, "com.lanvadex.v2.LanvadexModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public Bus get() {
      return module.provideBus();
    }
  }

  /**
   * A {@code Binding<RestClient>} used to inject the {@link RestClient} to the given object graph.
   * Use this binding when you want a {@link RestClient} injected as a field in the dependent class.
   */
  public static final class ProvideRestClientProvidesAdapter extends ProvidesBinding<RestClient> implements Provider<RestClient> {
    private final LanvadexModule module;

    public ProvideRestClientProvidesAdapter(LanvadexModule module) {
      // With singleton set, the RestAdapter and its interceptors are built only once per graph.
      super("com.lanvadex.v2.network.RestClient", true, "com.lanvadex.v2.LanvadexModule", "provideRestClient");
      this.module = module;
      setLibrary(true);
    }

    @Override public RestClient get() {
      return module.provideRestClient();
    }
  }
}
