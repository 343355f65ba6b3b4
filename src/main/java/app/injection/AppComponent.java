package app.injection;

import android.app.Application;

import core.Analytics;
import core.DefaultFactory;
import core.RepositoryFactory;
import core.Settings;
import core.TrackerFactory;

import di.Checks;
import di.Memoized;

import inject.Provider;

import injector.Injector;
import injector.InjectorFactory;

import modules.AppModule;
import modules.AppModuleFactory;
import modules.DataModule;
import modules.DataModuleFactory;

import java.util.Map;

/**
 * Builds the app graph by hand. Each provider is created once in initialize and shared, so every
 * factory that takes the same provider reads the same source.
 */
public abstract class AppComponent {
	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private AppModule appModule;
		private DataModule dataModule;
		private AppDependencies dependencies;

		private Builder() {}

		public AppGraph build() {
			Checks.checkSet(appModule, AppModule.class);
			// This builder has no setter for dataModule, so it is always null here and the default
			// DataModule is always the one used. Only appModule and dependencies must be supplied.
			if (dataModule == null) {
				dataModule = new DataModule();
			}
			Checks.checkSet(dependencies, AppDependencies.class);
			return new AppGraphImpl(appModule, dataModule, dependencies);
		}

		public Builder dependencies(AppDependencies dependencies) {
			this.dependencies = (AppDependencies) Checks.checkNotNull(dependencies);
			return this;
		}

		public Builder appModule(AppModule appModule) {
			this.appModule = (AppModule) Checks.checkNotNull(appModule);
			return this;
		}
	}

	private static final class AppGraphImpl implements AppGraph {
		private Provider appModuleProvider;
		private Provider configMapProvider;
		private Provider applicationProvider;
		private Provider dataProvider;
		private Provider repositoryProvider;
		private Provider settingsProvider;
		private Provider analyticsProvider;
		private Provider trackerProvider;
		private Provider injectorProvider;
		private final AppGraphImpl appGraphImpl = this;

		private AppGraphImpl(AppModule appModule, DataModule dataModule, AppDependencies dependencies) {
			initialize(appModule, dataModule, dependencies);
		}

		/**
		 * The order of these steps matters. Each provider is assigned before any factory that
		 * takes it, e.g. applicationProvider before dataProvider and dataProvider before
		 * repositoryProvider. Moving a line up would pass a null provider.
		 */
		private void initialize(AppModule appModule, DataModule dataModule, AppDependencies dependencies) {
			appModuleProvider = Memoized.wrap(AppModuleFactory.create(appModule));
			// The providers backed by dependencies are not wrapped. Each get() calls
			// AppDependencies again, and checkProvided runs on every lookup.
			configMapProvider = new ConfigMapProvider(dependencies);
			applicationProvider = new ApplicationProvider(dependencies);
			dataProvider = Memoized.wrap(DataModuleFactory.create(dataModule, applicationProvider));
			repositoryProvider = Memoized.wrap(RepositoryFactory.create(dataProvider));
			settingsProvider = new SettingsProvider(dependencies);
			analyticsProvider = new AnalyticsProvider(dependencies);
			trackerProvider = Memoized.wrap(TrackerFactory.create());
			// The arguments are positional, including the two DefaultFactory instances. They must
			// follow the parameter order of InjectorFactory.create.
			injectorProvider = Memoized.wrap(InjectorFactory.create(appModuleProvider, configMapProvider,
					repositoryProvider, DefaultFactory.create(), DefaultFactory.create(), settingsProvider,
					applicationProvider, analyticsProvider, trackerProvider));
		}

		@Override
		public Injector injector() {
			return (Injector) injectorProvider.get();
		}

		private static final class ConfigMapProvider implements Provider {
			private final AppDependencies dependencies;

			ConfigMapProvider(AppDependencies dependencies) {
				this.dependencies = dependencies;
			}

			@Override
			public Map get() {
				return (Map) Checks.checkProvided(dependencies.configMap());
			}
		}

		private static final class ApplicationProvider implements Provider {
			private final AppDependencies dependencies;

			ApplicationProvider(AppDependencies dependencies) {
				this.dependencies = dependencies;
			}

			@Override
			public Application get() {
				return (Application) Checks.checkProvided(dependencies.application());
			}
		}

		private static final class SettingsProvider implements Provider {
			private final AppDependencies dependencies;

			SettingsProvider(AppDependencies dependencies) {
				this.dependencies = dependencies;
			}

			@Override
			public Settings get() {
				return (Settings) Checks.checkProvided(dependencies.settings());
			}
		}

		private static final class AnalyticsProvider implements Provider {
			private final AppDependencies dependencies;

			AnalyticsProvider(AppDependencies dependencies) {
				this.dependencies = dependencies;
			}

			@Override
			public Analytics get() {
				return (Analytics) Checks.checkProvided(dependencies.analytics());
			}
		}
	}

}
