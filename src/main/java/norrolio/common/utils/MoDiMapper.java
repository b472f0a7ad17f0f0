/*
 * Registers the app's dependency bindings with the MoDi injector. performMappings pairs each
 * requested interface or class with the class to build, using map for a few types and mapSingleton
 * for most services, repositories, sync adapters and several views. Two private helper classes are
 * declared here, so only these bindings refer to them: a five-thread scheduled executor offered
 * under Executor and ScheduledExecutorService, and a configurator that keeps sync timing values
 * until a SyncIntentService is handed to it. The configurator holds state between calls, so
 * setConfiguration has to run before configure for the service to receive anything but zeros.
 */
package norrolio.common.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import norrolio.common.billing.GooglePlayBilling;
import norrolio.common.billing.impl.GooglePlayBillingImpl;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.components.mailslot.impl.MailslotServiceImpl;
import norrolio.common.logger.PersistentPrint;
import norrolio.common.mvc.BaseView;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.account.impl.AccountServiceImpl;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.catalog.impl.CatalogServiceImpl;
import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncAdapterProviderImpl;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.services.sync.impl.SyncServiceImpl;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateReceiverObservable;
import norrolio.gameconsole.common.ResourceHelper;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.GTAwardDialogControllerImpl;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.controllers.impl.UserDataSyncControllerImpl;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.impl.CloudVariableRepositoryImpl;
import norrolio.gameconsole.core.repositories.impl.GuidedTourStateRepoImpl;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.GuidedTourManagerImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.IUserAgentProvider;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.services.impl.AppManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.services.impl.BootstrapServiceImpl;
import norrolio.gameconsole.services.impl.ConnectivityMonitor;
import norrolio.gameconsole.services.impl.ImageCacheImpl;
import norrolio.gameconsole.services.impl.NavigationManager;
import norrolio.gameconsole.services.impl.DalrodexAnalytics;
import norrolio.gameconsole.services.impl.WebKitUserAgentProvider;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.RemotelyControlledVarsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IRedirectToMarketView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.AwardDialogViewImpl;
import norrolio.gameconsole.views.impl.GTAwardDialogView;
import norrolio.gameconsole.views.impl.GamePageViewImpl;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;
import norrolio.gameconsole.views.impl.MissionWallView;
import norrolio.gameconsole.views.impl.PersonalBarView;
import norrolio.gameconsole.views.impl.RedirectToMarketViewImpl;
import norrolio.gameconsole.views.impl.UserDataSyncView;

public class MoDiMapper extends MoDi.AbstractMapper {

    /**
     * Each call names the type that code will request first and the class to build second; a
     * one-argument call registers a concrete class under its own type. Several keys can point at
     * one implementation, so changing a right-hand class changes every consumer of each key that
     * names it.
     */
    @Override
    protected void performMappings() {
        map(Ln.Print.class, PersistentPrint.class);
        map(BaseView.class);

        mapSingleton(IAppRepository.class, AppRepository.class);
        mapSingleton(IAppManager.class, AppManager.class);
        mapSingleton(INavigationManager.class, NavigationManager.class);
        mapSingleton(IAnalyticsManager.class, DalrodexAnalytics.class);
        mapSingleton(IConnectivityMonitor.class, ConnectivityMonitor.class);
        mapSingleton(IWelcomeNotificationManager.class, WelcomeNotificationManager.class);
        // IHttpClientFactory, SafeHttpClientFactory and the shared-preferences pair below carry no
        // import, so they resolve from this same package.
        mapSingleton(IHttpClientFactory.class, SafeHttpClientFactory.class);
        mapSingleton(IResourceHelper.class, ResourceHelper.class);

        mapSingleton(MailslotService.class, MailslotServiceImpl.class);
        mapSingleton(IAwardsManager.class, AwardsManagerImpl.class);
        mapSingleton(IMissionRepository.class, MissionRepositoryImpl.class);
        mapSingleton(ICloudVariableRepository.class,CloudVariableRepositoryImpl.class);
        mapSingleton(IUserAgentProvider.class, WebKitUserAgentProvider.class);
        mapSingleton(ISharedPreferencesHelper.class, SharedPreferencesHelper.class);
        mapSingleton(BootstrapService.class, BootstrapServiceImpl.class);
        mapSingleton(ImageCache.class, ImageCacheImpl.class);

        // AppRepositoryHelper is registered under two keys, IConsoleStorageProvider here and
        // ILockSyncProvider with the sync bindings, so a change to that class affects console
        // storage and sync locking alike.
        mapSingleton(IConsoleStorageProvider.class, AppRepositoryHelper.class);
        mapSingleton(IPackageStateReceiverObservable.class, PackageStateReceiverObservable.class);

        // The view bindings mix both forms: IGamePageView and IMissionWallDrawerView use
        // mapSingleton while the mission wall, personal bar and award dialog views use map, so the
        // registration form is chosen per type, not per group.
        mapSingleton(IGamePageView.class, GamePageViewImpl.class);
        map(IMissionWallView.class, MissionWallView.class);
        map(IPersonalBarView.class, PersonalBarView.class);
        map(IAwardDialogView.class, AwardDialogViewImpl.class);
        mapSingleton(IMissionWallDrawerView.class, MissionWallDrawerView.class);

        // Registered under its own class, so consumers must request CatalogController itself
        // rather than an interface.
        mapSingleton(CatalogController.class);

        mapSingleton(IGuidedTourStateRepo.class, GuidedTourStateRepoImpl.class);

        // MyExecutor is registered under its own type and also answers Executor and
        // ScheduledExecutorService requests. It can stand for both because
        // ScheduledThreadPoolExecutor implements ScheduledExecutorService, which extends Executor.
        // The two interface keys use map, not mapSingleton.
        mapSingleton(MyExecutor.class);
        map(Executor.class, MyExecutor.class);
        map(ScheduledExecutorService.class, MyExecutor.class);

        map(IRedirectToMarketView.class, RedirectToMarketViewImpl.class);
        map(RedirectToMarketViewControllerImpl.class);

        // The four adapters registered here, plus RemotelyControlledVarsSyncAdapter further down,
        // are bound by concrete class with no interface key.
        mapSingleton(CatalogSyncAdapter.class);
        mapSingleton(MissionsSyncAdapter.class);
        mapSingleton(UserDataDownSyncAdapter.class);
        mapSingleton(UserDataUpSyncAdapter.class);
        mapSingleton(SyncService.class, SyncServiceImpl.class);
        mapSingleton(SyncIntentService.class);
        mapSingleton(ILockSyncProvider.class, AppRepositoryHelper.class);
        mapSingleton(SyncAdapterProvider.class, SyncAdapterProviderImpl.class);
        // The configurator passes on to a service whatever the most recent setConfiguration call
        // stored.
        mapSingleton(SyncIntentService.Configurator.class, SyncIntentServiceConfigurator.class);

        mapSingleton(IAccountService.class, AccountServiceImpl.class);

        mapSingleton(ICatalogService.class, CatalogServiceImpl.class);

        mapSingleton(RemotelyControlledVarsSyncAdapter.class);

        mapSingleton(IGuidedTourManager.class, GuidedTourManagerImpl.class);

        mapSingleton(IGTAwardDialogView.class, GTAwardDialogView.class);
        mapSingleton(IGTAwardDialogController.class, GTAwardDialogControllerImpl.class);


        // UserDataSyncController is bound with map while its view uses mapSingleton, unlike the
        // guided-tour award dialog pair above, where both view and controller use mapSingleton.
        map(UserDataSyncController.class, UserDataSyncControllerImpl.class);
        mapSingleton(IUserDataSyncView.class,UserDataSyncView.class);


        mapSingleton(GooglePlayBilling.class, GooglePlayBillingImpl.class);
    }

    /**
     * Core pool size for MyExecutor. ScheduledThreadPoolExecutor keeps this many threads and
     * queues further tasks without bound, so at most five tasks run at once on one MyExecutor
     * instance.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * Gives ScheduledThreadPoolExecutor a no-argument constructor that fixes the pool size, since
     * the bindings name a class rather than supply an instance.
     */
    private static class MyExecutor extends ScheduledThreadPoolExecutor {

        public MyExecutor() {
            super(THREAD_POOL_SIZE);
        }
    }

    /**
     * Acts as a holder: setConfiguration copies nine timing values into fields and configure
     * replays them, in the same order, into SyncIntentService.configure. Before any
     * setConfiguration call, configure passes Java defaults: 0 for the ints and the long, and 0.0f
     * for the factor.
     */
    private static class SyncIntentServiceConfigurator implements SyncIntentService.Configurator {
        protected int mInitialFailureDelayMin;
        protected float mFailureRecedeFactor;
        protected int mMaxFailureDelayMin;

        protected int mMinRandomDelaySec;
        protected int mMaxRandomDelaySec;
        protected int mMinMinutesBetweenSyncs;
        protected int mPeriodicSyncMinutes;
        protected long mMaxMinutesFromLastLaunch;
        private int mInitialScheduleDelaySeconds;


        /**
         * Every call overwrites all nine fields. Nothing is checked here, so a minimum random
         * delay above the maximum, or a negative factor, is passed on unchanged.
         */
        @Override
        public void setConfiguration(int initialFailureDelayMin, float failureRecedeFactor, int maxFailureDelayMin,
                                     int minRandomDelaySec, int maxRandomDelaySec,
                                     int minMinutesBetweenSyncs, int periodicSyncMinutes,
                                     long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds) {
            mInitialFailureDelayMin = initialFailureDelayMin;
            mFailureRecedeFactor = failureRecedeFactor;
            mMaxFailureDelayMin = maxFailureDelayMin;
            mMinRandomDelaySec = minRandomDelaySec;
            mMaxRandomDelaySec = maxRandomDelaySec;
            mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
            mPeriodicSyncMinutes = periodicSyncMinutes;
            mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
            mInitialScheduleDelaySeconds = initialScheduleDelaySeconds;
        }

        /**
         * Argument order must match SyncIntentService.configure exactly. Most parameters are int,
         * so swapping two of them, for example the min and max random delays, still compiles and
         * silently mixes up the timings.
         */
        @Override
        public void configure(SyncIntentService service) {
            service.configure(mInitialFailureDelayMin, mFailureRecedeFactor, mMaxFailureDelayMin, mMinRandomDelaySec, mMaxRandomDelaySec,
                              mMinMinutesBetweenSyncs, mPeriodicSyncMinutes, mMaxMinutesFromLastLaunch, mInitialScheduleDelaySeconds);
        }
    }
}
