/*
 * Builds the CoroutineScope for Dagger: get pulls a dispatcher from the injected provider and
 * passes it to the module singleton's provideCoroutineScope.
 */
package com.alravik.android.news.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class SingleInstanceServicesModule_ProvideCoroutineScopeFactory implements Factory<CoroutineScope> {
  /**
   * Read only inside get, so the dispatcher is resolved at each request rather than at
   * construction.
   */
  private final Provider<CoroutineDispatcher> dataCoroutineDispatcherProvider;

  public SingleInstanceServicesModule_ProvideCoroutineScopeFactory(
      Provider<CoroutineDispatcher> dataCoroutineDispatcherProvider) {
    this.dataCoroutineDispatcherProvider = dataCoroutineDispatcherProvider;
  }

  @Override
  public CoroutineScope get() {
    // Each call asks the provider again and creates a scope through the module, so no scope is
    // cached here.
    return provideCoroutineScope(dataCoroutineDispatcherProvider.get());
  }

  public static SingleInstanceServicesModule_ProvideCoroutineScopeFactory create(
      Provider<CoroutineDispatcher> dataCoroutineDispatcherProvider) {
    return new SingleInstanceServicesModule_ProvideCoroutineScopeFactory(dataCoroutineDispatcherProvider);
  }

  public static CoroutineScope provideCoroutineScope(CoroutineDispatcher dataCoroutineDispatcher) {
    // checkNotNullFromProvides throws if the module returns null, rather than injecting null.
    return Preconditions.checkNotNullFromProvides(SingleInstanceServicesModule.INSTANCE.provideCoroutineScope(dataCoroutineDispatcher));
  }
}
