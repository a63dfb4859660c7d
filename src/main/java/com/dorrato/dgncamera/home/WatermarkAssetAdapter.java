/*
 * List adapter for imported watermark assets that reads rows from WatermarkAssetsActivity on every
 * call instead of keeping a copy. Each row shows a Glide thumbnail, a kind-and-id label and a size
 * line. It wires the use and delete buttons to WatermarkClickListener with actions 0 and 1. Both
 * buttons are disabled while the activity is busy, and use also needs a readable file.
 */
package com.dorrato.dgncamera.home;

import android.text.format.Formatter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrato.dgncamera.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

public final class WatermarkAssetAdapter extends BaseAdapter {
    public final WatermarkAssetsActivity activity; // 所属Activity

    public WatermarkAssetAdapter(WatermarkAssetsActivity activity) {
        this.activity = activity;
    }

    @Override public int getCount() {
        return WatermarkAssetsActivity.getRows(activity).size();
    }

    @Override public Object getItem(int position) {
        return WatermarkAssetsActivity.getRows(activity).get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        WatermarkAssetsActivity host = activity;
        if (convertView == null) convertView = host.getLayoutInflater().inflate(R.layout.watermark_asset_row, parent, false);
        WatermarkAsset asset = (WatermarkAsset) WatermarkAssetsActivity.getRows(host).get(position);
        ImageView preview = (ImageView) convertView.findViewById(R.id.asset_preview);
        // Rows are recycled, so the previous Glide request is cleared first; otherwise an old load
        // could land in a reused row. Unreadable assets stay blank.
        Glide.with(host).clear(preview);
        preview.setImageDrawable(null);
        boolean assetReadable = asset.available;
        File file = asset.file;
        if (assetReadable) {
            RequestBuilder<Drawable> loader = Glide.with(host).load(file);
            // Thumbnails are decoded at 192x192 and center-cropped; a load error shows the system
            // alert icon.
            loader = loader.override(192, 192);
            loader = loader.centerCrop();
            loader = loader.error(android.R.drawable.ic_dialog_alert);
            loader.into(preview);
        }
        // 素材名称显示
        ((TextView) convertView.findViewById(R.id.asset_name)).setText((asset.kind == 0 ? "Logo" : "签名") + " · " + asset.id.substring(0, 8));
        ((TextView) convertView.findViewById(R.id.asset_info)).setText(
                assetReadable ? "本地副本 · " + Formatter.formatFileSize(host, file.length()) : "素材已失效，请重新导入"
        );
        Button use = (Button) convertView.findViewById(R.id.asset_use);
        // The pick extra switches the label between choosing for the caller and using the asset
        // for shooting.
        use.setText(host.getIntent().getBooleanExtra("pick", false) ? "选择" : "用于拍摄");
        use.setEnabled(!WatermarkAssetsActivity.isBusy(host) && assetReadable);
        // 素材点击监听器
        use.setOnClickListener(new WatermarkClickListener(this, asset, 0));
        convertView.findViewById(R.id.asset_delete).setEnabled(!WatermarkAssetsActivity.isBusy(host));
        convertView.findViewById(R.id.asset_delete).setOnClickListener(new WatermarkClickListener(this, asset, 1));
        return convertView;
    }
}
