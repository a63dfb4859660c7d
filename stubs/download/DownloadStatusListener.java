// Stand-in for the CSJ SDK's app download listener (TTAppDownloadListener), built with the kind
// of the SDK's merged listener class; the stand-in ads never download.
package download;

public final class DownloadStatusListener {
    public final int kind;

    public DownloadStatusListener(int kind) {
        this.kind = kind;
    }
}
