/*
 * Builds a toolbar for drawing strokes in one of two modes, marker or pen, and holds the chosen
 * color, thickness, straight-line flag and delete-single flag, which callers read through the
 * getters. setMode is the entry point. It clears the child views and loads that mode's last
 * choices from a preference file, falling back to the static default maps. It then builds the tool
 * buttons and their popup menus, adding only the tools the app configuration enables. Each popup
 * writes its choice back into the fields and swaps the tool icon, and savePreferences stores the
 * current mode's choices under mode-specific keys.
 */
package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.popup.VPMenuEntry;
import com.selsaria.viewerplus.ui.popup.VPMenuItem;
import com.selsaria.viewerplus.ui.popup.VPPopupMenu;
import com.selsaria.viewerplus.ui.toolbar.ToolbarButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPMarkerToolbar extends LinearLayout {
    /**
     * Alpha values on a 0 to 255 scale. MARKER_ALPHA 130 is about 51% opacity (130 / 255), so
     * marker strokes are translucent, while pen strokes are fully opaque.
     */
    public static final int DEFAULT_ALPHA = 255;
    public static final int PEN_ALPHA = 255;
    public static final int MARKER_ALPHA = 130;

    /**
     * Both modes share this one preference file. The keys below differ per mode, so marker and pen
     * keep separate choices.
     */
    public static final String PREFERENCES = "marker_widget";

    public static final String MANHATTAN_PREF = "manhattan";
    public static final String COLOR_PREF = "color";
    public static final String THICKNESS_PREF = "thickness";
    public static final String MANHATTAN_PEN_PREF = "manhattan_pen";
    public static final String COLOR_PEN_PREF = "color_pen";
    public static final String THICKNESS_PEN_PREF = "thickness_pen";
    /**
     * Fallback values for marker mode, keyed by preference key, passed as the getString default
     * when a key has never been stored. Values are enum constant names or boolean strings, so
     * initPreferences can parse them back with valueOf.
     */
    private static final Map<String, String> markerPrefs = new HashMap<>();

    static {
        markerPrefs.put(COLOR_PREF, MarkerColor.YELLOW.toString());
        markerPrefs.put(THICKNESS_PREF, Thickness.NORMAL.toString());
        markerPrefs.put(MANHATTAN_PREF, Boolean.valueOf(false).toString());
    }

    /**
     * Pen-mode fallbacks with the same layout as markerPrefs: dark blue, NORMAL_PEN and free line.
     */
    private static final Map<String, String> penPrefs = new HashMap<>();

    static {
        penPrefs.put(COLOR_PEN_PREF, MarkerColor.DARK_BLUE.toString());
        penPrefs.put(THICKNESS_PEN_PREF, Thickness.NORMAL_PEN.toString());
        penPrefs.put(MANHATTAN_PEN_PREF, Boolean.valueOf(false).toString());
    }

    private OnDoneClickListener onDoneClickListener;
    /**
     * These popups are built in initMarker only for enabled tools, and they are rebuilt on each
     * setMode so their entries match the current mode.
     */
    public VPPopupMenu manhattanModePopup;
    public VPPopupMenu selectColorPopup;
    public VPPopupMenu selectThicknessPopup;
    public VPPopupMenu deleteAllPopup;
    private VPMarkerWidget selectThicknessTool;
    /**
     * Holds NORMAL only until setMode loads the stored or default thickness for the chosen mode.
     */
    private Thickness selectedThickness = Thickness.NORMAL;
    private VPMarkerWidget manhattanModeTool;
    private VPMarkerWidget deleteAllTool;
    private VPMarkerWidget deleteModeTool;
    private ToolbarButton saveButton;

    private VPMarkerWidget selectColorTool;
    /**
     * Stays null until setMode runs initPreferences.
     */
    private MarkerColor selectedColor;
    private boolean manhattanMode = false;
    /**
     * Mirrors the selected state of the delete-single button. It is cleared on every setMode and
     * whenever another tool is pressed.
     */
    private boolean deleteActive = false;

    /**
     * Null until the first setMode. savePreferences skips writing while it is null; the other
     * readers use it directly, so setMode must be called first.
     */
    private MarkerMode mode;
    /**
     * Invoked with deleteAllTool as the view once the user confirms the single entry of the
     * delete-all popup.
     */
    View.OnClickListener onDeleteAllClickListener;
    /**
     * Feature flags read once in init from the app configuration; initMarker uses them to decide
     * which tools and popups to create.
     */
    private boolean manhattanModeEnabled;
    private boolean colorsEnabled;
    private boolean thicknessEnabled;
    private boolean deleteSinglePathEnabled;
    protected VPConfiguration config;

    public MarkerColor getSelectedColor() {
        return selectedColor;
    }

    private Context context;

    public VPMarkerToolbar(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public VPMarkerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Runs once per constructor call. It reads the feature flags, sizes the toolbar and creates
     * deleteAllTool. That button is the only one kept across setMode calls: removeAllViews
     * detaches it, and initMarker re-adds it with a new listener and mode icon.
     */
    private void init() {
        config = VPApplication.getInstance().getVPConfiguration();
        manhattanModeEnabled = config.getValueForKey("marker.enableManhattanMode").boolValue();
        colorsEnabled = config.getValueForKey("marker.enableColors").boolValue();
        thicknessEnabled = config.getValueForKey("marker.enableThickness").boolValue();
        deleteSinglePathEnabled = config.getValueForKey("marker.enableDeleteSinglePath").boolValue();
        XRLog.d("manhattanModeEnabled: " + manhattanModeEnabled);
        XRLog.d("colorsEnabled: " + colorsEnabled);
        XRLog.d("thicknessEnabled: " + thicknessEnabled);
        XRLog.d("deleteSinglePathEnabled: " + deleteSinglePathEnabled);

        // The height comes from the toolbar_size dimension; the width wraps whatever buttons
        // initMarker adds.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.toolbar_size)));
        setGravity(Gravity.CENTER_VERTICAL);

        deleteAllTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
        deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_marker_delete_all, -1, -1, -1);
        deleteAllTool.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
    }

    public void setOnDoneClickListener(OnDoneClickListener onDoneClickListener) {
        this.onDoneClickListener = onDoneClickListener;
    }

    public Thickness getSelectedThickness() {
        return selectedThickness;
    }

    public boolean isDeleteActive() {
        return deleteActive;
    }

    /**
     * Reads mode, so it needs setMode to have run. For example, marker mode returns 130 and pen
     * mode returns 255.
     */
    public int getSelectedAlpha() {
        if (mode.equals(MarkerMode.MARKER)) {
            return MARKER_ALPHA;
        } else if (mode.equals(MarkerMode.PEN)) {
            return PEN_ALPHA;
        } else {
            return DEFAULT_ALPHA;
        }
    }

    /**
     * The order matters. Old views are removed first so the rebuilt tools are not appended after
     * them. Preferences are loaded before initMarker because the icons and popup checked states
     * read selectedColor, selectedThickness and manhattanMode. Call savePreferences before
     * switching modes, since loading overwrites those fields.
     */
    public void setMode(MarkerMode mode) {
        this.mode = mode;
        this.removeAllViews();

        initPreferences();
        initMarker();

    }

    /**
     * Reads the keys of the current mode from the shared file. A stored string that is not a
     * constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    private void initPreferences() {
        SharedPreferences markerPrefs = VPApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        switch (mode) {
            case MARKER:
                selectedColor = MarkerColor.valueOf(markerPrefs.getString(COLOR_PREF, VPMarkerToolbar.markerPrefs.get(COLOR_PREF)));
                selectedThickness = Thickness.valueOf(markerPrefs.getString(THICKNESS_PREF, VPMarkerToolbar.markerPrefs.get(THICKNESS_PREF)));
                XRLog.d("Manhattanmode" + markerPrefs.getString(MANHATTAN_PREF, VPMarkerToolbar.markerPrefs.get(MANHATTAN_PREF)));
                // Boolean.valueOf(String) is true only for "true", ignoring case, so any other
                // stored text reads as free-line mode.
                manhattanMode = Boolean.valueOf(markerPrefs.getString(MANHATTAN_PREF, VPMarkerToolbar.markerPrefs.get(MANHATTAN_PREF)));
                break;


            case PEN:
                XRLog.d(markerPrefs.getString(COLOR_PEN_PREF, penPrefs.get(COLOR_PEN_PREF)));
                // The pen branch reads the _pen keys, so a pen color choice never overwrites the
                // marker color.
                selectedColor = MarkerColor.valueOf(markerPrefs.getString(COLOR_PEN_PREF, penPrefs.get(COLOR_PEN_PREF)));
                selectedThickness = Thickness.valueOf(markerPrefs.getString(THICKNESS_PEN_PREF, penPrefs.get(THICKNESS_PEN_PREF)));
                manhattanMode = Boolean.valueOf(markerPrefs.getString(MANHATTAN_PEN_PREF, penPrefs.get(MANHATTAN_PEN_PREF)));
                break;
        }
        // Delete-single is not persisted; each mode starts with it off.
        deleteActive = false;
    }

    /**
     * Does nothing before the first setMode. It writes enum names and boolean strings under the
     * current mode's keys, the same format initPreferences parses.
     */
    public void savePreferences() {
        if (mode != null) {
            SharedPreferences markerPrefs = VPApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = markerPrefs.edit();

            switch (mode) {
                case MARKER:
                    ed.putString(COLOR_PREF, selectedColor.toString());
                    ed.putString(THICKNESS_PREF, selectedThickness.toString());
                    ed.putString(MANHATTAN_PREF, Boolean.valueOf(manhattanMode).toString());
                    break;


                case PEN:
                    ed.putString(COLOR_PEN_PREF, selectedColor.toString());
                    ed.putString(THICKNESS_PEN_PREF, selectedThickness.toString());
                    ed.putString(MANHATTAN_PEN_PREF, Boolean.valueOf(manhattanMode).toString());
                    break;
            }
            // commit writes synchronously on the calling thread, and its success result is ignored
            // here.
            ed.commit();
        }
    }

    /**
     * Creates fresh button widgets on every call, so the buttons and listeners from a previous
     * mode are dropped. The popups are built afterwards, only for tools that are enabled.
     */
    private void initMarker() {
        int manhattanToolDrawable;

        // The straight-line icon is shown when manhattanMode is set and the free-line icon
        // otherwise.
        if (mode.equals(MarkerMode.MARKER)) {
            if (manhattanMode) {
                manhattanToolDrawable = R.drawable.icon_widget_line_straight;
            } else {
                manhattanToolDrawable = R.drawable.icon_widget_line_free;
            }
        } else {
            if (manhattanMode) {
                manhattanToolDrawable = R.drawable.icon_widget_line_straight;
            } else {
                manhattanToolDrawable = R.drawable.icon_widget_line_free;
            }
        }

        manhattanModeTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
        manhattanModeTool.setTag("manhattanMode");
        manhattanModeTool.setImageDrawableSelector(manhattanToolDrawable, -1, -1, -1);

        // The same pattern is used for the thickness, color and delete-all buttons. The press
        // cancels delete-single, toggles the button, and shows the popup anchored to it only when
        // it becomes selected. The popup's dismiss listener unselects the button again, so the
        // button stays selected only while its menu is open.
        manhattanModeTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectDeleteSingleIfSelected();
                manhattanModeTool.setSelected(!manhattanModeTool.isSelected());
                if (manhattanModeTool.isSelected()) {
                    manhattanModePopup.show(v);
                }
            }
        });

        int selectColorDrawable;
        // Maps the current color to its icon: the four marker colors use the marker icons 01 to 04
        // and the four pen colors use the pen icons 01 to 04. These are the same icons the color
        // popup entries carry, so the icon stays consistent after a popup choice.
        switch (selectedColor) {
            case YELLOW:
                selectColorDrawable = R.drawable.icon_widget_marker_color01;
                break;

            case PINK:
                selectColorDrawable = R.drawable.icon_widget_marker_color02;
                break;

            case GREEN:
                selectColorDrawable = R.drawable.icon_widget_marker_color03;
                break;

            case BLUE:
                selectColorDrawable = R.drawable.icon_widget_marker_color04;
                break;

            case DARK_BLUE:
                selectColorDrawable = R.drawable.icon_widget_pen_color01;
                break;

            case RED:
                selectColorDrawable = R.drawable.icon_widget_pen_color02;
                break;

            case DARK_GREEN:
                selectColorDrawable = R.drawable.icon_widget_pen_color03;
                break;

            case BLACK:
                selectColorDrawable = R.drawable.icon_widget_pen_color04;
                break;

            default:
                selectColorDrawable = R.drawable.icon_widget_marker_color01;
                break;
        }

        selectColorTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
        selectColorTool.setTag("selectColor");
        selectColorTool.setImageDrawableSelector(selectColorDrawable, -1, -1, -1);
        selectColorTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectDeleteSingleIfSelected();
                selectColorTool.setSelected(!selectColorTool.isSelected());
                if (selectColorTool.isSelected()) {
                    selectColorPopup.show(v);
                }
            }
        });

        int thicknessDrawable;
        // The marker and pen sizes share the generic weight01 to weight03 icons. For example,
        // THIN_PEN shows weight01 like THIN.
        switch (selectedThickness) {
            case THIN:
            case THIN_PEN:
                thicknessDrawable = R.drawable.icon_widget_weight01;
                break;

            case THICK:
            case THICK_PEN:
                thicknessDrawable = R.drawable.icon_widget_weight03;
                break;

            case NORMAL:
            case NORMAL_PEN:
                thicknessDrawable = R.drawable.icon_widget_weight02;
                break;

            default:
                thicknessDrawable = R.drawable.icon_widget_weight02;
                break;
        }

        selectThicknessTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
        selectThicknessTool.setTag("selectThickness");
        selectThicknessTool.setImageDrawableSelector(thicknessDrawable, -1, -1, -1);

        selectThicknessTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectDeleteSingleIfSelected();
                selectThicknessTool.setSelected(!selectThicknessTool.isSelected());
                if (selectThicknessTool.isSelected()) {
                    selectThicknessPopup.show(v);
                }
            }
        });


        deleteModeTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
        deleteModeTool.setTag("deleteSingle");
        deleteModeTool.setImageDrawableSelector(R.drawable.icon_widget_delete_single, -1, -1, -1);

        // Unlike the other tools, this press does not close any other state; it only toggles and
        // copies the result into deleteActive, which isDeleteActive reports.
        deleteModeTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteModeTool.setSelected(!deleteModeTool.isSelected());
                deleteActive = deleteModeTool.isSelected();
            }
        });

        // deleteAllTool is reused across modes, so its listener is reassigned here on every
        // setMode.
        deleteAllTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectDeleteSingleIfSelected();
                deleteAllTool.setSelected(!deleteAllTool.isSelected());
                if (deleteAllTool.isSelected()) deleteAllPopup.show(v);
            }
        });
        // Built without checking a feature flag, because the delete-all button is always added
        // below.
        initDeleteAllPopup();

        // Replaces the icon set in init with the one for the current mode.
        if (mode.equals(MarkerMode.PEN)) {
            deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_pen_delete_all, -1, -1, -1);
        } else {
            deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_marker_delete_all, -1, -1, -1);
        }

        // The save button exists only on tablets and is also added only there, in the final block
        // of this method.
        if (VPUtilities.isTablet()) {
            saveButton = new ToolbarButton(context, null, R.style.ToolbarButton);
            saveButton.setTag("closeMode");
            saveButton.setBackgroundDrawableSelector(R.drawable.icon_widget_marker_save, -1, -1, -1);
            saveButton.setGravity(Gravity.CENTER);
            saveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            saveButton.setText(R.string.marker_widget_save);
            saveButton.setTextSize(15);
            saveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check lets a press without a registered listener do nothing.
                    if (onDoneClickListener != null) {
                        onDoneClickListener.onDone();
                    }
                }
            });
        }

        // Adding order sets the button order along the layout: straight line, thickness, color,
        // delete single, delete all, then save. A disabled tool's popup is never built, but its
        // button is never added either, so that popup cannot be opened.
        if (manhattanModeEnabled) {
            initManhattanModePopup();
            this.addView(manhattanModeTool);
        }
        if (thicknessEnabled) {
            initSelectThicknessPopup();
            this.addView(selectThicknessTool);
        }
        if (colorsEnabled) {
            initSelectColorPopup();
            this.addView(selectColorTool);
        }
        if (deleteSinglePathEnabled) {
            this.addView(deleteModeTool);
        }
        this.addView(deleteAllTool);

        if (VPUtilities.isTablet()) {
            this.addView(saveButton);
        }
    }

    /**
     * Called at the start of every other tool's press, so deleting single strokes cannot stay
     * active while the user opens a menu. Toggling a selected button sets it to false.
     */
    private void unselectDeleteSingleIfSelected() {
        if(deleteModeTool.isSelected()){
            deleteModeTool.setSelected(!deleteModeTool.isSelected());
            deleteActive = false;
        }
    }

    public void setOnDeleteAllClickListener(OnClickListener listener) {
        onDeleteAllClickListener = listener;
    }

    /**
     * The menu has two entries, with id 0 for free line and id 1 for straight line. The last
     * constructor argument marks the entry matching the current manhattanMode as checked.
     */
    private void initManhattanModePopup() {
        List<VPMenuItem> items = new ArrayList<>();

        VPMenuEntry manhattanModeOff = new VPMenuEntry(0, context.getResources().getString(R.string.marker_widget_free_line_option), R.drawable.icon_widget_line_free, R.drawable.icon_widget_line_free, !manhattanMode);
        VPMenuEntry manhattanModeOn = new VPMenuEntry(1, context.getResources().getString(R.string.marker_widget_straights_line_option), R.drawable.icon_widget_line_straight, R.drawable.icon_widget_line_straight, manhattanMode);

        items.add(manhattanModeOff);
        items.add(manhattanModeOn);

        manhattanModePopup = new VPPopupMenu(context, items);
        manhattanModePopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
            @Override
            public void onItemSelected(VPMenuItem item) {
                // Ids other than 0 and 1 leave manhattanMode unchanged.
                switch (item.getId()) {
                    case 0:
                        manhattanMode = false;
                        break;
                    case 1:
                        manhattanMode = true;
                        break;
                }
                int manhattanToolDrawable;

                if (mode.equals(MarkerMode.MARKER)) {
                    if (manhattanMode) {
                        manhattanToolDrawable = R.drawable.icon_widget_line_straight;
                    } else {
                        manhattanToolDrawable = R.drawable.icon_widget_line_free;
                    }
                } else {
                    if (manhattanMode) {
                        manhattanToolDrawable = R.drawable.icon_widget_line_straight;
                    } else {
                        manhattanToolDrawable = R.drawable.icon_widget_line_free;
                    }
                }
                // Dismissing the popup triggers the dismiss listener below, which unselects the
                // tool button.
                manhattanModeTool.setImageResource(manhattanToolDrawable);
                manhattanModePopup.dismiss();
            }
        });
        manhattanModePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                manhattanModeTool.setSelected(false);
            }
        });
    }

    /**
     * Only the four colors of the current mode are listed. Each entry's id is its MarkerColor
     * ordinal, which the selection switch maps back to a constant. For example, in pen mode RED
     * has ordinal 0, and case 0 sets RED.
     */
    private void initSelectColorPopup() {
        List<VPMenuItem> items = new ArrayList<>();

        if (mode.equals(MarkerMode.MARKER)) {
            VPMenuEntry colorBlueEntry = new VPMenuEntry(MarkerColor.BLUE.ordinal(), context.getResources().getString(R.string.marker_widget_blue_option), R.drawable.icon_widget_marker_color04, R.drawable.icon_widget_marker_color04, MarkerColor.BLUE.equals(selectedColor));
            VPMenuEntry colorGreenEntry = new VPMenuEntry(MarkerColor.GREEN.ordinal(), context.getResources().getString(R.string.marker_widget_green_option), R.drawable.icon_widget_marker_color03, R.drawable.icon_widget_marker_color03, MarkerColor.GREEN.equals(selectedColor));
            VPMenuEntry colorPinkEntry = new VPMenuEntry(MarkerColor.PINK.ordinal(), context.getResources().getString(R.string.marker_widget_pink_option), R.drawable.icon_widget_marker_color02, R.drawable.icon_widget_marker_color02, MarkerColor.PINK.equals(selectedColor));
            VPMenuEntry colorYellowEntry = new VPMenuEntry(MarkerColor.YELLOW.ordinal(), context.getResources().getString(R.string.marker_widget_yellow_option), R.drawable.icon_widget_marker_color01, R.drawable.icon_widget_marker_color01, MarkerColor.YELLOW.equals(selectedColor));

            items.add(colorBlueEntry);
            items.add(colorGreenEntry);
            items.add(colorPinkEntry);
            items.add(colorYellowEntry);
        } else if (mode.equals(MarkerMode.PEN)) {
            VPMenuEntry colorDarkBlueEntry = new VPMenuEntry(MarkerColor.DARK_BLUE.ordinal(), context.getResources().getString(R.string.marker_widget_dark_blue_option), R.drawable.icon_widget_pen_color01, R.drawable.icon_widget_pen_color01, MarkerColor.DARK_BLUE.equals(selectedColor));
            VPMenuEntry colorRedEntry = new VPMenuEntry(MarkerColor.RED.ordinal(), context.getResources().getString(R.string.marker_widget_red_option), R.drawable.icon_widget_pen_color02, R.drawable.icon_widget_pen_color02, MarkerColor.RED.equals(selectedColor));
            VPMenuEntry colorGreenEntry = new VPMenuEntry(MarkerColor.DARK_GREEN.ordinal(), context.getResources().getString(R.string.marker_widget_dark_green_option), R.drawable.icon_widget_pen_color03, R.drawable.icon_widget_pen_color03, MarkerColor.DARK_GREEN.equals(selectedColor));
            VPMenuEntry colorBlackEntry = new VPMenuEntry(MarkerColor.BLACK.ordinal(), context.getResources().getString(R.string.marker_widget_black_option), R.drawable.icon_widget_pen_color04, R.drawable.icon_widget_pen_color04, MarkerColor.BLACK.equals(selectedColor));


            items.add(colorDarkBlueEntry);
            items.add(colorRedEntry);
            items.add(colorGreenEntry);
            items.add(colorBlackEntry);
        }

        selectColorPopup = new VPPopupMenu(getContext(), items);
        selectColorPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
            @Override
            public void onItemSelected(VPMenuItem item) {

                switch (item.getId()) {
                    case 0:
                        selectedColor = MarkerColor.RED;
                        break;

                    case 1:
                        selectedColor = MarkerColor.BLUE;
                        break;

                    case 2:
                        selectedColor = MarkerColor.GREEN;
                        break;

                    case 3:
                        selectedColor = MarkerColor.YELLOW;
                        break;

                    case 4:
                        selectedColor = MarkerColor.BLACK;
                        break;

                    case 5:
                        selectedColor = MarkerColor.DARK_BLUE;
                        break;

                    case 6:
                        selectedColor = MarkerColor.DARK_GREEN;
                        break;

                    case 7:
                        selectedColor = MarkerColor.PINK;
                        break;
                }

                // The tool reuses the chosen entry's icon, which is the same icon initMarker's
                // color switch would pick for that color.
                selectColorTool.setImageResource(item.getIcon());
                selectColorPopup.dismiss();
            }
        });

        selectColorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                selectColorTool.setSelected(false);
            }
        });
    }

    /**
     * Entry ids are Thickness ordinals. For example, NORMAL_PEN has ordinal 4, so case 4 selects
     * it and shows weight02. The popup uses mode-specific weight icons, while the tool button uses
     * the generic icons that initMarker also uses.
     */
    private void initSelectThicknessPopup() {
        List<VPMenuItem> items = new ArrayList<>();

        if (mode.equals(MarkerMode.MARKER)) {
            VPMenuEntry thicknessThin = new VPMenuEntry(Thickness.THIN.ordinal(), context.getResources().getString(R.string.marker_widget_small_weight_option), R.drawable.icon_widget_marker_weight01, R.drawable.icon_widget_marker_weight01, Thickness.THIN.equals(selectedThickness));
            VPMenuEntry thicknessNormal = new VPMenuEntry(Thickness.NORMAL.ordinal(), context.getResources().getString(R.string.marker_widget_normal_weight_option), R.drawable.icon_widget_marker_weight02, R.drawable.icon_widget_marker_weight02, Thickness.NORMAL.equals(selectedThickness));
            VPMenuEntry thicknessThick = new VPMenuEntry(Thickness.THICK.ordinal(), context.getResources().getString(R.string.marker_widget_big_weight_option), R.drawable.icon_widget_marker_weight03, R.drawable.icon_widget_marker_weight03, Thickness.THICK.equals(selectedThickness));

            items.add(thicknessThin);
            items.add(thicknessNormal);
            items.add(thicknessThick);
        } else if (mode.equals(MarkerMode.PEN)) {
            VPMenuEntry thicknessThin = new VPMenuEntry(Thickness.THIN_PEN.ordinal(), context.getResources().getString(R.string.marker_widget_small_weight_option), R.drawable.icon_widget_pen_weight01, R.drawable.icon_widget_pen_weight01, Thickness.THIN_PEN.equals(selectedThickness));
            VPMenuEntry thicknessNormal = new VPMenuEntry(Thickness.NORMAL_PEN.ordinal(), context.getResources().getString(R.string.marker_widget_normal_weight_option), R.drawable.icon_widget_pen_weight02, R.drawable.icon_widget_pen_weight02, Thickness.NORMAL_PEN.equals(selectedThickness));
            VPMenuEntry thicknessThick = new VPMenuEntry(Thickness.THICK_PEN.ordinal(), context.getResources().getString(R.string.marker_widget_big_weight_option), R.drawable.icon_widget_pen_weight03, R.drawable.icon_widget_pen_weight03, Thickness.THICK_PEN.equals(selectedThickness));

            items.add(thicknessThin);
            items.add(thicknessNormal);
            items.add(thicknessThick);
        }

        selectThicknessPopup = new VPPopupMenu(getContext(), items);
        selectThicknessPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
            @Override
            public void onItemSelected(VPMenuItem item) {

                switch (item.getId()) {
                    case 0:
                        selectThicknessTool.setImageResource(R.drawable.icon_widget_weight01);
                        selectedThickness = Thickness.THIN;
                        break;

                    case 1:
                        selectThicknessTool.setImageResource(R.drawable.icon_widget_weight02);
                        selectedThickness = Thickness.NORMAL;
                        break;

                    case 2:
                        selectThicknessTool.setImageResource(R.drawable.icon_widget_weight03);
                        selectedThickness = Thickness.THICK;
                        break;

                    case 3:
                        selectThicknessTool.setImageResource(R.drawable.icon_widget_weight01);
                        selectedThickness = Thickness.THIN_PEN;
                        break;

                    case 4:
                        selectThicknessTool.setImageResource(R.drawable.icon_widget_weight02);
                        selectedThickness = Thickness.NORMAL_PEN;
                        break;

                    case 5:
                        selectThicknessTool.setImageResource(R.drawable.icon_widget_weight03);
                        selectedThickness = Thickness.THICK_PEN;
                        break;
                }
                selectThicknessPopup.dismiss();
            }
        });
        selectThicknessPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                selectThicknessTool.setSelected(false);
            }
        });
    }

    /**
     * Builds a one-entry confirmation menu with id 0 and no icons (-1). Only choosing that entry
     * forwards to onDeleteAllClickListener; any dismissal unselects the button.
     */
    private void initDeleteAllPopup() {
        List<VPMenuItem> items = new ArrayList<>();

        items.add(new VPMenuEntry(0, context.getResources().getString(R.string.marker_widget_delete_all_option), -1, -1));

        deleteAllPopup = new VPPopupMenu(context, items);
        deleteAllPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
            @Override
            public void onItemSelected(VPMenuItem item) {

                switch (item.getId()) {
                    case 0:
                        if (onDeleteAllClickListener != null) {
                            onDeleteAllClickListener.onClick(deleteAllTool);
                        }
                        break;
                }
                deleteAllPopup.dismiss();
            }
        });
        deleteAllPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                deleteAllTool.setSelected(false);
            }
        });
    }

    /**
     * Marker strokes get flat BUTT ends and pen strokes get ROUND ends. Like the other mode
     * readers, it needs setMode to have run first.
     */
    public Paint.Cap getPaintCap() {
        return mode.equals(MarkerMode.MARKER) ? Paint.Cap.BUTT : mode.equals(MarkerMode.PEN) ? Paint.Cap.ROUND : Paint.Cap.BUTT;
    }

    public boolean isManhattanMode() {
        return manhattanMode;
    }

    /**
     * Each constant carries the int given to its constructor, returned unchanged by getColor. The
     * declaration order must stay fixed, because the color popup uses ordinals as item ids and
     * maps ids 0 to 7 back to constants by position.
     */
    public enum MarkerColor {
        RED(0xFF0000),
        BLUE(0x38AEE8),
        GREEN(0x31DB41),
        YELLOW(0xFFFFFF00),
        BLACK(0xFF000000),
        DARK_BLUE(0x2C349B),
        DARK_GREEN(0x15721E),
        PINK(0xEE4598);

        private int value;

        private MarkerColor(int color) {
            this.value = color;
        }

        public int getColor() {
            return value;
        }
    }

    public enum MarkerMode {
        MARKER, PEN
    }

    /**
     * The declaration order is tied to the thickness popup ids 0 to 5, just as for MarkerColor.
     * Each marker width is four times its pen counterpart: 8 and 2, 12 and 3, 16 and 4.
     */
    public enum Thickness {
        THIN(8f), NORMAL(12f), THICK(16f),
        THIN_PEN(2f), NORMAL_PEN(3f), THICK_PEN(4f);
        float value;

        Thickness(float value) {
            this.value = value;
        }

        public float getThickness() {
            return value;
        }

    }

    /**
     * Called only by the tablet save button, and only when a listener has been set.
     */
    public interface OnDoneClickListener {
        public void onDone();
    }
}
