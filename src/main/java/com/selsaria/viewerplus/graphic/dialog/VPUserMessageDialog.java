/*
 * Builds the whole dialog in code: a vertical layout with a title, the message view kept in a
 * field for getTextView, and an OK button that calls dismiss, which in turn runs the given
 * listener.
 */
package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.graphic.TypefacedTextView;

/**
 * A message for the user: title, text and an OK button that closes it. The listener runs
 * whenever the dialog is dismissed.
 */
public class VPUserMessageDialog extends Dialog {

    private final TextView mTextView;

    public VPUserMessageDialog(Context context, String title, String message, OnDismissListener onDismissListener) {
        super(context);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, used around the box and above and below the message; at density 3 this
        // is 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, padding, padding, padding);

        TextView titleView = new TypefacedTextView(context);
        titleView.setText(title);
        // The unit is sp, the TextView default.
        titleView.setTextSize(18);
        container.addView(titleView);

        mTextView = new TypefacedTextView(context);
        mTextView.setText(message);
        mTextView.setPadding(0, padding, 0, padding);
        container.addView(mTextView);

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        container.addView(ok);

        setContentView(container);
        // A dismiss listener also fires when the dialog is cancelled with the back key, not only
        // from OK.
        setOnDismissListener(onDismissListener);
    }

    /**
     * The message text view, for callers that change how the message shows.
     */
    public TextView getTextView() {
        return mTextView;
    }
}
