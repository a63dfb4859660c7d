// Stand-in for GroMore's GDT SDK initializer (GDTAdSdk.init with the application context).
package ad.task;

import android.content.Context;

public class PreviewResult {
    public void init(Context context) {
    }
}
