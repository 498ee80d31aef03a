package com.jalriro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import app.R;
import app.res.Ids;

/**
 * Builds, shows and dismisses the app's dialogs. Several callers name the same dialog differently;
 * each such name below hands on to the one that does the work.
 */
public final class DialogHelper {

    /**
     * Receives the text of an input dialog: ok is false when it was cancelled. Subclasses override
     * one of onResult, onInput or onInputResult.
     */
    public abstract static class InputCallback {

        public void onResult(boolean ok, String text) {
            onInput(ok, text);
        }

        public void onInput(boolean ok, String text) {
            onInputResult(ok, text);
        }

        public void onInputResult(boolean ok, String text) {
        }

        /**
         * Lets the caller set up the input field before the dialog shows.
         */
        public void onCreateInput(EditText input) {
        }
    }

    /**
     * A menu of labelled actions, anchored to a view.
     */
    public static class MenuBuilder {

        private final PopupMenu popupMenu;

        private final List<Runnable> actions = new ArrayList<>();

        MenuBuilder(Activity activity, View anchor) {
            popupMenu = new PopupMenu(activity, anchor);
            popupMenu.setOnMenuItemClickListener(item -> {
                actions.get(item.getItemId()).run();
                return true;
            });
        }

        public MenuBuilder addItem(String label, Runnable action) {
            popupMenu.getMenu().add(0, actions.size(), actions.size(), label);
            actions.add(action);
            return this;
        }

        public void show() {
            popupMenu.show();
        }
    }

    /**
     * Holds the builder of its dialog; a recreated fragment has none and closes.
     */
    public static class FunctionDialogFragment extends DialogFragment {

        Function<Fragment, Dialog> builder;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (builder == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            return builder.apply(this);
        }
    }

    /**
     * A dialog showing the layout; its views can be looked up before it shows.
     */
    public static Dialog createDialog(Context context, int layoutRes) {
        AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(layoutRes);
        return dialog;
    }

    public static Dialog createActivityDialog(Activity activity, int layoutRes) {
        return createDialog(activity, layoutRes);
    }

    public static Dialog create(Activity activity, int layoutRes) {
        return createDialog(activity, layoutRes);
    }

    public static DialogFragment createDialogFragment(Function<Fragment, Dialog> builder) {
        FunctionDialogFragment fragment = new FunctionDialogFragment();
        fragment.builder = builder;
        return fragment;
    }

    /**
     * A progress dialog whose text view has the id Ids.message; created, not yet shown.
     */
    public static Dialog showProgress(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = createDialog(activity, R.layout.dialog_progress);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        TextView messageView = dialog.findViewById(Ids.message);
        if (message != null) {
            messageView.setText(message);
        }
        return dialog;
    }

    public static Dialog createDialog(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return showProgress(activity, message, cancelable, cancelListener);
    }

    public static Dialog createProgressDialog(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return showProgress(activity, message, cancelable, cancelListener);
    }

    public static void show(Dialog dialog) {
        dialog.show();
    }

    public static void showDialog(Dialog dialog) {
        show(dialog);
    }

    /**
     * Safe when the dialog is not showing or its activity is gone.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window was already detached
            }
        }
    }

    public static void dismissDialog(Dialog dialog) {
        dismiss(dialog);
    }

    /**
     * callback gets true for OK, false for cancel or back.
     */
    public static void confirm(Activity activity, String message, Consumer<Boolean> callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.accept(true))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.accept(false))
                .setOnCancelListener(d -> callback.accept(false))
                .show();
    }

    public static void showConfirm(Activity activity, String message, Consumer<Boolean> callback) {
        confirm(activity, message, callback);
    }

    public static void showConfirmDialog(Activity activity, String message, Consumer<Boolean> callback) {
        confirm(activity, message, callback);
    }

    /**
     * callback gets the index of the item picked; nothing is called on cancel. title may be null.
     */
    public static void select(Context context, String title, String[] items, Consumer<Integer> callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, (d, which) -> callback.accept(which))
                .show();
    }

    public static void showList(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    public static void showListDialog(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    public static void showItems(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    public static void showItemsDialog(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    public static void showChoice(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    public static void showChoiceDialog(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    public static void showSingleChoice(Context context, String title, String[] items, Consumer<Integer> callback) {
        select(context, title, items, callback);
    }

    /**
     * A text input preset with the given text. OK with blank input is refused with a toast and
     * the dialog stays open; cancel calls back with ok false.
     */
    public static void input(Activity activity, String title, String preset, InputCallback callback) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(preset);
        callback.onCreateInput(input);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.onResult(false, input.getText().toString()))
                .setOnCancelListener(d -> callback.onResult(false, input.getText().toString()))
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().isEmpty()) {
                Toast.makeText(activity, "input is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            callback.onResult(true, text);
        });
    }

    public static void showInput(Activity activity, String title, String preset, InputCallback callback) {
        input(activity, title, preset, callback);
    }

    public static void showInputDialog(Activity activity, String title, String preset, InputCallback callback) {
        input(activity, title, preset, callback);
    }

    public static MenuBuilder createPopupMenu(Activity activity, View anchor) {
        return new MenuBuilder(activity, anchor);
    }

    public static MenuBuilder createMenu(Activity activity, View anchor) {
        return createPopupMenu(activity, anchor);
    }

    public static MenuBuilder actionSheet(Activity activity, View anchor) {
        return createPopupMenu(activity, anchor);
    }

    public static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers the text to the apps that take shared text.
     */
    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
