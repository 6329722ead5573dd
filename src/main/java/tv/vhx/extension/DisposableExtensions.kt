package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Adds this disposable to [container], so it is disposed together with the container. */
fun Disposable.addToContainer(container: CompositeDisposable) {
    // If the container is already disposed, add disposes this immediately.
    container.add(this)
}
