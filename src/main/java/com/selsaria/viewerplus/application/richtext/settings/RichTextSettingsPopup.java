/*
 * A LinearLayout panel for reading options: font family, letter case, one of seven font-size
 * levels, and day or night colours. setController stores the preferences file name and the
 * Controller, reads the saved values, then runs initUI. initUI sends those values through the
 * setters, which mark the matching views selected and notify the Controller, and it attaches the
 * click listeners. The constructors call setController with a controller that does nothing, so the
 * panel works before an owner supplies its own. The + and − buttons change the level, then click
 * the matching radio child, whose checked-change listener calls setFontSize. Nothing here saves
 * automatically; savePreferences writes all six values.
 */
package com.selsaria.viewerplus.application.richtext.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPGraphicUtils;

public class RichTextSettingsPopup extends LinearLayout {

	/**
	 * Default preferences file name. setController can read and write a different file instead.
	 */
	public static final String PREFS_RICHTEXT_OPTIONS = "richtext_txt_opt_prefs";


    public enum FontFamily {
		/**
		 * value is the family name sent to the page. Preferences store the constant name from
		 * toString instead.
		 */
		SANS_SERIF("helvetica"),
		SERIF("garamond"),
		EASY_READING("easyReading");
		String value;
		FontFamily(String value) {
			this.value = value;
		}
		public String getValue() {
			return this.value;
		}
	}

	public enum FontStyle {
		NORMAL,
		LOWERCASE,
		UPPERCASE
	}


	public enum FontSizeLevel {
		/**
		 * Each level's position must match the index of its button in fontSizeRadioGroup, because
		 * setCheckedAtPosition and getPositionForId map between them by index.
		 */
		A(70), B(80), C(90), D(100), E(110), F(120), G(140),;
		int zoomLevel;
        FontSizeLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}
		public static FontSizeLevel decrease(FontSizeLevel currentLevel) {
			int currentPosition = currentLevel.ordinal();
			// Stops at A and does not wrap. C gives B, and A gives A.
			if (currentPosition >= 1) {
				currentPosition--;
				currentLevel = FontSizeLevel.values()[currentPosition];
			}
			return currentLevel;
		}

		public static FontSizeLevel increase(FontSizeLevel currentLevel) {
			int currentPosition = currentLevel.ordinal();
			// Stops at G, the last of the seven levels. F gives G, and G gives G.
			if (currentPosition < FontSizeLevel.values().length-1) {
				currentPosition++;
				currentLevel = FontSizeLevel.values()[currentPosition];
			}
			return currentLevel;
		}

		public int getZoomLevel() {
			return zoomLevel;
		}
	}

	public interface Controller {
		public void onFontStyleChanged(FontStyle fontStyle);
		public void onFontFamilyChanged(FontFamily fontFamily);
		public void onFontSizeChanged(FontSizeLevel fontSizeLevel);
        public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor);
        public void onTtsSelected();
	}

	/**
	 * These defaults last only until loadPreferences replaces them during construction.
	 */
	private FontSizeLevel mCurrentFontSizeLevel = DEFAULT_FONT_SIZE_LEVEL;
	private FontFamily mCurrentFontFamily = DEFAULT_FONT_FAMILY;
	private FontStyle mCurrentFontStyle = DEFAULT_FONT_STYLE;

    protected String mCurrentFontColor = DEFAULT_FONT_COLOR;
    protected String mCurrentBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    protected boolean mCurrentNightMode = DEFAULT_NIGHT_MODE;

	// Preference keys
	private static final String PREF_FONT_SIZE_LEVEL = "font_size_level";
	private static final String PREF_FONT_FAMILY = "font_family";
	private static final String PREF_FONT_STYLE = "font_style";

    private static final String PREF_FONT_COLOR = "font_color";
    private static final String PREF_BACKGROUND_COLOR = "background_color";
    private static final String PREF_NIGHT_MODE = "night_mode";


    private static final FontSizeLevel DEFAULT_FONT_SIZE_LEVEL = FontSizeLevel.D;
	private static final FontFamily DEFAULT_FONT_FAMILY = FontFamily.EASY_READING;
	private static final FontStyle DEFAULT_FONT_STYLE = FontStyle.NORMAL;
    /**
     * Day colours. setDayMode uses the same literal values.
     */
    private static final String DEFAULT_FONT_COLOR = "#000000";
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
    private static final boolean DEFAULT_NIGHT_MODE = false;


	private TextView fontSansSerif;
	private TextView fontSerif;
	private TextView fontEasyReading;

	private TextView styleLowerCase;
	private TextView styleNormal;
	private TextView styleUpperCase;

	private RadioGroup fontSizeRadioGroup;

	private ImageButton decreaseFont;
	private ImageButton increaseFont;

    private ImageView mDayMode;
    private ImageView mNightMode;

    private LinearLayout mainContainer;

	/**
	 * File name used by both loadPreferences and savePreferences.
	 */
	private String mPreferences = PREFS_RICHTEXT_OPTIONS;
	protected Controller mController;
	private Context context;

	public RichTextSettingsPopup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RichTextSettingsPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RichTextSettingsPopup(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public void init(Context context) {

		// Adds the layout's children to this view. It must run before the findViewById lookups
		// below.
		inflate(context, R.layout.view_richtext_options, this);


		fontSizeRadioGroup = (RadioGroup) findViewById(R.id.font_size_radio_group);

		decreaseFont = (ImageButton) findViewById(R.id.richtext_font_size_decrease);
		increaseFont = (ImageButton) findViewById(R.id.richtext_font_size_increase);
		fontSansSerif = (TextView) findViewById(R.id.text_option_font_sans_serif);
		fontSerif = (TextView) findViewById(R.id.text_option_font_serif);
		fontEasyReading = (TextView) findViewById(R.id.text_option_font_easyreading);
		styleNormal = (TextView) findViewById(R.id.text_option_font_normal);
		styleLowerCase = (TextView) findViewById(R.id.text_option_font_lowercase_normal);
		styleUpperCase = (TextView) findViewById(R.id.text_option_font_uppercase);

		mDayMode = (ImageView) findViewById(R.id.text_option_day_mode);
		mNightMode = (ImageView) findViewById(R.id.text_option_night_mode);


		mainContainer = (LinearLayout) findViewById(R.id.main_container);
		// Installing a controller that does nothing means the setters in initUI always have a
		// target, so mController is never null after init.
		this.setController(new Controller() {

			@Override
			public void onFontStyleChanged(FontStyle fontStyle) {

			}

			@Override
			public void onFontSizeChanged(FontSizeLevel fontSizeLevel) {

			}

			@Override
			public void onFontFamilyChanged(FontFamily fontFamily) {

			}

			@Override
			public void onTtsSelected() {

			}

			@Override
			public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor) {

			}
		} , PREFS_RICHTEXT_OPTIONS);

        // mCurrentNightMode was just loaded by setController. Night passes false to
        // setupPopupColor and day passes true, which matches setNightMode and setDayMode.
        if (mCurrentNightMode) {
            setupPopupColor(false);
            mDayMode.setSelected(false);
            mNightMode.setSelected(true);
        } else {
            setupPopupColor(true);
            mDayMode.setSelected(true);
            mNightMode.setSelected(false);
        }
	}

	private void setupPopupColor(boolean restoreImage) {
		VPGraphicUtils.invertViewColor(mainContainer, restoreImage);
	}

	private void initUI() {
		// We set UI with values loaded from its preferences
		setFontSize(mCurrentFontSizeLevel);
		setFontStyle(mCurrentFontStyle);
		setFontFamily(mCurrentFontFamily);

		// Set checked position of font-size radio group at load
		setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());

		// Set click listeners for UI items for future change detections
		fontSansSerif.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFontFamily(FontFamily.SANS_SERIF);
			}
		});
		fontSerif.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFontFamily(FontFamily.SERIF);
			}
		});
		fontEasyReading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFontFamily(FontFamily.EASY_READING);
			}
		});

		styleUpperCase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFontStyle(FontStyle.UPPERCASE);
			}
		});
		styleLowerCase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFontStyle(FontStyle.LOWERCASE);
			}
		});
		styleNormal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFontStyle(FontStyle.NORMAL);
			}
		});

		fontSizeRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Turns the checked button's index back into a level. If the id is not a
						// direct child of the group, the index is −1 and reading the array throws.
						int positionToSwitch = getPositionForId(checkedId);
						FontSizeLevel levelToSet = FontSizeLevel.values()[positionToSwitch];
						setFontSize(levelToSet);
					}
				});

		increaseFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				increaseFontSize();
			}
		});
		decreaseFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				decreaseFontSize();
			}
		});
		if (mNightMode != null){
            mNightMode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
					setNightMode();
                }
            });
        }
		if (mDayMode != null ) {
            mDayMode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDayMode();
                }
            });
        }
	}

	private void loadPreferences() {
        SharedPreferences settings = VPApplication.getInstance().getSharedPreferences(
				mPreferences, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a constant name.
		// savePreferences writes names taken from toString, which are constant names.
		mCurrentFontSizeLevel = FontSizeLevel.valueOf(settings.getString(PREF_FONT_SIZE_LEVEL, DEFAULT_FONT_SIZE_LEVEL.toString()));
		mCurrentFontFamily = FontFamily.valueOf(settings.getString(PREF_FONT_FAMILY, DEFAULT_FONT_FAMILY.toString()));
		mCurrentFontStyle = FontStyle.valueOf(settings.getString(PREF_FONT_STYLE, DEFAULT_FONT_STYLE.toString()));

        mCurrentFontColor = settings.getString(PREF_FONT_COLOR, DEFAULT_FONT_COLOR );
        mCurrentBackgroundColor = settings.getString(PREF_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
        mCurrentNightMode = settings.getBoolean(PREF_NIGHT_MODE, DEFAULT_NIGHT_MODE);

		XRLog.d("Preferences loaded: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - " + mCurrentFontStyle);
	}

	public void savePreferences() {
        SharedPreferences settings = VPApplication.getInstance().getSharedPreferences(
				mPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_FONT_SIZE_LEVEL, mCurrentFontSizeLevel.toString());
		editor.putString(PREF_FONT_FAMILY, mCurrentFontFamily.toString());
		editor.putString(PREF_FONT_STYLE, mCurrentFontStyle.toString());
        editor.putString(PREF_FONT_COLOR, mCurrentFontColor);
        editor.putString(PREF_BACKGROUND_COLOR, mCurrentBackgroundColor);
        editor.putBoolean(PREF_NIGHT_MODE, mCurrentNightMode);

		// Save the changes in SharedPreferences
		editor.commit();

		XRLog.d("Preferences saved: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - " + mCurrentFontStyle);
	}

	public FontFamily getFontFamily() {
		return mCurrentFontFamily;
	}

	public FontStyle getFontStyle() {
		return mCurrentFontStyle;
	}

	public FontSizeLevel getFontSizeLevel() {
		return mCurrentFontSizeLevel;
	}

	public String getFontColor() {
        return mCurrentFontColor;
    }

	public String getBackgroundColor() {
        return mCurrentBackgroundColor;
    }



	protected void setFontStyle(FontStyle fontStyle) {
		XRLog.d("setFontStyle: " + fontStyle);
		// Exactly one of the three style views ends up selected. A null fontStyle makes the switch
		// throw NullPointerException.
		switch (fontStyle) {
		case LOWERCASE:
			styleLowerCase.setSelected(true);
			styleNormal.setSelected(false);
			styleUpperCase.setSelected(false);
			break;
		case UPPERCASE:
			styleUpperCase.setSelected(true);
			styleNormal.setSelected(false);
			styleLowerCase.setSelected(false);
			break;
		case NORMAL:
			styleNormal.setSelected(true);
			styleLowerCase.setSelected(false);
			styleUpperCase.setSelected(false);
			break;
		default:
			break;
		}
		mCurrentFontStyle = fontStyle;
		// The field is updated before the callback, so getFontStyle called inside the callback
		// returns the new style.
		mController.onFontStyleChanged(mCurrentFontStyle);

	}

	protected void setFontFamily(FontFamily fontFamily) {
		XRLog.d("setFontFamily: " + fontFamily);
		switch (fontFamily) {
		case EASY_READING:
			fontEasyReading.setSelected(true);
			fontSerif.setSelected(false);
			fontSansSerif.setSelected(false);
			break;
		case SANS_SERIF:
			fontSansSerif.setSelected(true);
			fontSerif.setSelected(false);
			fontEasyReading.setSelected(false);
			break;
		case SERIF:
			fontSerif.setSelected(true);
			fontSansSerif.setSelected(false);
			fontEasyReading.setSelected(false);
			break;
		default:
			break;
		}

		mCurrentFontFamily = fontFamily;

		mController.onFontFamilyChanged(mCurrentFontFamily);

	}

	protected void setFontSize(FontSizeLevel fontSizeLevel) {
		XRLog.d("setFontSize: " + fontSizeLevel);

		// Does not touch the radio group. Callers that change the level some other way must also
		// update the check.
		mCurrentFontSizeLevel = fontSizeLevel;

		mController.onFontSizeChanged(mCurrentFontSizeLevel);

	}

	protected void increaseFontSize() {

		// At G the level stays the same, and clicking the already checked button sends no change
		// event, so the controller is not notified.
		mCurrentFontSizeLevel = FontSizeLevel.increase(mCurrentFontSizeLevel);
		XRLog.d("increased to " + mCurrentFontSizeLevel);

		// The controller hears of the change through the radio listener, not from this method.
		setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());
	}

	protected void decreaseFontSize() {
		mCurrentFontSizeLevel = FontSizeLevel.decrease(mCurrentFontSizeLevel);
		XRLog.d("decreased to " + mCurrentFontSizeLevel);

		setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());
	}

	protected void setCheckedAtPosition(int position) {
		// position must be less than the child count. Otherwise getChildAt returns null and
		// performClick throws.
		View button = fontSizeRadioGroup.getChildAt(position);
		button.performClick();
	}

	protected int getPositionForId(int checkedViewId) {
		// findViewById also searches deeper descendants, but indexOfChild finds only direct
		// children and returns −1 for anything else.
		View viewInGroup = fontSizeRadioGroup.findViewById(checkedViewId);
		int index = fontSizeRadioGroup.indexOfChild(viewInGroup);
		return index;
	}

    protected void setDayMode() {
        XRLog.d("setDayMode");
        // The controller receives the font colour first and the background colour second. The
        // panel is then shown in its normal colours.
        mCurrentBackgroundColor = "#FFFFFF";
        mCurrentFontColor = "#000000";
		mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);

        mDayMode.setSelected(true);
        mNightMode.setSelected(false);
        mCurrentNightMode = false;

        setupPopupColor(true);
    }

    protected void setNightMode() {
        XRLog.d("setNightMode");

        // The reverse of day mode. The controller gets white text on black, and the panel colours
        // are inverted.
        mCurrentBackgroundColor = "#000000";
        mCurrentFontColor = "#FFFFFF";
		mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);

        mDayMode.setSelected(false);
        mNightMode.setSelected(true);
        mCurrentNightMode = true;

        setupPopupColor(false);
    }

	public void setController(Controller controller, String preferences) {
		// The file name must be set before loadPreferences so the new file is read.
		// loadPreferences must run before initUI so the UI and the new controller get the loaded
		// values.
		this.mPreferences = preferences;
		this.mController = controller;
		loadPreferences();
		initUI();
	}

	public Controller getController() {
		return mController;
	}

}
