// Stand-in for the GroMore mediation settings of an ad request (MediationAdSlot); the first commit
// also calls it y2.g_2.
package extras;

import java.util.Map;

public final class AdLoadExtra {
    public Map extras;
    public String title;
    public float width;
    public float height;
}
