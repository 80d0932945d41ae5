package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.issue.Issue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.List;
import java.util.Map;

/**
 * Data access for one issue's content and the reader's annotations on it. Most lookups take the
 * issue id as an argument instead of relying on the catalog item the instance was built with.
 * Bookmarks and notes looked up by their own int id take no issue id. saveBookmark and saveNote
 * return an int, and deleteNote returns the number of notes removed. The downloadable-files,
 * downloaded-files and add/delete methods all use the same Map<Integer, List<String>> shape. Files
 * listed by getDownloadableExtrasFiles can therefore be handed back to addDownloadedExtrasFiles
 * once downloaded, and to deleteDownloadedExtrasFiles to remove them.
 */
public interface IIssue {

    /**
     * @param keywords
     * @return article terms
     */
    List<IArticleTerm> getArticleTerms(Long issueId, List<String> keywords);


    /**
     * @return the terms
     */
    List<IPageTerm> getPageTerms(Long issueId, List<String> keywords);

    /**
     * @return a list of sections
     */
    List<ISection> getSections(Long issueId);

    /**
     * @param sid, section id
     * @return a single section
     */
    ISection getSectionsForId(Long sid);

    /**
     * @return a list of articles
     */
    List<IArticle> getArticles(Long issueId);

    /**
     * @param sectionId
     * @return a list of articles belonging to a section
     */
    List<IArticle> getArticlesForSectionId(Long issueId, Long sectionId);

    /**
     * @param issueId
     * @return a list of pages
     */
    List<IPage> getPages(Long issueId);

    /**
     * @param pagePosition
     * @return the list of articles containing the specified page
     */
    List<IArticle> getArticlesForPagePosition(Long issueId, int pagePosition);

    /**
     * @param articleId
     * @return the list of pages contained in the specified article
     */
    List<IPage> getPagesForArticleId(Long issueId, Long articleId);

    /**
     * @param rawPageId the page id
     * @return the page
     */
    IPage getPageForId(Long issueId, Long rawPageId);

    /**
     * @param id the article code id
     * @return the article
     */
    IArticle getArticleForId(Long issueId, Long id);

    /**
     * @param articleId the id of an article
     * @return the associated bookmark to that article
     */
    IBookmark getBookmarkForArticleId(Long issueId, Long articleId);

    /**
     * @param pageId the id of a page
     * @return the associated bookmark to that page
     */
    IBookmark getBookmarkForPageId(Long issueId, Long pageId);

    /**
     * @param bookmarkId the id of a bookmark
     * @return the bookmark itself
     */
    IBookmark getBookmarkForId(int bookmarkId);

    /**
     * Saves a bookmark
     *
     * @param bookmark the bookmark
     */
    int saveBookmark(IBookmark bookmark);

    /**
     * @param bookmark the bookmark to delete
     * @return true if the deletion operation was successful, 
     *         false otherwise.
     */
    boolean deleteBookmark(IBookmark bookmark);

    /**
     * @param articleId
     */
    List<INote> getNotesForArticleId(Long issueId, Long articleId);

    /**
     * @param pageId
     */
    List<INote> getNotesForPageId(Long issueId, Long pageId);
    
    /**
     * @param pageId
     */
    List<INote> getPunctualNotes(Long issueId, Long pageId);
    
    /**
     * @param pageId
     */
    List<INote> getTextOverlayNotes(Long issueId, Long pageId);

    /**
     * @return n of deleted notes
     */
    int deleteNote(INote note);

    /**
     * Saves a note
     *
     * @param note the note
     */
    int saveNote(INote note);

    /**
     * @param noteId
     * @return the note associated to the id
     */
    INote getNoteForId(int noteId);

    /**
     * @return the areas related to a specific page
     */
    List<IArea> getAreasForPageId(Long issueId, Long pageId);

    /**
     * Saves a digitest associating it to a page of the issue.
     *
     * @param digitest
     * @return true if success, false otherwise
     */
    boolean saveDigitest(IDigitest digitest);

    /**
     * @param issueId
     * @param digitestCode
     */
    IDigitest getDigitest(Long issueId, Long digitestCode);

    /**
     * Adds a capture to the database.
     *
     * @param capture the capture to add to the database
     * @return true if the operation finished successfully
     * false otherwise
     */
    boolean addScreenCapture(IScreenCapture capture);

    /**
     * Deletes a screen capture from the database.
     *
     * @param capture the capture to remove
     * @return true if the operation complete with success,
     * false otherwise
     */
    boolean deleteScreenCapture(IScreenCapture capture);

    /**
     * Saves an highlight for a specific issue
     *
     * @param highlight
     * @return true if the operation finished successfully
     * false otherwise
     */
    boolean saveHighlight(IHighlight highlight);

    /**
     * Deletes an hightlight from the database
     *
     * @param highlight the highlight to be removed
     * @return true if the operation complete with success,
     * false otherwise
     */
    boolean deleteHighlight(IHighlight highlight);

    /**
     * Saves all the issue's highlights for a specific page
     *
     * @param issueId
     * @param pageId
     * @param highlights
     */
    void saveHighlights(Long issueId, Long pageId, List<IHighlight> highlights);

    /**
     * @param id the id of an article
     * @return true if the article is binded,
     * false otherwise
     */
    boolean isArticleBinded(Long issueId, Long id);

    /**
     * @param id the id of a page
     * @return true if the page is binded,
     * false otherwise
     */
    boolean isPageBinded(Long issueId, Long id);

    /**
     * Removes a binded article from the list
     *
     * @param article
     */
    void removeBindedArticle(Long issueId, IArticle article);

    /**
     * Remove a binded page from the list
     *
     * @param page
     */
    void removeBindedPage(Long issueId, IPage page);

    /**
     * @return the current marker (Bookmark) editor for the issue
     */
    Issue.MarkerEditor getMarkerEditor();

    /**
     * Binds the specified article
     *
     * @param article
     */
    void bindArticle(Long issueId, IArticle article);

    /**
     * Binds the specified page
     *
     * @param page
     */
    void bindPage(Long issueId, IPage page);

    /**
     * @param pageId
     * @return the list of extras related to a given page
     */
    List<IExtra> getExtrasForPageId(Long issueId, Long pageId);

    /**
     * Narrows getExtrasForPageId to the one extra bound to a given area of that page.
     */
    IExtra getExtraForPageIdAndAreaId(Long issueId, Long pageId, Long areaId);

    /**
     * @return the entire list of extras for an issue
     */
    List<IExtra> getAllExtras(Long issueId);

    /**
     * @param issueId
     * @param page
     * @return true if the specified page contains extras that require a download of assets
     */
    boolean containsDownloadableExtras(Long issueId, IPage page);

    /**
     * @return the pages containing extras with files to be downloaded
     */
    Map<Integer, Long> getDownloadableExtraPages(Long issueId);

    /**
     * An extended map with the extras and their assets files code to download
     */
    Map<Integer, List<String>> getDownloadableExtrasFiles(Long issueId);

    /**
     * An extended map with the extras and their downloaded assets files code
     */
    Map<Integer, List<String>> getDownloadedExtrasFiles(Long issueId);

    /**
     * Binds downloaded files from a previously downloadable resource.
     *
     * @param files the map containing the files downloaded
     * @return true if the operation completes with success,
     * false otherwise
     */
    boolean addDownloadedExtrasFiles(Long issueId, Map<Integer, List<String>> files);

    /**
     * Removes downloaded files from this issue.
     *
     * @param files the map with the files to remove
     * @return true if the operation completes with success,
     * false otherwise
     */
    boolean deleteDownloadedExtrasFiles(Long issueId, Map<Integer, List<String>> files);


    /**
     * @return the current ICatalogItem
     */
    ICatalogItem getCatalogItem();

    /**
     * @return the associated highlights of this issue for a reference
     */
    List<IHighlight> getHighlightsForReferenceId(Long areaId, Long refAreaId);

}
