/*
 * Helpers shared by the forum form activities: theming their text fields, reading a trimmed field,
 * and SendTask, which runs one server call in the background. A form subclasses SendTask, putting
 * the call in send() and the follow-up after success in onSent(), and then executes it. The task
 * disables the form's button and shows its progress view for the length of the call.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import api.ApiResponses.ActionResult;
import core.ThemeUtils;
import support.AsyncLoadTask;
import util.ErrorLogger;

/**
 * Shared bits of the forum form screens (sign-in, new topic, new conversation).
 */
final class ForumForms {

    private ForumForms() {
    }

    /** Window background and text colours of the theme. */
    static void applyTheme(Activity activity, int... textViewIds) {
        // The base theme is applied first, then the text and hint colour of each listed id. Every
        // id must name a TextView in the current layout, otherwise the lookup or the cast fails.
        ThemeUtils.applyTheme(activity);
        boolean dark = ((ApplicationContext) activity.getApplicationContext()).themeManager.isDarkTheme();
        int textColor = activity.getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light);
        int hintColor = activity.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        for (int id : textViewIds) {
            TextView view = (TextView) activity.findViewById(id);
            view.setTextColor(textColor);
            view.setHintTextColor(hintColor);
        }
    }

    /** The trimmed text of a field. */
    static String text(Activity activity, int id) {
        // Leading and trailing blanks are removed, so a field holding only spaces reads as empty.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /**
     * Sends a form in the background with its button disabled and its progress shown; on success
     * onSent runs, on failure the server's message (or the standard error) is toasted.
     */
    abstract static class SendTask extends AsyncLoadTask<Void, Void, ActionResult> {
        private final Activity activity;
        private final int buttonId;
        private final int progressId;

        SendTask(Activity activity, int buttonId, int progressId) {
            this.activity = activity;
            this.buttonId = buttonId;
            this.progressId = progressId;
        }

        abstract ActionResult send();

        abstract void onSent();

        @Override
        public void onPreExecute() {
            activity.findViewById(buttonId).setEnabled(false);
            activity.findViewById(progressId).setVisibility(View.VISIBLE);
        }

        @Override
        public ActionResult doInBackground(Void... params) {
            try {
                // Runs on the background thread. An exception becomes a null result, and
                // onPostExecute reports that with the standard error.
                return send();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ActionResult result) {
            // A finishing activity gets no view updates, no toast and no onSent.
            if (activity.isFinishing()) {
                return;
            }
            activity.findViewById(buttonId).setEnabled(true);
            activity.findViewById(progressId).setVisibility(View.GONE);
            // There are three outcomes, each after the button is enabled again. Success runs
            // onSent. A failure with a server message shows that message. A null result or an
            // empty message shows the standard error.
            if (result != null && result.success) {
                onSent();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
