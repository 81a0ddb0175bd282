package com.evrevel.ahloyaltysdk;

import android.view.View;

/** OnClickListener that simply dismisses the dialog. */
final class DismissClickListener implements View.OnClickListener {
	private WebDialog dialog;

	DismissClickListener(WebDialog dialog) {
		this.dialog = dialog;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
