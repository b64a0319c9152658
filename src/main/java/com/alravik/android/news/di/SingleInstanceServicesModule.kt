package com.alravik.android.news.di

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Services the app holds one of: the coroutine scope and dispatchers that data work runs on.
 */
object SingleInstanceServicesModule {

    fun provideCoroutineScope(dataCoroutineDispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dataCoroutineDispatcher)

    fun provideDataCoroutineDispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun provideDefaultCoroutineDispatcher(): CoroutineDispatcher = Dispatchers.Default
}
