/*
 * Holds one mediation group's ad list, untyped sub-groups and enabled flag, storing the lists as
 * passed.
 */
package welvevan;

import java.util.ArrayList;

public final class MediationGroup {

    /** 取首个广告的分组名；无广告时为空串 */
    public final String groupName;

    public final ArrayList<AdItem> adList;

    public final ArrayList subGroups;

    public final boolean enabled;

    public MediationGroup(String name,
                         String groupType,
                         String adType,
                         ArrayList<AdItem> adList,
                         ArrayList subGroups,
                         boolean enabled) {
        // adList must not be null, because isEmpty is called on it before any check.
        this.groupName = adList.isEmpty() ? "" : adList.get(0).groupName;
        this.adList = adList;
        this.subGroups = subGroups;
        this.enabled = enabled;
    }
}
