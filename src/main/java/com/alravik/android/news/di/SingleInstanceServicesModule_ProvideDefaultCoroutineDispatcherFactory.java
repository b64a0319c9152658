/*
 * Supplies the default CoroutineDispatcher through the module singleton; with no inputs or state,
 * one shared factory instance is enough.
 */
package com.alravik.android.news.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class SingleInstanceServicesModule_ProvideDefaultCoroutineDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideDefaultCoroutineDispatcher();
  }

  public static SingleInstanceServicesModule_ProvideDefaultCoroutineDispatcherFactory create() {
    // The holder class is initialised on first access, so the single instance is created lazily
    // and handed out to every caller.
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideDefaultCoroutineDispatcher() {
    // Throws if the module yields null, so consumers never receive a null dispatcher.
    return Preconditions.checkNotNullFromProvides(SingleInstanceServicesModule.INSTANCE.provideDefaultCoroutineDispatcher());
  }

  private static final class InstanceHolder {
    private static final SingleInstanceServicesModule_ProvideDefaultCoroutineDispatcherFactory INSTANCE = new SingleInstanceServicesModule_ProvideDefaultCoroutineDispatcherFactory();
  }
}
