// Stand-in for the support library's AlertDialog (shrunk to android.support.v7.app.c) and its
// Builder (c.a), over the framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive (OK) button; the listener gets BUTTON_POSITIVE. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button; the listener gets BUTTON_NEGATIVE. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The call lost its argument in the shrinking; the builder keeps its defaults. */
        public a a() {
            return this;
        }

        /** Creates the dialog (not shown). */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
