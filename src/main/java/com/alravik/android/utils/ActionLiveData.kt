package com.alravik.android.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData for one-shot actions: each value reaches an observer once and is then cleared, so a
 * new observer does not see an old action again.
 */
class ActionLiveData<T> : MutableLiveData<T>() {

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { value ->
            if (value != null) {
                observer.onChanged(value)
                setValue(null)
            }
        }
    }
}
