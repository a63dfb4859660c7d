/*
 * Configures batch compression for a list of image URIs and shows the progress and results of a
 * stored batch task. Every settings change rebuilds the whole form through buildForm. A debounced
 * preview runnable then sends an encode of the selected photo to the ViewModel's executor. Results
 * return through LiveData and are shown only while they still match the current photo and
 * settings. Background work shares the ViewModel's busy and stopRequested flags, and task JSON is
 * drawn by renderTask. Instance state, plus a preferences copy of the settings, lets the screen
 * survive recreation.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import welvevan.AdStrategyParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity has two modes, chosen by showingTask: the settings form, or the task view.
 * buildForm and renderTask each hide the other's container, so only one is visible at a time.
 */
public final class ImageCompressionActivity extends AdPageActivity {
    /**
     * Photo URIs as strings, in batch order. The list comes from the launching intent, or from
     * saved state after recreation; selected indexes into it.
     */
    private ArrayList<String> uris=new ArrayList<>();
    /**
     * Id of the task shown in task mode. It is empty while the form is shown, and returnToForm
     * resets it.
     */
    private String taskId="";
    private CompressionSettings config;
    /**
     * While binding is true, changed() returns early, so building widgets never persists settings.
     * historyRequested keeps a LiveData value that is delivered again after recreation from
     * reopening the history dialog.
     */
    private boolean binding,sizeValid=true,showingTask,historyRequested;
    // storageAction: 0 start a new batch, 1 continue the task, 2 retry failed items
    private int replaceIndex=-1,storageAction,selected;
    /**
     * targetText holds the raw size field text, so partial or invalid input survives rebuilds.
     * rowsTaskId names the task whose rows sit in resultRows.
     */
    private String targetText,rowsTaskId="";
    private LinearLayout form,results;
    /**
     * Result rows cached by item id, so re-rendering the same task reuses views and skips
     * reloading thumbnails that have not changed.
     */
    private final HashMap<String,LinearLayout>resultRows=new HashMap<>();
    private ImageCompressionModel model;
    /**
     * Main-thread handler. It posts the debounced preview, and onDestroy clears it.
     */
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Skipped in task mode, when selected is out of range, and while the model is busy. The new
     * generation number, a copy of the settings and a copy of the URI list go to the task, so
     * later edits cannot change what it encodes.
     */
    private final Runnable preview=()->{
        if(!showingTask&&selected<uris.size()){String uri=uris.get(selected);
            if(!model.busy&&uri!=null){int generation=model.generation.incrementAndGet();model.executor.execute(new PreviewEncodeTask(model,generation,uri,config.copy(),new ArrayList<>(uris)));}}
    };
    private TextView estimate,previewNotice;
    private ImageView originalImage,image;
    /**
     * Document picker for swapping the image of a failed item; onReplacementPicked handles its
     * result.
     */
    private final ActivityResultLauncher<String[]>replacementPicker=registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),this::onReplacementPicked);
    /**
     * Permission request whose result resumes the action saved in storageAction.
     */
    private final ActivityResultLauncher<String>storage=registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),this::onStoragePermissionResult);

    /**
     * The page key is derived from this class's fully qualified name.
     */
    @Override public String adPageKey(){return AdStrategyParser.toPageKey(ImageCompressionActivity.class.getName());}
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_compression);
        form=(LinearLayout)findViewById(R.id.batch_config);
        results=(LinearLayout) findViewById(R.id.batch_result);
        // Edge-to-edge drawing removes the system's own fitting, so the insets listener below pads
        // the root itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
        View root= findViewById(R.id.batch_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets)-> {
            // The keyboard (ime) is part of the padding, so the bottom buttons stay above it.
            Insets bars= insets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()|WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left,bars.top,bars.right,bars.bottom);return insets;
        });
        // Passing false here asks for light bar icons over a dark background.
        WindowCompat.getInsetsController(getWindow(),root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(),root).setAppearanceLightNavigationBars(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ArrayList<String> incoming=getIntent().getStringArrayListExtra("uris");
        if(incoming!=null)uris.addAll(incoming);
        // Saved state overrides the intent, including the URI list, which may differ from the
        // intent's after replacements or edits.
        if(savedInstanceState!=null){targetText=savedInstanceState.getString("target_text");sizeValid=savedInstanceState.getBoolean("size_valid",true);replaceIndex=savedInstanceState.getInt("replace_index",-1);storageAction=savedInstanceState.getInt("storage_action");selected=savedInstanceState.getInt("selected");
            taskId= savedInstanceState.getString("task","");showingTask= savedInstanceState.getBoolean("showing");
            uris=savedInstanceState.getStringArrayList("uris");if(uris==null)uris=new ArrayList<>();}
        // Clamps selected into range. With 3 URIs and a saved 5, it becomes min(5,2)=2. With no
        // URIs it becomes max(0,-1)=0.
        selected=Math.max(0,Math.min(selected,Math.max(0,uris.size()-1)));
        // On first creation the settings come from preferences; on recreation they come from the
        // bundle. A missing bundle entry gives an empty string, and so default settings. Malformed
        // JSON also falls back to defaults.
        try{String saved= savedInstanceState ==null?prefs().getString("config",""): savedInstanceState.getString("config","");
            config=saved.isEmpty()? new CompressionSettings(): CompressionSettings.fromJson(new JSONObject(saved));
        }catch(Exception broken){config=new CompressionSettings();}
        // The ViewModel outlives configuration changes, so the executor, flags and the last
        // results carry across rotation.
        model=new ViewModelProvider(this).get(ImageCompressionModel.class);
        // buildForm forces showingTask to false, so the restored value is kept aside and put back.
        boolean showing=showingTask;buildForm();showingTask=showing;
        findViewById(R.id.batch_back).setOnClickListener(v->back());
        findViewById(R.id.batch_history).setOnClickListener(v->history());
        findViewById(R.id.batch_start).setOnClickListener(v->start());
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){back();}});
        model.previewResult.observe(this,result->bindPreview(result));
        model.taskResult.observe(this,result->{
            // A task result with JSON is drawn only in task mode. A result without JSON but with a
            // path is treated as a message: task mode ends and the start button is re-enabled if
            // photos exist.
            if(result.json!=null&&showingTask){taskId=result.title;renderTask(result);}
            else if(result.json==null&&!result.path.isEmpty()){showingTask=false;findViewById(R.id.batch_start).setEnabled(!uris.isEmpty());toast(result.path);}
            // A non-empty path is always copied into the hint line, in either case above.
            if(!result.path.isEmpty())((TextView)findViewById(R.id.batch_hint)).setText(result.path);
        });
        model.messageResult.observe(this,tasks->onHistoryLoaded(tasks));
        // A task id in the intent opens task mode, but only on first creation; after that, the
        // saved state decides.
        if(savedInstanceState==null&&getIntent().hasExtra("task")){taskId=getIntent().getStringExtra("task");showingTask=true;}
        // The task is loaded only if the ViewModel holds no result yet, so a rotation reuses the
        // cached result. If the model is busy, no load is submitted.
        if(showingTask&&!taskId.isEmpty()&& model.taskResult.getValue()==null){if(!model.busy){model.busy=true;model.executor.execute(new AlbumCollageResultAction(21, model, taskId));}}
        else if(savedInstanceState==null&&getIntent().getBooleanExtra("history",false))history();
        else schedulePreview();}
    /**
     * Rebuilds every form widget from the fields and config. Most option clicks call it again, so
     * any value that must persist has to live in a field or in config, not in a view.
     */
    private void buildForm(){binding=true;showingTask=false;form.setVisibility(View.VISIBLE);results.setVisibility(View.GONE);form.removeAllViews();
        ((TextView)findViewById(R.id.batch_title)).setText("压缩与尺寸");
        section("已选择 "+ uris.size()+" 张照片");HorizontalScrollView strip=new HorizontalScrollView(this);LinearLayout preview=row();strip.addView(preview);
        for(int i=0;i< uris.size();i++){
            // The selected thumbnail gets the highlight colour. Tapping another thumbnail rebuilds
            // the form with that photo selected.
            ImageView thumb=new ImageView(this);thumb.setPadding(dp(3),dp(3),dp(3),dp(3));thumb.setBackgroundColor(i==selected?0xFFFFC541:0xFF242B2F);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);thumb.setContentDescription("预览第 "+(i+1)+" 张照片");preview.addView(thumb,new LinearLayout.LayoutParams(dp(76),dp(76)));
            Glide.with(this).load(Uri.parse(uris.get(i))).override(dp(76),dp(76)).dontAnimate().into(thumb);
            // current is an effectively final copy of i, so each listener keeps its own index.
            int current=i;thumb.setOnClickListener(v->{selected=current;buildForm();schedulePreview();});}
        // This button only calls back(), returning to the previous screen where the photo list is
        // edited.
        preview.addView(button("添加/调整照片",()-> back()));
        form.addView(strip);estimate=text("正在测量当前照片…",16);form.addView(estimate);
        section("输出设置");
        // Quality has no effect on PNG, so the slider is disabled and dimmed when PNG is chosen.
        SeekBar quality=slider("JPG 质量",1,100,config.quality,value->config.quality=value);quality.setEnabled(!config.png);quality.setAlpha(config.png?0.35f:1f);form.addView(text(config.png?"PNG 无有损质量参数，保留透明像素；文件可能变大。":"JPG 质量越高，体积通常越大；透明区域铺白底。",12));
        form.addView(check("调整尺寸 · 保持原比例",config.resize,()->{config.resize=!config.resize;changed();buildForm();schedulePreview();}));
        // Three resize modes; config.mode indexes modes, so it must stay in 0–2.
        LinearLayout modeRow=row();String[] modes={"长边","宽度","高度"};for(int i=0;i<3;i++){int index=i;equal(modeRow,button((config.mode==i?"✓ ":"")+modes[i],()->{config.mode=index;changed();buildForm();schedulePreview();}));}form.addView(modeRow);
        form.addView(text(modes[config.mode]+"尺寸（px）",14));
        // Digits only, at most 5 characters, so targets up to 99999.
        AppCompatEditText target=new AppCompatEditText(new ContextThemeWrapper(this,R.style.EditorInputTheme));target.setTextColor(0xFFFFFFFF);target.setTextSize(16);target.setMinHeight(dp(48));target.setSingleLine();target.setInputType(InputType.TYPE_CLASS_NUMBER);target.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        // Shows the user's raw text when present, otherwise the stored target. The field is
        // enabled only when resizing is on.
        target.setBackgroundTintList(ColorStateList.valueOf(0xFFFFC541));target.setContentDescription("目标尺寸");target.setText(targetText==null?String.valueOf(config.target):targetText);target.setEnabled(config.resize);form.addView(target);
        // The watcher is attached after setText, so filling the field at build time does not
        // trigger it.
        target.addTextChangedListener(new FieldTextWatcher(this,target,1));form.addView(text("对每张照片分别保持比例，只缩小、不放大；另一边自动计算。",12));
        // Option 0 is JPG and option 1 is PNG; the active one gets a check mark and a darker tint.
        LinearLayout extension=row();for(int i=0;i<2;i++){int option=i;Button format=button((config.png==(option==1)?"✓ ":"")+(option==1?"PNG":"JPG"),()->{config.png= option ==1;changed();buildForm();schedulePreview();});if(config.png==(option==1))format.setBackgroundTintList(ColorStateList.valueOf(0xFF655127));equal(extension,format);}form.addView(extension);
        section("效果预览 · 第 "+(selected+1)+" 张");LinearLayout compare=row();equal(compare,text("原图",14));equal(compare,text("实际编码后的预览",14));form.addView(compare);
        // Original and encoded preview share the row equally, each 220dp tall.
        LinearLayout images=row();originalImage=new ImageView(this);image=new ImageView(this);for(ImageView it:new ImageView[]{originalImage,image}){it.setScaleType(ImageView.ScaleType.FIT_CENTER);it.setBackgroundColor(0xFF242B2F);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(220),1);p.setMargins(dp(2),0,dp(2),0);images.addView(it,p);}
        originalImage.setContentDescription("压缩前原图");image.setContentDescription("压缩后实际编码预览");form.addView(images);previewNotice=text("正在编码当前照片以测量体积…",12);previewNotice.setTextColor(0xFFADB7BD);form.addView(previewNotice);
        // The click action is empty; holding is handled by onCompareTouch.
        Button hold=button("按住对比原图",()->{});hold.setOnTouchListener(this::onCompareTouch);form.addView(hold);
        binding=false;Button start=findViewById(R.id.batch_start);start.setText("开始压缩 "+ uris.size()+" 张");
        // Start is enabled only with at least one photo, a valid size whenever resizing is on, and
        // no background work running.
        start.setEnabled(!uris.isEmpty()&&!(config.resize&&!sizeValid)&& !model.busy);((TextView)findViewById(R.id.batch_hint)).setText("估计以实际导出为准，原照片保留。每批最多 200 张。");
        // The rebuild creates new ImageViews, so any cached preview is bound again; bindPreview
        // still drops it if it is stale.
        BitmapPair current= model.previewResult.getValue();if(current!=null)bindPreview(current);}
    /**
     * Debounce: each call cancels the pending preview and posts a new one 500ms later, so fast
     * edits produce a single encode. An invalid size cancels without posting.
     */
    private void schedulePreview(){main.removeCallbacks(preview);if(config.resize&&!sizeValid)return;main.postDelayed(preview,500);}
    /**
     * Does nothing while buildForm is constructing widgets. Otherwise it saves the settings JSON
     * to preferences; a failed save only shows a toast and the rest still runs.
     */
    private void changed(){if(binding)return;try{prefs().edit().putString("config", config.toJson().toString()).apply();}
    catch(JSONException e){toast("压缩配置保存失败");}model.generation.incrementAndGet();if(estimate!=null)estimate.setText("参数已变化，正在重新测量…");if(image!=null)image.setImageDrawable(null);schedulePreview();}
    private void bindPreview(BitmapPair result){
        // Images are bound even when the result carries an error; only the size text is replaced
        // by the error.
        if(!matches(result))return;image.setImageBitmap(result.preview);originalImage.setImageBitmap(result.original);if(!result.error.isEmpty()){estimate.setText("当前照片估算失败");previewNotice.setText(result.error);return;}
        // inSize and outSize are indexed as [0] width and [1] height, before and after scaling.
        String estimateText="本张："+bytes(result.originalBytes)+" → 预计 "+bytes(result.estimatedBytes)+"\n"+result.inSize[0]+"×"+result.inSize[1]+" → "+result.outSize[0]+"×"+result.outSize[1];
        // The batch size is scaled by this photo's ratio. Example: a 4 MB photo estimated at 1 MB,
        // in a 40 MB batch, gives 40×1/4 = 10 MB. Math runs in double and is capped at
        // Long.MAX_VALUE. A negative total means unknown sizes, and a zero originalBytes would
        // divide by zero; either case shows only the single-photo estimate.
        estimateText=result.totalOriginalBytes>=0&&result.originalBytes>0?estimateText+"\n整批粗估："+bytes(result.totalOriginalBytes)+" → 约 "+bytes((long)Math.min(Long.MAX_VALUE,(double)result.totalOriginalBytes*result.estimatedBytes/result.originalBytes))+"（按本张比例推算）":estimateText+"\n部分原图体积未知，仅提供本张估算。";
        // The extra warning appears when the estimate is not smaller than the original.
        estimate.setText(estimateText);previewNotice.setText("当前照片已实际编码测量；整批粗估不保证节省体积。"+(result.estimatedBytes>=result.originalBytes?"本张预计文件会变大或不减小。":"")+(config.png?" PNG 保留透明像素。":" JPG 透明区域铺白底。"));}
    /**
     * A result counts only in form mode, with a usable size, for the selected URI, and with
     * settings JSON identical to the current config. Results from older settings or another photo
     * are ignored. A serialization failure counts as no match.
     */
    private boolean matches(BitmapPair result){try{return!showingTask&&(!config.resize||sizeValid)&&selected<uris.size()&&uris.get(selected).equals(result.uri)&&config.toJson().toString().equals(result.settingsJson);}catch(JSONException e){return false;}}
    private String bytes(long count){return Formatter.formatShortFileSize(this,count);}
    /**
     * Settings persist in a private preferences file under the key "config".
     */
    private SharedPreferences prefs(){return getSharedPreferences("image_compression",MODE_PRIVATE);}    private LinearLayout row(){LinearLayout view=new LinearLayout(this);view.setGravity(Gravity.CENTER_VERTICAL);return view;}
    private Button button(String label,Runnable action){Button view=new AppCompatButton(this);view.setText(label);view.setAllCaps(false);view.setTextColor(0xFFFFFFFF);view.setTextSize(14);view.setMinHeight(dp(48));view.setBackgroundResource(R.drawable.tools_card);view.setBackgroundTintList(ColorStateList.valueOf(0xFF30383D));view.setOnClickListener(v->action.run());return view;}
    private CheckBox check(String label,boolean checked,Runnable action){CheckBox view=new CheckBox(this);view.setText(label);view.setTextColor(0xFFFFFFFF);view.setMinHeight(dp(48));view.setButtonTintList(ColorStateList.valueOf(0xFFFFC541));view.setChecked(checked);view.setOnClickListener(v->action.run());return view;}
    private TextView text(String label,int size){TextView view=new TextView(this);view.setText(label);view.setTextColor(0xFFFFFFFF);view.setTextSize(size);view.setPadding(0,dp(8),0,dp(8));return view;}
    private void section(String title){form.addView(text(title,18));}
    /**
     * SeekBar counts from 0, so the range is shifted by min. For 1–100, max is 99, and quality 80
     * is progress 79.
     */
    private SeekBar slider(String label,int min,int max,int values,IntConsumer changed){TextView value=text(label+" "+values+"%",14);form.addView(value);SeekBar bar=new SeekBar(this);bar.setMax(max-min);bar.setProgress(values-min);bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC541));bar.setThumbTintList(ColorStateList.valueOf(0xFFFFC541));bar.setContentDescription(label);form.addView(bar,new LinearLayout.LayoutParams(-1,dp(48)));
        bar.setOnSeekBarChangeListener(new PercentSeekBarListener(this,changed,min,value,label,1));return bar;}
    /**
     * Zero width with weight 1 splits the row evenly among children.
     */
    private void equal(LinearLayout parent,View child){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(50),1);p.setMargins(dp(2),dp(2),dp(2),dp(2));parent.addView(child,p);}
    /**
     * Converts dp to pixels, rounded. At density 2.75, 76dp is 209px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    private void toast(String text){Toast.makeText(this,text, Toast.LENGTH_LONG).show();}
    /**
     * While busy, the pause option sets stopRequested before finishing; the continue option has a
     * null action and just closes the dialog.
     */
    private void back(){if(model.busy){WatermarkImageUtils.showEditorDialog(this, "暂停批量处理？","完成当前照片后暂停，成功项保留。之后可从处理记录继续。",null,new String[]{"暂停并返回","继续处理"},new Runnable[]{()->{model.stopRequested=true;finish();}, null});return;}finish();}
    /**
     * In task mode, a running task is asked to stop instead of starting anything. The hint tells
     * the user the pause happens after the current photo.
     */
    private void start(){if(showingTask){if(model.busy){ model.stopRequested=true;((TextView)findViewById(R.id.batch_hint)).setText("正在完成当前照片，随后暂停…");return;}
        // Picks an action in the same order as the button label from renderTask: a non-empty note
        // retries saving the record; any item with status 0 resumes; any with status 3 retries
        // failures; otherwise the form returns.
        ParsedTemplate result= model.taskResult.getValue();if(result!=null&&result.json!=null){if(!result.path.isEmpty()){process(false);return;}JSONArray items=result.json.optJSONArray("items");boolean pending=false,failed=false;for(int i=0;i<items.length();i++){int status=items.optJSONObject(i).optInt("status");pending|=status==0;failed|=status==3;}if(pending){process(false);return;}if(failed){process(true);return;}}returnToForm();return;}
        // Order matters: size check, then config.validate, which may throw, then the storage
        // permission, which may defer to onStoragePermissionResult with action 0. Only after these
        // does changed() save the settings.
        try{if(config.resize&&!sizeValid){toast("请先填写有效尺寸");return;}config.validate();if(!ensureStorage(0))return;changed();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(form.getWindowToken(),0);
            // The settings and URI list are copied before submitting. stopRequested is cleared so
            // an earlier pause does not stop the new batch.
            findViewById(R.id.batch_start).setEnabled(false); showingTask =true; if(!model.busy){CompressionSettings copy=config.copy();ArrayList<String> list=new ArrayList<>(uris);model.busy=true;model.stopRequested=false;model.generation.incrementAndGet();model.executor.execute(new DispatchRunnable(9,model,copy,list));}
        }catch(Exception error){showingTask=false;toast(BatchTask.watermarkErrorMessage(error));}}
    /**
     * retry selects storage action 2 over 1, and the boolean passed on to BackgroundJob.
     */
    private void process(boolean retry){if(!ensureStorage(retry?2:1))return;if(!model.busy){model.busy=true;model.stopRequested=false;model.executor.execute(new com.google.android.material.internal.BackgroundJob(retry,model,4));}}
    /**
     * Ignored while busy. With no photos left there is no form to return to, so the activity
     * finishes.
     */
    private void returnToForm(){if(model.busy)return;if(uris.isEmpty()){finish();return;}taskId="";showingTask=false; buildForm();schedulePreview();}
    /**
     * historyRequested marks that the next history result should open a dialog.
     */
    private void history(){if(model.busy){toast("请先暂停当前任务");return;}historyRequested=true;model.executor.execute(new ImageCompressionTask2(model,3));}
    /**
     * Each entry is a String array with the task id at [0] and its label at [1]. An extra final
     * label with no matching action closes the dialog.
     */
    private void onHistoryLoaded(ArrayList<String[]>tasks){if(!historyRequested)return;historyRequested=false;if(tasks.isEmpty()){toast("暂无批量压缩处理记录");return;}String[]labels=new String[tasks.size()+1];Runnable[]actions=new Runnable[tasks.size()+1];for(int i=0;i<tasks.size();i++){String value=tasks.get(i)[0];labels[i]=tasks.get(i)[1];actions[i]=()->openTask(value);}labels[tasks.size()]="取消";
        WatermarkImageUtils.showEditorDialog(this,"批量压缩任务","可继续中断任务、重试失败项或查看成功图片。",null,labels,actions);}
    /**
     * Task mode is set even when busy; then no load is submitted, and the view waits for the next
     * task result.
     */
    private void openTask(String id){showingTask=true;if(model.busy)return;model.busy=true;model.executor.execute(new AlbumCollageResultAction(21,model,id));}
    private void renderTask(ParsedTemplate result){String id= result.title,note= result.path;JSONObject value= result.json;boolean active= result.enabled;
        // On a task switch, pending thumbnail loads of the old rows are cancelled and the cache is
        // emptied.
        if(!id.equals(rowsTaskId)){for(LinearLayout row:resultRows.values())Glide.with(this).clear((ImageView)row.getChildAt(0));resultRows.clear();rowsTaskId=id;}
        form.setVisibility(View.GONE);results.setVisibility(View.VISIBLE);results.removeAllViews();((TextView)findViewById(R.id.batch_title)).setText(active?"处理进度":"批量处理结果");
        // Status 2 counts as success, 3 as failed, 1 as in progress, and anything else as queued.
        // Done is success plus failed; with 7 of 9 done, 700/9 shows 77%. Totals include only
        // successful items that have an output.
        JSONArray items=value.optJSONArray("items");int success=0,failed=0,active2=0,queued=0;for(int i=0;i<items.length();i++){int status=items.optJSONObject(i).optInt("status");if(status==2)success++;else if(status==3)failed++;else if(status==1)active2++;else queued++;}int done=success+failed;results.addView(text("已处理 "+done+" / "+items.length()+" 张 · "+(done*100/items.length())+"%",22));ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(items.length());progress.setProgress(done);progress.setProgressTintList(ColorStateList.valueOf(0xFFFFC541));results.addView(progress,new LinearLayout.LayoutParams(-1,dp(12)));results.addView(text("成功 "+success+" · 失败 "+failed+" · 待处理 "+queued+(active2>0?" · 正在处理 "+active2:""),16));JSONObject config=value.optJSONObject("config");results.addView(text("输出："+(config.optBoolean("png")?"PNG（无有损质量参数）":"JPG · 质量 "+config.optInt("quality"))+" · 等比例，不放大原图",14));long original=0,compressed=0;for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i),output=item.optJSONObject("output");if(item.optInt("status")==2&&output!=null){original+=item.optLong("originalBytes");compressed+=output.optLong("bytes");}}results.addView(text("成功项实际体积："+bytes(original)+" → "+bytes(compressed)+(compressed>=original?"（未减小）":""),16));long finished=value.optLong("finished");if(finished>0)results.addView(text("任务完成于 "+ DateFormat.format("yyyy-MM-dd HH:mm",finished),12));
        // Cached rows are re-added after removeAllViews above, which detaches them from their old
        // parent first.
        for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);int status=item.optInt("status");String itemId=item.optString("id");LinearLayout row=resultRows.get(itemId);TextView caption;ImageView thumb;if(row==null){row=row();row.setPadding(0,dp(10),0,dp(10));thumb=new ImageView(this);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);row.addView(thumb,new LinearLayout.LayoutParams(dp(64),dp(64)));caption=text("",14);caption.setPadding(dp(12),0,0,0);row.addView(caption,new LinearLayout.LayoutParams(0,-2,1));resultRows.put(itemId,row);}else{thumb=(ImageView)row.getChildAt(0);caption=(TextView)row.getChildAt(1);}
            // The thumbnail shows the output when one exists, otherwise the source. The tag stores
            // the loaded URI, so an unchanged image is not reloaded.
            JSONObject output=item.optJSONObject("output");String output2=output==null?"":output.optString("uri");String displayUri=output2.isEmpty()?item.optString("uri"):output2;if(!displayUri.equals(thumb.getTag(R.id.batch_result))){thumb.setTag(R.id.batch_result,displayUri);Glide.with(this).load(Uri.parse(displayUri)).override(dp(64),dp(64)).dontAnimate().into(thumb);}
            // status indexes a four-entry label array, so it must be 0–3. Size details are added
            // only for successful items that have an output.
            String status2=(i+1)+" · "+item.optString("name")+"\n"+new String[]{"等待中","正在添加压缩…","处理成功","失败："+item.optString("error")}[status];if(output!=null&&status==2)status2+=" · 原图 "+bytes(item.optLong("originalBytes"))+" → "+output.optInt("width")+"×"+output.optInt("height")+" · "+Formatter.formatShortFileSize(this,output.optLong("bytes"));if(!item.optString("note").isEmpty())status2+="\n"+item.optString("note");caption.setText(status2);caption.setTextColor(status==3?0xFFFF7777:status==2?0xFF86BE50:0xFFADB7BD);
            // Successful rows open the output, failed rows offer a replacement, and other rows
            // lose their listener, since reused rows keep old ones.
            int index=i;if(status==2){row.setContentDescription("查看成功图片 "+(i+1));row.setOnClickListener(v->viewOutput(output2));}else if(status==3){row.setContentDescription("重新选择失败图片 "+(i+1));row.setOnClickListener(v->onReplaceClick(index,v));}else{row.setContentDescription(null);row.setOnClickListener(null);}
            results.addView(row);View divider=new View(this);divider.setBackgroundColor(0xFF39434A);results.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));}
        // Follow-up buttons appear only once the task is no longer active.
        if(!active){results.addView(button("查看成功图片",()->successful(items)));if(queued>0&&failed>0)results.addView(button("仅重试失败项",()->process(true)));if(!uris.isEmpty())results.addView(button("返回压缩配置",()->returnToForm()));}
        // Label priority: pause while active, then a record-save retry when note is set, then
        // resume queued items, then retry failed ones, then return. start() checks in a matching
        // order.
        Button start=findViewById(R.id.batch_start);start.setEnabled(true);start.setText(active?"暂停（完成当前照片后）":!note.isEmpty()?"重试保存处理记录":queued>0?"继续处理 "+queued+" 张":failed>0?"仅重试失败 "+failed+" 项":"返回压缩配置");((TextView)findViewById(R.id.batch_hint)).setText(note.isEmpty()?active?"请保持应用在前台。已成功图片保留，不会重复处理。":failed>0?"原图保留。文件失效时可点击失败项重新选图，再重试。":"原图保留，点击成功项查看输出；中断任务可从处理记录恢复。":note);}
    /**
     * Returns false when no matching preview exists. Otherwise it consumes every event: down shows
     * the original in the preview slot, and up or cancel restores the encode and calls
     * performClick for accessibility.
     */
    private boolean onCompareTouch(View view,MotionEvent event){BitmapPair result= model.previewResult.getValue();if(result==null||!matches(result))return false;int action=event.getActionMasked();if(action==MotionEvent.ACTION_DOWN){image.setImageBitmap(result.original);return true;}if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){image.setImageBitmap(result.preview);view.performClick();return true;}return true;}
    /**
     * A removed or unreadable output only shows a toast.
     */
    private void viewOutput(String uri){try{startActivity(new Intent(this,WorkDetailActivity.class).putExtra("uri",uri));}catch(ActivityNotFoundException | SecurityException error){toast("图片已删除、无法访问或没有可用查看器");}}
    /**
     * Lists only successful items that have an output. A final entry with a null action closes the
     * dialog.
     */
    private void successful(JSONArray items){ArrayList<String>labels=new ArrayList<>();ArrayList<Runnable>actions=new ArrayList<>();for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i),output=item.optJSONObject("output");if(item.optInt("status")!=2||output==null)continue;String outputUri=output.optString("uri");labels.add(item.optString("name"));actions.add(()->viewOutput(outputUri));}if(labels.isEmpty()){toast("暂无成功图片");return;}labels.add("取消");actions.add(null);WatermarkImageUtils.showEditorDialog(this,"成功图片","已保存在本地相册。",null,labels.toArray(new String[0]),actions.toArray(new Runnable[0]));}
    /**
     * Refuses while busy, because replacing an item starts background work.
     */
    private void onReplaceRequested(int index){replaceIndex=index;try{replacementPicker.launch(new String[]{"image/*"});}catch(ActivityNotFoundException missing){toast("设备没有可用的系统选图器");}}    private void onReplaceClick(int index,View view){if(model.busy){toast("请等待当前处理完成");return;}WatermarkImageUtils.showEditorDialog(this,"重新选择失败项的照片","只更换这一项，成功图片和任务压缩配置保留。",null,new String[]{"重新选择照片","取消"},new Runnable[]{()-> onReplaceRequested(index), null});}
    /**
     * Persisting read access lets the replacement URI be read later. Providers that refuse throw
     * SecurityException, which is ignored. replaceIndex is reset in every case, so a later
     * callback cannot reuse it.
     */
    private void onReplacementPicked(Uri selected){if(selected!=null&&replaceIndex>=0){try{getContentResolver().takePersistableUriPermission(selected,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException ignored){}if(!model.busy){model.busy=true;model.executor.execute(new androidx.profileinstaller.DeferredAction(model,replaceIndex,selected,6));}}replaceIndex=-1;}
    /**
     * Action 0 runs start() again, now with permission. Actions 1 and 2 submit the same job as
     * process, with retry set when the action is 2.
     */
    private void onStoragePermissionResult(Boolean granted){if(granted){if(storageAction==0)start();else if(!model.busy){model.busy=true;model.stopRequested=false;model.executor.execute(new com.google.android.material.internal.BackgroundJob(storageAction == 2,model,4));}}else WatermarkImageUtils.showEditorDialog(this,"保存图片需要存储授权","Android 9 及以下需要存储授权才能另存到相册。配置已保留，可授权后再试。",null,new String[]{"前往系统设置","继续配置"},new Runnable[]{()->openAppSettings(), null});}
    /**
     * Only API 28 and lower need the legacy write permission. The pending action is recorded so
     * the result callback can resume it.
     */
    private boolean ensureStorage(int action){if(Build.VERSION.SDK_INT<=28&& ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){storageAction=action;storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);return false;}return true;}
    private void openAppSettings(){try{startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}catch(ActivityNotFoundException missing){toast("请在系统设置中允许存储权限");}}
    /**
     * If the settings cannot be serialized, the key is left out, and recreation then starts from
     * default settings.
     */
    @Override public void onSaveInstanceState(Bundle outState){super.onSaveInstanceState(outState);outState.putString("target_text",targetText);outState.putBoolean("size_valid",sizeValid);outState.putInt("replace_index",replaceIndex);outState.putInt("storage_action",storageAction);outState.putInt("selected",selected);outState.putStringArrayList("uris",uris);outState.putString("task",taskId);outState.putBoolean("showing",showingTask);try{outState.putString("config", config.toJson().toString());}catch(JSONException ignored){}}
    /**
     * Leaving the screen for real, not through rotation, asks running work to pause.
     */
    @Override public void onStop(){if(!isChangingConfigurations()&& model.busy)model.stopRequested=true;super.onStop();}
    // Entry points for the listener, watcher, callback and task classes of this package.
    static void setSizeText(ImageCompressionActivity activity,String text){activity.targetText=text;}
    /**
     * Returns the raw size text that setSizeText stores.
     */
    static String getSizeText(ImageCompressionActivity activity){return activity.targetText;}
    /**
     * Returns the live settings object, so callers change the current config directly.
     */
    static CompressionSettings getSettings(ImageCompressionActivity activity){return activity.config;}
    static void setSizeValid(ImageCompressionActivity activity,boolean valid){activity.sizeValid=valid;}
    static boolean isSizeValid(ImageCompressionActivity activity){return activity.sizeValid;}
    static void schedulePreview(ImageCompressionActivity activity){activity.schedulePreview();}
    static ImageCompressionModel getBatchState(ImageCompressionActivity activity){return activity.model;}
    static Handler getHandler(ImageCompressionActivity activity){return activity.main;}
    static Runnable getPreviewRunnable(ImageCompressionActivity activity){return activity.preview;}
    static TextView getStatusView(ImageCompressionActivity activity){return activity.estimate;}
    /**
     * Returns the live URI list, not a copy.
     */
    static ArrayList<String> getSelectedImages(ImageCompressionActivity activity){return activity.uris;}
    /** While dragging only a preview is scheduled; the release persists the change. */
    static void onPercentChanged(ImageCompressionActivity activity){activity.schedulePreview();}
    /**
     * Persists the slider change through changed(), which also bumps the generation and schedules
     * a preview.
     */
    static void onPercentCommitted(ImageCompressionActivity activity){activity.changed();}
    /**
     * Updates quality in memory only; nothing is saved until onPercentCommitted.
     */
    static void onSliderValue(ImageCompressionActivity activity,int value){activity.config.quality=value;}
    /**
     * The view argument is unused in both runners.
     */
    static void runOnClick(Runnable action,View view){action.run();}
    static void runOnOptionClick(Runnable action,View view){action.run();}
    static void onOptionClick(ImageCompressionActivity activity,String uri,View view){activity.viewOutput(uri);}
    static void handleBack(ImageCompressionActivity activity){activity.back();}
    /**
     * Leaves through back(), with the pause prompt if busy.
     */
    static void onExportClick(ImageCompressionActivity activity,View view){activity.back();}
    static void onCropClick(ImageCompressionActivity activity,View view){activity.history();}
    /**
     * Runs start(): pauses or resumes a shown task, or launches the configured batch.
     */
    static void onBackClick(ImageCompressionActivity activity,View view){activity.start();}
    /**
     * Selects the photo at index for the preview and rebuilds the form.
     */
    static void onQualityChipClick(ImageCompressionActivity activity,int index,View view){activity.selected=index;activity.buildForm();activity.schedulePreview();}
    static void onSizeChipClick(ImageCompressionActivity activity,int index,View view){activity.onReplaceClick(index,view);}
    /**
     * Launches the picker for the item directly, without the busy check in onReplaceClick.
     */
    static void updateProgress(ImageCompressionActivity activity,int index){activity.onReplaceRequested(index);}
    /**
     * mode must be 0–2, since buildForm indexes the modes array with it.
     */
    static void showCompressedCount(ImageCompressionActivity activity,int mode){activity.config.mode=mode;activity.changed();activity.buildForm();activity.schedulePreview();}
    static void onImagePicked(ImageCompressionActivity activity,Uri uri){activity.onReplacementPicked(uri);}
    static void onPermissionResult(ImageCompressionActivity activity,Boolean granted){activity.onStoragePermissionResult(granted);}
    /**
     * Runs the preview immediately, skipping the 500ms debounce.
     */
    static void refreshState(ImageCompressionActivity activity){activity.preview.run();}
    static void refreshList(ImageCompressionActivity activity){activity.back();}
    static void showResult(ImageCompressionActivity activity){activity.history();}
    static void startCompression(ImageCompressionActivity activity){activity.start();}
    /**
     * Retries only failed items.
     */
    static void finishCompression(ImageCompressionActivity activity){activity.process(true);}
    static void showSavedMessage(ImageCompressionActivity activity){activity.returnToForm();}
    static void showFailedMessage(ImageCompressionActivity activity){activity.openAppSettings();}
    /** The compare button's click does nothing; its touch listener shows the original. */
    static void runPendingWork(){}
    /**
     * Opens the given task in task mode.
     */
    static void applyResultText(ImageCompressionActivity activity,String id){activity.openTask(id);}
    static void showResultText(ImageCompressionActivity activity,String uri){activity.viewOutput(uri);}
    /**
     * Shows the picker dialog of successful outputs for these items.
     */
    static void onDraftCreated(ImageCompressionActivity activity,JSONArray items){activity.successful(items);}

    /**
     * Drops a pending preview post so it cannot run after destruction.
     */
    @Override public void onDestroy(){main.removeCallbacksAndMessages(null);super.onDestroy();}}
