/*
 * Holds the user's watermark options, draws them onto a watermark view and stores them in
 * SharedPreferences. Text slots 0 to 3 pair with FIELD_KEYS, while fieldVisible has a fifth slot,
 * index 4, for the time line; the logo and signature arrays use index 0 for the logo. bindTo
 * styles the view through applyStyle and fills its three text views, using buildFieldsText for the
 * labelled lines. save and load share keys and defaults, and load clamps the numeric values so
 * colorIndex stays within FIELD_COLORS.
 */
package com.dorrato.dgncamera.home;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class WatermarkSettings {
    /**
     * Preference keys for text slots 0 to 3; each also gets a key with _visible appended for its
     * visibility flag.
     */
    public static final String[] FIELD_KEYS = {"title", "content", "company", "place"};

    /**
     * ARGB title background colours, indexed by colorIndex, which must stay within 0..3.
     */
    public static final int[] FIELD_COLORS = {
        0xFFFFC541,
        0xFFF6F6F6,
        0xFF60D5B6,
        0xFF438EFF
    };

    public final String[] texts = {"工程记录", "", "", ""};
    public final boolean[] fieldVisible = {true, true, true, true, true};
    public boolean enabled = true;
    public int colorIndex;
    public float size = 1f;
    public float opacity = .80f;
    /**
     * Only posY has an initializer; posX starts at 0, the same default load uses.
     */
    public float posX, posY = 1f;
    public final boolean[] logoSignatureVisible = {false, false};
    public final String[] assetPaths = {"", ""};

    /**
     * Styles the view at the stored size before filling in the text. The timestamp is in epoch
     * milliseconds and is formatted with a Chinese locale, so the E pattern yields a localized
     * weekday name. The title is hidden when it is switched off or blank after trimming.
     */
    public void bindTo(View view, long timestamp) {
        applyStyle(view, size);
        TextView title =
            (TextView) view.findViewById(R.id.home_watermark_title);
        title.setText(texts[0].trim());
        title.setVisibility(
            fieldVisible[0] && !texts[0].trim().isEmpty()
                ? View.VISIBLE : View.GONE
        );
        TextView time =
            (TextView) view.findViewById(R.id.home_watermark_time);
        time.setText(
            new SimpleDateFormat("yyyy-MM-dd E HH:mm", Locale.CHINA)
                .format(new Date(timestamp))
        );
        time.setVisibility(fieldVisible[4]
            ? View.VISIBLE : View.GONE);
        TextView fields =
            (TextView) view.findViewById(R.id.home_watermark_fields);
        fields.setText(buildFieldsText());
        fields.setVisibility(buildFieldsText().isEmpty()
            ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds one line for each of slots 1 to 3, skipping any slot that is hidden or blank after
     * trimming. Each line is the label, a full-width colon and the trimmed text, and lines are
     * joined with newlines. labels[0] is a placeholder that keeps labels aligned with texts. For
     * example, filling in only the place gives a single line with no trailing newline.
     */
    public String buildFieldsText() {
        StringBuilder builder = new StringBuilder();
        String[] labels = {
            "",
            "施工内容",
            "施工单位",
            "地点"
        };
        for (int index = 1; index < 4; ++index) {
            if (!fieldVisible[index]
                || texts[index].trim().isEmpty()) continue;
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(labels[index])
                .append("：")
                .append(texts[index].trim());
        }
        return builder.toString();
    }

    /**
     * Scales every dimension by factor and converts it to pixels through dp. bindTo passes size,
     * so a size of 1.5 gives a 30sp title and 150 by 72 dp image slots.
     */
    public void applyStyle(View view, float factor) {
        GradientDrawable panel = new GradientDrawable();
        // Alpha comes from opacity over a fixed dark RGB: 0.80 × 255 rounds to 204, giving
        // 0xCC303638. At opacity 1, 255 shifted left by 24 is a negative int but still has the
        // intended bit pattern.
        panel.setColor(
            (Math.round(opacity * 255f) << 24)
                | 0x303638
        );
        panel.setCornerRadius(dp(view, 12f * factor));
        view.setBackground(panel);
        TextView title =
            (TextView) view.findViewById(R.id.home_watermark_title);
        GradientDrawable titlePanel = new GradientDrawable();
        titlePanel.setColor(FIELD_COLORS[colorIndex]);
        titlePanel.setCornerRadius(dp(view, 10f * factor));
        title.setBackground(titlePanel);
        int[] textIds = {
            R.id.home_watermark_title,
            R.id.home_watermark_time,
            R.id.home_watermark_fields
        };
        for (int id : textIds) {
            TextView text = (TextView) view.findViewById(id);
            text.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                (id == R.id.home_watermark_title ? 20f : 13f)
                    * factor
            );
            // All three views get 12dp of horizontal padding. The fields view has no top padding
            // and 10dp at the bottom, while the title and time use 6dp at both top and bottom.
            text.setPadding(
                dp(view, 12f * factor),
                id == R.id.home_watermark_fields
                    ? 0 : dp(view, 6f * factor),
                dp(view, 12f * factor),
                dp(view, (id == R.id.home_watermark_fields
                    ? 10f : 6f) * factor)
            );
        }
        int[] imageIds = {
            R.id.home_watermark_logo,
            R.id.home_watermark_signature
        };
        for (int id : imageIds) {
            View image = view.findViewById(id);
            android.view.ViewGroup.LayoutParams layout =
                image.getLayoutParams();
            int targetWidth = dp(view, 100f * factor);
            int targetHeight = dp(view, 48f * factor);
            // Both image views must carry margin-capable layout params, or this cast throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams marginLayout =
                (ViewGroup.MarginLayoutParams) layout;
            // Only request a new layout when the scaled size or margins changed.
            if (layout.width == targetWidth
                && layout.height == targetHeight
                && marginLayout.leftMargin
                    == dp(view, 12f * factor)
                && marginLayout.bottomMargin
                    == dp(view, 6f * factor)) {
                continue;
            }
            layout.width = dp(view, 100f * factor);
            layout.height = dp(view, 48f * factor);
            marginLayout = (ViewGroup.MarginLayoutParams) layout;
            marginLayout.leftMargin = dp(view, 12f * factor);
            marginLayout.rightMargin = dp(view, 12f * factor);
            marginLayout.bottomMargin = dp(view, 6f * factor);
            view.findViewById(id).setLayoutParams(layout);
        }
    }

    /**
     * True when anything would be drawn: the logo, signature or time, a visible non-blank title,
     * or at least one field line. && binds tighter than ||, so the title needs both of its
     * conditions. enabled is not consulted.
     */
    public boolean hasContent() {
        return logoSignatureVisible[0]
            || logoSignatureVisible[1]
            || fieldVisible[4]
            || fieldVisible[0] && !texts[0].trim().isEmpty()
            || !buildFieldsText().isEmpty();
    }

    /**
     * Writes every option through one editor; apply commits to memory at once and writes to disk
     * in the background, so save does not block.
     */
    public void save(SharedPreferences settings) {
        SharedPreferences.Editor editor =
            settings.edit()
                .putBoolean(
                    "enabled",
                    enabled
                )
                .putBoolean(
                    "time_visible",
                    fieldVisible[4]
                )
                .putInt("color", colorIndex)
                .putFloat("size", size)
                .putFloat("opacity", opacity)
                .putFloat("x", posX)
                .putFloat("y", posY)
                .putString(
                    "logo_asset",
                    assetPaths[0]
                )
                .putString(
                    "signature_asset",
                    assetPaths[1]
                )
                .putBoolean(
                    "logo_visible",
                    logoSignatureVisible[0]
                )
                .putBoolean(
                    "signature_visible",
                    logoSignatureVisible[1]
                );
        // Text slots use their FIELD_KEYS entry plus a _visible flag; the time flag at index 4 is
        // written separately as time_visible.
        for (int index = 0; index < 4; ++index) {
            editor.putString(
                FIELD_KEYS[index],
                texts[index]
            );
            editor.putBoolean(
                FIELD_KEYS[index]
                    + "_visible",
                fieldVisible[index]
            );
        }
        editor.apply();
    }

    /**
     * Starts from a fresh instance so the field initializers act as defaults; keys that were never
     * stored keep those values.
     */
    public static WatermarkSettings load(SharedPreferences settings) {
        WatermarkSettings value = new WatermarkSettings();
        value.enabled = settings.getBoolean("enabled", true);
        for (int index = 0; index < 4; ++index) {
            value.texts[index] =
                settings.getString(
                    FIELD_KEYS[index],
                    value.texts[index]
                );
            value.fieldVisible[index] =
                settings.getBoolean(
                    FIELD_KEYS[index]
                        + "_visible",
                    true
                );
        }
        value.fieldVisible[4] =
            settings.getBoolean(
                "time_visible",
                true
            );
        // A stored colour of 7 becomes 3 and -1 becomes 0, keeping FIELD_COLORS lookups in range.
        value.colorIndex =
            Math.max(
                0,
                Math.min(
                    3,
                    settings.getInt(
                        "color",
                        0
                    )
                )
            );
        // Size, opacity and position go through BitmapUtils.clamp with the bounds shown, and their
        // defaults equal the field initializers.
        value.size = BitmapUtils.clamp(
            settings.getFloat("size", 1f),
            .5f,
            1.5f
        );
        value.opacity = BitmapUtils.clamp(
            settings.getFloat("opacity", .80f),
            0f,
            1f
        );
        value.posX = BitmapUtils.clamp(
            settings.getFloat("x", 0f),
            0f,
            1f
        );
        value.posY = BitmapUtils.clamp(
            settings.getFloat("y", 1f),
            0f,
            1f
        );
        boolean logoVisible =
            settings.getBoolean(
                "logo_visible",
                false
            );
        value.logoSignatureVisible[0] = logoVisible;
        boolean signatureVisible =
            settings.getBoolean(
                "signature_visible",
                false
            );
        value.logoSignatureVisible[1] = signatureVisible;
        String logoAsset =
            settings.getString(
                "logo_asset",
                ""
            );
        value.assetPaths[0] = logoAsset;
        String signatureAsset =
            settings.getString(
                "signature_asset",
                ""
            );
        value.assetPaths[1] = signatureAsset;
        return value;
    }

    /**
     * Converts density-independent units to whole pixels by rounding; at density 2.75, 12dp gives
     * 33 pixels.
     */
    public static int dp(View view, float dp) {
        return Math.round(
            dp
                * view.getResources()
                    .getDisplayMetrics()
                    .density
        );
    }
}
