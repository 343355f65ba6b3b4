package providers;

import android.content.Context;

import com.google.android.gms.internal.ads.Ey0;
import com.google.android.gms.internal.ads.Vy0;

import config.AppConfig;

/**
 * Each call asks both providers again and builds a new ContextComponent, so no component is cached
 * here.
 */
public final class ContextConfigProvider implements Ey0 {
  private final Vy0 contextProvider;

  private final Vy0 configProvider;

  public ContextConfigProvider(Vy0 contextProvider, Vy0 configProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
  }

  @Override
  public ContextComponent zzb() {
    // The casts throw ClassCastException if the providers yield anything other than a Context and
    // an AppConfig.
    return createComponent((Context) contextProvider.zzb(), (AppConfig) configProvider.zzb());
  }

  public static ContextConfigProvider create(Vy0 contextProvider,
      Vy0 configProvider) {
    return new ContextConfigProvider(contextProvider, configProvider);
  }

  public static ContextComponent createComponent(Context context, AppConfig config) {
    return new ContextComponent(context, config);
  }
}
