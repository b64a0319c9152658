/*
 * Supplies the data CoroutineDispatcher by delegating to the module singleton; having no
 * dependencies, it can share one factory instance.
 */
package com.alravik.android.news.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class SingleInstanceServicesModule_ProvideDataCoroutineDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideDataCoroutineDispatcher();
  }

  public static SingleInstanceServicesModule_ProvideDataCoroutineDispatcherFactory create() {
    // Every call returns the same holder instance, built on first use, since the factory keeps no
    // state.
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideDataCoroutineDispatcher() {
    // A null from the module throws here instead of reaching injection sites.
    return Preconditions.checkNotNullFromProvides(SingleInstanceServicesModule.INSTANCE.provideDataCoroutineDispatcher());
  }

  private static final class InstanceHolder {
    private static final SingleInstanceServicesModule_ProvideDataCoroutineDispatcherFactory INSTANCE = new SingleInstanceServicesModule_ProvideDataCoroutineDispatcherFactory();
  }
}
