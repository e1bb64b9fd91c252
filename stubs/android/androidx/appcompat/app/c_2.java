package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the AppCompat alert dialog under its generated name; its builder a_2 hands on to
 * the framework's AlertDialog.Builder.
 */
public class c_2 {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the title. */
        public a_2 a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** Sets the content view. */
        public a_2 b(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive button. */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Builds and shows the dialog. */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
