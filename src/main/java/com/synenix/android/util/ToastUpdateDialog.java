/*
 * Progress dialog for an update download: it shows a title and exposes tv_cancel and the mProgress
 * bar for the caller to drive. Those fields stay null until onCreate runs during the first show(),
 * so listeners and progress updates must come after show().
 */
package com.synenix.android.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenix.android.R;

public class ToastUpdateDialog extends Dialog
{

    public TextView tv_cancel;
    TextView tosure;
    public ProgressBar mProgress;
    String title;

    public ToastUpdateDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public ToastUpdateDialog(Context context, String title)
    {
        this(context, R.style.dialog);
        // setLayout takes pixels, so the window keeps this fixed size on any screen density.
        getWindow().setLayout(230, 161);
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.softupdate_progress);
        tosure = (TextView) findViewById(R.id.tosure);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        mProgress = (ProgressBar) findViewById(R.id.update_progress);

        tosure.setText(title);
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void dismiss()
    {

        super.dismiss();
    }

}
