/*
 * Implements the issue contract by forwarding nearly every call to a store. Content comes from the
 * issue data source and reader annotations from the application utilities source, both fetched as
 * singletons on each call. Extras come from data sources built anew from the context on each call.
 * Callers pass the issue id on most methods. Only getSectionsForId reads the catalog item's id,
 * and only bindArticle and bindPage use the app id. Besides the constructor arguments and the
 * marker editor, an instance keeps no state.
 */
package com.selsaria.viewerplus.core.data.issue;

import android.content.Context;

import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.DownloadableExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.DownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One issue of the catalog as the reader sees it: its content is read from the issue database
 * (IssueDataSource), the reader's bookmarks, notes, binders, highlights, digitests and screen
 * captures are kept in the application database (ApplicationUtilsDataSource), and the extras
 * files in the extras databases. appId and item are null for the placeholder issue that
 * IssueManager hands out before a fetch.
 */
public class Issue implements IIssue {

    /**
     * The marker (drawing) editor of the issue. It holds no state.
     */
    public static class MarkerEditor {
    }

    /**
     * Used only to build the extras data sources.
     */
    private Context mContext;
    /**
     * Stored with each bound article and page.
     */
    private String mAppId;
    private ICatalogItem mItem;
    /**
     * Created once with the issue, so getMarkerEditor returns the same editor on every call.
     */
    private MarkerEditor mMarkerEditor = new MarkerEditor();

    public Issue(Context context, String appId, ICatalogItem item) {
        mContext = context;
        mAppId = appId;
        mItem = item;
    }

    /**
     * Looked up on every call instead of being cached, so the issue holds no reference to the data
     * source.
     */
    private IIssueDataSource getIssueDataSource() {
        return IssueDataSource.getInstance();
    }

    private IApplicationUtilsDataSource getApplicationUtilsDataSource() {
        return ApplicationUtilsDataSource.getInstance();
    }

    @Override
    public List<IArticleTerm> getArticleTerms(Long issueId, List<String> keywords) {
        return getIssueDataSource().getArticleTerms(issueId, keywords);
    }

    @Override
    public List<IPageTerm> getPageTerms(Long issueId, List<String> keywords) {
        return getIssueDataSource().getPageTerms(issueId, keywords);
    }

    @Override
    public List<ISection> getSections(Long issueId) {
        return getIssueDataSource().getSections(issueId);
    }

    /**
     * Looks the section up among those of this issue's catalog item; null when not found or for
     * the placeholder issue.
     */
    @Override
    public ISection getSectionsForId(Long sid) {
        if (mItem == null) {
            return null;
        }
        // Loads every section of the item's issue and returns the first whose id equals sid.
        // Because the match uses equals, a null sid matches no section.
        for (ISection section : getSections(mItem.getId())) {
            if (section.getSectionId().equals(sid)) {
                return section;
            }
        }
        return null;
    }

    @Override
    public List<IArticle> getArticles(Long issueId) {
        return getIssueDataSource().getArticles(issueId);
    }

    @Override
    public List<IArticle> getArticlesForSectionId(Long issueId, Long sectionId) {
        // The cast to Object selects a different overload from the int page-position one used by
        // getArticlesForPagePosition.
        return getIssueDataSource().getArticles(issueId, (Object) sectionId);
    }

    @Override
    public List<IPage> getPages(Long issueId) {
        return getIssueDataSource().getPages(issueId);
    }

    @Override
    public List<IArticle> getArticlesForPagePosition(Long issueId, int pagePosition) {
        return getIssueDataSource().getArticles(issueId, pagePosition);
    }

    @Override
    public List<IPage> getPagesForArticleId(Long issueId, Long articleId) {
        return getIssueDataSource().getPages(issueId, articleId);
    }

    @Override
    public IPage getPageForId(Long issueId, Long rawPageId) {
        return getIssueDataSource().getPage(issueId, rawPageId);
    }

    @Override
    public IArticle getArticleForId(Long issueId, Long id) {
        return getIssueDataSource().getArticle(issueId, id);
    }

    @Override
    public IBookmark getBookmarkForArticleId(Long issueId, Long articleId) {
        // Bookmarks are keyed by issue, object id and type code, so an article and a page with the
        // same id keep separate bookmarks.
        return getApplicationUtilsDataSource().getBookmarkForObjectId(issueId, articleId, BookmarkType.ARTICLE.getValue());
    }

    @Override
    public IBookmark getBookmarkForPageId(Long issueId, Long pageId) {
        return getApplicationUtilsDataSource().getBookmarkForObjectId(issueId, pageId, BookmarkType.PAGE.getValue());
    }

    @Override
    public IBookmark getBookmarkForId(int bookmarkId) {
        return getApplicationUtilsDataSource().getBookmark(bookmarkId);
    }

    /**
     * Returns the new row id, -1 on failure.
     */
    @Override
    public int saveBookmark(IBookmark bookmark) {
        // The data source returns a long row id, which is narrowed to int here.
        return (int) getApplicationUtilsDataSource().addBookmark(bookmark);
    }

    /**
     * Deletes the bookmark of the same issue, object and type, so a bookmark built anew (with no
     * id) can be passed as well.
     */
    @Override
    public boolean deleteBookmark(IBookmark bookmark) {
        return getApplicationUtilsDataSource().deleteBookmark(bookmark.getIssueId(), bookmark.getObjectId(), bookmark.getType().getValue());
    }

    @Override
    public List<INote> getNotesForArticleId(Long issueId, Long articleId) {
        // The data source groups the issue's notes of one type by object id, and getNotes picks
        // the list for this article.
        return getNotes(getApplicationUtilsDataSource().getNotesWhereNoteType(issueId, NoteType.ARTICLE.getValue()), articleId);
    }

    @Override
    public List<INote> getNotesForPageId(Long issueId, Long pageId) {
        return getNotes(getApplicationUtilsDataSource().getNotesWhereNoteType(issueId, NoteType.PAGE.getValue()), pageId);
    }

    @Override
    public List<INote> getPunctualNotes(Long issueId, Long pageId) {
        // Punctual notes are selected by display mode across all note types, then narrowed to
        // those filed under the page id.
        return getNotes(getApplicationUtilsDataSource().getNotesWhereDisplayMode(issueId, NoteDisplayMode.PUNCTUAL.getValue()), pageId);
    }

    /**
     * The punctual notes of the page whose content is a text overlay.
     */
    @Override
    public List<INote> getTextOverlayNotes(Long issueId, Long pageId) {
        List<INote> notes = new ArrayList<>();
        // Filters by content type after the page filter, and always returns a new list, even when
        // every note matches.
        for (INote note : getPunctualNotes(issueId, pageId)) {
            if (note.getNoteContentType() == NoteContentType.TEXTOVERLAY) {
                notes.add(note);
            }
        }
        return notes;
    }

    /**
     * When the map has a list for the id, that same list is returned, so the caller shares it with
     * the map. An absent id, or a null entry, gives a new empty list.
     */
    private List<INote> getNotes(Map<Long, List<INote>> notesByObjectId, Long objectId) {
        List<INote> notes = notesByObjectId.get(objectId);
        return notes != null ? notes : new ArrayList<INote>();
    }

    @Override
    public int deleteNote(INote note) {
        // Turns the boolean result into 1 or 0 for the int contract.
        return getApplicationUtilsDataSource().deleteNote(note.getId()) ? 1 : 0;
    }

    /**
     * Adds a note that has no id yet and updates one that has. Returns the note's id, -1 when
     * the add failed.
     */
    @Override
    public int saveNote(INote note) {
        // An id of -1 marks a note that has not been stored yet.
        if (note.getId() == -1) {
            return getApplicationUtilsDataSource().addNote(note);
        }
        getApplicationUtilsDataSource().updateNote(note);
        // The outcome of the update is not reported, and the existing id is returned either way.
        return note.getId();
    }

    @Override
    public INote getNoteForId(int noteId) {
        return getApplicationUtilsDataSource().getNote(noteId);
    }

    @Override
    public List<IArea> getAreasForPageId(Long issueId, Long pageId) {
        return getIssueDataSource().getAreas(issueId, pageId);
    }

    @Override
    public boolean saveDigitest(IDigitest digitest) {
        // Uses the same -1 convention as notes. An add counts as successful when the returned row
        // id is not -1.
        if (digitest.getId() == -1) {
            return getApplicationUtilsDataSource().addDigitest(digitest) != -1;
        }
        return getApplicationUtilsDataSource().updateDigitest(digitest);
    }

    /**
     * The digitest of the issue saved for the area with the given code.
     */
    @Override
    public IDigitest getDigitest(Long issueId, Long digitestCode) {
        // Scans every stored digitest, not just this issue's, and returns the first with this
        // issue id and an area id equal to the code.
        for (IDigitest digitest : getApplicationUtilsDataSource().getAllDigitests()) {
            if (issueId.equals(digitest.getIssueId()) && digitestCode.equals(digitest.getAreaId())) {
                return digitest;
            }
        }
        return null;
    }

    @Override
    public boolean addScreenCapture(IScreenCapture capture) {
        // Success means the data source returned a row id other than -1.
        return getApplicationUtilsDataSource().addScreenCapture(capture) != -1;
    }

    @Override
    public boolean deleteScreenCapture(IScreenCapture capture) {
        return getApplicationUtilsDataSource().deleteScreenCapture(capture.getId());
    }

    @Override
    public boolean saveHighlight(IHighlight highlight) {
        // Highlights use a null id, not -1, to mark one that has not been stored yet.
        if (highlight.getId() == null) {
            return getApplicationUtilsDataSource().addHighlight(highlight);
        }
        return getApplicationUtilsDataSource().updateHighLight(highlight);
    }

    @Override
    public boolean deleteHighlight(IHighlight highlight) {
        return getApplicationUtilsDataSource().deleteHighlight(highlight.getId());
    }

    @Override
    public void saveHighlights(Long issueId, Long pageId, List<IHighlight> highlights) {
        // The issue and page ids are not passed on, so the data source works from the highlights
        // alone.
        getApplicationUtilsDataSource().addOrReplaceHighlights(highlights);
    }

    @Override
    public boolean isArticleBinded(Long issueId, Long id) {
        // Binding is looked up by object id alone, and the issue id is ignored. isPageBinded does
        // the same.
        return getApplicationUtilsDataSource().isArticleBinded(id);
    }

    @Override
    public boolean isPageBinded(Long issueId, Long id) {
        return getApplicationUtilsDataSource().isPageBinded(id);
    }

    @Override
    public void removeBindedArticle(Long issueId, IArticle article) {
        getApplicationUtilsDataSource().deleteArticle(article);
    }

    @Override
    public void removeBindedPage(Long issueId, IPage page) {
        getApplicationUtilsDataSource().deletePage(page);
    }

    @Override
    public MarkerEditor getMarkerEditor() {
        return mMarkerEditor;
    }

    @Override
    public void bindArticle(Long issueId, IArticle article) {
        // Bound articles and pages are stored under this issue's app id.
        getApplicationUtilsDataSource().saveArticle(mAppId, article);
    }

    @Override
    public void bindPage(Long issueId, IPage page) {
        getApplicationUtilsDataSource().savePage(mAppId, page);
    }

    @Override
    public List<IExtra> getExtrasForPageId(Long issueId, Long pageId) {
        return getIssueDataSource().getExtras(issueId, pageId);
    }

    @Override
    public IExtra getExtraForPageIdAndAreaId(Long issueId, Long pageId, Long areaId) {
        // The data source takes the area id before the page id, the reverse of this method's
        // parameter order.
        return getIssueDataSource().getExtra(issueId, areaId, pageId);
    }

    @Override
    public List<IExtra> getAllExtras(Long issueId) {
        List<IExtra> extras = new ArrayList<>();
        // Extras come grouped per page and are flattened in the map's iteration order.
        for (List<IExtra> pageExtras : getIssueDataSource().getExtras(issueId).values()) {
            extras.addAll(pageExtras);
        }
        return extras;
    }

    @Override
    public boolean containsDownloadableExtras(Long issueId, IPage page) {
        // Downloadable extras are keyed by page position, not page id. The whole page map is
        // loaded on each call.
        return getDownloadableExtraPages(issueId).containsKey(page.getPosition());
    }

    @Override
    public Map<Integer, Long> getDownloadableExtraPages(Long issueId) {
        // A data source is built from the context on every call, and the issue keeps none.
        return new DownloadableExtrasDataSource(mContext).getAllPages(issueId);
    }

    @Override
    public Map<Integer, List<String>> getDownloadableExtrasFiles(Long issueId) {
        return new DownloadableExtrasDataSource(mContext).getAllFiles(issueId);
    }

    @Override
    public Map<Integer, List<String>> getDownloadedExtrasFiles(Long issueId) {
        // Downloaded files live in a store separate from the downloadable list, so adding or
        // deleting them leaves the downloadable list unchanged.
        return new DownloadedExtrasDataSource(mContext).getAllFiles(issueId);
    }

    @Override
    public boolean addDownloadedExtrasFiles(Long issueId, Map<Integer, List<String>> files) {
        return new DownloadedExtrasDataSource(mContext).addFiles(issueId, files);
    }

    @Override
    public boolean deleteDownloadedExtrasFiles(Long issueId, Map<Integer, List<String>> files) {
        return new DownloadedExtrasDataSource(mContext).deleteFiles(issueId, files);
    }

    @Override
    public ICatalogItem getCatalogItem() {
        return mItem;
    }

    @Override
    public List<IHighlight> getHighlightsForReferenceId(Long issueId, Long referenceId) {
        return getApplicationUtilsDataSource().getHighlights(issueId, referenceId);
    }
}
