/*
 * Makes a clickable span that starts a fixed intent from the clicked view's context.
 */
package it.syvelio.android.veer.text.link;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.util.ErrorReporting;

/**
 * Create a link that launch a given intent when the user clicks on it.
 */
public class IntentLinkSpan extends ClickableSpan {
    private Intent intent;

    public IntentLinkSpan(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        try {
            // The same Intent instance is started on every click. If no activity matches, the
            // failure is reported and a toast is shown, so the exception does not escape the
            // click.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporting.PendingErrors.reportAndFlush(context, "TAG_402", e);
            Toast.makeText(context, R.string.toast_intent_cantlaunch, Toast.LENGTH_LONG).show();
        }
    }
}
