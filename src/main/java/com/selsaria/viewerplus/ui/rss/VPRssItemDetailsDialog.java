/*
 * Shows one RSS item in a dialog with its image, title, date, description and a button that opens
 * the item's link in an in-app web view. Every constructor inflates the layout and looks up the
 * views through init, so setItem can be called on any instance right after construction. setItem
 * chooses the image source, sets line limits by whether an image is shown, converts HTML in the
 * text and formats the publication date. The static formatDate helper parses several ISO-style
 * date strings into a Date and is not called by the dialog itself.
 */
package com.selsaria.viewerplus.ui.rss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VPRssItemDetailsDialog extends Dialog {
    private TextView titleRss;
    private TextView dateRss;
    private TextView descriptionRss;
    private Button readOnWebButton;
    private ImageView imgRss;
    /**
     * Display format for publication dates: day, full month name, year and 24-hour time, in the
     * default locale.
     */
    private static SimpleDateFormat OUT_FORMATTER = new SimpleDateFormat("d MMMM yyyy HH:mm");
    /**
     * A single parser whose pattern formatDate swaps in before each attempt.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat();
    /**
     * Tried in this order, longest first, because parse(String) accepts a match on the leading
     * part of the text; a short pattern such as yyyy placed earlier would accept a full timestamp
     * and drop its time. The quoted 'Z' patterns match a literal Z, so those times are read in the
     * default time zone.
     */
    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy"
    };
    /**
     * Shared by every dialog: images are not cached on disk, and RGB_565 uses two bytes per pixel
     * instead of four and has no alpha channel.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();


    public VPRssItemDetailsDialog(Context context) {
        super(context);
        init();
    }

    public VPRssItemDetailsDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public VPRssItemDetailsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Runs from each constructor; the views must be looked up here because setItem writes to them
     * without null checks.
     */
    private void init() {
        setContentView(R.layout.view_rss_item_selected);

        // A tap on the container dismisses the dialog.
        findViewById(R.id.rss_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleRss = (TextView) findViewById(R.id.rss_detail_item_link);
        dateRss = (TextView) findViewById(R.id.rss_detail_item_date);
        descriptionRss = (TextView) findViewById(R.id.rss_detail_item_description);
        readOnWebButton = (Button) findViewById(R.id.rss_detail_item_button);
        imgRss = (ImageView) findViewById(R.id.rss_detail_item_image);

        imgRss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Null input throws NullPointerException at the first replaceFirst. The first pattern that
     * parses wins; if none does, each failure prints a stack trace and null is returned. For
     * example, a value ending in :30.123+01:00 is rewritten to end in :30+0100 and then matches
     * the first pattern.
     */
    public static Date formatDate(String dateString) {
        Date date = null;
        // Fractions of a second are dropped and an offset "+01:00" becomes "+0100", the form Z reads.
        dateString = dateString.replaceFirst("(:\\d\\d)\\.\\d+", "$1").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String dateFormat : DATE_FORMATS) {
            try {
                DATE_FORMATTER.applyPattern(dateFormat);
                date = DATE_FORMATTER.parse(dateString);
                break;
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Fills the views from one item; call it after construction and before showing the dialog.
     */
    public void setItem(RssItem rssItem) {
        String image;
        // The enclosure wins whenever it is non-null, so an empty enclosure hides the image even
        // if getImage has a value.
        if (rssItem.getEnclosure() != null) {
            image =rssItem.getEnclosure();
        }
        else {
            image = rssItem.getImage();
        }

        // With an image the description is capped at 4 lines and without one at 10, so the text
        // gets the room the image would take; the title allows 3 lines either way.
        if (image != null && image.length() > 0) {
            ImageLoader.getInstance().displayImage(image, imgRss, options);
            imgRss.setVisibility(View.VISIBLE);
            titleRss.setPadding(0,10,0,0);
            titleRss.setEllipsize(TextUtils.TruncateAt.END);
            titleRss.setSingleLine(false);
            titleRss.setMaxLines(3);
            descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            descriptionRss.setMaxLines(4);
        }
        else {
            imgRss.setVisibility(View.GONE);
            titleRss.setEllipsize(TextUtils.TruncateAt.END);
            titleRss.setSingleLine(false);
            titleRss.setMaxLines(3);
            descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            descriptionRss.setMaxLines(10);
        }

        if(rssItem.getTitle() != null) {
            // title could contain HTML tags like <b> ... </b> ...
            String titleText = VPUtilities.getTextFromHtml(rssItem.getTitle());
            titleRss.setText(titleText);
        }
        else {
            titleRss.setText("");
        }

        // The publication date is formatted directly with OUT_FORMATTER; formatDate is not
        // involved.
        if (rssItem.getPubDate() != null) {
            dateRss.setText(OUT_FORMATTER.format(rssItem.getPubDate()));
        } else {
            dateRss.setText("");
        }

        if(rssItem.getDescription() != null) {
            // description could contain HTML tags like <b> ... </b> ...
            String descriptionText = VPUtilities.getTextFromHtml(rssItem.getDescription());
            descriptionRss.setText(descriptionText);
        }
        else {
            descriptionRss.setText("");
        }

        // When the item has no link, no click listener is attached to the button here.
        if(rssItem.getLink() != null) {
            readOnWebButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the link in VPWebViewActivity, passing the url and, when present, the
                    // unconverted title under the label extra.
                    Intent i = new Intent(getContext(), VPWebViewActivity.class);
                    i.putExtra("url", rssItem.getLink());
                    if(rssItem.getTitle() != null) {
                        i.putExtra("label", rssItem.getTitle());
                    }
                    getContext().startActivity(i);
                }
            });
        }
    }
}
