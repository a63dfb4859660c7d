/*
 * Builds the home screen's image tools page. The constructor wires the draft and task shortcuts,
 * restyles the five tool buttons, and gives each button a click listener carrying its index.
 * refreshRecent rebuilds the recent-use list from a JSON array kept in the image_tools
 * preferences, showing a thumbnail and a two-line label for each entry, or an empty-state view
 * when no row could be built. The tool index stored with each entry selects the label from
 * TOOL_NAMES and is also handed to that entry's click listener.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrato.dgncamera.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImageToolsPage {
    /**
     * These are indexed by tool number 0 to 4, both here and in WorksClickListener; refreshRecent
     * clamps a stored index into that range before reading it.
     */
    public static final String[] TOOL_NAMES = {"", "", "", "", ""};
    public final HomeActivity activity;
    public final View root;
    // The listeners start the tools from this context (the home screen).
    public final Context context;

    public ImageToolsPage(HomeActivity homeActivity, View view) {
        this.activity = homeActivity;
        this.root = view;
        this.context = homeActivity;
        // The editor drafts shortcut dispatches through this page, while the four task and draft
        // lists go through the home activity with codes 15 to 18.
        view.findViewById(R.id.tools_editor_drafts).setOnClickListener(new ClickDispatchListener(this, 3));
        view.findViewById(R.id.tools_watermark_tasks).setOnClickListener(new HomeClickListener2(homeActivity, 15));
        view.findViewById(R.id.tools_compression_tasks).setOnClickListener(new HomeClickListener2(homeActivity, 16));
        view.findViewById(R.id.tools_album_drafts).setOnClickListener(new HomeClickListener2(homeActivity, 17));
        view.findViewById(R.id.tools_gif_drafts).setOnClickListener(new HomeClickListener2(homeActivity, 18));
        // Order matters, because the position in this array becomes the loop index handed to each
        // button's listener and the index into the name table.
        int[] toolIds = {R.id.tools_edit, R.id.tools_watermark, R.id.tools_compress, R.id.tools_collage, R.id.tools_gif};
        for (int i = 0; i < 5; i++) {
            TextView textView = (TextView) view.findViewById(toolIds[i]);
            Drawable[] drawableArr = textView.getCompoundDrawablesRelative();
            for (Drawable drawable : drawableArr) {
                if (drawable != null) {
                    // Icons are sized to 32 dp, which is 64 px square at density 2.0. Bounds are
                    // set on each drawable before it is put back, because compound drawables draw
                    // at the bounds they already carry.
                    int round = Math.round(32.0f * homeActivity.getResources().getDisplayMetrics().density);
                    drawable.setBounds(0, 0, round, round);
                    // The first two tools get a tint, and the others get a colour matrix filter on
                    // a mutated drawable, so the filter does not spread to other users of the same
                    // drawable resource.
                    if (i < 2) {
                        drawable.setTint(-1);
                    } else {
                        drawable.mutate().setColorFilter(new ColorMatrixColorFilter(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.343f, 0.674f, 0.131f, 0.0f, -37.0f}));
                    }
                }
            }
            // The drawables are put back in start, top, end, bottom order so that the new bounds
            // and colouring take effect.
            textView.setCompoundDrawablesRelative(drawableArr[0], drawableArr[1], drawableArr[2], drawableArr[3]);
            SpannableString spannableString = new SpannableString(textView.getText());
            // The label is split at its first newline (char 10): text before it is set to 18 dp,
            // and text after it becomes 12 dp, coloured and normal weight. A label without a
            // newline keeps its original look.
            int indexOf = spannableString.toString().indexOf(10);
            if (indexOf >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(-5392966), indexOf, spannableString.length(), 0);
                spannableString.setSpan(new AbsoluteSizeSpan(12, true), indexOf, spannableString.length(), 0);
                spannableString.setSpan(new StyleSpan(0), indexOf, spannableString.length(), 0);
                spannableString.setSpan(new AbsoluteSizeSpan(18, true), 0, indexOf, 0);
            }
            textView.setText(spannableString);
            textView.setOnClickListener(new ItemClickListener(i, 2, this));
        }
    }

    public final void refreshRecent() {
        HomeActivity homeActivity = this.activity;
        // Old rows are removed first, so each call rebuilds from scratch and repeated calls do not
        // duplicate entries.
        ViewGroup viewGroup = (LinearLayout) this.root.findViewById(R.id.tools_recent);
        viewGroup.removeAllViews();
        boolean z = false;
        // A malformed entry or any other failure ends the loop at that point; rows already added
        // stay, and the empty-view check below still runs.
        try {
            // A missing key parses as an empty array, which gives no rows and shows the empty
            // view.
            JSONArray jSONArray = new JSONArray(homeActivity.getSharedPreferences("image_tools", 0).getString("recent", "[]"));
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                String string = jSONObject.getString("uri");
                // A missing tool field reads as tool 0.
                int optInt = jSONObject.optInt("tool", 0);
                LinearLayout linearLayout = new LinearLayout(homeActivity);
                linearLayout.setOrientation(1);
                // Thumbnails are 88 dp square, and Glide loads them with a size override and
                // center crop, so large photos are not decoded at full resolution.
                int round = Math.round(88.0f * homeActivity.getResources().getDisplayMetrics().density);
                ImageView imageView = new ImageView(homeActivity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                linearLayout.addView(imageView, new LinearLayout.LayoutParams(round, round));
                Glide.with(homeActivity).load(Uri.parse(string)).override(round, round).centerCrop().into(imageView);
                TextView textView = new TextView(homeActivity);
                textView.setTextColor(-5392966);
                textView.setTextSize(12.0f);
                // An out-of-range tool such as 7 clamps to 4 and -2 clamps to 0, so the name
                // lookup stays inside the array. The second line formats the entry's stored time,
                // which reads as 0 when absent.
                textView.setText(TOOL_NAMES[Math.max(0, Math.min(4, optInt))] + "\n" + ((Object) DateFormat.format("", jSONObject.optLong("time"))));
                linearLayout.addView(textView);
                linearLayout.setPadding(0, 0, 12, 0);
                // The visible label doubles as the accessibility description.
                linearLayout.setContentDescription(((Object) textView.getText()) + "");
                // The listener receives the raw, unclamped tool value together with the uri
                // string.
                linearLayout.setOnClickListener(new BottomSheetClickListener(this, optInt, string));
                viewGroup.addView(linearLayout);
            }
        } catch (Exception unused) {
        }
        View findViewById = this.root.findViewById(R.id.tools_empty);
        if (viewGroup.getChildCount() == 0) {
            z = true;
        }
        // The values 0 and 8 are View.VISIBLE and View.GONE, so the empty view shows only when no
        // row was added.
        findViewById.setVisibility(z ? 0 : 8);
    }

    /** The home screen refreshes the recent items under this name. */
    public final void refreshRecentTools() { refreshRecent(); }
}
