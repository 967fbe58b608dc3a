/*
 * Static helpers for activity dialogs, in-app web pages, Base64 decoding, date formatting, SHA-256
 * hex digests and recursive file sizing and deletion. No method keeps state between calls. The
 * dialog methods each build and show a new AlertDialog on the given activity. CacheManager uses
 * sha256Hex to derive cache file names.
 */
package com.solrorio.tuner.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppUtils {
    /**
     * Shows a yes/no dialog with fixed text, passing each button's click to the matching caller
     * listener; the caller's listeners decide what the buttons do.
     */
    public static void showXtreamDialog(FragmentActivity t_, DialogInterface.OnClickListener converter, DialogInterface.OnClickListener deny) {
        new AlertDialog.Builder(t_)
                .setTitle("M3U to XC")
                .setMessage("The M3U url you entered is from XC service. \nPress OK to convert and switch to XC Service\nThis playlist service will be deleted")
                .setPositiveButton(t_.getString(android.R.string.yes), converter)
                .setNegativeButton(t_.getString(android.R.string.no), deny)
                .show();
    }

    /**
     * Decodes Base64 text and turns the bytes into a String using the platform default charset, so
     * the input must be valid Base64 or Android's decoder throws.
     */
    public static String decodeBase64(final String str) {
        byte[] encodeBytes = str.getBytes(StandardCharsets.UTF_8);
        return new String(android.util.Base64.decode(encodeBytes, android.util.Base64.DEFAULT));
    }

    /**
     * Sums file lengths by recursing into every child. An exception at any level, such as a null
     * child list, is caught there, so that directory adds 0 and the sum so far is still returned.
     */
    public static long folderSize(File directory) {
        long length = 0;
        try {
            if (directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                    length += folderSize(file);
                }
            } else {
                length += directory.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }


    /**
     * Takes seconds since the epoch, not milliseconds: 86400 becomes 86,400,000 ms and prints as
     * 01/02/1970 when the default time zone is UTC.
     */
    public static
    @SuppressLint("SimpleDateFormat") String formatDate(long time) {
        Timestamp timestamp = new Timestamp(time * 1000);
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(timestamp.getTime()));
    }

    /**
     * The positive button runs the caller's listener, and the negative button gets a
     * DismissDialogListener.
     */
    public static void showConfirmDialog(FragmentActivity companion, String title, String caption, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(companion)
                .setTitle(title)
                .setMessage(caption)
                .setPositiveButton(companion.getString(android.R.string.yes), listener)
                .setNegativeButton(companion.getString(android.R.string.no), new DismissDialogListener()).show();
    }

    /**
     * Opens the link in a WebView with a desktop browser user agent and wide-viewport overview
     * mode, wrapped in a padded horizontal layout inside a plain dialog.
     */
    public static void showWebPage(FragmentActivity companion, String link) {
        final WebView webView = new WebView(companion);
        final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.35 Safari/537.36";
        webView.getSettings().setUserAgentString(USER_AGENT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(link);
        webView.setWebViewClient(new InAppWebViewClient());

        LinearLayout layout = new LinearLayout(companion);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2, 2, 2);
        LinearLayout.LayoutParams params_cb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params_cb.bottomMargin = 5;
        // The WebView fills the layout's width and gets a 5-pixel bottom margin.
        layout.addView(webView, params_cb);

        AlertDialog.Builder builder = new AlertDialog.Builder(companion);
        builder.setView(layout);
        builder.show();
        builder.setCancelable(true);
    }

    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes, so the result is always 64 lowercase hex characters.
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte -1 into 255 ("ff"), and a single-digit
                // result such as "a" for 0x0A is padded to "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // Checked digest errors are rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }

    }

    /**
     * Deletes children before their parent, because a non-empty directory cannot be deleted;
     * failed deletes are ignored.
     */
    public static void deleteRecursively(File file){
        if(file.isDirectory()){
            File[] files=file.listFiles();
            if (files != null) {
                for(File each: files){
                    deleteRecursively(each);
                }
            }
        }
        file.delete();
    }
}
