/*
 * Shows a full-screen WebView that keeps the screen on and can be rotated in 90-degree steps. It
 * stores rotation, start address, device id, host list and probe status in the "zcai" preferences,
 * and cookies in the "cookie" preferences. onCreate sets up the WebView and restores the saved
 * rotation. It then posts three tasks to one handler: a network-wait loop after 1 s that loads the
 * start page, a host probe after 30 s (if_url starting get_url_ok), and an update check after 180
 * s. The background threads hand results back only through preferences and the static
 * url_zcai/URL_arr fields, which the UI-thread pollers read again. onDestroy clears every pending
 * handler task.
 */
package com.example.zcai_tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    WebView webView;                        //web 控件
    Button rotateButton, remoteButton;      // 旋转 遥控器 按钮
    TextView textView, button_txet;         // 遮罩 内容
    /**
     * Read once in onCreate from the default display. The rotation code swaps them when the view
     * is turned 90 or 270 degrees.
     */
    int widthPixels,heightPixels;           // 屏幕 长 宽

    /**
     * url_zcai is the fallback start address; it is replaced from the "Url" preference and by
     * get_url_ok. URL_arr is the comma-separated list of base hosts that get_url_ok probes in
     * order; gethttpresult replaces it from the update JSON.
     */
    static String url_zcai="https://www.site.example/wode?xbzst=true&app=true",
            URL_arr="https://www.site.example,http://www.site.example,http://www.mirror.example,http://203.0.113.1,http://203.0.113.2";

    SharedPreferences preferences;          // 配置文件
    /**
     * Time in ms that the last getResponseCode took in get_url_ok. It is also the pause between
     * probes and the figure shown in the high-latency message.
     */
    long delayTime=0;                       // 测试延时
    /**
     * Application context kept static so that if_baidu in the delayed loop and the update download
     * can use it without the activity.
     */
    private static Context context;         // APP程序 上下文
    /**
     * Created on the main thread, so every posted runnable runs on the UI thread and may touch
     * views directly.
     */
    final Handler handler = new Handler();  // 延时任务，销毁时取消
    /**
     * Kept as one instance so that timer30 can cancel a pending hide with removeCallbacks; a fresh
     * lambda would not match the posted one.
     */
    final Runnable yc = this::SanAnJian_yc; // 隐藏按键



    @Override
    @SuppressLint("SetJavaScriptEnabled")   //取消显示：切勿使用WebView.addJavascriptInterface() 接口去加载不受信任的内容
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // 保持屏幕常亮
            setContentView(R.layout.activity_main);
            webView=findViewById(R.id.text_WebView);
            webView.setBackgroundColor(Color.rgb(240, 240, 240));           //显示颜色，避免系统栏白色。
            // 遥控器 按钮、旋转 按钮、提示内容、 提示信息 控件设置
            rotateButton=findViewById(R.id.button_xz);
            remoteButton=findViewById(R.id.button_ykq);
            textView=findViewById(R.id.tv_main_desc);
            button_txet=findViewById(R.id.button_txet);

            // These are the unrotated display sizes that the rotation code later swaps.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            widthPixels = metrics.widthPixels;
            heightPixels = metrics.heightPixels;

            WebSettings mWebSettings = webView.getSettings();
            mWebSettings.setJavaScriptEnabled(true);    //取消提醒：WebView注入JS可被利用读取本地文件，请勿加载http协议页面或者对https协议页面进行信任所有SSL证书处理

            mWebSettings.setDomStorageEnabled(true);// 缓存设置
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);                // 支持通过JS打开新窗口
            mWebSettings.setAllowFileAccess(true);                                      // 启用或禁止WebView访问文件数据
            mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 支持内容重新布局,一共有四种方式 默认的是NARROW_COLUMNS  1. NARROW_COLUMNS ：可能的话使所有列的宽度不超过屏幕宽度   2.NORMAL：正常显示不做任何渲染   3.SINGLE_COLUMN：把所有内容放到WebView组件等宽的一列中   4. SINGLE_COLUMN:把所有内容放大webview等宽的一列中
            mWebSettings.setSupportZoom(true);                                          // 支持缩放
            mWebSettings.setSavePassword(true);                                         // 设置可以保存密码
            mWebSettings.setBuiltInZoomControls(true);                                  // 设置内置的缩放控件。若为false，则该WebView不可缩放
            mWebSettings.setUseWideViewPort(true);                                      // 支持双击缩放：将图片调整到适合WebView的大小 调整到适合webview大小,不适合可能出现精度丢失问题
            mWebSettings.setSupportMultipleWindows(true);                               // 支持多窗口
            mWebSettings.setDatabaseEnabled(true);                                      //开启数据库API
            mWebSettings.setGeolocationEnabled(true);                                   // 启动定位

            mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);          // 缓存模式,不设置，默认是LOAD_DEFAULT 默认的缓存使用模式。在onPause和onResume的时候不会重新加载页面，并且WebView.goBack()和WebView.goForward() 也会从缓存中加载。 LOAD_CACHE_ELSE_NETWORK：只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
            mWebSettings.setTextZoom(100);
            webView.setKeepScreenOn(true);                                          // 保持屏幕不锁屏

            mWebSettings.setDatabaseEnabled(true);                                // 数据库存储
            mWebSettings.setLoadWithOverviewMode(true);             // 加载页面整体布局,自适应屏幕

            context=getApplicationContext();                                      //  设置APP 程序上下文
            preferences = getSharedPreferences("zcai", MODE_PRIVATE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) //是否拦截网址加载
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Captures the device id only once. When nothing is stored and a /wode URL carries
                // "user_sbid=", the text between that 10-character key and "&xbzst=true" is saved
                // with "&user_sbid=" in front so APP_URL can append it as is. Example:
                // "...wode?user_sbid=42&xbzst=true" stores "&user_sbid=42".
                public void onPageFinished(WebView view, String url) {             //页面加载完成
                    String user_sbid=preferences.getString("user_sbid", "");
                    if (user_sbid.equals("") && url.contains("/wode") && url.contains("user_sbid=") ) {
                        user_sbid = url.substring(url.indexOf("user_sbid=")+10,url.indexOf("&xbzst=true"));
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("user_sbid", "&user_sbid="+user_sbid);
                        editor.apply();
                    }
                    super.onPageFinished(view, url);
                }

                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)//处理https请求
                {
                    // Any certificate error aborts the load instead of proceeding.
                    handler.cancel();//拒绝不受信任的证书
                }

            });//打开网页时不调用系统浏览器 而是本WebView中显示

            // Toggles the two buttons. If they start as GONE this shows them and arms the
            // 30-second auto-hide.
            SanAnJian();
            int rotationValue;
            url_zcai = preferences.getString("Url", url_zcai);
            // With no saved value the view starts turned 90 degrees.
            rotationValue = preferences.getInt("Rotation", 90);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
            // For a 1920x1080 display at 90 degrees, the view gets width 1080 and height 1920, so
            // it fills the screen once it is turned.
            if (rotationValue == 90 || rotationValue == 270) {
                // 如果是90度或270度旋转，宽高互换
                layoutParams.width = heightPixels;
                layoutParams.height = widthPixels;
            } else {
                // 其他情况保持原样
                layoutParams.width = widthPixels;
                layoutParams.height = heightPixels;
            }
            layoutParams.setMargins(0, 0, 0, 0);
            webView.setRotation(rotationValue);
            webView.setLayoutParams(layoutParams);
            // The first page load happens in this loop, not here, so that it can wait for a
            // network.
            DelayExecution();                               //延时执行

            // These two delayed checks stay queued on the shared handler until they run or until
            // onDestroy clears them.
            handler.postDelayed(this::if_url, 30000);   // 联网检查

            // 延时检查更新
            handler.postDelayed(this::gethttpresult, 180000);
            // The label names the rotation the next press will apply, not the current one.
            rotateButton.setText(preferences.getString("Rotation_text", "旋转270度"));
            rotateButton.setOnClickListener(v -> {
                XuanZhuan(preferences, widthPixels, heightPixels);
            });
            // Every finger-down toggles the buttons. Returning false lets the WebView still scroll
            // and click normally.
            webView.setOnTouchListener((View v, MotionEvent event) -> {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    SanAnJian();
                }
                return false; // 返回false，表示事件没有被消费，可以继续传递
            });
        }

    // 添加 cookie 到 WebView
    public void setCookies(String url) {
        SharedPreferences sharedPreferences = getSharedPreferences("cookie", MODE_PRIVATE);
        String cookies = sharedPreferences.getString("cookies", "");
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookieArray = cookies.split(";");
            for (String cookie : cookieArray) {
                int i=cookie.indexOf("=");
                String s=cookie.substring(0,i)+"="+cookie.substring(i+1);
                CookieManager.getInstance().setCookie(getDomain(url), s);
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Cookies are saved on both start and stop, always for the host of the current url_zcai.
        saveCookies();
    }
    @Override
    protected void onStart() {
        super.onStart();
        saveCookies();
    }
    private String getDomain(String url) {
        String host = url.replace("http://", "").replace("https://", "");
        if (host.contains("/")) {
            return host.substring(0, host.indexOf("/"));
        }
        return host;
    }
    private void saveCookies(){
        String cookies = CookieManager.getInstance().getCookie(getDomain(url_zcai));
        SharedPreferences sharedPreferences = getSharedPreferences("cookie", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cookies", cookies);
        // commit writes to disk synchronously, so the cookies are stored before onStop returns.
        editor.commit();
    }

    // 对用户的遥控器上的按键进行劫持————进行相应的处理，返回键、遥控器旋转按键（OK按键为23）
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ends the process outright when the WebView has history; without history the key
        // goes to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            System.exit(0);
            return true;
        } else if (remoteButton.getVisibility()==View.VISIBLE
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            XuanZhuan(preferences, widthPixels, heightPixels);    /////  遥控器 有触发
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public void onDestroy() {
        // Removes the retry loops, the pending hide and the delayed checks so none of them run
        // against a destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void finish() {
        if (webView != null) {
            webView.destroy();
        }
        super.finish();
    }

    /*按键 显示隐藏*/
    public void SanAnJian() {
        // The remote button's visibility serves as the shown/hidden state for both buttons.
        if (remoteButton.getVisibility() == View.GONE) {
            rotateButton.setVisibility(View.VISIBLE);
            remoteButton.setVisibility(View.VISIBLE);
            timer30();  //延时30秒
        }else {
            SanAnJian_yc();     //隐藏按键
        }
    }
    public void SanAnJian_yc(){
        rotateButton.setVisibility(View.GONE);
        remoteButton.setVisibility(View.GONE);
    }
    /**
     * Each call restarts the 30-second countdown rather than adding a second hide.
     */
    private void timer30(){
        handler.removeCallbacks(yc);                                    //  取消前一次的隐藏
        handler.postDelayed(yc, 30000);         //  延时30秒 执行 遥控器隐藏代码
    }
    /**
     * Cycles 0 → 270 → 90 → 0 degrees, choosing the case by the current button label and
     * relabelling it with the next step. The angle, label and swapped or unswapped size are saved,
     * then the start page is reloaded with its cookies. A label that matches no case leaves the
     * layout alone but still reloads the page.
     */
    public void XuanZhuan(SharedPreferences preferences, int width, int height){
        String rotateButtonText = rotateButton.getText().toString();    /////  旋转 按钮文字 内容
        url_zcai = preferences.getString("Url", url_zcai);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams(); /// 获取WebView的布局参数
        SharedPreferences.Editor editor = preferences.edit();  // 创建一个SharedPreferences.Editor来保存数据
        switch (rotateButtonText){
            case "不旋转":
                rotateButton.setText("旋转270度");
                webView.setRotation(0);   //  旋转 网页视图
                textView.setRotation(0);        // 遮罩层 视图 也旋转
                editor.putInt("Rotation",0);              // 保存配置
                editor.putString("Rotation_text","旋转270度");
                layoutParams.width = width;  /// 旋转90度或270度时，宽度和高度是相反的
                layoutParams.height = height;
                break;
            case "旋转270度":
                rotateButton.setText("旋转90度");
                webView.setRotation(270);              //  旋转 网页视图
                textView.setRotation(270);             // 遮罩层 视图 也旋转
                editor.putInt("Rotation",270);              // 保存配置
                editor.putString("Rotation_text","旋转90度");
                layoutParams.width = height;          /// 旋转90度或270度时，宽度和高度是相反的
                layoutParams.height = width;
                break;
            case "旋转90度":
                rotateButton.setText("不旋转");
                webView.setRotation(90);   //  旋转 网页视图
                textView.setRotation(90);        // 遮罩层 视图 也旋转
                editor.putInt("Rotation",90);              // 保存配置
                editor.putString("Rotation_text","不旋转");
                layoutParams.width = height;  /// 旋转90度或270度时，宽度和高度是相反的
                layoutParams.height = width;
                break;
        }
        webView.setLayoutParams(layoutParams);/// 将更新后的布局参数应用到WebView
        String APP_URL = APP_URL();
        webView.loadUrl(APP_URL);
        setCookies(APP_URL);
        editor.apply();  // 保存旋转状态
    }

    // 检查更新：请求版本信息与域名列表
    public void gethttpresult() {
        new Thread(() -> {
            String jsonStr;        //  请求下来的JSON文本
            String version;         // 当前版本
            for (int i = 0; i < 2; i++) {                  //两个 请求网址
                HttpURLConnection http = null;                  // 建立 http 连接对象
                BufferedReader reader = null;                   //建立 读取 连接对象
                StringBuilder result=new StringBuilder();
                try {
                    String httpurl = ((i==0)? "http://update.site.example/update2024.txt" :"http://update.site-backup.example/update2024.txt" ) ;
                    URL url = new URL(httpurl);                     //**创建一个URL对象  -->  实例化 URL
                    http=(HttpURLConnection)url.openConnection();         //获取连接   -->  连接设备  -->  打开一个链接   -->获取连接对象
                    http.setConnectTimeout(2000);
                    http.setReadTimeout(2000);
                    InputStream in = http.getInputStream();// *获取服务器端返回的输入流
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {result.append(line);}  // 读取 直到读取完为止
                    jsonStr = result.toString();
                    version=getVersion();       // 获取 当前版本
                    // The "phoneapp" substring only gates parsing; the keys actually read are
                    // "tvapp" and "url".
                    if (jsonStr.contains("phoneapp")){          //判断请求下来是否标准
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String ver[] = jsonObject.getString("tvapp").split(",");             // 获取版本 下载地址键值对
                        String new_version=ver[0];      // 最新版本
                        String new_URL_ver=ver[1];      // 下载地址
                        URL_arr = jsonObject.getString("url");        // 获取域名过滤与默认主域名 arr
                        System.out.println("\n_"+new_version+"_______________________版本号");   // 打印服务器版本号
                        System.out.println("\n_"+new_URL_ver+"_______________________更新地址");
                        System.out.println("\n_"+URL_arr+"_______________________域名字符串数组");
                        SharedPreferences.Editor editor = preferences.edit();  // 创建一个SharedPreferences.Editor来保存数据
                        editor.putString("URL_arr",URL_arr);
                        editor.apply();  // 保存域名数组
                        // This is a plain string inequality, so any differing version string,
                        // older or newer, starts the download.
                        if (!new_version.equals(version)) {           // 判定是否需要更新
                            new DownloadUtils(context,new_URL_ver,"智彩电子图.apk");
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (http != null) {
                        http.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
    //获取当前版本号
    public String getVersion() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }
    //获取当前应用启动地址
    public String APP_URL() {
        String url = preferences.getString("Url", url_zcai);
        String user_sbid = preferences.getString("user_sbid", "");
        if (!user_sbid.equals("") && !url.contains("user_sbid=")) {
            url = url + user_sbid;
        }
        System.out.println("\n__" + url + "_____________________22");
        return url;
    }
    // 判断当前有无网络 无网络返回 false
    public static boolean if_baidu(Context context) {
        // 1.获取系统服务类ConnnectivityManager对象
        ConnectivityManager conn = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 2.获取当前活动的网络信息，判断是否已连接
        NetworkInfo info = null;
        if (conn != null) {
            info = conn.getActiveNetworkInfo();
        }
        return info != null && info.isConnected();
    }

    /**
     * Runs at 1 s, then every 5 s while offline; attempts 1–4 reschedule and attempt 5 stops with
     * the final message, so the checks fall at about 1, 6, 11, 16 and 21 s. Once online it loads
     * the page a single time and stops. app_url is captured when the runnable is created, so later
     * Url changes are not seen here.
     */
    private void DelayExecution() {
        final int delay = 1000; // 1000毫秒
        handler.postDelayed(new Runnable() {
            String message;
            int attempts = 0;// 初始化尝试次数
            String app_url = APP_URL();                 /// 获取 当前启动地址
            @Override
            public void run() {
                attempts++;
                // 判断有无网络，如果有，就执行，网络情况
                if (if_baidu(context)) {
                    button_txet.setVisibility(
                            View.GONE);
                    webView.loadUrl(app_url);
                    setCookies(app_url);
                }else {
                    button_txet.setVisibility(
                            View.VISIBLE);
                    if (attempts<5){
                        handler.postDelayed(this, 5000);
                        message="网络未连接，重新请求第"+attempts+"次！";
                    }else {
                        message = "\n网络未连接,请检查网络.\n\n确保网络正常后重新打开【智彩电子图APP】！\n";
                    }
                    runOnUiThread(new Runnable() {      //在UI线程更新提示内容
                        @Override
                        public void run() {
                            button_txet.setText(message);
                        }
                    });
                }
            }
        }, delay);
    }

    /** 获取第一个返回校验内容正确的网址,并将此网址调到第一位。形式：ACB*/
    public void get_url_ok(){
        new Thread(() -> {
            String urlLine;
            HttpURLConnection http = null;                  // 建立 http 连接对象
            BufferedReader reader = null;                   //建立 读取 连接对象
            StringBuilder result;                                 // 字符串连接对象
            URL_arr = preferences.getString("URL_arr", URL_arr);  // 重新获取路径数组
            String[] urls = URL_arr.split(",");               // 切割路径，重新定义到 urls
            SharedPreferences.Editor editor = preferences.edit();
            for (String baseUrl : urls) {
                result = new StringBuilder();
                // Reset for each host so a failed request does not reuse the previous host's
                // delay.
                delayTime=0;
                try {
                    String httpUrl = baseUrl + "/update/update.txt";
                    URL url = new URL(httpUrl);                     //**创建一个URL对象  -->  实例化 URL
                    http = (HttpURLConnection) url.openConnection();         //获取连接   -->  连接设备  -->  打开一个链接   -->获取连接对象
                    http.setConnectTimeout(5000);
                    http.setReadTimeout(5000);
                    long time = System.currentTimeMillis();
                    http.getResponseCode();
                    delayTime = System.currentTimeMillis() - time;
                    if (delayTime > 5000) {
                        editor.putString("err", "2");
                        editor.apply();
                        return;
                    }
                    InputStream in = http.getInputStream();// *获取服务器端返回的输入流
                    reader = new BufferedReader(new InputStreamReader(in));
                    while ((urlLine = reader.readLine()) != null) {
                        result.append(urlLine);
                    }
                    // 读取 直到读取完为止
                    if (result.toString().equals("13800000000")) {
                        // Moves the matching host to the front and keeps the rest in order. For
                        // [A,B,C] with C matching at index 2, the shift gives [A,A,B], and setting
                        // slot 0 gives [C,A,B].
                        int index =Arrays.asList(urls).indexOf(baseUrl);               // 得到当前 正确地址的索引值
                        while(index > 0){                   // 对成功的索引地址前的地址进行 后移一位
                            urls[index]=urls[index-1];
                            index--;
                        }
                        urls[0]=baseUrl;    // 把合格地址 放在首位
                        // Arrays.toString yields "[C, A, B]"; removing the spaces and brackets
                        // gives back the comma form "C,A,B".
                        URL_arr = Arrays.toString(urls).replace(" ","").replace("[","").replace("]","");
                        url_zcai = baseUrl + "/wode?xbzst=true&app=true";      ///_地址
                        editor.putString("URL_arr", URL_arr);  // 保存排序后的域名数组
                        editor.putString("Url", url_zcai);  // 保存当前地址
                        editor.putString("err", "0");       // 网络检查错误 缓存为 0
                        editor.apply();                                      // 提交 正确地址
                        return;
                    }
                } catch (Exception e) {
                    editor.putString("err", "1");
                    editor.apply();
                    e.printStackTrace();
                } finally {
                    if (http != null) {
                        http.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts the probe thread and records "Url" before the probe can change it. It then polls
     * every second: a changed Url reloads the page and stops polling, and an unchanged one repolls
     * for up to 30 attempts. Each poll also reflects the stored err status, which persists from
     * earlier probes.
     */
    public void if_url(){
        get_url_ok();
        String oldUrl=preferences.getString("Url", url_zcai);
        final int delay = 1000; // 1000毫秒
        handler.postDelayed(new Runnable() {
            int attempts = 0;// 初始化尝试次数
            public void run() {
                attempts++;
                String currentUrl=preferences.getString("Url", url_zcai);
                if (!Objects.equals(currentUrl, oldUrl)){
                    button_txet.setVisibility(View.GONE);
                    String APP_URL = APP_URL();
                    webView.loadUrl(APP_URL);
                    setCookies(APP_URL);
                }
                // The banner is hidden before err is read, so only err "1" or "2" shows it again
                // in the same pass.
                if (attempts<30 && Objects.equals(currentUrl, oldUrl)) {
                    button_txet.setVisibility(View.GONE);
                    handler.postDelayed(this, delay);
                }
                String err=preferences.getString("err","0");
                if(err.equals("1")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            button_txet.setVisibility(View.VISIBLE);
                            button_txet.setText("\n正在更换线路【智彩网】加载中...\n \n客服微信:13900000000\n");
                        }
                    });
                }else if(err.equals("2")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            button_txet.setVisibility(View.VISIBLE);
                            button_txet.setText("\n您的网络延时太高("+delayTime+"ms) ，请检查网络设置。\n");
                        }
                    });
                }else {
                    button_txet.setVisibility(View.GONE);
                }
            }
        }, delay);
    }
}
