/*
 * Shows the articles of one issue as swipeable HTML pages in a ViewPager, with a slider listing
 * the same articles and kept in step with the pager. onCreate reads the page, issue, article and
 * fragment ids from the launching Intent. It picks the articles of one page or of the whole issue,
 * drops those whose article file is empty, and hands that single filtered list to both the pager
 * adapter and the slider adapter, so a position means the same article in both. Text settings
 * chosen in the settings popup are pushed to every web view the pager currently holds, and each
 * new page reapplies them when it finishes loading. Article view START and END events go to the
 * tracker on resume, on pause and on each page change, and finishing returns a page position
 * derived from the article on screen.
 */
package com.selsaria.viewerplus.application.richtext;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.application.richtext.slider.RichtextSliderAdapter;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RichTextActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface {
  
  /**
   * Intent extra keys read in onCreate. The article fragment extra is a String; the other three
   * are longs.
   */
  public static final String EXTRA_PAGE_ID = "RICHTEXT_PAGE_ID";
  public static final String EXTRA_ISSUE_ID = "RICHTEXT_ISSUE_ID";
  public static final String EXTRA_ARTICLE_ID = "RICHTEXT_ARTICLE_ID";
  public static final String EXTRA_ARTICLE_FRAGMENT_ID = "RICHTEXT_ARTICLE_FRAGMENT_ID";
  
  /**
   * Default for any missing long extra; a pageId equal to it selects every article of the issue
   * instead of one page's articles.
   */
  public static final Long NO_ID = -1L;
  
  private ImageButton                 toggleSliderButton;
  private RichTextSettingsPopup       richTextTextOptions;
  protected View                      containerProgress;
  private RichTextSlider              richtextSlider;
  private LinearLayout                sliderContainer;
  
  private String fragmentId;
  /**
   * Id of the article to open first, compared with equals against each kept article's id.
   */
  private Long firstArticleShowedId; 
  
  protected RichTextAdapter richTextAdapter;
  protected IIssueManager mIssueManager;
  private ICatalogManager mCatalogManager;
  protected ViewPager pager;
  
  /**
   * Looked up from the same view id as richtextSlider in init, so both fields refer to one view.
   */
  private RichTextSlider slider;
  protected LinearLayout markerToolbar;
  private Long pageId;
  private Long issueId;
  private List<IArticle> articles;
  /**
   * Article on screen: set in onCreate, replaced in onPageSelected, and read by tracking, notes
   * and sharing; it stays null only when no article was kept.
   */
  private IArticle currentArticle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    pageId = intent.getLongExtra(EXTRA_PAGE_ID, NO_ID);
    issueId = intent.getLongExtra(EXTRA_ISSUE_ID, NO_ID);
    fragmentId = intent.getStringExtra(EXTRA_ARTICLE_FRAGMENT_ID);
    firstArticleShowedId = intent.getLongExtra(EXTRA_ARTICLE_ID, NO_ID);
    
    // The layout must be set before setupActionBar and the findViewById calls below.
    setContentView(R.layout.activity_richtext);
    
    setupActionBar();
    
    XRLog.d("pageId: %d | issueId: %d | firstArticleShowedId: %d | fragmentId: %s", pageId, issueId, firstArticleShowedId, fragmentId);

    mIssueManager = VPApplication.getInstance().getIssueManager();
    mCatalogManager = VPApplication.getInstance().getCatalogManager();

    pager = (ViewPager) this.findViewById(R.id.richtext_view_pager);
    slider = (RichTextSlider) this.findViewById(R.id.richtext_slider);

    // With a page id, the articles are those at that page's position, so the page must exist for
    // this issue.
    if(pageId != NO_ID) {
      XRLog.d("getting articles for pageId %s", pageId);
      IPage page = mIssueManager.getIssue().getPageForId(issueId, pageId);
      articles = mIssueManager.getIssue().getArticlesForPagePosition(issueId, page.getPosition());
    } else {
      XRLog.d("getAllArticles");
      articles = mIssueManager.getIssue().getArticles(issueId);
    }
    
    // keep only articles whose text file is not empty
    List<IArticle> goodArticles = new ArrayList<>();
    // Filtering happens before both adapters are built so that index i in the pager and index i in
    // the slider name the same article.
    for (IArticle art: articles) {
      File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile(art.getIssueId(), art.getId());
      if (richtextArticleFile.length() > 0) {
        goodArticles.add(art);
      }
    }
    
    richTextAdapter = new RichTextAdapter(goodArticles, fragmentId);
    pager.setAdapter(richTextAdapter);
    
    RichtextSliderAdapter sliderAdapter = new RichtextSliderAdapter(this, new TextView(this).getId(), goodArticles);
    slider.setAdapter(sliderAdapter);
    
    AdapterView.OnItemSelectedListener sliderItemsListener = new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A slider choice moves the pager with a smooth scroll; onPageSelected then updates
        // currentArticle and the tracker.
        pager.setCurrentItem(position, true);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        
      }
      
    };
    slider.setOnItemSelectedListener(sliderItemsListener);

    for(IArticle a : articles) {
      XRLog.d("article %s", a.getId());
    }
    
    
    XRLog.d("goodArticles:" + goodArticles);
    
    // count ends as the index of the requested article within goodArticles. If it is the third
    // kept article, count is 2. If no id matches, the pager stays at 0 and currentArticle is the
    // first kept article.
    int count = 0;

    for (IArticle art: goodArticles) {
      XRLog.d("CURRENT ARTICLE ID: %s, FirstArticleShowedId: %s", String.valueOf(art.getId()), firstArticleShowedId);

      // Long.equals compares values, so ids match even when they are different Long objects.
      if(!firstArticleShowedId.equals(art.getId())) {
        count++;
      } else {
        // The page change listener is only added in init(), after this loop, so this jump fires no
        // onPageSelected; currentArticle and the hook are therefore set by hand.
        pager.setCurrentItem(count);
        slider.setSelectedItem(count);

        currentArticle = art;
        onCurrentArticleChanged(currentArticle);
        XRLog.d("NEW ARTICLE: " + currentArticle.getTitle());
        break;
      }
    }

    // When goodArticles is empty, currentArticle stays null.
    if (currentArticle == null && !goodArticles.isEmpty()) {
      currentArticle = goodArticles.get(0);
      onCurrentArticleChanged(currentArticle);
    }

    XRLog.d("CatalogItem: %s, CurrentArticle: %s", mCatalogManager, currentArticle);
    
    // Must be assigned before init(), which passes it to the popup's setController.
    textOptionsController = new RichTextSettingsPopup.Controller() {
      @Override
      public void onTtsSelected() {
        //do nothing
      }

      @Override
      public void onFontFamilyChanged(RichTextSettingsPopup.FontFamily fontFamily) {
        // Family, size and style changes all reapply the full settings to each page, not only the
        // changed value.
        setAllWebViewsSettings();
      }

      @Override
      public void onFontSizeChanged(RichTextSettingsPopup.FontSizeLevel fontSizeLevel) {
        setAllWebViewsSettings();
      }

      @Override
      public void onFontStyleChanged(RichTextSettingsPopup.FontStyle fontStyle) {
        setAllWebViewsSettings();
      }

      @Override
      public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor){
        // Only the pages the pager currently holds are recoloured; pages created later pick the
        // colours up through loadConfigurationOnPageFinished. Each child is cast, which holds
        // because the adapter only adds RichTextWebView instances.
        for (int i = 0;i < pager.getChildCount(); i++) {
          RichTextWebView webView = (RichTextWebView) pager.getChildAt(i);
          webView.setFontAndBackgroundColor(fontColor, backgroundColor);
        }
      }
    };

    // init() relies on pager, richTextAdapter and textOptionsController being set above.
    init();
  }

  /**
   * The Up button arrives as android.R.id.home in onOptionsItemSelected, which calls finish().
   */
  private void setupActionBar() {
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      //show the default Up button and enable it:
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      //hide the label:
      supportActionBar.setDisplayShowTitleEnabled(false);
      supportActionBar.setHomeButtonEnabled(true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The issue is looked up by the current app id and the issueId extra; this START event pairs
    // with the END sent in onPause.
    ICatalogItem currentIssueItem = 
        mCatalogManager.getCatalog().getIssueForId(mCatalogManager.getCurrentAppId(), issueId);
    VPApplication.getInstance().getVPTracker2().trackArticleTextView(currentIssueItem, currentArticle, VPTrackerInterface2.EventState.START);
    VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_RICH_TEXT, currentIssueItem);
  }

  @Override
  protected void onPause() {
    // The END event is sent before super.onPause.
    ICatalogItem currentIssueItem = 
        mCatalogManager.getCatalog().getIssueForId(mCatalogManager.getCurrentAppId(), issueId);
    VPApplication.getInstance().getVPTracker2().trackArticleTextView(currentIssueItem, currentArticle, VPTrackerInterface2.EventState.END);
    super.onPause();
  }

  private void init() {

    sliderContainer = (LinearLayout) findViewById(R.id.container_slider);
    richtextSlider = (RichTextSlider) findViewById(R.id.richtext_slider);
    toggleSliderButton = (ImageButton) findViewById(R.id.show_rt_slider);
    // The popup holds the chosen font and colour values that setVPRichTextWebViewSettings reads.
    richTextTextOptions = new RichTextSettingsPopup(this);
    containerProgress = findViewById(R.id.container_progress);
    
    toggleSliderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        XRLog.d("showSlider onClick");
        toggleSliderAnimated();
      }
    });
    
    // The string names the preference store that the popup saves to.
    richTextTextOptions.setController(textOptionsController, "richtext_txt_opt_prefs");
    
    RichTextWebView.LoadConfigurationsListener listener = new RichTextWebView.LoadConfigurationsListener() {
      @Override
      public void loadConfigurationOnPageStart(RichTextWebView view) {
        // From KitKat on, the background colour is applied as soon as a page starts loading; on
        // older releases the page keeps its colour until the finished callback applies everything.
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          view.setBackgroundColor(Color.parseColor(richTextTextOptions.getBackgroundColor()));
      }

      @Override
      public void loadConfigurationOnPageFinished(RichTextWebView view) {
        setAllWebViewsSettings();
      }
    };
    // The adapter only gives this listener to web views it creates after this call.
    richTextAdapter.setLoadConfigurationsListener(listener);

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        XRLog.d("onPageSelected");
        // The issue id comes from the outgoing article, or from the issueId extra when there is
        // none; the same issue item is used for both the END and the START event.
        ICatalogItem currentIssueItem = 
            mCatalogManager.getCatalog().getIssueForId(mCatalogManager.getCurrentAppId(),
                currentArticle != null ? currentArticle.getIssueId() : issueId);
        if(currentArticle != null) {
          XRLog.d("PREVIOUS ARTICLE: " + currentArticle.getTitle());
          VPApplication.getInstance().getVPTracker2().trackArticleTextView(currentIssueItem, currentArticle, VPTrackerInterface2.EventState.END);
        }
        
        // The position indexes the filtered list shared with the adapter.
        currentArticle = richTextAdapter.getArticle(position);
        
        XRLog.d("NEW ARTICLE: " + currentArticle.getTitle());
        VPApplication.getInstance().getVPTracker2().trackArticleTextView(currentIssueItem, currentArticle, VPTrackerInterface2.EventState.START);
        
        // Keeps the slider on the same index after a swipe.
        slider.setSelectedItem(position);
        
        onCurrentArticleChanged(currentArticle);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  @Override
  public void finish() {
    // With no kept article there is no current page, so the activity closes without setting a
    // result.
    if (richTextAdapter.getCount() == 0) {
      super.finish();
      return;
    }
    // The result is based on the article the pager shows, not on the opening article.
    long currentArticleId = richTextAdapter.getArticle(pager.getCurrentItem()).getId();
                                        
    List<IPage> pages = mIssueManager.getIssue().getPagesForArticleId(issueId, currentArticleId);
    // Uses the article's first page, so the article must have at least one page.
    IPage page = pages.get(0);
    
    Intent intent = new Intent();
    // The returned value is the page position minus one: an article whose first page has position
    // 5 yields 4.
    intent.putExtra("pagePosition", page.getPosition() -1 );

    setResult(RESULT_OK, intent);
    super.finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.activity_richtext_actionbar_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the home and font settings items; for anything else it returns the
    // superclass's answer.
    boolean onOptionsItemSelected = true;
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.action_font_settings) {
      actionTextOptions(item);
    } else {
      onOptionsItemSelected = super.onOptionsItemSelected(item);
    }
    return onOptionsItemSelected;
  }

  public void actionTextOptions(MenuItem item) {
    richTextTextOptions.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

      final PopupWindow popupWindow = new PopupWindow(this);
      popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      // Outside taps and Back can dismiss the popup because it is outside-touchable and focusable;
      // each dismissal runs savePreferences.
      popupWindow.setOutsideTouchable(true);
      popupWindow.setFocusable(true);
      popupWindow.setContentView(richTextTextOptions);
      
      popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          //save text related configurations if don't have already been saved
          richTextTextOptions.savePreferences();
        }
      });
      
      final boolean isTablet =
          getResources().getBoolean(R.bool.isTablet);
      // On tablets the popup sits top right, 20 px from the edge, with a vertical offset of the
      // action bar height. On phones it is centered.
      if (isTablet)
        popupWindow.showAtLocation(pager, Gravity.RIGHT | Gravity.TOP, 20, getSupportActionBar().getHeight());
      else
        popupWindow.showAtLocation(pager, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
  }

  public void actionNote(View v) {
    XRLog.d("actionNote");
    // Needs a current article, because onNoteActivated reads its ids.
    onNoteActivated(currentArticle);
  }

  public void onNoteActivated(IArticle article) {
    Intent i = new Intent(this, NoteFlowActivity.class);
    i.putExtra("issue_id", article.getIssueId());
    i.putExtra("article_id", article.getId());
    i.putExtra("note_content_type", NoteContentType.TEXT);
    // Starts the note screen for a result with request code 100; the content type tells it the
    // note belongs to text.
    startActivityForResult(i, 100);
  }

  public void actionShare(View v) {
    XRLog.d("actionShare");
    
    // With no matching issue item, the progress view stays hidden and onShareActivated does
    // nothing.
    ICatalogItem currentIssueItem = 
        mCatalogManager.getCatalog().getIssueForId(VPConfiguration.getInstance().getAppId(), currentArticle.getIssueId());
    
    // The progress view is shown only when an issue item is found; onShareActivated hides it again.
    if (containerProgress != null && currentIssueItem != null) containerProgress.setVisibility(View.VISIBLE);
    onShareActivated(currentIssueItem, currentArticle);
  }

   public void onShareActivated(ICatalogItem issueItem, IArticle article) {
     XRLog.d("onShareActivated");
   
      if (issueItem != null) {
      
       Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
       
       List<IPage> pages = mIssueManager.getIssue().getPagesForArticleId(article.getIssueId(), article.getId());
       
       // Shares the raster of the article's first page, so the article must have at least one
       // page.
       File img = VPApplication.getInstance().getFileManager().getIssuePageRaster(article.getIssueId(), "30", pages.get(0).getPosition());

       // The string concatenation turns a null title or label into the text "null" rather than
       // throwing.
       String subject = getResources().getString(R.string.share_article_email_subject, "" + article.getTitle(),
           "" + getResources().getString(R.string.app_name) + " - " + issueItem.getLabel());
       String body = getResources().getString(R.string.share_article_email_body, "" + article.getTitle(),
           "" + getResources().getString(R.string.app_name) + " - " + issueItem.getLabel());
   
       sharingIntent.setType("image/jpg");
       // A file: URI may not leave the app (targetSdk 24+): the raster goes through the FileProvider.
       sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,
           FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", img));
       sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
       sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
       sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
       

       // The progress view is hidden before the chooser opens.
       containerProgress.setVisibility(View.GONE);
       
       startActivity(sharingIntent);
      }
    }
 
  private void toggleSliderAnimated() {
    // The button's selected state records whether the slider is shown: selected means shown, so a
    // tap hides it.
    boolean isSelected = toggleSliderButton.isSelected();
    int fromY, toY;
    Animation.AnimationListener listener;
    if (isSelected) {
      // slide the slider out and hide it
      fromY = 0;
      // Moving the container down from 0 to the slider height slides the slider off; a height of
      // 120 px moves it 120 px down over 300 ms.
      toY = richtextSlider.getHeight();
      listener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          richtextSlider.setVisibility(View.GONE);
          // Clearing the animation drops the fill-after offset, so the container returns to its
          // laid-out position with the slider gone.
          sliderContainer.clearAnimation();
        }
      };
    } else {
      // show the slider and slide it in
      fromY = richtextSlider.getHeight();
      // Starts one slider height down and moves up to the resting position, with the slider made
      // visible as the motion begins.
      toY = 0;
      listener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              richtextSlider.setVisibility(View.VISIBLE);
            }
          });
          
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Clearing the finished animation leaves the container at its laid-out position.
          sliderContainer.clearAnimation();
        }
      };
    }
    
    animateSlider(listener, fromY, toY, isSelected);
  }

  private void animateSlider(Animation.AnimationListener listener, int fromY, int toY, final boolean isSelected) {
    TranslateAnimation translate = new TranslateAnimation(
        Animation.ABSOLUTE, 0f,
        Animation.ABSOLUTE, 0f,
        Animation.ABSOLUTE, fromY,
        Animation.ABSOLUTE, toY);
    // Fill-after holds the end position until the listener's clearAnimation call.
    translate.setFillAfter(true);
    translate.setDuration(300);
    translate.setAnimationListener(listener);
    sliderContainer.startAnimation(translate);
    // The button state flips as soon as the animation starts, so a second tap within the 300 ms
    // runs the opposite animation.
    toggleSliderButton.setSelected(!isSelected);
  }

  /**
   * Assigned in onCreate and passed to the popup in init().
   */
  protected RichTextSettingsPopup.Controller textOptionsController;

  /**
   * Helpers for RichTextWebView.
   */

  private void setAllWebViewsSettings() {
    // Covers only the pages the pager currently holds.
    for (int i = 0; i < pager.getChildCount(); i++) {
      RichTextWebView child = (RichTextWebView) pager.getChildAt(i);
      setVPRichTextWebViewSettings(child);
    }
  }

  private void setVPRichTextWebViewSettings(RichTextWebView wv) {
    wv.setFontFamily(richTextTextOptions.getFontFamily().getValue());
    RichTextSettingsPopup.FontSizeLevel fontSizeLevel = richTextTextOptions.getFontSizeLevel();
    // The size level is applied as a zoom level taken from the enum.
    int zoomLevel = fontSizeLevel.getZoomLevel();
    wv.setFontSize(zoomLevel);
    RichTextSettingsPopup.FontStyle fontStyle = richTextTextOptions.getFontStyle();
    switch (fontStyle) {
      case NORMAL:
        wv.setTextTransformToDefault();
        break;

      case UPPERCASE:
        wv.setTextTransformToUpperCase();
        break;

      case LOWERCASE:
        wv.setTextTransformToLowerCase();
        break;

      // Any other style leaves the text transform unchanged.
      default: break;
    }
    // Colours are applied last and reuse the colour method the colour callback calls.
    wv.setFontAndBackgroundColor(richTextTextOptions.getFontColor(),
        richTextTextOptions.getBackgroundColor());
  }
  
  /**
   * Empty hook called each time the current article changes, in onCreate and in onPageSelected;
   * subclasses can override it.
   */
  protected void onCurrentArticleChanged(IArticle newCurrentArticle) {

  }

  /**
   * END Helpers for RichTextWebView.
   */

  @Override
  public VPAppSection getSectionName() {
    // Reports this screen's section to the tracker, the same value sent in onResume.
    return VPAppSection.VIEWER_RICH_TEXT;
  }
}
