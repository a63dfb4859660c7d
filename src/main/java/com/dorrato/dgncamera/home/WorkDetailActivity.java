/*
 * Shows the details of one saved work, identified by the "uri" intent extra, and offers edit,
 * share and delete actions for it. Each load finds the work's record and parses any GIF data on a
 * single background worker, then posts the result back to the main thread, where bind fills in the
 * metadata and starts a Glide preview. A generation counter ties each result to the load that
 * produced it: onStop and every new load raise it, so late results are dropped. Edit, share and
 * delete set busy, check the file or delete it on the worker, then post a callback that clears
 * busy. The loading, busy and awaitingConsent flags, together with work, decide which buttons
 * setActions enables.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import welvevan.AdStrategyParser;
import anim.FrameAnimator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import ad.task.PlaybackRunnable;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class WorkDetailActivity extends AdPageActivity {

  /**
   * Single-threaded, so background steps run one at a time in the order they were queued;
   * onDestroy shuts it down with shutdownNow, which interrupts the running task.
   */
  public final ExecutorService worker=Executors.newSingleThreadExecutor();
  /**
   * Main-looper handler used for playbackState; clearPreview removes that callback, and onDestroy
   * removes everything pending.
   */
  public final android.os.Handler handler=new android.os.Handler(android.os.Looper.getMainLooper());
  public final Runnable playbackState=new PlaybackRunnable(this,2);
  /**
   * Registered as a field initializer because AndroidX requires registerForActivityResult to be
   * called before the activity reaches STARTED.
   */
  private final ActivityResultLauncher<IntentSenderRequest> consent=
      registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),new AdPageResultListener(this,2));
  private Uri uri;
  private WorkItem work;
  private ImageView image;
  public Button play;
  public FrameAnimator animation;
  public Future<?> framesTask;
  /**
   * Raised by each load and by onStop; a background result is used only if the request number it
   * carries still equals this value.
   */
  public int generation;
  private boolean loading;
  /**
   * active is true only between onResume and onStop; userPaused is saved across recreation under
   * "gif_paused".
   */
  public boolean active,userPaused;
  private boolean busy;
  /**
   * Saved under "delete_consent" so that a recreated activity keeps blocking load and delete until
   * handleConsentResult clears it.
   */
  private boolean awaitingConsent;
  private ImagePreviewDialog viewer;

  @Override public String adPageKey(){return AdStrategyParser.toPageKey(WorkDetailActivity.class.getName());}

  @Override public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_work_detail);
    String value=getIntent().getStringExtra("uri");
    // Without the extra the activity finishes at once; the return matters because the code below
    // would use a null uri.
    if(value==null){finish();return;}
    uri=Uri.parse(value);
    if(savedInstanceState!=null){
      userPaused=savedInstanceState.getBoolean("gif_paused");
      awaitingConsent=savedInstanceState.getBoolean("delete_consent");
    }
    image=findViewById(R.id.work_detail_image);
    play=findViewById(R.id.work_detail_play);
    findViewById(R.id.work_detail_back).setOnClickListener(new WorkDetailClickListener(this,0));
    findViewById(R.id.work_detail_retry).setOnClickListener(new WorkDetailClickListener(this,1));
    findViewById(R.id.work_detail_edit).setOnClickListener(new WorkDetailClickListener(this,2));
    findViewById(R.id.work_detail_share).setOnClickListener(new WorkDetailClickListener(this,3));
    findViewById(R.id.work_detail_delete).setOnClickListener(new WorkDetailClickListener(this,4));
    image.setOnClickListener(new WorkDetailClickListener(this,5));
    play.setOnClickListener(new WorkDetailClickListener(this,6));
    // 预览区高度取屏幕高度的 52%，限制在 180–480dp。
    float screenHeightDp=getResources().getDisplayMetrics().heightPixels
        /getResources().getDisplayMetrics().density;
    // The preview height is 52% of the screen height, kept between 180 and 480 dp: an 800 dp
    // screen gives 416, a 300 dp screen gives 156, raised to 180, and a 1000 dp screen gives 520,
    // lowered to 480.
    int previewHeightDp=Math.max(180,Math.min(480,Math.round(screenHeightDp*0.52f)));
    findViewById(R.id.work_detail_preview).getLayoutParams().height=dp(previewHeightDp);
    // Content is drawn behind the system bars, so the insets listener on root receives the bar and
    // cutout sizes.
    androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
    View root=findViewById(R.id.work_detail_root);
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root,new WindowInsetsDispatcher(12));
    androidx.core.view.WindowInsetsControllerCompat controller=
        androidx.core.view.WindowCompat.getInsetsController(getWindow(),root);
    // false selects light bar icons, which show up against a dark background.
    controller.setAppearanceLightStatusBars(false);
    controller.setAppearanceLightNavigationBars(false);
    // work is still null here, so this disables edit, share, delete and play until a load
    // succeeds.
    setActions();
  }

  @Override public void onResume(){
    super.onResume();
    active=true;
    // Every resume starts a fresh read, so changes made in the editor or elsewhere are picked up;
    // the guards in load stop a second concurrent load.
    load();
  }

  @Override public void onSaveInstanceState(Bundle outState){
    outState.putBoolean("gif_paused",userPaused);
    outState.putBoolean("delete_consent",awaitingConsent);
    super.onSaveInstanceState(outState);
  }

  @Override public void onStop(){
    active=false;
    generation++;
    loading=false;
    clearPreview();
    if(viewer!=null){viewer.dismiss();viewer=null;}
    super.onStop();
  }

  @Override public void onDestroy(){
    handler.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    super.onDestroy();
  }

  private void load(){
    // No load while one is running, an action is in progress, a system delete dialog is open, or
    // the activity is stopped.
    if(loading||busy||awaitingConsent||!active)return;
    loading=true;
    // The request number comes from the incremented counter: if generation was 4 this load is 5,
    // and an onStop before it finishes raises generation to 6, so the result for 5 is ignored.
    int request=++generation;
    setActions();
    status("正在读取作品…",false);
    worker.execute(new androidx.core.content.res.SessionStep(request,5,this));
  }

  public void runIfActive(Runnable action){if(!isFinishing()&&!isDestroyed())action.run();}
  public void post(Runnable action){runOnUiThread(new ActivityActionRunnable(6,this,action));}

  /**
   * Runs on the worker. Only works listed in the draft history are shown, matched by exact uri
   * equality. A history message, when non-empty, replaces the default "deleted or inaccessible"
   * text. A GIF parse failure is not fatal: it becomes a warning with null metadata. Any other
   * exception goes to the failure path.
   */
  public void loadInBackground(int requestId){
    try{
      // 只展示本应用已记录的作品。
      var history=DraftFiles.loadEntries(this);
      String standardMessage=history.saved;
      WorkItem last=null;
      for(var item:history.states)if(item.uri.equals(uri)){last=item;break;}
      if(last==null)throw new java.io.IOException(standardMessage.isEmpty()
          ?"作品已删除、无法访问或不是本应用的输出":standardMessage);
      // 确认作品仍可读取。
      DraftFiles.ensureReadable(this,uri);
      GifInfo gif=null;String message="";
      if(last.mediaType()==3){
        try(InputStream in=getContentResolver().openInputStream(uri)){gif=GifInfo.parse(in);}
        catch(Exception e){message="GIF 数据无法读取或不受支持，请刷新重试";}
      }
      // Effectively-final copies so the lambda can capture them.
      WorkItem result=last;GifInfo parsed=gif;String warning=message;int send=requestId;
      post(() -> handleLoaded(send,result,parsed,warning));
    }catch(Exception e){
      post(new androidx.profileinstaller.DeferredAction(this,requestId,e,12));
    }
  }

  private void bind(GifInfo metadata,String warning,int request){
    // Stops any earlier animation, frame task and Glide request before new content is bound, so
    // output from a previous load cannot reach the views.
    clearPreview();
    findViewById(R.id.work_detail_scroll).setVisibility(View.VISIBLE);
    String kind=work.mediaType()==3?"GIF":work.mediaType()==2?"拼图":"照片";
    ((TextView)findViewById(R.id.work_detail_title)).setText(kind+"作品详情");
    ((TextView)findViewById(R.id.work_detail_name)).setText(work.name);
    // 集中展示作品的保存时间、类型、尺寸、格式和文件大小。
    String dimensions=work.width>0&&work.height>0?work.width+" × "+work.height+" · ":"";
    ((TextView)findViewById(R.id.work_detail_metadata)).setText(
        "保存于 "+DateFormat.format("yyyy-MM-dd HH:mm",work.dateAdded)+"\n"+
        kind+" · "+dimensions+work.mimeType+" · "+Formatter.formatFileSize(this,work.size));
    TextView gif=findViewById(R.id.work_detail_gif_metadata);
    gif.setVisibility(metadata==null?View.GONE:View.VISIBLE);
    // 帧数·每轮时长 / 帧时长 / 循环次数。
    if(metadata!=null){
      java.util.ArrayList<Integer> delays=metadata.frameDelays;
      // The set shows whether all frame delays are equal; an empty delay list gives size 0, which
      // takes the "varying delays" branch and avoids get(0) on an empty list.
      java.util.HashSet<Integer> unique=new java.util.HashSet<>(delays);
      StringBuilder info=new StringBuilder();
      // Locale.ROOT keeps a dot as the decimal separator; a total of 1250 ms prints as "1.25".
      info.append(delays.size()).append(" 帧 · 每轮 ")
          .append(String.format(java.util.Locale.ROOT,"%.2f",metadata.getTotalDuration()/1000f))
          .append(" 秒\n");
      // 各帧时长相同时显示单帧时长，否则提示不同。
      info.append(unique.size()==1
          ?("每帧 "+delays.get(0)+" ms")
          :"各帧时长不同");
      info.append(" · ");
      // A loopCount of 0 is shown as infinite looping; any other value is shown as a play count.
      info.append(metadata.loopCount==0?"无限循环":"播放 "+metadata.loopCount+" 次");
      gif.setText(info.toString());
    }
    ((TextView)findViewById(R.id.work_detail_hint)).setText(
        work.mediaType()==3?"帧预览来自实际 GIF 文件"
            :work.mediaType()==2?"点击查看完整拼图 · 可放大、上下滑动"
            :"点击图片查看大图 · 可放大查看");
    // The frame strip starts hidden and empty; showFrames fills it and makes it visible.
    findViewById(R.id.work_detail_frames_scroll).setVisibility(View.GONE);
    ((LinearLayout)findViewById(R.id.work_detail_frames)).removeAllViews();
    play.setVisibility(work.mediaType()==3?View.VISIBLE:View.GONE);
    // Play stays disabled here; setActions enables it only once an animation exists.
    play.setEnabled(false);
    setActions();
    // An empty warning hides the status line; a non-empty one also shows the retry button.
    status(warning,!warning.isEmpty());
    if(work.mediaType()==3){
      // A GIF with no parsed metadata shows an alert icon, and no image request is made.
      if(metadata==null){image.setImageResource(android.R.drawable.ic_dialog_alert);return;}
      // Disk and memory caches are skipped so that each bind decodes the file as it is now rather
      // than a cached copy; the request number is passed to the listener along with the load.
      Glide.with(this).load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
          .listener(new WorkDetailHolder(this,request,0)).into(new DrawableImageTarget(image,metadata.loopCount));
    } else {
      // The still image is decoded at a target size of 1440×1440 instead of full resolution.
      Glide.with(this).asBitmap().load(uri).override(1440,1440).diskCacheStrategy(DiskCacheStrategy.NONE)
          .skipMemoryCache(true).listener(new WorkDetailHolder(this,request,1)).into(image);
    }
  }

  private void handleLoaded(int request,WorkItem item,GifInfo metadata,String warning){
    // Drops results from stale or stopped loads, leaving loading set by the newer request
    // untouched.
    if(!active||request!=generation)return;
    loading=false;
    work=item;
    bind(metadata,warning,request);
  }

  public void handleLoadFailure(int request,Exception exception){
    if(!active||request!=generation)return;
    loading=false;
    // Clearing work makes setActions disable every action; the status line then shows the error
    // text with retry.
    work=null;
    clearPreview();
    findViewById(R.id.work_detail_scroll).setVisibility(View.GONE);
    setActions();
    status(BatchTask.compressionErrorMessage(exception),true);
  }

  private void clearPreview(){
    handler.removeCallbacks(playbackState);
    // cancel(true) interrupts frame extraction if it is still running on its thread.
    if(framesTask!=null){framesTask.cancel(true);framesTask=null;}
    if(animation!=null)animation.stop();
    animation=null;
    // image is null when onCreate finished early for a missing uri, but onStop still calls this
    // method.
    if(image!=null)Glide.with(this).clear(image);
    ((LinearLayout)findViewById(R.id.work_detail_frames)).removeAllViews();
  }

  /**
   * Adds one 80×60 dp thumbnail per bitmap with a 1-based label underneath, so three frames are
   * labelled 1, 2 and 3; earlier thumbnails are removed first.
   */
  public void showFrames(ArrayList<Bitmap> frames){
    LinearLayout panel=findViewById(R.id.work_detail_frames);
    panel.removeAllViews();
    for(int index=0;index<frames.size();index++){
      LinearLayout frame=new LinearLayout(this);
      frame.setOrientation(LinearLayout.VERTICAL);
      frame.setPadding(dp(4),dp(4),dp(4),dp(4));
      ImageView preview=new ImageView(this);
      preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
      preview.setImageBitmap(frames.get(index));
      preview.setContentDescription("GIF 第 "+(index+1)+" 帧预览");
      frame.addView(preview,new LinearLayout.LayoutParams(dp(80),dp(60)));
      TextView number=new TextView(this);
      number.setText(String.valueOf(index+1));
      number.setTextColor(0xffadb7bd);
      number.setGravity(android.view.Gravity.CENTER);
      frame.addView(number);
      panel.addView(frame);
    }
    findViewById(R.id.work_detail_frames_scroll).setVisibility(View.VISIBLE);
  }

  private void togglePlayback(){
    if(animation==null||!active||busy)return;
    // userPaused records that the user chose the state, so it survives recreation through saved
    // state.
    if(animation.running){userPaused=true;animation.stop();}
    else{userPaused=false;animation.start();}
    // Pending runs are removed before the immediate run so that playbackState is never queued
    // twice.
    handler.removeCallbacks(playbackState);
    playbackState.run();
  }

  private void edit(){
    if(work==null||busy||loading)return;
    // 原草稿仍可恢复时得到编辑 Intent，否则为 null。
    Intent restored=null;
    // A failure to build the draft intent is treated the same as having no draft.
    try{restored=DraftFiles.openIntent(this,work.folder,work.tag);}catch(Exception ignored){}
    // A GIF can only be reopened from its draft; the finished file is never sent to the image
    // editor.
    if(work.mediaType()==3){
      if(restored!=null)startActivity(restored);
      else status("原 GIF 草稿已清理或不可用，无法从成品恢复源帧与编辑参数",false);
      return;
    }
    if(restored==null){editOutput();return;}
    // 非 GIF 作品可选择编辑成品或恢复原草稿。
    Intent draftIntent=restored;
    // The button labels and runnables match by index; the null entry makes cancel do nothing.
    WatermarkImageUtils.showEditorDialog(this,"如何编辑这份作品？",
        "编辑成品将整张图片作为新任务另存；恢复草稿将打开原任务，已保存作品保持不变。",
        null,new String[]{"编辑这张成品","恢复原草稿／任务","取消"},
        new Runnable[]{()->editOutput(),()->startActivity(draftIntent),null});
  }

  public void editOutput(){
    // 后台确认作品可读后再打开编辑器。
    if(busy) return;
    // busy is set before queuing so that the buttons are disabled while the readability check
    // runs.
    busy=true;setActions();
    worker.execute(new WorkDetailActionRunner(this,1));
  }

  public void openEditor(){
    // busy is cleared even when inactive, so the actions are usable again after the user returns.
    busy=false;setActions();
    if(!active) return;
    Intent intent=new Intent(this,ImageEditorActivity.class).putExtra("uri",uri.toString());
    startActivity(intent);
  }
  public void showEditOutputError(){
    busy=false;setActions();status("作品已删除或无法读取，请刷新重试",true);
  }

  private void share(){
    if(work==null||busy||loading)return;
    busy=true;
    setActions();
    // Keeps the item as it was at click time, even if a reload replaces work before the worker
    // runs.
    WorkItem current=work;
    worker.execute(new ActivityActionRunnable(7,this,current));
  }

  /**
   * Posts one of two main-thread results, depending on whether the work can still be read.
   */
  public void prepareOutput(){
    try{
      DraftFiles.ensureReadable(this,uri);
      post(new WorkDetailActionRunner(this,4));
    }catch(Exception e){
      post(new WorkDetailActionRunner(this,5));
    }
  }

  public void prepareShareIntent(WorkItem current){
    try{
      // 确认作品仍可读后再授予读取权限并分享；失败时不打开分享面板。
      DraftFiles.ensureReadable(this,current.uri);
      Intent send=new Intent(Intent.ACTION_SEND).setType(current.mimeType)
          .putExtra(Intent.EXTRA_STREAM,current.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Read grants apply to the intent's data and ClipData URIs, so the ClipData carries the
      // grant through the chooser to the receiving app.
      send.setClipData(android.content.ClipData.newRawUri(current.name,current.uri));
      post(new WorkDetailRunnable(this,send,1));
    }catch(Exception e){
      post(new WorkDetailActionRunner(this,6));
    }
  }
  public void showShareChooser(Intent send){
    busy=false;
    setActions();
    if(!active)return;
    // Only a missing share target or a security refusal is caught; the message explains the
    // failure without offering retry.
    try{startActivity(Intent.createChooser(send,"分享作品"));}
    catch(android.content.ActivityNotFoundException | SecurityException e){
      status("没有可用分享应用或分享权限不足",false);
    }
  }
  public void showShareUnavailable(){
    busy=false;
    setActions();
    status("作品已删除或无法访问，请刷新重试",true);
  }

  private void confirmDelete(){
    if(work==null||busy||loading)return;
    // 确认框中附带作品缩略图。
    ImageView ref=new ImageView(this);
    ref.setScaleType(ImageView.ScaleType.FIT_CENTER);
    ref.setAdjustViewBounds(true);
    ref.setMaxHeight(dp(160));
    ref.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,dp(140)));
    // The confirmation thumbnail is decoded at 480×320 and, like the preview, bypasses both
    // caches.
    Glide.with(this).asBitmap().load(uri).override(480,320).diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true).into(ref);
    // Only the first button deletes; cancel leaves the work as it is.
    WatermarkImageUtils.showEditorDialog(this,"删除这份作品？",
        work.name+"\n只删除当前已保存作品，原照片、其他作品和草稿保留。",ref,
        new String[]{"删除作品","取消"},new Runnable[]{this::deleteAfterConfirm,null});
  }

  public void deleteAfterConfirm(){delete(false);}

  private void delete(boolean consentedRequest){
    // consentedRequest 为真表示系统确认后已删除作品，只需记录删除。
    if(busy||awaitingConsent)return;
    // busy blocks other actions and repeated deletes until the worker posts its outcome.
    busy=true;
    setActions();
    status("正在确认删除结果…",false);
    worker.execute(new com.google.android.material.internal.BackgroundJob(consentedRequest,this,6));
  }

  // 系统删除确认的结果：获准则继续删除，取消则作品保留。
  public void handleConsentResult(ActivityResult result){
    // Both flags are cleared first because delete returns immediately if either one is still set.
    awaitingConsent=false;
    busy=false;
    if(result.getResultCode()==RESULT_OK){
      // Android 11 起系统确认即已删除；更早版本获准后再次删除。
      if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R){
        delete(true);
      } else {
        delete(false);
      }
    } else {
      setActions();
      // load was skipped while awaitingConsent was true, so the view is reloaded here after a
      // refusal.
      load();
      status("已取消删除，作品保留",false);
    }
  }

  /**
   * Runs on the worker. With consent it only records the deletion; otherwise it deletes through
   * the ContentResolver and then records it. A SecurityException, including
   * RecoverableSecurityException, leads to the consent path; any other error is reported as an
   * error.
   */
  public void deleteFile(boolean consentedRequest){
    try{
      if(consentedRequest)BitmapUtils.confirmDeletion(this,uri);
      else{
        Uri target=uri;
        getContentResolver().delete(target,null,null);
        BitmapUtils.confirmDeletion(this,target);
      }
      post(new WorkDetailActionRunner(this,3));
    }catch(SecurityException e){
      post(new ActivityActionRunnable(4,this,e));
    }catch(Exception e){
      post(new ActivityActionRunnable(5,this,e));
    }
  }

  /**
   * On Android 11 and later a delete request is built for the uri; on Android 10 the recoverable
   * exception supplies its own action; on older versions the exception is rethrown and handled by
   * the catch below.
   */
  public void handleDeleteSecurity(SecurityException exception){
    // 没有直接删除的权限时，按系统版本请求用户确认删除。
    busy=false;
    try{
      android.app.PendingIntent pending;
      if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R){
        pending=MediaStore.createDeleteRequest(getContentResolver(),
            java.util.Collections.singletonList(uri));
      } else if(android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.Q
          &&exception instanceof android.app.RecoverableSecurityException){
        pending=((android.app.RecoverableSecurityException)exception).getUserAction().getActionIntent();
      } else {
        throw exception;
      }
      // Set before launching so load and delete stay blocked while the system dialog is open.
      awaitingConsent=true;
      setActions();
      consent.launch(new IntentSenderRequest.Builder(pending.getIntentSender()).build());
    }catch(Exception consentError){
      awaitingConsent=false;
      setActions();
      status("系统未允许删除，可到相册管理；草稿和原照片保留",false);
    }
  }

  public void showDeleteError(Exception exception){
    busy=false;
    setActions();
    status(BatchTask.compressionErrorMessage(exception),true);
  }

  public void reloadClick(View ignored){
    load();
  }
  public void goBack(View ignored){
    finish();
  }
  public void editClick(View ignored){
    edit();
  }
  public void shareClick(View ignored){
    share();
  }
  public void confirmDeleteClick(View ignored){
    confirmDelete();
  }
  public void viewerClick(View ignored){
    // For a GIF, tapping the image toggles playback instead of opening the viewer.
    if(work==null||busy)return;
    if(work.mediaType()==3){
      togglePlayback();
      return;
    }
    // 全屏大图：顶部返回与放大按钮，下方为读取提示和分块显示的大图列表。
    ImagePreviewDialog dialog=new ImagePreviewDialog(this,uri);
    // Kept in viewer so that onStop can dismiss it.
    viewer=dialog;
    LinearLayout layout=new LinearLayout(dialog.getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xff101416);
    LinearLayout toolbar=new LinearLayout(dialog.getContext());
    AppCompatButton back=new AppCompatButton(dialog.getContext());
    back.setText("返回详情");
    back.setTextColor(0xfff7f7f4);
    back.setBackgroundTintList(ColorStateList.valueOf(0xff30383d));
    back.setOnClickListener(new ZoomClickListener(dialog,0));
    AppCompatButton zoom=new AppCompatButton(dialog.getContext());
    zoom.setText("放大 2×");
    zoom.setTextColor(0xfff7f7f4);
    zoom.setBackgroundTintList(ColorStateList.valueOf(0xff30383d));
    dialog.confirmButton=zoom;
    zoom.setId(R.id.work_image_zoom);
    // The zoom button starts disabled.
    dialog.confirmButton.setEnabled(false);
    dialog.confirmButton.setOnClickListener(new ZoomClickListener(dialog,1));
    toolbar.addView(back,new LinearLayout.LayoutParams(0,dialog.dp(52),1f));
    toolbar.addView(dialog.confirmButton,new LinearLayout.LayoutParams(0,dialog.dp(52),1f));
    layout.addView(toolbar);
    dialog.titleView=new TextView(dialog.getContext());
    dialog.titleView.setId(R.id.work_image_message);
    dialog.titleView.setTextColor(0xffadb7bd);
    dialog.titleView.setTextSize(14f);
    dialog.titleView.setPadding(dialog.dp(16),dialog.dp(8),dialog.dp(16),dialog.dp(8));
    dialog.titleView.setText("正在读取大图…");
    layout.addView(dialog.titleView);
    HorizontalScrollView scroller=new HorizontalScrollView(dialog.getContext());
    dialog.listView=new ListView(dialog.getContext());
    dialog.listView.setId(R.id.work_image_tiles);
    dialog.listView.setDivider(null);
    dialog.listView.setDividerHeight(0);
    dialog.listView.setBackgroundColor(0xff101416);
    dialog.listView.setCacheColorHint(0);
    dialog.listView.setContentDescription("作品大图，上下滑动查看；放大后可左右滑动");
    // The list is exactly one screen width wide inside the horizontal scroller.
    dialog.displayRange=dialog.getContext().getResources().getDisplayMetrics().widthPixels;
    scroller.addView(dialog.listView,new FrameLayout.LayoutParams(dialog.displayRange,FrameLayout.LayoutParams.MATCH_PARENT));
    layout.addView(scroller,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
    dialog.setContentView(layout);
    Window window=dialog.getWindow();
    if(window!=null){
      WindowCompat.setDecorFitsSystemWindows(window,false);
      ViewCompat.setOnApplyWindowInsetsListener(layout,new WindowInsetsDispatcher(13));
      WindowCompat.getInsetsController(window,layout).setAppearanceLightStatusBars(false);
      WindowCompat.getInsetsController(window,layout).setAppearanceLightNavigationBars(false);
    }
    dialog.show();
    // -1 is MATCH_PARENT, so after show() the dialog window fills the screen in both directions.
    if(window!=null)window.setLayout(-1,-1);
    scroller.post(new ActivityActionRunnable(8,dialog,scroller));
    // The image is read on the dialog's own executor, separate from this activity's worker.
    dialog.executor.execute(new RegionLoadTask(dialog,1));
  }

  public void togglePlaybackClick(View ignored){
    togglePlayback();
  }

  /**
   * Replaces the view's padding with the combined system bar and display cutout insets, so any
   * padding set in XML is lost; the insets are returned unconsumed.
   */
  public static WindowInsetsCompat applyInsetsPadding(View view,WindowInsetsCompat insets){
    Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars()
        |WindowInsetsCompat.Type.displayCutout());
    view.setPadding(bars.left,bars.top,bars.right,bars.bottom);
    return insets;
  }

  private int dp(int value){
    // Converts dp to pixels with rounding: 80 dp at density 2.75 gives 220 px.
    return Math.round(value*getResources().getDisplayMetrics().density);
  }

  private void setActions(){
    // Actions are enabled only when a work is loaded and no load, action or consent dialog is
    // pending; play also needs an animation.
    boolean enabled=work!=null&&!loading&&!busy&&!awaitingConsent;
    for(int id:new int[]{R.id.work_detail_edit,R.id.work_detail_share,R.id.work_detail_delete})
      findViewById(id).setEnabled(enabled);
    if(play!=null)play.setEnabled(enabled&&animation!=null);
  }

  private void status(String message,boolean retry){
    TextView label=findViewById(R.id.work_detail_status);
    label.setText(message);
    // An empty message hides the label; the retry button's visibility is set separately from
    // retry.
    label.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE);
    findViewById(R.id.work_detail_retry).setVisibility(retry?View.VISIBLE:View.GONE);
  }
}
