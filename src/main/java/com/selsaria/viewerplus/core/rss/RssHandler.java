/*
 * Builds an RssFeed through SAX callbacks: startDocument creates the feed, and startElement opens
 * an item or reads the url attributes of enclosure and media elements. characters gathers text,
 * and endElement stores the trimmed text in the open item, or adds the finished item to the feed
 * and closes it. One StringBuilder is shared and emptied when any element starts or ends, so only
 * the innermost element's text reaches endElement. Elements outside an item are skipped entirely.
 * Prefixed elements are read only for their attributes and never for their text.
 */
package com.selsaria.viewerplus.core.rss;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * SAX handler building an RssFeed from an RSS 2.0 document: for each item its title, link,
 * description, pubDate (RFC 822), enclosure url and image (an image element or a media
 * content/thumbnail url).
 */
public class RssHandler extends DefaultHandler {

    private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    private RssFeed mRssFeed;
    private RssItem mRssItem;
    private StringBuilder mText = new StringBuilder();

    public RssFeed getResult() {
        return mRssFeed;
    }

    @Override
    public void startDocument() {
        mRssFeed = new RssFeed();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        mText.setLength(0);
        String name = getName(localName, qName);
        if (name.equals("item")) {
            mRssItem = new RssItem();
        } else if (mRssItem != null) {
            if (name.equals("enclosure")) {
                mRssItem.setEnclosure(atts.getValue("url"));
            } else if ((qName.equals("media:content") || qName.equals("media:thumbnail")) && mRssItem.getImage() == null) {
                mRssItem.setImage(atts.getValue("url"));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (mRssItem == null) {
            return;
        }
        String name = getName(localName, qName);
        String text = mText.toString().trim();
        if (name.equals("item")) {
            mRssFeed.addRssItem(mRssItem);
            mRssItem = null;
        } else if (!qName.contains(":")) {
            if (name.equals("title")) {
                mRssItem.setTitle(text);
            } else if (name.equals("link")) {
                mRssItem.setLink(text);
            } else if (name.equals("description")) {
                mRssItem.setDescription(text);
            } else if (name.equals("image") && text.length() > 0) {
                mRssItem.setImage(text);
            } else if (name.equals("pubDate")) {
                try {
                    // Locale.US makes the English day and month names parse whatever the device
                    // language is. A date that does not match the pattern is printed and leaves
                    // the item undated, so it sorts as older than any dated item.
                    mRssItem.setPubDate(new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(text));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Emptying the buffer here as well keeps a closed child's text out of the value of the
        // element that encloses it.
        mText.setLength(0);
    }

    /**
     * The parser gives the local name only when namespace processing is on.
     */
    private static String getName(String localName, String qName) {
        return localName != null && localName.length() > 0 ? localName : qName;
    }
}
