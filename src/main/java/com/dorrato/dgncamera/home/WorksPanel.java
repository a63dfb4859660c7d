/*
 * Drives the works tab of the home screen. It filters loaded works into four categories and keeps
 * a scroll position and a lazily built feed panel for each category. It also tracks
 * multi-selection and sets the notice, empty state and use button. reload increments requestId,
 * shows the loading state and runs a load task on a single background thread. refreshUi redraws
 * the tab from allItems, loadResult, loading, selected and selectedFilter, so it must run after
 * any of them changes. The four-slot arrays are indexed by selectedFilter, which the constructor
 * clamps to 0..3.
 */
package com.dorrato.dgncamera.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.SessionStep;

import welvevan.FeedAdController;

import textutil.TextUtils2;

import com.dorrato.dgncamera.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorksPanel {
  public final HomeActivity activity;
  public final View root;
  /**
   * Every loaded work; visibleItems is the subset for the current filter, rebuilt by refreshUi.
   */
  public final ArrayList<WorkItem> allItems = new ArrayList<>();
  public final ArrayList<WorkItem> visibleItems = new ArrayList<>();
  /**
   * Selected work keys in insertion order, so duplicates are ignored and the order is kept; they
   * are restored from saved state.
   */
  public final LinkedHashSet<String> selected = new LinkedHashSet<>();
  /**
   * A single thread, so load tasks run one at a time in submission order.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final HomeGridAdapter adapter = new HomeGridAdapter(this, 1);
  /**
   * One saved ListView position per filter index.
   */
  public final Parcelable[] savedScroll = new Parcelable[4];
  /**
   * Feed panels are created only on first use in selection mode, one per filter.
   */
  public final FeedAdController[] panels = new FeedAdController[4];
  public final FrameLayout[] panelContainers = new FrameLayout[4];
  /**
   * Incremented on every reload, and the new value is passed to that load task.
   */
  public int requestId;
  public boolean loaded;
  public boolean selectionMode;
  /**
   * refreshUi shows saved as the notice when it is non-empty, and treats index above zero as a
   * count of unreadable works.
   */
  public WorkHistory loadResult;
  public int selectedFilter;
  /**
   * True while a load runs; it selects the loading notice and disables the use button.
   */
  public boolean loading;
  /** Set when the activity is destroyed, so no load result is shown afterwards. */
  public boolean destroyed;

  public WorksPanel(HomeActivity activity, View root, Bundle savedInstanceState) {
    this.activity = activity;
    this.root = root;
    // Per-filter positions are restored from keys works_row_position_0 through
    // works_row_position_3.
    if (savedInstanceState != null) {
      for (int i = 0; i < 4; i++) {
        Parcelable pos = savedInstanceState.getParcelable("works_row_position_" + i);
        this.savedScroll[i] = pos;
      }
    }
    if (savedInstanceState != null) {
      // The restored filter may be out of range and is clamped below.
      this.selectedFilter = savedInstanceState.getInt("works_filter");
      ArrayList<String> restored = savedInstanceState.getStringArrayList("works_selected");
      if (restored != null) this.selected.addAll(restored);
    }
    ((ListView) root.findViewById(R.id.works_grid)).setAdapter(this.adapter);

    root.findViewById(R.id.works_camera).setOnClickListener(new WorksClickListener(this, 0));
    root.findViewById(R.id.works_tools).setOnClickListener(new WorksClickListener(this, 12));
    root.findViewById(R.id.works_clear_selection).setOnClickListener(new WorksClickListener(this, 13));
    root.findViewById(R.id.works_refresh).setOnClickListener(new WorksClickListener(this, 14));
    root.findViewById(R.id.works_drafts).setOnClickListener(new WorksClickListener(this, 1));
    root.findViewById(R.id.works_use).setOnClickListener(new WorksClickListener(this, 2));

    RadioGroup filtersGroup = (RadioGroup) root.findViewById(R.id.works_filters);
    int[] filterIds = new int[]{R.id.works_all, R.id.works_photos, R.id.works_collages, R.id.works_gifs};
    // The filter is clamped to 0..3, so a saved 7 becomes 3 and -1 becomes 0.
    int filterIndex = Math.max(0, Math.min(3, this.selectedFilter));
    this.selectedFilter = filterIndex;
    filtersGroup.check(filterIds[filterIndex]);
    // The listener is attached after check(), so the initial check does not run the filter-switch
    // handling.
    filtersGroup.setOnCheckedChangeListener(new FilterCheckListener(this, 2, filterIds));

    int[] menuIds = new int[]{
      R.id.my_favorites, R.id.my_custom, R.id.my_logos,
      R.id.my_save, R.id.my_drafts, R.id.my_help,
      R.id.my_agreement, R.id.my_privacy, R.id.my_version
    };
    for (int i = 0; i < menuIds.length; i++) {
      TextView textView = (TextView) root.findViewById(menuIds[i]);
      // mutate() gives this row its own drawable state, so the tint does not change other users of
      // the same resource.
      Drawable drawable = ContextCompat.getDrawable(this.activity, R.drawable.my_chevron).mutate();
      // 20dp in pixels, so density 3.0 gives 60 pixels square.
      int iconSize = Math.round(20.0f * this.activity.getResources().getDisplayMetrics().density);
      drawable.setBounds(0, 0, iconSize, iconSize);
      // -1 is 0xFFFFFFFF, which is opaque white.
      drawable.setTint(-1);
      textView.setCompoundDrawablesRelative(null, null, drawable, null);
    }
    root.findViewById(R.id.my_logos).setOnClickListener(new WorksClickListener(this, 3));
    root.findViewById(R.id.my_custom).setOnClickListener(new WorksClickListener(this, 4));
    root.findViewById(R.id.my_favorites).setOnClickListener(new WorksClickListener(this, 5));
    root.findViewById(R.id.my_save).setOnClickListener(new WorksClickListener(this, 6));
    root.findViewById(R.id.my_drafts).setOnClickListener(new WorksClickListener(this, 7));
    root.findViewById(R.id.my_help).setOnClickListener(new WorksClickListener(this, 8));
    root.findViewById(R.id.my_agreement).setOnClickListener(new WorksClickListener(this, 9));
    root.findViewById(R.id.my_privacy).setOnClickListener(new WorksClickListener(this, 10));
    ((TextView) root.findViewById(R.id.my_version)).setText("应用版本  1.0.0（本地）");
    root.findViewById(R.id.my_version).setOnClickListener(new WorksClickListener(this, 11));
  }

  public final void saveScrollState() {
    View view = this.root;
    // An empty list is not saved, so an earlier position for this filter survives.
    if (((ListView) view.findViewById(R.id.works_grid)).getCount() > 0) {
      int filterIndex = this.selectedFilter;
      Parcelable scrollState =
              ((ListView) view.findViewById(R.id.works_grid)).onSaveInstanceState();
      this.savedScroll[filterIndex] = scrollState;
    }
  }

  /**
   * Converts dp to pixels with rounding, so dp(12) at density 2.0 is 24.
   */
  public final int dp(int value) {
    return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Creates the current filter's container on first use, starting GONE with 12dp top and 16dp
   * bottom padding.
   */
  public final FrameLayout getPanelContainer() {
    int filterIndex = this.selectedFilter;
    FrameLayout[] layouts = this.panelContainers;
    if (layouts[filterIndex] == null) {
      FrameLayout container = new FrameLayout(this.activity);
      container.setPadding(0, this.dp(12), 0, this.dp(16));
      container.setVisibility(View.GONE);
      layouts[this.selectedFilter] = container;
    }
    return layouts[this.selectedFilter];
  }

  public final void attachPanel(FrameLayout container) {
    View adContainer = this.getPanelContainer();
    // If the container is already in the target, nothing changes, which avoids detaching and
    // re-adding it.
    if (adContainer.getParent() == container) return;
    // A view can have only one parent, and addView on a view that still has one throws
    // IllegalStateException.
    if (adContainer.getParent() instanceof ViewGroup)
      ((ViewGroup) adContainer.getParent()).removeView(adContainer);
    container.removeAllViews();
    // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
    container.addView(adContainer, new FrameLayout.LayoutParams(-1, -2));
  }

  public final void reload() {
    // The position is saved before loading, so it survives the list being replaced.
    this.saveScrollState();
    // The pre-increment hands the task the new id.
    int currentRequest = ++this.requestId;
    this.loading = true;
    // Redraws at once so the loading notice appears before the background work starts.
    this.refreshUi();
    SessionStep loadTask =
            new SessionStep(currentRequest, 7, this);
    this.executor.execute(loadTask);
  }

  public final void setSelectionMode(boolean inSelectionMode) {
    this.selectionMode = inSelectionMode;
    // Disables every existing panel except the current filter's, and that one stays enabled only
    // in selection mode.
    for (int i = 0; i < this.panels.length; i++) {
      FeedAdController ad = this.panels[i];
      if (ad == null) continue;
      if (!inSelectionMode || i != this.selectedFilter) {
        ad.setEnabled(false);
      }
    }
    // Leaving selection mode only disables panels and never creates one.
    if (!inSelectionMode) return;

    int filterIndex = this.selectedFilter;
    FeedAdController[] panels = this.panels;
    // The current filter's panel is created lazily and attached to that filter's container.
    if (panels[filterIndex] == null) {
      panels[this.selectedFilter] = new FeedAdController(this.activity, true);
      panels[this.selectedFilter].attach(this.getPanelContainer());
    }
    panels[this.selectedFilter].setEnabled(true);
  }

  public final void refreshUi() {
    this.visibleItems.clear();
    Iterator itemsIter = this.allItems.iterator();
    while (itemsIter.hasNext()) {
      WorkItem item = (WorkItem) itemsIter.next();
      // Filter 0 keeps everything; otherwise item.mediaType() must equal the filter index, so
      // filter 3 keeps only items whose mediaType is 3.
      if (this.selectedFilter == 0 || this.selectedFilter == item.mediaType()) {
        this.visibleItems.add(item);
      }
    }
    this.adapter.notifyDataSetChanged();
    WorkHistory result = this.loadResult;
    boolean hasOperators = result != null && !result.saved.isEmpty();
    boolean hasErrors = result != null && result.index > 0;
    String message;
    // The notice is chosen in this priority: loading, then loadResult.saved, then the unreadable
    // count, then the empty text, then the item count.
    if (this.loading) {
      message = "正在读取本应用作品…";
    } else if (hasOperators) {
      message = result.saved;
    } else if (hasErrors) {
      StringBuilder builder = new StringBuilder();
      message = TextUtils2.concat(this.loadResult.index, builder, " 项作品已删除或无法访问，可刷新重试");
    } else if (this.visibleItems.isEmpty()) {
      message = this.selectedFilter == 0 ? "暂无作品" : "当前分类暂无作品";
    } else {
      // With 8 visible items, the notice reads "共 8 项 · 长按可多选".
      message = "共 " + this.visibleItems.size() + " 项 · 长按可多选";
    }
    View view = this.root;
    ((TextView) view.findViewById(R.id.works_notice)).setText((CharSequence) message);
    // The empty state applies only when no loading, saved or unreadable message is shown and the
    // current filter has no items.
    boolean empty = !this.loading && !hasOperators && !hasErrors && this.visibleItems.isEmpty();
    FrameLayout emptyFeed = (FrameLayout) view.findViewById(R.id.works_empty_feed);
    if (empty) {
      // In the empty state, the filter's feed container moves into the empty-state frame;
      // otherwise the frame is cleared.
      this.attachPanel(emptyFeed);
    } else {
      emptyFeed.removeAllViews();
    }
    // 0 is VISIBLE and 8 is GONE, so the empty actions and the grid are never shown together.
    view.findViewById(R.id.works_empty_actions).setVisibility(empty ? 0 : 8);
    ((ListView) view.findViewById(R.id.works_grid)).setVisibility(empty ? 8 : 0);
    view.findViewById(R.id.works_notice).setVisibility(empty ? 8 : 0);
    ((TextView) view.findViewById(R.id.works_empty_title)).setText((CharSequence) "暂无作品");
    // The selection bar is shown only while at least one work is selected.
    view.findViewById(R.id.works_selection).setVisibility(this.selected.isEmpty() ? 8 : 0);
    Button useButton = (Button) view.findViewById(R.id.works_use);
    // The use button is disabled during a load or with no selection, and its label shows the
    // count, so three selections read "使用所选作品（3）".
    useButton.setEnabled(!this.loading && !this.selected.isEmpty());
    StringBuilder selectedCount = new StringBuilder();
    selectedCount.append("使用所选作品（").append(this.selected.size()).append("）");
    useButton.setText(selectedCount.toString());
  }
}
