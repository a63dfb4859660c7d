// Stand-in for GroMore's container ad adapter (the loaded ad, rendered into a given container).
package ad.task;

import android.view.ViewGroup;

public class ContainerAdAdapter {
    public Object ad;

    public void showIn(ViewGroup container) {
    }
}
