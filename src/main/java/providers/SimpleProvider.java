package providers;

import com.google.android.gms.internal.ads.Ey0;

public final class SimpleProvider implements Ey0 {
  @Override
  public SimpleComponent zzb() {
    return createFragment();
  }

  /**
   * Always returns the one shared instance from SingletonHolder and never builds a new provider.
   */
  public static SimpleProvider create() {
    return SingletonHolder.get();
  }

  public static SimpleComponent createFragment() {
    return new SimpleComponent();
  }
}
