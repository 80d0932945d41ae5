/*
 * A WebView subclass that turns on JavaScript, file access and DOM storage, then styles the loaded
 * page by loading javascript: URLs that call functions defined in the page. Page start and finish
 * events are passed to the LoadConfigurationsListener set through setLoadConfigurationListener.
 * After a page finishes, any pending fragmentId is sent to the page 500 ms later and then cleared.
 * The page calls back through the WebAppInterface exposed as "Android", which passes HTML to the
 * listener given to onGetAllHtmlWithoutImg. Font size is kept as a percentage in currentFontSize,
 * and the step methods check it against minFontSize and maxFontSize.
 */
package com.selsaria.viewerplus.application.richtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.androidlogger.XRLog;

import java.util.Locale;

public class RichTextWebView extends WebView {

	private Long issueId;
	private Long referenceId;
	private String fragmentId;
	/**
	 * Percentage sent to the page's setFontSize as text such as "100%". It starts at 100 and each
	 * step changes it by 10.
	 */
	public int currentFontSize;
	public int maxFontSize;
	public int minFontSize;
	private RichTextHTMLWithoutImgListener mRichTextHTMLWithoutImgListener;


	private LoadConfigurationsListener listener;
	private LoadConfigurationsListener mLoadConfigurationListener;

	public RichTextWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RichTextWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RichTextWebView(Context context) {
		super(context);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// With these defaults, increases are allowed while the size is below 200 and decreases
		// while it is above 30.
		currentFontSize = 100;
		maxFontSize = 200;
		minFontSize = 30;

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		final WebSettings webViewSettings = getSettings();


		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setAllowFileAccess(true);
		webViewSettings.setDomStorageEnabled(true);
		webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// enable debug for webview
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This static switch applies to every WebView in the process. It is guarded because
			// the method exists only from KitKat on.
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Javascript inteface
		addJavascriptInterface(new WebAppInterface(), "Android");

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (mLoadConfigurationListener != null) {

					// The cast holds because this client is only installed on this
					// RichTextWebView.
					mLoadConfigurationListener.loadConfigurationOnPageStart((RichTextWebView) view);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				XRLog.d("onPageFinished");
				if (mLoadConfigurationListener != null) {
					mLoadConfigurationListener.loadConfigurationOnPageFinished((RichTextWebView) view);
				}

				// The Runnable reads fragmentId when it runs, not when it is posted. It then
				// clears the field so later page loads do not jump to the same fragment again.
				if (fragmentId != null) {
					XRLog.d("Go to fragment: " + fragmentId);
					postDelayed(new Runnable() {
						@Override
						public void run() {
							loadUrl("javascript:goToFragment('" + fragmentId + "')");
							fragmentId = null;
						}
					}, 500);

				}
				if (listener != null) {
					listener.loadConfigurationOnPageFinished((RichTextWebView) view);
				}
			}

			/**
			 * Once a new link is clicked, the current URL is passed through
			 * this function
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				XRLog.d("shouldOverrideUrlLoading: " + url);
				// Returning the superclass result leaves the WebView to load the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			/**
			 * Logs every resource the page requests
			 */
			@Override
			public void onLoadResource(WebView view, String url) {
				XRLog.d("onLoadResource: " + url);
				super.onLoadResource(view, url);
			}
		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				XRLog.d("CONSOLE MESSAGE: " + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/*
		 * The webview has to be told that the user has touched it, otherwise it
		 * will not care how much / far / fast you scroll/fling. Consequently,
		 * the webview does not tell its parent to disallow touch interceptions
		 * etc.
		 *
		 * This inserts a fake scroll event. If you have a requirement for
		 * horizontal scrolling also, you might need a fake event for that too
		 */
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
		return super.onTouchEvent(event);
	}

	/* An instance of this class will be registered as a JavaScript interface */
	public class WebAppInterface {

		@JavascriptInterface
		public void onGetAllHtmlWithoutImage(String allHtmlText) {
			XRLog.d ("onGetAllHtmlWithoutImg: Received text from webview: " + allHtmlText);
			if (mRichTextHTMLWithoutImgListener != null){
				mRichTextHTMLWithoutImgListener.onRichTextHTMLWithoutImgListener(allHtmlText);
			}
		}
	}

	/** LISTENERS **/
	public interface RichTextHTMLWithoutImgListener {
		public void onRichTextHTMLWithoutImgListener(String allHtmlText);
	}

	/** CALLS TO JAVASCRIPT **/
	
	public void onGetAllHtmlWithoutImg(RichTextHTMLWithoutImgListener listener) {
		// The page answers later through WebAppInterface.onGetAllHtmlWithoutImage, which forwards
		// to the listener stored here. Each call replaces the previous listener.
		XRLog.v("onGetAllHtmlWithoutImg");
		this.loadUrl("javascript:getAllHtmlWithoutImg();");
		mRichTextHTMLWithoutImgListener = listener;
	}
	
	public void setFontColor(String color) {
		XRLog.v("setFontColor");
		// The colour goes inside single quotes as a JavaScript string. For example, "#FF0000"
		// becomes javascript:setFontColor('#FF0000').
		loadUrl("javascript:setFontColor('"+ color + "')");
	}

	/**
	 * @param fontFamilyName Family name passed to the page's setFontFamily script, e.g. helvetica, garamond or easyReading
	 */
	public void setFontFamily(String fontFamilyName) {
		XRLog.v("setFontFamily");
		loadUrl("javascript:setFontFamily('" + fontFamilyName + "')");
	}
	
	public void setTextTransformToLowerCase() {
		XRLog.v("setTextTransformToLowerCase");
		loadUrl("javascript:setTextTransformToLowerCase()");
	}
	
	public void setTextTransformToUpperCase() {
		XRLog.v("setTextTransformToUpperCase");
		loadUrl("javascript:setTextTransformToUpperCase()");
	}
	
	public void setTextTransformToDefault() {
		XRLog.v("setTextTransformToDefault");
		loadUrl("javascript:setTextTransformToDefault()");
	}
	
	public boolean increaseFontSize() {
		// One step is 10 percentage points.
		return this.increaseFontSize(1);
	}
	
	public boolean increaseFontSize(int times) {
		boolean canDoIt = false;
		// The guard tests the size before the step. From 190 with times=2 the size becomes 210,
		// and after that calls return false until the size drops below maxFontSize.
		if (currentFontSize < maxFontSize) {
			currentFontSize += times * 10;
			XRLog.d("increaseFontSize to " + currentFontSize);
			loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
			canDoIt = true;
		}
		
		return canDoIt;
	}
	
	public boolean decreaseFontSize() {
		return this.decreaseFontSize(1);
	}
	
	public boolean decreaseFontSize(int times) {
		boolean canDoIt = false;
		// As with increasing, the test comes before the step. From 40 with times=1 the size
		// becomes 30, and the next call returns false.
		if (currentFontSize > minFontSize) {
			currentFontSize -= times * 10;
			XRLog.d("decreaseFontSize to " + currentFontSize);
			loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
			canDoIt = true;
			
		}
		return canDoIt;
	}
	
	/**
	 * The new value is used as given. The guard looks at the new value, so when that is
	 * above maxFontSize nothing is sent and false is returned.
	 */
	public boolean setFontSize(int newFontSize) {
		boolean canDoIt = false;
		if (newFontSize <= maxFontSize) {
			currentFontSize = newFontSize;
			loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
			canDoIt = true;
		}
		return canDoIt;
	}
	
	public void setMaxFontSize(int fontSize) {
		XRLog.d("maxFontSize: " + fontSize);
		// Only stored here. currentFontSize is not changed, and the new limit applies from the
		// next size call.
		maxFontSize = fontSize;
	}
	
	public void setMinFontSize(int fontSize) {
		XRLog.d("minFontSize: " + fontSize);
		minFontSize = fontSize;
	}

	public void setFontAndBackgroundColor(String fontColor, String backgroundColor) {
		// The default locale affects only number formatting, so the two %s strings pass through
		// unchanged. For example, ("#FFFFFF", "#000000") gives
		// setFontAndBackgroundColor('#FFFFFF', '#000000').
		String query  = String.format(Locale.getDefault(),"javascript:setFontAndBackgroundColor('%s', '%s')", fontColor, backgroundColor);
		loadUrl(query);
	}

	public void setFragmentId(String fragmentId) {
		// Used by the next onPageFinished, so set it before the page starts loading.
		this.fragmentId = fragmentId;
	}

	public String getFragmentId() {
		return this.fragmentId;
	}

	public void setLoadConfigurationListener(LoadConfigurationsListener listener) {
		mLoadConfigurationListener = listener;
	}

	/**
	 * loadConfigurationOnPageStart is called from onPageStarted. loadConfigurationOnPageFinished
	 * is called from onPageFinished, before any fragment jump is scheduled.
	 */
	public interface LoadConfigurationsListener {
		public void loadConfigurationOnPageFinished(RichTextWebView webView);

		public void loadConfigurationOnPageStart(RichTextWebView webView);
	}
}
