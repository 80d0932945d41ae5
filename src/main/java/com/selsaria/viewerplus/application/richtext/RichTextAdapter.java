/*
 * Builds one RichTextWebView for each article position in the rich text ViewPager. Each page fills
 * an HTML template asset with the article's title, teaser, body text, author and uppercase issue
 * label, writes the result as the article id plus ".html" into the issue's articles directory and
 * loads that file. The activity shares the same article list and uses getArticle to map pager
 * positions back to articles.
 */
package com.selsaria.viewerplus.application.richtext;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class RichTextAdapter extends PagerAdapter {
  /**
   * Kept as the list passed in; pager positions index straight into it.
   */
  private List<IArticle> mArticleList;
  private static final String RICHTEXT_TEMPLATE_ASSETS_PATH = "richText/richTextTemplate.html";
  private RichTextWebView.LoadConfigurationsListener loadConfigurationsListener;
  /**
   * Fragment id for the first page created; instantiateItem clears it after use.
   */
  private String fragmentId;

  public RichTextAdapter(List<IArticle> articleList, String fragmentId) {
    mArticleList = articleList;
    this.fragmentId = fragmentId;
  }

  @Override
  public int getCount() {
    return mArticleList.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    IArticle ca = mArticleList.get(position);

    VPApplication.getInstance().getIssueManager();

    IFileManager fileManager = VPApplication.getInstance().getFileManager();
    
    RichTextWebView wv = new RichTextWebView(container.getContext());
    wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


    if(loadConfigurationsListener != null)
      wv.setLoadConfigurationListener(loadConfigurationsListener);
    
    // the fragment id applies only to the first page created
    if(fragmentId != null) {
      wv.setFragmentId(fragmentId);
      // Once cleared, any later page, including one recreated for the same position, loads without
      // a fragment id.
      fragmentId = null;
    }
    
    try {
      String author = ca.getAuthor();
      String teaser = ca.getTeaser();
      String title = ca.getTitle();

      // Both null and the literal text "null" count as missing and become empty strings.
      if(author == null || author.equals("null"))
        author = "";
      if(teaser == null || teaser.equals("null"))
        teaser = "";
      if(title == null || title.equals("null"))
        title = "";

      String articleIn = VPUtilities.inputStreamToString(
          new FileInputStream(fileManager.getIssueArticleFile(ca.getIssueId(), ca.getId())));
      String template = VPUtilities.inputStreamToString(
          container.getContext().getAssets().open(RICHTEXT_TEMPLATE_ASSETS_PATH));
      
      ICatalogManager cm = VPApplication.getInstance().getCatalogManager();

      ICatalogItem currentIssueItem = 
          cm.getCatalog().getIssueForId(cm.getCurrentAppId(), ca.getIssueId());
      
      String issueLabel = currentIssueItem.getLabel();
      
      // The template's format specifiers take title, teaser, article body, author and issue label
      // in that order; the article text is an argument, so a '%' inside it is not read as a format
      // specifier.
      String htmlForWebView = String.format(template, title, teaser, articleIn, author, issueLabel.toUpperCase());

      String path = fileManager.getIssueArticlesDir(ca.getIssueId()).getAbsolutePath();
      File f = new File(path, ca.getId() + ".html");
      VPUtilities.writeStringToFile(htmlForWebView, f, true);
      wv.loadUrl("file://" + f.getAbsolutePath());
    } catch (IOException e) {
      e.printStackTrace();
    }

    container.addView(wv);
      
    return wv;
  }


  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Removes the view only; the generated HTML file stays on disk.
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The page object returned by instantiateItem is the web view itself.
    return view == object;
  }

  public IArticle getArticle(int pos) {
    return mArticleList.get(pos);
  }

  public void setLoadConfigurationsListener(RichTextWebView.LoadConfigurationsListener loadConfigurationsListener) {
    this.loadConfigurationsListener = loadConfigurationsListener;
  }
}
