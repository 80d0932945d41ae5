/*
 * Supplies the reader's pager with one ReaderView per screen, showing either one PDF page or a
 * left/right pair. The constructor builds the page list in one of two ways. It uses explicit page
 * and issue id lists when issueId is -1, and otherwise one issue's pages, narrowed to preview
 * pages in preview mode. For each page it resolves the PDF file and a raster thumbnail into lists
 * that share indexes with pages. getCount and getView each choose pages per view from the current
 * orientation, and singlePageEnabled forces one.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReaderPageAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Size of pages, files and thumbFiles. The three lists share indexes.
     */
    private int numPdfPages;
    /**
     * Result of the most recent getCount.
     */
    private int numReaderViews;
            
    private List<IPage> pages;
    
    /**
     * PDF file for each page, at the same index as in pages.
     */
    private ArrayList<File> files = new ArrayList<File>();
    /**
     * Raster thumbnail for each page, at the same index as in pages.
     */
    private ArrayList<File> thumbFiles = new ArrayList<File>();
    
    ReaderActivity.ReaderConfiguration configuration;
    
    private Reader reader;
    
    /**
     * Magazine whose issues keep all pages even in preview mode.
     */
    protected String mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
	
    public ReaderPageAdapter(Context context, Reader reader, ReaderActivity.ReaderConfiguration conf) {
        mContext = context;
        this.reader = reader;     
        
        configuration = conf;
         
        long issueId = configuration.issueId;
        
        
        // -1 means no single issue is given, so pages come from the id lists.
        if(issueId == -1)
        {
            /*
             * No issue given: collect the pages listed by their ids
             */
            
            pages = new ArrayList<IPage>();
            
            // If either id list is null, pages stays empty.
            if(configuration.pageIds != null && configuration.issueIds != null)
            {
            
                for(Long pageId : configuration.pageIds)
                {
                    // issueIds runs parallel to pageIds, e.g. pageIds [7, 9] with issueIds [3, 4]
                    // looks page 9 up in issue 4. indexOf returns the first match, so a repeated
                    // page id reuses the issue of its first occurrence.
                    IPage singlePage = VPApplication.getInstance().getIssueManager().getIssue()
                            .getPageForId(configuration.issueIds.get(configuration.pageIds.indexOf(pageId)), pageId);
                    pages.add(singlePage);
                }//for
            
            }//if
        
        }else //if
        {
            List<IPage> issuePages =   VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
            // In preview mode only pages marked isPreview are kept, unless the current issue's
            // magazine is the configured preview magazine, which keeps every page.
            if(conf.previewModeEnabled) {
                if (!VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getMagazineId().equals(mPreviewMagazineId)) {
                    List<IPage> previewPages = new ArrayList<>();
                    for(IPage p: issuePages){
                        if(p.isPreview())
                            previewPages.add(p);
                    }
                    pages =  previewPages;
                }
                else {
                    pages = issuePages;
                }
            }
            else
                pages = issuePages;
        }//else //if
        
        
        XRLog.i("There are " + pages.size() + " pages");
        
        for( IPage page: pages) {
            // Files are resolved from each page's own issue id and position, so a list mixing
            // issues still maps each page to its own files.
            File pdf = VPApplication.getInstance().getFileManager().getIssuePdfPage(page.getIssueId(), page.getPosition(), false);
            files.add(pdf);
             thumbFiles.add( VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(), "30", page.getPosition()));
        }//for
        
        
        numPdfPages = pages.size();
       
    }

    /**
     * Pages per view come from numPagesInPortrait in portrait and from the static
     * numPagesInLandscape otherwise; singlePageEnabled forces 1. With integer division, 9 pages at
     * two per view give 9 / 2 + 1 = 5 views and 10 pages give 5 + 1 = 6. At one per view the count
     * equals the page count.
     */
    @Override
    public int getCount() {
       
            int numPdfPagesPerView;
    if(mContext.getResources().getConfiguration().orientation ==
    Configuration.ORIENTATION_PORTRAIT)
    {
      numPdfPagesPerView = configuration.numPagesInPortrait; 
    }else
    {
       numPdfPagesPerView = ReaderActivity.ReaderConfiguration.numPagesInLandscape; 
    }
       
       
    
        if(configuration.singlePageEnabled)
        {
            numPdfPagesPerView = 1;
        }
        numReaderViews =numPdfPages / numPdfPagesPerView +  (numPdfPagesPerView - 1) ;
        return numReaderViews;       
        
    }
    
    
    public int getPDFPagesCount()
    {
        return numPdfPages;
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Builds a new ReaderView on every call, ignoring convertView, and sizes it to the parent.
     * Each PDFPage gets a 1-based page number, index + 1.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        XRLog.v("getView: " + position) ;
        
        ReaderView rvPdf = null;
        
        PDFPage page = null;
        
        int pdfPagesPerView;
        
        if(mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT)
        {
          pdfPagesPerView = configuration.numPagesInPortrait;   
        }else
        {
          pdfPagesPerView = ReaderActivity.ReaderConfiguration.numPagesInLandscape;    
        }
        
        XRLog.v("pdfPagesPerView: " + pdfPagesPerView) ;
        // Single-page mode wins over the orientation setting, matching getCount.
        if(pdfPagesPerView == 1 || configuration.singlePageEnabled)
        {
            File file = files.get(position);
            File thumbFile = thumbFiles.get(position);
            Size pageSize = new Size(pages.get(position).getWidth(),pages.get( position ).getHeight());
            IPage p = pages.get(position);
            page = new PDFPage(file, thumbFile, pageSize,position+1,p);
            
           
            rvPdf = new ReaderView(mContext, page, new Size(parent.getWidth(), parent.getHeight()), reader);

        }else if(pdfPagesPerView == 2)
        {
            // The two-up layout is offset by one, so the first page stands alone on the right.
            // Position 0 gives left -1 and right 0, position 1 gives 1 and 2, position 2 gives 3
            // and 4.
            int leftPagePosition = 2*position - 1;
            int rightPagePosition = 2*position;
            
            PDFPage leftPage = null;
            PDFPage rightPage = null;
            
          
             // An index outside 0..numPdfPages-1 leaves that side null. Examples are the left side
             // of the first view, and the right side of the last view when the page count is even:
             // with 10 pages, position 5 gives 9 and 10.
             if(leftPagePosition >= 0 && leftPagePosition < numPdfPages)
             {
                leftPage =  new PDFPage(files.get(leftPagePosition), thumbFiles.get(leftPagePosition), new Size(pages.get(leftPagePosition).getWidth(),pages.get( leftPagePosition ).getHeight()),leftPagePosition+1,pages.get( leftPagePosition ));
             }
             
           
             if(rightPagePosition >= 0 && rightPagePosition < numPdfPages)
            {
                 rightPage = new PDFPage(files.get(rightPagePosition), thumbFiles.get(rightPagePosition), new Size(pages.get(rightPagePosition).getWidth(),pages.get( rightPagePosition ).getHeight() ), rightPagePosition+1,pages.get(rightPagePosition));
            }
            
             
             rvPdf = new ReaderView(mContext, leftPage, rightPage,new Size(parent.getWidth(), parent.getHeight()), reader);
        }
       
        
        // rvPdf is still null here when pages per view is neither 1 nor 2 and single-page mode is
        // off.
        return rvPdf;
    }
}
