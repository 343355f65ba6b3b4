package app.injection;

import api.ApiService;
import api.ApiServiceFactory;
import api.DataSource;
import api.DataSourceFactory;
import api.Logger;
import api.LoggerFactory;
import api.Session;
import api.SessionFactory;

import di.Checks;
import di.Memoized;

import inject.Provider;

import modules.ClientProviderFactory;
import modules.ContextProviderFactory;
import modules.ServiceModule;
import modules.StoreProviderFactory;

public abstract class ServiceComponent {
	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private ServiceModule serviceModule;

		private Builder() {}

		/**
		 * serviceModule is the only input; build passes it to checkSet first.
		 */
		public ServiceGraph build() {
			Checks.checkSet(serviceModule, ServiceModule.class);
			return new ServiceGraphImpl(serviceModule);
		}

		public Builder serviceModule(ServiceModule config) {
			serviceModule = (ServiceModule) Checks.checkNotNull(config);
			return this;
		}
	}

	/**
	 * Each accessor only casts and returns what its provider yields.
	 */
	private static final class ServiceGraphImpl implements ServiceGraph {
		private Provider clientProvider;
		private Provider storeProvider;
		private Provider contextProvider;
		private Provider apiServiceProvider;
		private Provider sessionProvider;
		private Provider dataSourceProvider;
		private Provider loggerProvider;
		private final ServiceGraphImpl serviceGraphImpl = this;

		private ServiceGraphImpl(ServiceModule serviceModule) {
			initialize(serviceModule);
		}

		/**
		 * The client and store providers come first because every later factory takes both.
		 */
		private void initialize(ServiceModule serviceModule) {
			clientProvider = Memoized.wrap(ClientProviderFactory.create(serviceModule));
			storeProvider = Memoized.wrap(StoreProviderFactory.create(serviceModule));
			// the context provider is not memoized
			ContextProviderFactory contextFactory = (ContextProviderFactory) (contextProvider = ContextProviderFactory.create(serviceModule));
			apiServiceProvider = Memoized.wrap(ApiServiceFactory.create(clientProvider, storeProvider, contextFactory));
			sessionProvider = Memoized.wrap(SessionFactory.create(clientProvider, storeProvider, contextProvider));
			dataSourceProvider = Memoized.wrap(DataSourceFactory.create(clientProvider, storeProvider, contextProvider));
			loggerProvider = Memoized.wrap(LoggerFactory.create(clientProvider, storeProvider, contextProvider));
		}

		@Override
		public ApiService apiService() {
			return (ApiService) apiServiceProvider.get();
		}

		@Override
		public Logger logger() {
			return (Logger) loggerProvider.get();
		}

		@Override
		public DataSource dataSource() {
			return (DataSource) dataSourceProvider.get();
		}

		@Override
		public Session session() {
			return (Session) sessionProvider.get();
		}
	}
}
