/*
 * Handles a dialog button on the route details screen. Kind 0 starts deleting the offline download
 * in a coroutine, kind 1 resumes the download directly, and any other kind throws
 * NullPointerException.
 */
package com.pelnerix.footpath.routes;

import android.content.DialogInterface;

import java.util.Objects;

public final class RouteActionClickListener implements DialogInterface.OnClickListener {
	// Selects which dialog action this listener performs.
	public final int kind;
	public final RouteDetailsFragment owner;
	public RouteActionClickListener(int kind, RouteDetailsFragment owner) {
		this.kind = kind;
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.kind) {
			case 0: {
				RouteDetailsViewModel viewModel = RouteDetailsFragment.getViewModel(this.owner);
				Objects.requireNonNull(viewModel);
				// The deletion is launched in the view model's scope, so it is cancelled if the
				// view model is cleared, and onClick returns before the deletion finishes.
				kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(viewModel), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (scope, continuation) -> DeleteOfflineDownloadContinuationKt.deleteOfflineDownload(viewModel, continuation));
				return;
			}
			case 1: {
				RouteDetailsFragment.getViewModel(this.owner).resumeDownload();
				return;
			}
		}
		throw null;
	}
}
