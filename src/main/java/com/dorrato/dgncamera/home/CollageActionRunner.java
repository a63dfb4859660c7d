/*
 * Runs one of three actions on a single draft for the collage dialog controller, chosen by kind.
 * Kind 0 builds and shows a name dialog prefilled with the draft's title. Kind 1 marks the
 * controller busy and hands the model a background task built from the draft directory's name,
 * together with a fixed message. Any other kind opens the clean dialog for that draft alone.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.EditText;

import com.dorrato.dgncamera.R;

import java.util.Collections;

public final class CollageActionRunner
implements Runnable {
    public final int kind;
    public final HomeCollageDialogs controller;
    public final DraftSnapshot item;

    public CollageActionRunner(HomeCollageDialogs homeCollageDialogs, DraftSnapshot draftSnapshot, int kind) {
        this.kind = kind;
        this.controller = homeCollageDialogs;
        this.item = draftSnapshot;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                HomeCollageDialogs homeCollageDialogs = this.controller;
                // The one draft is wrapped in an immutable single-element list, because
                // showCleanDialog takes a list.
                homeCollageDialogs.showCleanDialog(Collections.singletonList(this.item));
                return;
            }
            case 1: {
                HomeCollageDialogs homeCollageDialogs = this.controller;
                // The busy flag is raised before the model call, so the controller counts as busy
                // from the moment the task is queued.
                homeCollageDialogs.busy = true;
                HomeCollageModel homeCollageModel = homeCollageDialogs.model;
                homeCollageModel.failOperation(new BackgroundTaskRunner(homeCollageModel, this.item.dir.getName(), 7), "\u8349\u7a3f\u526f\u672c\u5df2\u521b\u5efa");
                return;
            }
            // Kind 0 falls out of the switch into the name-dialog code below.
            case 0: 
        }
        HomeCollageDialogs homeCollageDialogs = this.controller;
        View view = homeCollageDialogs.activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_name, null);
        EditText editText = view.findViewById(R.id.collage_name_input);
        DraftSnapshot object = this.item;
        editText.setText(object.title);
        // The caret goes after the last character of the prefilled title, so typing extends the
        // name instead of replacing it.
        editText.setSelection(editText.length());
        view.findViewById(R.id.collage_name_close).setOnClickListener(new CollageActionListener(homeCollageDialogs, 15));
        // The save listener gets the same input field and draft, so it can read the edited text
        // when the button is tapped.
        view.findViewById(R.id.collage_name_save).setOnClickListener(new DialogClickListener(1, homeCollageDialogs, editText, object));
        homeCollageDialogs.showDialog(view, false);
    }
}
