/*
 * The caller supplies both click handlers.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvolio.kkubogu.R;

/**
 * 一条消息和两个按钮：取消 与 继续
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, String message, View.OnClickListener cancelListener,
                        View.OnClickListener confirmListener) {
        super(context);
        setContentView(R.layout.dialog_custom);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        // The dialog does not close itself on a click; a listener that wants it gone must call
        // dismiss.
        findViewById(R.id.dialog_cancel).setOnClickListener(cancelListener);
        findViewById(R.id.dialog_confirm).setOnClickListener(confirmListener);
    }
}
