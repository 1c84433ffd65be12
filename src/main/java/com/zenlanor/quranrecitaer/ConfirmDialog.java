package com.zenlanor.quranrecitaer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// A message with an OK and a cancel button; a later button of one kind replaces the earlier one
final class ConfirmDialog {

    private final Context context;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    ConfirmDialog(Context context) {
        this.context = context;
    }

    void init() {
        builder = new AlertDialog.Builder(context);
    }

    void setMessage(String message) {
        builder.setMessage(message);
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    void build() {
        dialog = builder.create();
    }

    AlertDialog getDialog() {
        return dialog;
    }
}
