/*
 * Shows the pending push, which is held in AppReceiver's static fields, as a dialog with no title
 * bar: a title, a description and a button that follows the link. The dialog's button and the
 * static openLink share the same statics. INTERNAL decides whether URL loads in WebViewActivity's
 * shared web view or goes out through an ACTION_VIEW intent. Clearing CUSTOM_JSON marks the push
 * as handled. onCreate reads the texts once, so the statics must be filled before the dialog is
 * created.
 */
package com.ixtatia.mmp.cn.lightapp.v2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixtatia.mmp.cn.lightapp.v2.R;
import com.ixtatia.mmp.cn.lightapp.v2.activity.WebViewActivity;
import com.ixtatia.mmp.cn.lightapp.v2.controller.AppReceiver;

/**
 * Shows the push notification that arrived while the app runs.
 */
public class PushDialog extends Dialog {
    private final WebViewActivity webViewActivity;

    public PushDialog(final Context context, final WebViewActivity webViewActivity) {
        super(context);
        this.webViewActivity = webViewActivity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because requesting a feature
        // after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.push_dialog);

        ((TextView) findViewById(R.id.push_title)).setText(AppReceiver.TITLE);
        ((TextView) findViewById(R.id.push_description)).setText(AppReceiver.DESCRIPTION);

        Button pushButton = findViewById(R.id.push_button);
        pushButton.setText(AppReceiver.BUTTON);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openLink(webViewActivity);
                dismiss();
            }
        });

        findViewById(R.id.push_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Closing clears CUSTOM_JSON just as following the link does, so either way the
                // push stops being pending without its link being opened.
                AppReceiver.CUSTOM_JSON = null;
                dismiss();
            }
        });
    }

    /**
     * Opens the link of the push in the app's web view when it is internal, else in the browser;
     * the push is then no longer pending.
     *
     * @param activity the running WebViewActivity
     */
    public static void openLink(final WebViewActivity activity) {
        // Only the exact string "true" counts as internal. A null or any other value sends the
        // link to another app.
        if ("true".equals(AppReceiver.INTERNAL)) {
            WebViewActivity.webView.loadUrl(AppReceiver.URL);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppReceiver.URL)));
        }
        AppReceiver.CUSTOM_JSON = null;
    }
}
