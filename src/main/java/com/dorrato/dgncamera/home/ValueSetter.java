package com.dorrato.dgncamera.home;

import java.util.function.Consumer;

public final class ValueSetter implements Consumer {
    public final int mode;
    public final int value;

    public ValueSetter(int i, int i2) {
        this.mode = i2;
        this.value = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                AlbumCollageActivity.setCollageLayout(this.value, (CollageConfig) obj);
                return;
            case 1:
                AlbumCollageActivity.setCollageSpacing(this.value, (CollageConfig) obj);
                return;
            case 2:
                GifMakerActivity.setGifSpeed(this.value, (GifWorkState) obj);
                return;
            case 3:
                GifMakerActivity.setGifQuality(this.value, (GifWorkState) obj);
                return;
            case 4:
                {
                    EditState editState = (EditState) obj;
                    // Default strength when no effect was chosen before
                    if (editState.effectIndex < 0) {
                        editState.effectStrength = 0.9F;
                    }
                    editState.effectIndex = this.value;
                    return;
                }
            case 5:
                {
                    int value = this.value;
                    ((EditorLayer) obj).backgroundColor = value;
                    return;
                }
            case 6:
                {
                    int value = this.value;
                    ((EditorLayer) obj).outlineColor = value;
                    return;
                }
            case 7:
                {
                    EditState editState = (EditState) obj;
                    if (editState.effectIndex < 0) {
                        editState.effectStrength = 0.9F;
                    }
                    editState.effectIndex = 0;
                    editState.effectVariant = this.value;
                    return;
                }
            default:
                {
                    int value = this.value;
                    ((EditorLayer) obj).color = value;
                    return;
                }
        }
    }
}
