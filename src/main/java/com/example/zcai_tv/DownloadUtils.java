/*
 * Downloads an APK over HTTP into the app's external Downloads folder, checks that its signatures
 * equal the installed app's, then opens the system installer on it through a FileProvider content
 * URI. All of this runs synchronously in the constructor. Any failure, a signature mismatch
 * included, is caught and only printed.
 */
package com.example.zcai_tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** 下载新版本安装包，签名与本应用一致时打开系统安装界面（调用方已在子线程中） */
public class DownloadUtils {

    /**
     * Connect and read timeouts are 5000 ms each, so a read stalls out after 5 s without data; an
     * existing file of the same name is overwritten.
     */
    public DownloadUtils(Context context, String url, String fileName) {
        HttpURLConnection http = null;                  // 建立 http 连接对象
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            // The input is opened first, so a 404 makes getInputStream throw before the file
            // exists; both streams close before the signature check reads the finished archive.
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {out.write(buffer, 0, len);}  // 写入 直到读取完为止
            }
            // 校验签名：安装包须与本应用同一签名
            PackageManager pm = context.getPackageManager();
            PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same signatures in the same order. A null or empty list
            // counts as a mismatch, and the SecurityException ends in the catch below, so no
            // installer opens.
            if (apk == null || apk.signatures == null || apk.signatures.length == 0 || !Arrays.equals(apk.signatures,
                    pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures)) {
                throw new SecurityException("安装包签名与本应用不符: " + url);
            }
            // 打开系统安装界面
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
