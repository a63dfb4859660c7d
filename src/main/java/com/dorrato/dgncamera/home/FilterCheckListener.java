/*
 * Handles a RadioGroup's checked change for one of three owners picked by kind. Kinds 0 and 1
 * forward flash and ratio choices to HomeActivity, and any other kind treats the owner as a
 * WorksPanel and switches its category filter.
 */
package com.dorrato.dgncamera.home;

import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.dorrato.dgncamera.R;

public final class FilterCheckListener implements RadioGroup.OnCheckedChangeListener {
  public final int kind;
  public final int[] ids;
  public final Object owner;
  public FilterCheckListener(Object owner, int kind, int[] filterIds) {
    this.kind = kind;
    this.owner = owner;
    this.ids = filterIds;
  }

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    switch (this.kind) {
      case 0:
        ((HomeActivity) owner).onFlashChecked(ids, group, checkedId);
        return;
      case 1:
        ((HomeActivity) owner).onRatioChecked(ids, group, checkedId);
        return;
      default:
        WorksPanel worksPanel = (WorksPanel) owner;
        // The scroll position is saved under the old filter before selectedFilter changes.
        worksPanel.saveScrollState();
        // Only the first four ids are checked; if none matches checkedId, the filter stays as it
        // was.
        for (int i = 0; i < 4; i++) {
          if (this.ids[i] != checkedId) continue;
          worksPanel.selectedFilter = i;
        }
        worksPanel.refreshUi();
        View view = worksPanel.root;
        Parcelable scrollState = worksPanel.savedScroll[worksPanel.selectedFilter];
        // Restores the position last saved for this filter; a filter with no saved position
        // scrolls to the top.
        if (scrollState != null) {
          ((ListView) view.findViewById(R.id.works_grid)).onRestoreInstanceState(scrollState);
        } else {
          ((ListView) view.findViewById(R.id.works_grid)).setSelection(0);
        }
        // Re-applying the current mode moves the enabled feed panel to the newly selected filter.
        worksPanel.setSelectionMode(worksPanel.selectionMode);
        return;
    }
  }
}
