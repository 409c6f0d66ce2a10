/*
 * Binds the views of the activity_main layout to typed fields so callers can use them without
 * repeated lookups. inflate builds the view tree without attaching it, adds it to the given parent
 * if asked, then hands the root to bind. bind looks up each of the eight required children by id
 * in a fixed order. If all are found, it casts the root to ScrollView and builds the binding; the
 * first missing id stops the lookup and is reported by resource name in a NullPointerException.
 */
package com.meltavel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meltavel.android.R;

/**
 * Instances come only from bind, so every public field holds a view that was found under the root.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnExportSave;

    @NonNull
    public final Button btnImportSave;

    @NonNull
    public final Button btnImportZip;

    @NonNull
    public final Button btnPlay;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView tvProgress;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvWarning;

    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnExportSave,
            @NonNull Button btnImportSave, @NonNull Button btnImportZip, @NonNull Button btnPlay,
            @NonNull ProgressBar progressBar, @NonNull TextView tvProgress, @NonNull TextView tvStatus,
            @NonNull TextView tvWarning) {
        this.rootView = rootView;
        this.btnExportSave = btnExportSave;
        this.btnImportSave = btnImportSave;
        this.btnImportZip = btnImportZip;
        this.btnPlay = btnPlay;
        this.progressBar = progressBar;
        this.tvProgress = tvProgress;
        this.tvStatus = tvStatus;
        this.tvWarning = tvWarning;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attaching, so the caller must attach the returned root, for
        // example through getRoot.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params. With true, inflate
        // would return the parent instead of the layout root, and the cast in bind would then
        // fail.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {

        // id is declared outside the labeled block so that after a break it still holds the id
        // whose lookup failed.
        int id;
        missingId: {
            id = R.id.btnExportSave;
            Button btnExportSave = ViewBindings.findChildViewById(rootView, id);
            if (btnExportSave == null) {
                break missingId;
            }

            id = R.id.btnImportSave;
            Button btnImportSave = ViewBindings.findChildViewById(rootView, id);
            if (btnImportSave == null) {
                break missingId;
            }

            id = R.id.btnImportZip;
            Button btnImportZip = ViewBindings.findChildViewById(rootView, id);
            if (btnImportZip == null) {
                break missingId;
            }

            id = R.id.btnPlay;
            Button btnPlay = ViewBindings.findChildViewById(rootView, id);
            if (btnPlay == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tvProgress;
            TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvProgress == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvWarning;
            TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
            if (tvWarning == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a ScrollView; any other root type throws
            // ClassCastException here.
            return new ActivityMainBinding((ScrollView) rootView, btnExportSave, btnImportSave, btnImportZip,
                    btnPlay, progressBar, tvProgress, tvStatus, tvWarning);
        }
        // Reached only through a break; getResourceName turns the numeric id into its resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
