/*
 * Runs a native program session with three stacked views: a scrolling console, a drawing surface
 * and a web view. onCreate builds a top bar and the frame. It checks that the "entry" path lies
 * inside the app's files directory, then runs the blocking nativeRun on a background thread while
 * pollLog copies the log file into the console every 350 ms. The native side calls the public
 * methods to switch views, use the clipboard or start a worker, which is a child copy of this
 * activity whose result comes back through onActivityResult and nativeWorkerBytes. closeSession
 * and onDestroy set leaving, which stops polling and view changes, and then end the process.
 */
package org.fentevo.runtime;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Runs the native SIPL VM with a console, a SurfaceView canvas and a WebView. */
public class RuntimeActivity extends Activity {
    static { WebView.setDataDirectorySuffix(Application.getProcessName().replace(':', '_')); System.loadLibrary("sipl_android"); }
    /**
     * Blocks until the program ends and returns its exit code; every argument goes through utf8,
     * so absent workspace or command extras arrive as null.
     */
    private native int nativeRun(byte[] path, byte[] runtimeLog, boolean demo, byte[] workspace, byte[] command);
    /**
     * nativeResize receives the surface size in density-independent units, not pixels (see
     * surfaceChanged).
     */
    private static native void nativeSurface(Surface s); private static native void nativeResize(int w,int h);
    /**
     * Touch coordinates are fractions of the view size, 0 to 1; key codes are the 0 to 8 values
     * mapped in onKeyDown.
     */
    private static native void nativeTouch(int a,float x,float y); private static native void nativeKey(int k);
    /**
     * nativeText takes one Unicode code point per call.
     */
    private static native void nativeText(int c); private static native void nativePause(boolean p); private static native void nativeBack();
    private static native void nativeMenu();
    /**
     * Hands a worker's exit code and UTF-8 output back to the native side.
     */
    private static native void nativeWorkerBytes(int code, byte[] output);
    /**
     * Returns the first clip item coerced to text, or an empty string's bytes when there is no
     * clip.
     */
    public byte[] readClipboard(){
        ClipboardManager m=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); String text="";
        if(m.hasPrimaryClip()&&m.getPrimaryClip()!=null) text=String.valueOf(m.getPrimaryClip().getItemAt(0).coerceToText(this));
        return utf8(text);
    }
    /**
     * Posts the write to the main thread so the native side can call this from any thread; the
     * clip label is "SIPL".
     */
    public void writeClipboard(byte[] text){ handler.post(()->((ClipboardManager)getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("SIPL", new String(text, StandardCharsets.UTF_8)))); }
    private static void nativeWorkerResult(int code, String output) { nativeWorkerBytes(code, output.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Keeps null as null, so a missing intent extra reaches the native side as null rather than as
     * empty bytes.
     */
    private static byte[] utf8(String value) { return value == null ? null : value.getBytes(StandardCharsets.UTF_8); }
    /**
     * Targets are 0 for the console, 1 for the canvas and 2 for the web view.
     */
    public void showNativeMode(int target, byte[] url) { showMode(target, new String(url, StandardCharsets.UTF_8)); }
    public void launchWorkerBytes(byte[] operation, byte[] path) {
        launchWorker(new String(operation, StandardCharsets.UTF_8), new String(path, StandardCharsets.UTF_8));
    }
    private InputSurface canvas; private WebView web; private FrameLayout frame; private ScrollView console; private TextView output;
    /**
     * exitCode keeps 130 until the VM returns, and closeSession reports whatever value it holds.
     * lastMode remembers the last non-console view, starting as the canvas, for the Console / App
     * toggle.
     */
    private final Handler handler=new Handler(Looper.getMainLooper()); private File log; private int exitCode=130, mode=0, lastMode=1;
    /**
     * finished becomes true once the VM returns or startup fails; leaving blocks polling and view
     * changes after the session starts closing; fileCallback holds a web file request that has not
     * been answered yet.
     */
    private boolean finished=false, leaving=false; private String lastUrl="", webOrigin=""; private ValueCallback<Uri[]> fileCallback;
    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        // True only for the exact ToolkitActivity subclass; it switches the labels, the left
        // button's action and the log file name.
        boolean toolkit=getClass()==ToolkitActivity.class;
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(24,24,24));
        LinearLayout bar=new LinearLayout(this); bar.setGravity(android.view.Gravity.CENTER_VERTICAL); bar.setBackgroundColor(Color.rgb(32,32,32));
        // In toolkit mode the left button asks the native side to open its drawer instead of
        // ending the session.
        Button back=button(toolkit?"☰":"‹",()->{ if(toolkit) nativeMenu(); else closeSession(); });
        back.setContentDescription(toolkit?"Open project drawer":"Return to editor");
        bar.addView(back,new LinearLayout.LayoutParams(dp(48),LinearLayout.LayoutParams.MATCH_PARENT));
        TextView title=new TextView(this); title.setText(toolkit?"SIPL Toolkit":"SIPL program");
        title.setTextColor(Color.rgb(212,212,212)); title.setTextSize(16); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END); bar.addView(title,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // Focusing the canvas first lets the keyboard attach to InputSurface's input connection.
        bar.addView(button("Keyboard",()->{ canvas.requestFocus(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
            .showSoftInput(canvas,InputMethodManager.SHOW_IMPLICIT); }));
        // The empty action is replaced just below, because the popup needs `more` itself as its
        // anchor.
        Button more=button("⋮",()->{});
        more.setContentDescription("More options");
        more.setOnClickListener(v->{
            PopupMenu options=new PopupMenu(this,more);
            // From the console this returns to lastMode with lastUrl; from any other view it goes
            // to the console. For example, from the web view it goes to 0, and the next toggle
            // calls showMode(2,lastUrl), which reloads only if the URL differs from the page
            // already shown.
            options.getMenu().add("Console / App").setOnMenuItemClickListener(i->{
                showMode(mode==0?lastMode:0, mode==0?lastUrl:""); return true;
            });
            options.getMenu().add(toolkit?"Projects / Import":"Return to editor").setOnMenuItemClickListener(i->{
                closeSession(); return true;
            });
            options.show();
        });
        bar.addView(more,new LinearLayout.LayoutParams(dp(40),LinearLayout.LayoutParams.MATCH_PARENT));
        root.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
        // Weight 1 with zero height gives the frame all the height left below the 48 dp bar; its
        // three children overlap, and visibility decides which one shows.
        frame=new FrameLayout(this); root.addView(frame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        output=new TextView(this);output.setTextColor(Color.rgb(212,212,212));output.setTextSize(13);output.setTypeface(Typeface.MONOSPACE);output.setTextIsSelectable(true);
        output.setPadding(dp(12),dp(12),dp(12),dp(12)); output.setText("Starting SIPL…\n");
        console=new ScrollView(this); console.setBackgroundColor(Color.rgb(24,24,24)); console.addView(output); frame.addView(console);
        canvas=new InputSurface(); canvas.setVisibility(View.GONE); frame.addView(canvas,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        web=new WebView(this); web.setVisibility(View.GONE); frame.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); configureWeb();
        setContentView(root); WindowLayout.apply(this, root);
        // The canonical path must start with the files directory plus a separator. This refuses
        // "../" paths and symlinks that resolve outside it, as well as the directory itself; a
        // missing extra becomes an empty path, which fails isFile.
        try{ String given=getIntent().getStringExtra("entry"); File source=new File(given==null?"":given);
            if(!source.getCanonicalPath().startsWith(getFilesDir().getCanonicalPath()+File.separator)||!source.isFile()) throw new IOException("Invalid SIPL entry");
            // Opening and closing an output stream empties the log, so the console shows only this
            // run.
            log=new File(getFilesDir(),toolkit?"toolkit.log":"runtime.log"); new FileOutputStream(log).close();
            // nativeRun blocks, so it runs on its own thread; its result is posted back to the
            // main thread, which marks the session finished, shows the console and puts the exit
            // code in the title.
            boolean demo=getIntent().getBooleanExtra("demo",false); new Thread(()->{ int code=nativeRun(utf8(source.getAbsolutePath()),utf8(log.getAbsolutePath()),demo,
                utf8(getIntent().getStringExtra("workspace")),utf8(getIntent().getStringExtra("command")));handler.post(()->{ finished=true;exitCode=code;showMode(0,"");setTitle("SIPL finished: "+code);
                // autoReturn, set by launchWorker for every operation except "run", closes the
                // session at once; closeSession attaches the exitCode extra that the launching
                // activity reads.
                if(getIntent().getBooleanExtra("autoReturn",false)){ setResult(code==0?RESULT_OK:RESULT_FIRST_USER); closeSession(); } }); },"SIPL VM").start();
            // Polling starts only after the entry check passes, because log stays null when the
            // check fails.
            handler.post(pollLog);
        }catch(Exception e){ output.setText(e.toString()); finished=true; }
    }
    /**
     * Reads at most the last 65536 bytes: a 100000-byte log gives n = 65536 and a seek to 34464,
     * so a multi-byte character cut at the start decodes as a replacement character. The view
     * changes and scrolls to the bottom only when the text differs. Read errors are ignored and
     * the loop reschedules itself every 350 ms until leaving is set.
     */
    private final Runnable pollLog=new Runnable(){public void run(){ if(leaving) return; try(RandomAccessFile f=new RandomAccessFile(log,"r")){ int n=(int)Math.min(65536,f.length()); byte[] data=new byte[n]; f.seek(f.length()-n); f.readFully(data); String value=new String(data,StandardCharsets.UTF_8); if(!output.getText().toString().equals(value)){output.setText(value);console.post(()->console.scrollTo(0,output.getBottom()));}}catch(Exception ignored){} handler.postDelayed(this,350);}};
    /**
     * Converts dp to pixels and rounds; at density 2.75, 48 dp gives 132 px.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Builds a compact bar button with no minimum size, a transparent background that darkens
     * while pressed, and the full bar height.
     */
    private Button button(String text,Runnable action){ Button value=new Button(this);value.setText(text);value.setAllCaps(false);
        value.setTextSize(14);value.setTextColor(Color.rgb(212,212,212));value.setMinWidth(0);
        value.setMinimumWidth(0);value.setMinHeight(0);value.setMinimumHeight(0); value.setPadding(dp(12),0,dp(12),0);
        StateListDrawable states=new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(Color.rgb(55,55,61)));
        states.addState(new int[]{},new ColorDrawable(Color.TRANSPARENT));value.setBackground(states);
        value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
        value.setOnClickListener(v->action.run()); return value; }
    /**
     * Posting lets the native thread call this. Any target other than 0, 1 or 2 hides all three
     * views, and every non-zero target becomes lastMode.
     */
    public void showMode(int target,String url){ handler.post(()->{ if(leaving) return; mode=target;
        if(target!=0) lastMode=target;
        console.setVisibility(target==0?View.VISIBLE:View.GONE);
        canvas.setVisibility(target==1?View.VISIBLE:View.GONE); web.setVisibility(target==2?View.VISIBLE:View.GONE);
        if(target==1) canvas.requestFocus();
        // An empty URL keeps the current page; Java's URI reports an IPv6 host with its brackets,
        // hence "[::1]".
        if(target==2&&!url.isEmpty()){ lastUrl=url; try{URI u=new URI(url);boolean loopback="127.0.0.1".equals(u.getHost())||"localhost".equals(u.getHost())||"[::1]".equals(u.getHost());
            if(!"https".equals(u.getScheme())&&!("http".equals(u.getScheme())&&loopback)) throw new Exception("Only HTTPS or loopback HTTP may open inside SIPL");
            // webOrigin is set before the load so the navigation filter can compare against it. On
            // refusal the message goes to the console, the console shows again and the native side
            // is told through nativeBack.
            webOrigin=origin(url); if(!url.equals(web.getUrl())) web.loadUrl(url); }catch(Exception e){output.setText(e.getMessage());mode=0;console.setVisibility(View.VISIBLE);web.setVisibility(View.GONE);nativeBack();}} }); }
    private static String origin(String raw) throws Exception{ URI url=new URI(raw); int port=url.getPort(); if(port<0) port="https".equals(url.getScheme())?443:80;
        return url.getScheme()+"://"+url.getHost()+":"+port; }
    private void configureWeb(){ WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false); s.setMediaPlaybackRequiresUserGesture(true);
        s.setSafeBrowsingEnabled(true);
        // Returning true cancels the load, so the view only follows links within webOrigin; an
        // unparsable URL is also cancelled.
        web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest r){ try{return !origin(r.getUrl().toString()).equals(webOrigin);}catch(Exception e){return true;}}});
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){
            // An earlier pending request is answered with null before it is replaced, so it is not
            // left waiting.
            if(fileCallback!=null) fileCallback.onReceiveValue(null); fileCallback=callback;
            Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.addCategory(Intent.CATEGORY_OPENABLE); picker.setType("*/*");
            // Request code 3 is matched in onActivityResult.
            startActivityForResult(picker,3); return true; }}); }
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data);
        // Code 700 is a finished worker: its runtime.log is read through LauncherActivity.bounded
        // with a limit of 1048576. The exit code comes from the result extra, or 1 when there is
        // no result data, and any failure is reported as code 1 with the error text.
        if(request==700){ try{byte[] output; try(InputStream stream=new FileInputStream(new File(getFilesDir(),"runtime.log"))){ output=LauncherActivity.bounded(stream,1048576); }
                nativeWorkerResult(data!=null?data.getIntExtra("exitCode",1):1,new String(output,StandardCharsets.UTF_8));}
            catch(Exception error){nativeWorkerResult(1,error.toString());} return; }
        // Cancelling or returning no data answers the web page with null; the callback is then
        // cleared so it is used once.
        if(request!=3||fileCallback==null) return; Uri[] selected=result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null;
        fileCallback.onReceiveValue(selected); fileCallback=null; }
    /**
     * Posted to the main thread. It applies the same inside-files-directory check as onCreate and
     * accepts only four operations.
     */
    public void launchWorker(String operation,String source){ handler.post(()->{ try{
        File input=new File(source); if(!input.getCanonicalPath().startsWith(getFilesDir().getCanonicalPath()+File.separator)||!input.isFile())
            throw new IOException("Worker source is outside the SIPL workspace");
        if(!Arrays.asList("run","check","fmt","page-check").contains(operation)) throw new IOException("This Android worker operation is unavailable");
        // The worker is always a plain RuntimeActivity, so it writes runtime.log; the old file is
        // deleted first so stale output is not read back as the result.
        Intent worker=new Intent(this,RuntimeActivity.class); worker.putExtra("entry",source); worker.putExtra("command",operation);
        worker.putExtra("autoReturn",!operation.equals("run")); new File(getFilesDir(),"runtime.log").delete();
        startActivityForResult(worker,700);
    }catch(Exception error){nativeWorkerResult(127,error.toString());}});}
    /**
     * Runs once, guarded by leaving. It stops polling, answers any pending file request, then
     * finishes and ends the process after 250 ms.
     */
    private void closeSession(){ if(leaving) return;
        setResult(RESULT_OK,new Intent().putExtra("exitCode",exitCode)); leaving=true; nativeBack(); handler.removeCallbacks(pollLog);
        if(fileCallback!=null){fileCallback.onReceiveValue(null);fileCallback=null;}
        handler.postDelayed(()->{ finish(); android.os.Process.killProcess(android.os.Process.myPid()); },250); }
    /**
     * Back steps through web history first. Once the VM has finished or the console shows, it
     * closes the session; otherwise it signals nativeBack and returns to the console.
     */
    @Override public void onBackPressed(){ if(mode==2&&web.canGoBack()) web.goBack();
        else if(finished||mode==0){ closeSession(); } else { nativeBack(); showMode(0,""); } }
    /**
     * Pause and resume are forwarded to the native side and to the web view.
     */
    @Override protected void onPause(){ nativePause(true); web.onPause(); super.onPause(); }
    @Override protected void onResume(){ super.onResume(); nativePause(false); web.onResume(); }
    /**
     * Clears every pending handler task before destroying the web view, and ends the process after
     * super.onDestroy.
     */
    @Override protected void onDestroy(){ leaving=true; handler.removeCallbacksAndMessages(null); web.destroy(); nativeBack(); super.onDestroy(); android.os.Process.killProcess(android.os.Process.myPid()); }
    /**
     * Drawing target for the canvas mode that also takes touch and keyboard input and forwards
     * them to the native side.
     */
    private final class InputSurface extends SurfaceView implements SurfaceHolder.Callback{
        InputSurface(){ super(RuntimeActivity.this); setFocusable(true);setFocusableInTouchMode(true); getHolder().addCallback(this);}
        @Override public void surfaceCreated(SurfaceHolder h){ nativeSurface(h.getSurface()); }
        /**
         * Sends the size in dp, at least 1 each; 1080 px wide at density 2.75 gives 392.
         */
        @Override public void surfaceChanged(SurfaceHolder h,int format,int width,int height){ nativeSurface(h.getSurface()); float d=getResources().getDisplayMetrics().density; nativeResize(Math.max(1,(int)(width/d)),Math.max(1,(int)(height/d))); }
        @Override public void surfaceDestroyed(SurfaceHolder h){ nativeSurface(null); }
        /**
         * A press first sends a move so the native side has the position before the down event;
         * cancel is treated as release. Only the first pointer's coordinates are used.
         */
        @Override public boolean onTouchEvent(MotionEvent e){ switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:requestFocus();nativeTouch(MotionEvent.ACTION_MOVE,e.getX()/getWidth(),e.getY()/getHeight());nativeTouch(MotionEvent.ACTION_DOWN,e.getX()/getWidth(),e.getY()/getHeight());break;case MotionEvent.ACTION_MOVE:nativeTouch(MotionEvent.ACTION_MOVE,e.getX()/getWidth(),e.getY()/getHeight());break;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:nativeTouch(MotionEvent.ACTION_UP,e.getX()/getWidth(),e.getY()/getHeight());break;}return true; }
        @Override public boolean onCheckIsTextEditor(){ return true; }
        /**
         * Plain text input with no full-screen extract editor.
         */
        @Override public InputConnection onCreateInputConnection(EditorInfo info){ info.inputType = InputType.TYPE_CLASS_TEXT;
            info.imeOptions=EditorInfo.IME_FLAG_NO_EXTRACT_UI; return new BaseInputConnection(this,false){
                // Each code point is sent separately, so a committed word arrives one character at
                // a time.
                @Override public boolean commitText(CharSequence text,int pos){ text.toString().codePoints().forEach(RuntimeActivity::nativeText); return true; }
                // Sends backspace (key 0) up to 100 times; characters after the cursor are not
                // deleted.
                @Override public boolean deleteSurroundingText(int before,int after){ for(int i=0;i<Math.min(before,100);i++) nativeKey(0); return true; }
                // Events other than key-down are accepted without action; key-down goes through
                // onKeyDown's mapping.
                @Override public boolean sendKeyEvent(KeyEvent event){ return event.getAction()!=KeyEvent.ACTION_DOWN || onKeyDown(event.getKeyCode(),event); }
            }; }
        /**
         * Maps delete, forward delete, enter, tab, escape, left, right, up and down to 0 through
         * 8. Other keys send their Unicode character when it is non-zero, and otherwise fall back
         * to the default handling.
         */
        @Override public boolean onKeyDown(int key,KeyEvent e){int m=-1;if(key==KeyEvent.KEYCODE_DEL)m=0;else if(key==KeyEvent.KEYCODE_FORWARD_DEL)m=1;else if(key==KeyEvent.KEYCODE_ENTER)m=2;else if(key==KeyEvent.KEYCODE_TAB)m=3;else if(key==KeyEvent.KEYCODE_ESCAPE)m=4;else if(key==KeyEvent.KEYCODE_DPAD_LEFT)m=5;else if(key==KeyEvent.KEYCODE_DPAD_RIGHT)m=6;else if(key==KeyEvent.KEYCODE_DPAD_UP)m=7;else if(key==KeyEvent.KEYCODE_DPAD_DOWN)m=8;if(m>=0){nativeKey(m);return true;} int c=e.getUnicodeChar(); if(c!=0){nativeText(c);return true;} return super.onKeyDown(key,e); }
    }
}
