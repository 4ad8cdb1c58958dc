// Stand-in for the support library's android.support.v7.app.AlertDialog and its Builder (some
// members under their shrunk names), over the framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** The message. */
        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive (OK) button; the listener gets BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button; the listener gets BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The content view. */
        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        /** The call lost its argument in the shrinking; the builder keeps its defaults. */
        public Builder a() {
            return this;
        }

        /** Creates the dialog (not shown). */
        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
