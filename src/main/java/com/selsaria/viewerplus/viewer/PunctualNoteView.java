/*
 * Shows one point note as an icon on a page, opens it on tap and moves it by drag and drop.
 * setNoteData stores the note, picks the icon from its content type and copies the note's x/y into
 * mPositionInPage. A tap broadcasts an edit request with the note's ids and type. A long click
 * posts startDrag, which starts a platform drag with a type-specific shadow, shows the owning
 * PageView's grid and hides this icon until stopDrag shows it again. prepareForDrag enlarges the
 * view and arms preparedForDrag, so the next touch-down starts the drag directly.
 */
package com.selsaria.viewerplus.viewer;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class PunctualNoteView extends ImageView
{
        /**
         * Set by prepareForDrag. While true, onTouchEvent consumes every event, and the next
         * ACTION_DOWN starts the drag and clears it. MyDragShadowBuilder also reads it to pick the
         * shadow size.
         */
        boolean preparedForDrag = false;
        
	/**
	 * Scale applied to the view's size for the shadow when the view was not already enlarged by
	 * prepareForDrag.
	 */
	private static final float DRAG_FACTOR = 2f;
	/**
	 * Resting icon edge in dp. setDragLayoutParams doubles it.
	 */
	private static final int ICON_SIZE_DP = 64;

	/**
	 * Note position on the page, overwritten from the note's x/y in setNoteData. init starts it at
	 * (0.5, 0.5).
	 */
	private PointF mPositionInPage;

	private INote mNoteData;

	private PageView pageView;

	/**
	 * Inflation constructor. It leaves pageView unset, but startDrag, prepareForDrag, stopDrag and
	 * onDetachedFromWindow all call into pageView.
	 */
	public PunctualNoteView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Inflation constructor. Like the three-argument one, it leaves pageView unset and keeps the
	 * layout params from XML.
	 */
	public PunctualNoteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	/**
	 * Programmatic constructor. It fixes the icon to an ICON_SIZE_DP square inside a
	 * RelativeLayout and keeps the PageView whose grid pattern is toggled around drags.
	 */
	public PunctualNoteView(Context context, PageView pageView)
	{
		super(context);
		setDefaultLayoutParams();
		this.pageView = pageView;

		init();
	}

	/*
	 * Note icons must have the common size
	 */
	private void setDefaultLayoutParams()
	{
		// set the maximal size of note drawable
		setLayoutParams(new RelativeLayout.LayoutParams(VPUtilities.dpToPx(getContext(), ICON_SIZE_DP), VPUtilities.dpToPx(getContext(),
				ICON_SIZE_DP)));
		requestLayout();
	}

	/**
	 * Enlarges the view for dragging, e.g. 64 dp doubled to 128 dp before conversion to px.
	 */
	private void setDragLayoutParams()
	{
		// set the maximal size of note drawable while dragging
		setLayoutParams(new RelativeLayout.LayoutParams(VPUtilities.dpToPx(getContext(), ICON_SIZE_DP * 2), VPUtilities.dpToPx(getContext(),
				ICON_SIZE_DP * 2)));
		requestLayout();
	}
        
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // While armed, every event is consumed, so super's click and long-click handling never
            // sees it. Only ACTION_DOWN starts the drag, and clearing the flag returns later
            // touches to normal handling.
            boolean outcome;
            if(preparedForDrag)
            {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    startDrag();
                    preparedForDrag = false;
                }   
                outcome = true;
            
            } else
            {
                outcome =  super.onTouchEvent(event);
            }
            return outcome;
        }
	/**
	 * Shared by all constructors: default position, default icon, and the click and long-click
	 * listeners. Both listeners reach mNoteData, so setNoteData must run before the user can touch
	 * the view.
	 */
	private void init()
	{
		mPositionInPage = new PointF(0.5f, 0.5f);

		setImageResource(R.drawable.icon_punctual_note);

		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Hands the edit to whoever receives this broadcast, identifying the note by
				// issue, object and note id plus its content type.
				PunctualNoteEditRequestReceiver.sendBroadcast(getContext(), mNoteData.getIssueId(), mNoteData.getObjectId(), mNoteData.getId(),mNoteData.getNoteContentType());

			}
		});

		this.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view)
			{
				/*
				 * called on long clicks or drag start attempts
				 */

                                view.post(new Runnable(){

                                    @Override
                                    public void run()
                                    {
                                        // Posting runs startDrag on a later pass of the message
                                        // queue, after the long-click callback has returned.
                                        startDrag();
                                    }
                                   
                                });

				// Returning true consumes the long click, so no click (and no edit broadcast)
				// follows it.
				return true;
			}
		});

	}

	/**
	 * Starts a platform drag with this view as the local state, so drop handlers can get the note
	 * view back from the drag event. The shadow is drawn by MyDragShadowBuilder, not taken from
	 * the view. The view stays invisible until stopDrag.
	 */
	public void startDrag()
	{

		// Shrinks the view back to the resting size. When called from onTouchEvent,
		// preparedForDrag is still true here, because it is cleared only after this method
		// returns.
		setDefaultLayoutParams();

		/*
		 * clip data
		 */
		ClipData data = ClipData.newPlainText("", "");

		/*
		 * shadow builder
		 */
		MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(this);

		/*
		 * start drag
		 */
		startDrag(data, shadowBuilder, this, 0);

		// The grid stays visible for the whole drag. stopDrag or onDetachedFromWindow hides it.
		pageView.showGridPattern();

		/*
		 * hide this view because we have created a shadow
		 */
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Arms a drag for the next touch-down: the view grows to 2 × ICON_SIZE_DP, the icon switches
	 * to the drag variant for the note's type, and the grid is shown. Needs mNoteData and pageView
	 * set.
	 */
	public void prepareForDrag()
	{
		/*
		 * set the maximal size of note drawable while dragging
		 */
		setDragLayoutParams();

		// Audio and hyperlink notes have their own drag icons. Text, unknown and text-overlay
		// notes share the generic drag icon.
		switch(mNoteData.getNoteContentType()){    
                    case AUDIO:  XRLog.d( "AUDIO icon_punctual_vocalnote_drag");
                               setImageResource(R.drawable.icon_punctual_vocal_note_drag);
                                break;  
                        
                    case TEXT:
                        XRLog.d( "TEXT icon_punctual_note_drag");
                            setImageResource(R.drawable.icon_punctual_note_drag);
                            break;
                    case HYPERLINK:
                        XRLog.d( "HYPERLINK icon_punctual_note_drag");
                            setImageResource(R.drawable.icon_punctual_hyperlink_note_drag);
                            break;
                        
                    case UNKNOWN:
                        XRLog.d( "UNKNOWN icon_punctual_note_drag");
                            setImageResource(R.drawable.icon_punctual_note_drag);
                            break;
                        
                    case TEXTOVERLAY:
                        XRLog.d( "TEXTOVERLAY icon_punctual_note_drag");
                            setImageResource(R.drawable.icon_punctual_note_drag);
                            break;
                }//switch 
        pageView.showGridPattern();  
        
      // Must come last, after the icon and grid are ready, so the next ACTION_DOWN in onTouchEvent
      // starts the drag.
      preparedForDrag = true;		

	}

	/**
	 * Reverses startDrag and prepareForDrag visually: the view is shown again, the resting icon
	 * for its type comes back and the grid is hidden. The layout size and preparedForDrag are left
	 * as they are.
	 */
	public void stopDrag()
	{
		setVisibility(View.VISIBLE);
                switch(mNoteData.getNoteContentType()){
                    case AUDIO:  XRLog.d( "icon_punctual_vocalnote");
                               setImageResource(R.drawable.icon_punctual_vocal_note); 
                                break;  
                        
                    case TEXT:
                           
                            setImageResource(R.drawable.icon_punctual_note);
                            break;
                    case HYPERLINK:
                        XRLog.d( "icon_punctual_note");
                            setImageResource(R.drawable.icon_punctual_hyperlink_note);
                            break;
                        
                    case UNKNOWN:
                        XRLog.d( "icon_punctual_note");
                            setImageResource(R.drawable.icon_punctual_note);
                            break;
                        
                    case TEXTOVERLAY:
                        XRLog.d( "textoverlay");
                            setImageResource(R.drawable.icon_punctual_note);
                            break;
                
		}
		pageView.hideGridPattern();

	}

	/**
	 * Writes into the existing PointF, so any reference already returned by getPositionInPage sees
	 * the new values.
	 */
	public void setPositionInPage(float pointX, float pointY)
	{
		mPositionInPage.x = pointX;
		mPositionInPage.y = pointY;
	}

	/**
	 * Returns the stored PointF itself, so changing it changes this view's position.
	 */
	public PointF getPositionInPage()
	{
		return mPositionInPage;
	}

	/**
	 * Stores the note, picks the resting icon from its type and copies the note's x/y into the
	 * page position. Audio and hyperlink notes get their own icons; unknown and text-overlay notes
	 * use the generic one.
	 */
	public void setNoteData(INote noteData)
	{
		mNoteData = noteData;
		/*
		 * load image note based on data
		 */
		 switch(mNoteData.getNoteContentType()){    
                    case AUDIO:  XRLog.d( "icon_punctual_vocalnote");
                               setImageResource(R.drawable.icon_punctual_vocal_note);
                                break;  
                       
                    case HYPERLINK:
                        XRLog.d( "icon_punctual_note");
                            setImageResource(R.drawable.icon_punctual_hyperlink_note);
                            break;
                        
                    case UNKNOWN:
                        XRLog.d( "icon_punctual_note");
                            setImageResource(R.drawable.icon_punctual_note);
                            break;
                        
                    case TEXTOVERLAY:
                        XRLog.d( "icon_punctual_note");
                            setImageResource(R.drawable.icon_punctual_note);
                            break;
                }
		setPositionInPage(noteData.getX(), noteData.getY());
	}

	public INote getNoteData()
	{
		return mNoteData;
	}

	/**
	 * Inner class, so it reads the enclosing view's mNoteData and preparedForDrag. It draws the
	 * drag-variant icon for the note's type instead of a snapshot of the view.
	 */
	private class MyDragShadowBuilder extends View.DragShadowBuilder
	{
            /**
             * Drag-variant icon chosen in the constructor from the note's content type.
             */
            private Drawable shadow;
                                   
		private int width;
		private int height;

		public MyDragShadowBuilder(View v)
		{

			super(v);
                            /*
                    * different shadown for different note content types
                     */
                     switch(mNoteData.getNoteContentType()){    
                    case AUDIO:  shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_vocal_note_drag);
                               
                                break;  
                      
                    case TEXT:
                           shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                            break;
                    case HYPERLINK:
                         shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_hyperlink_note_drag);
                            
                            break;
                        
                    case UNKNOWN:
                       shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                         
                            break;
                        
                    case TEXTOVERLAY:
                      shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                        
                            break;
                            }//switch

		}

		/**
		 * A prepared view is already 2 × ICON_SIZE_DP, so its size is used as is; otherwise the
		 * size is doubled by DRAG_FACTOR, e.g. a 64 px view gives a 128 px shadow. The touch point
		 * is the shadow's centre, e.g. (64, 64) for a 128 × 128 shadow.
		 */
		@Override
		public void onProvideShadowMetrics(Point size, Point touch)
		{

                    if(preparedForDrag)
                    {
                        width = getView().getWidth();
			height = getView().getHeight();    
                    } else
                    {
                        width = (int) (getView().getWidth() * DRAG_FACTOR);
			height = (int) (getView().getHeight() * DRAG_FACTOR);
                    }
			

			shadow.setBounds(0, 0, width, height);

			/*
			 * Sets the size parameter's width and height values. These get back
			 * to the system through the size parameter.
			 */
			size.set(width, height);

			/*
			 * Sets the touch point's position to be in the middle of the drag
			 * shadow
			 */
			touch.set((int) (width / 2.0f), (int) (height / 2.0f));
		}

		@Override
		public void onDrawShadow(Canvas canvas)
		{

			// Draws within the bounds set in onProvideShadowMetrics, so the icon fills the whole
			// shadow.
			shadow.draw(canvas);

		}

	}

	/**
	 * Hides the grid whenever the view leaves the window, so removing the view during a drag does
	 * not leave the grid visible.
	 */
	@Override
	protected void onDetachedFromWindow()
	{

		super.onDetachedFromWindow();

		pageView.hideGridPattern();

	}

    public boolean isPreparedForDrag()
    {
       return preparedForDrag;
    }
    


}
