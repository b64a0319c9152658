package com.alravik.android.news.di

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.inject.Provider

// Runs in the app's host, like every test here: outside it, Android classes on the class path
// would load without Robolectric.
@RunWith(RobolectricTestRunner::class)
class SingleInstanceServicesModuleTest {

    @Test
    fun scopeFromTheFactoriesRunsOnTheDataDispatcher() {
        val dataDispatcher = SingleInstanceServicesModule_ProvideDataCoroutineDispatcherFactory.create()
        val scope = SingleInstanceServicesModule_ProvideCoroutineScopeFactory.create(dataDispatcher).get()

        assertSame(Dispatchers.IO, scope.coroutineContext[CoroutineDispatcher])
        val thread = runBlocking { scope.async { Thread.currentThread().name }.await() }
        assert(thread.startsWith("DefaultDispatcher-worker")) { thread }

        // A failed job must not cancel the shared scope: later work still runs.
        runBlocking { scope.async { error("boom") }.join() }
        assertEquals(2, runBlocking { scope.async { 1 + 1 }.await() })

        assertSame(Dispatchers.Default, SingleInstanceServicesModule_ProvideDefaultCoroutineDispatcherFactory.create().get())
    }
}
