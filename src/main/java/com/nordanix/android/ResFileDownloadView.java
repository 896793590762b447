/*
 * Runs a full-screen Android view that checks, downloads, resumes, deletes and finally launches a
 * resource file before the game starts. onDraw measures the elapsed time and calls onTick. onTick
 * reads the touch and back-key input captured by the event overrides, advances the current state
 * and passes any new state to newState. newState rebuilds the widget list for that screen, starts
 * downloads through GluDownloadResMgr and records the outgoing state in m_prevState. Download
 * results arrive through public flags such as m_downloadDone and m_downloadFailed, which onTick
 * polls every frame. The nested widget classes lay themselves out in setBounds, report clicks
 * through onWidgetClicked, and are ticked and drawn in list order.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Vector;

public class ResFileDownloadView extends View 
{
	/**
	 * Set by init. Every nested widget constructor reads its parent, paints and images through
	 * this field, so widgets built before init would have no parent view.
	 */
	public static ResFileDownloadView instance = null;
	/**
	 * Chosen by screen size when ST_READY_TO_PLAY is entered; onDraw draws it full-screen while
	 * isSplashState is set.
	 */
	public static Drawable splashMM;
	/**
	 * Once true, onDraw draws only the splash in place of the logo and widgets; nothing in this
	 * class sets it back to false.
	 */
	public static boolean isSplashState = false;
	/**
	 * Counts onTick calls spent in ST_READY_TO_PLAY. onDraw switches to ST_PLAY once it reaches
	 * 60, so the splash lasts a number of frames rather than a fixed time.
	 */
	public static int tickSplash = 0;
	
	/**
	 * Element 0 is normally the title bar and element 1 the main text area, followed by buttons
	 * and an optional tooltip. adjustTextLayoutForAd, onTick's text updates and newState all rely
	 * on this order.
	 */
	public Vector<GluWidget> m_widgets = new Vector<GluWidget>();
	/**
	 * Set by onWidgetClicked when a touch is released and cleared at the end of every onTick, so
	 * each click is seen by exactly one tick.
	 */
	public GluWidget m_activeWidget = null;
	/**
	 * m_prevState holds the state in place before the last transition through newState; the
	 * ST_CHECKSUM and ST_DOWNLOAD_ERROR branches of onTick choose their next state from it.
	 */
	public int m_state = ST_INVALID, m_prevState = ST_INVALID;
	/**
	 * Set by onKeyUp for the back key and cleared at the end of each onTick, after the state
	 * switch has had one chance to react.
	 */
	public boolean m_backPressed = false;
	public int m_screenWidth, m_screenHeight;
	/**
	 * Set by any touch-down, including touches outside every widget, and cleared with the other
	 * inputs at the end of onTick; the delete-message screen uses it as "tap anywhere".
	 */
	public boolean m_pointerLatched = false;
	/**
	 * Written by the download code outside this view and polled by onTick; newState resets both
	 * before starting a new download.
	 */
	public boolean m_downloadDone = false, m_downloadFailed = false;
	/**
	 * true selects the phone-memory paths (getDiskFilename), false the SD-card paths; it is read
	 * when a download starts and when the resume prompt is worded.
	 */
	public boolean m_downloadToDisk = false;
	public boolean m_downloadCancelled = false; // explicitly cancelled by user
	/**
	 * Progress in bytes. Entering ST_DOWNLOADING seeds it from the partial file's size when an
	 * interrupted main download is resumed.
	 */
	public int m_bytesDownloaded = 0;
	public String m_downloadFilename = null, m_tempFilename = null;
	/**
	 * When m_checksumDone is true and m_checksumInProgress is false, the ST_CHECKSUM tick
	 * evaluates the results. m_checksumPassed covers the main file and m_specialCheckPassed covers
	 * the special files.
	 */
	public boolean m_checksumInProgress = false, m_checksumPassed = false, m_specialCheckPassed = false, m_checksumDone = false;
	/**
	 * Set only when the main file is found at the alternate SD-card path and passes its checksum.
	 */
	public boolean m_usesAltSDCardPath = false;
	
	public Drawable m_titlebarImg = null, m_mutedLogoImg = null;
	public Paint m_titlebarPaint = null, m_buttonPaint = null, m_textAreaPaint = null, m_marqueePaint = null;
	
	/**
	 * null means no checksum error was reported; otherwise it holds the text returned by
	 * GluUtil.performChecksum, or a fallback assigned in onTick.
	 */
	public String m_checksumError = null;
	/**
	 * Text shown on the error prompts; reset to null whenever a download starts.
	 */
	public String m_downloadError = null;
	public String m_deleteMessage = null;
	
	public Drawable m_tooltipImg = null;
	public LightingColorFilter m_tooltipColorFilter = null;
	
	/**
	 * Base sizes on the reference grid; calculateLayoutConstants scales them into the mutable
	 * fields below.
	 */
	public static final int droid_FONT_SIZE = 24, droid_MARGIN = 6, droid_TOOLTIP_PADDING = 20;
	/**
	 * Overwritten on every init; the paints, layout methods and widget bounds read these scaled
	 * values.
	 */
	public static int FONT_SIZE = droid_FONT_SIZE, MARGIN = droid_MARGIN, TOOLTIP_PADDING = droid_TOOLTIP_PADDING;
	
	// Unique Widget IDs
	public static final int WIDGET_ID_INVALID				= -2;
	/**
	 * In onTick, WIDGET_ID_INVALID stands for "nothing was clicked". Text areas, title bars and
	 * marquees carry WIDGET_ID_GENERIC. Every button gets one of the specific IDs below, which the
	 * state switch compares against.
	 */
	public static final int WIDGET_ID_GENERIC				= -1;
	public static final int WIDGET_ID_DOWNLOAD_TO_DISK		= 0;
	public static final int WIDGET_ID_DOWNLOAD_TO_SDCARD	= 1;
	public static final int WIDGET_ID_PLAY					= 2;
	public static final int WIDGET_ID_DELETE				= 3;
	public static final int WIDGET_ID_DELETE_YES			= 4;
	public static final int WIDGET_ID_DELETE_NO				= 5;
	public static final int WIDGET_ID_RETRY_YES				= 6;
	public static final int WIDGET_ID_RETRY_NO				= 7;
	public static final int WIDGET_ID_START_OVER_YES		= 8;
	public static final int WIDGET_ID_START_OVER_NO			= 9;
	public static final int WIDGET_ID_RESUME				= 10;
	public static final int WIDGET_ID_RESTART				= 11;
	public static final int WIDGET_ID_TOOLTIP				= 12;
	public static final int WIDGET_ID_OPTIONAL_YES			= 13;
	public static final int WIDGET_ID_OPTIONAL_NOTNOW		= 14;
	public static final int WIDGET_ID_OPTIONAL_NEVER		= 15;
	public static final int WIDGET_ID_OPTIONAL_RETRY_YES	= 16;
	public static final int WIDGET_ID_OPTIONAL_RETRY_NO		= 17;
	public static final int WIDGET_ID_OPTIONAL_NEVER_YES	= 18;
	public static final int WIDGET_ID_OPTIONAL_NEVER_NO		= 19;
	public static final int WIDGET_ID_READY_TO_PLAY_CUSTOM_POSITIVE		= 20;
	public static final int WIDGET_ID_READY_TO_PLAY_CUSTOM_NEGATIVE		= 21;

	
	// States
	public static final int ST_INVALID					= -1;
	/**
	 * ST_INVALID is the starting state and also the "no change" value that onTick passes to
	 * newState, which ignores it.
	 */
	public static final int ST_CHECKSUM				= 0;
	public static final int ST_DOWNLOAD_PROMPT			= 1;
	public static final int ST_DOWNLOADING				= 2;
	public static final int ST_DOWNLOADING_SPECIAL		= 3;
	public static final int ST_PREPARING				= 4;
	public static final int ST_DOWNLOAD_OPTIONAL_PROMPT= 5;
	public static final int ST_DOWNLOADING_OPTIONAL	= 6;
	public static final int ST_DOWNLOAD_OPTIONAL_ERROR	= 7;
	public static final int ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT = 8;
	public static final int ST_DOWNLOAD_ERROR			= 9;
	public static final int ST_DOWNLOAD_RESUME			= 10;
	public static final int ST_DOWNLOAD_RESTART_CONFIRM= 11;
	public static final int ST_PLAY_DELETE_PROMPT		= 12;
	public static final int ST_DELETE_CONFIRM			= 13;
	public static final int ST_DELETE_MESSAGE			= 14;
	public static final int ST_READY_TO_PLAY			= 15;
	/**
	 * Ticks in this state start the game once the window has focus.
	 */
	public static final int ST_PLAY	= 16;
	public static final int ST_EXIT					= 17;

	/**
	 * Initialised at construction, so the first frame's cycleMS measures the time since the view
	 * was created.
	 */
	public long m_lastTickTime = System.currentTimeMillis();
	/**
	 * Makes push registration happen only once, on the first tick spent in ST_CHECKSUM.
	 */
	private boolean pushRegistered = false;
	/**
	 * Guards startGame so it runs once, even though the ST_PLAY branch runs on every tick.
	 */
	private boolean gameStarted = false;
	
	/**
	 * Milliseconds. The ST_PREPARING tick subtracts cycleMS from the timer, but only while the app
	 * is not paused.
	 */
	public static final int PREPARING_TIMER = 10000; 
	public int m_preparingTimer = 0;

	public boolean m_heightNeedsCorrection = true;
	public int m_annunciatorBarHeight = 0;

	public ResFileDownloadView(Context con) 
	{
		super(con);
	}

	/**
	 * Must run before the paints are built in init, because their text size comes from FONT_SIZE.
	 */
	private void calculateLayoutConstants()
	{
		// scale according to the screen size using the grid system this app was designed on
		FONT_SIZE	= GluUtil.scaleRelativeToDroid(droid_FONT_SIZE);
		MARGIN		= GluUtil.scaleRelativeToDroid(droid_MARGIN);
		TOOLTIP_PADDING = GluUtil.scaleRelativeToDroid(droid_TOOLTIP_PADDING);
	}
	
	/**
	 * Sets the layout constants, registers this view as the shared instance, records the screen
	 * size, picks the storage location from where the resource already lives, and builds the
	 * shared paints. Must run before the first newState, because widget constructors read these
	 * fields.
	 */
	public void init(int width, int height) 
	{
		Debug.log("~~ init(" + width + ", " + height + ")");

		calculateLayoutConstants();

		instance = this;
		
		m_screenWidth = width;
		m_screenHeight = height;

		boolean wasMainResFileInterrupted = GluDownloadResMgr.instance.m_mainResFileInterrupted;
		
		// Phone memory wins when the file exists in both places. When the file is in neither
		// place, m_downloadToDisk keeps its current value.
		if(resourceIsOnDisk())
			m_downloadToDisk = true;
		else if(resourceIsOnSDCard())
			m_downloadToDisk = false;
		else // Resource was deleted by user, don't force download to previously-chosen direction
		{
			// Clearing the flag makes the first tick go to ST_CHECKSUM rather than the resume
			// prompt.
			GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
		}
		
		m_titlebarImg = GluUtil.getDrawable(R.drawable.titlebar);
		m_mutedLogoImg = GluUtil.getDrawable(R.drawable.glu_logo_muted);
		m_tooltipImg = GluUtil.getDrawable(R.drawable.gns_about);
		// The multiply colour has zero RGB channels, so every pixel's RGB becomes the add colour
		// while its alpha is kept; the tooltip icon draws as a single flat tint.
		m_tooltipColorFilter = new LightingColorFilter(0xFF000000, 0xFFFFF716);
		
		// Left-aligned, so the title text starts at the x passed to drawText.
		m_titlebarPaint = new Paint();
		m_titlebarPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);  
		m_titlebarPaint.setColor(0xFFFFFFFF);
		m_titlebarPaint.setTextSize(FONT_SIZE);
    	m_titlebarPaint.setTextAlign(Paint.Align.LEFT);
    	m_titlebarPaint.setFilterBitmap(true);
    	m_titlebarPaint.setAntiAlias(true);
		
		// Centre-aligned; GluButton takes this paint by reference, so changes here affect every
		// button.
		m_buttonPaint = new Paint();
		m_buttonPaint.setColor(0xFF000000);
		m_buttonPaint.setTextSize(FONT_SIZE);
    	m_buttonPaint.setTextAlign(Paint.Align.CENTER);
    	m_buttonPaint.setFilterBitmap(true);
    	m_buttonPaint.setAntiAlias(true);
		
		// Centre-aligned; GluTextArea draws each line at the horizontal middle of its bounds.
		m_textAreaPaint = new Paint();
		m_textAreaPaint.setColor(0xFFFFFFFF);
		m_textAreaPaint.setTextSize(FONT_SIZE);
    	m_textAreaPaint.setTextAlign(Paint.Align.CENTER);
    	m_textAreaPaint.setFilterBitmap(true);
    	m_textAreaPaint.setAntiAlias(true);
    	
		// Left-aligned, so the marquee can scroll by shifting the start x.
		m_marqueePaint = new Paint();
		m_marqueePaint.setColor(0xFFFFFFFF);
		m_marqueePaint.setTextSize(FONT_SIZE);
    	m_marqueePaint.setTextAlign(Paint.Align.LEFT);
    	m_marqueePaint.setFilterBitmap(true);
    	m_marqueePaint.setAntiAlias(true);
		
		// Keeps the view focusable, including in touch mode, so onKeyUp receives the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	public void createDownloadPrompt(String errorMessage)
	{
        String message = (errorMessage != null ? errorMessage + "\n" : "");
        			  message += GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT);

        throw new RuntimeException();
	}
	
	/**
	 * A directory that has the resource's name does not count.
	 */
	public boolean resourceIsOnDisk()
	{
		File resFile = new File(GluUtil.getDiskFilename());
		return(resFile.exists() && !resFile.isDirectory());
	}
	
	/**
	 * Tries the primary SD-card path first, then the alternate one.
	 */
	public boolean resourceIsOnSDCard()
	{
		File resFile = new File(GluUtil.getSDCardFilename());
		if(resFile.exists() && !resFile.isDirectory())
			return true;

		resFile = new File(GluUtil.getAltSDCardFilename());
		return(resFile.exists() && !resFile.isDirectory());
	}
	
	/**
	 * Removes at most one file per call: the first one that exists, checking disk, then SD card,
	 * then the alternate SD path.
	 */
	public void deleteResFile()
	{
		File resFile = new File(GluUtil.getDiskFilename());
		if(resFile.exists())
		{
			resFile.delete();
			return;
		}

		resFile = new File(GluUtil.getSDCardFilename());
		if(resFile.exists())
		{
			resFile.delete();
			return;
		}

		resFile = new File(GluUtil.getAltSDCardFilename());
		if(resFile.exists())
		{
			resFile.delete();
			return;
		}
	}
	
	/**
	 * Reports the length of the first existing file in the same order as deleteResFile, or 0 when
	 * none exists. The cast to int wraps for files larger than Integer.MAX_VALUE bytes.
	 */
	public int getResFileSize()
	{
		File resFile = new File(GluUtil.getDiskFilename());
		if(resFile.exists())
			return (int)resFile.length();

		resFile = new File(GluUtil.getSDCardFilename());
		if(resFile.exists())
			return (int)resFile.length();

		resFile = new File(GluUtil.getAltSDCardFilename());
		if(resFile.exists())
			return (int)resFile.length();
		
		return 0;
	}
	
	// Bytes downloaded so far; special files add nothing here
	private int getAllFilesBytesDownloaded(int forState)
	{
		// Returns m_bytesDownloaded as it stands.
		int bytes = m_bytesDownloaded;
		
		if(GluDownloadResMgr.instance.areThereSpecialFiles())
		{
		}
		
		return bytes;
	}
	
	/**
	 * The special files' size, or the main file's when there are no special files.
	 */
	private int getAllFilesBytesTotal()
	{
		// Example: with special files present, the total is getSpecialFileSize() alone, even when
		// the main file is also being fetched.
		int bytes = 0;
		
		if(GluDownloadResMgr.instance.areThereSpecialFiles())
		{
			bytes += GluDownloadResMgr.instance.getSpecialFileSize();
		}
		else
		{
			bytes += GameLet.RES_FILE_SIZE_TO_USE;
		}
		
		return bytes;
	}
	
	private String getCurrentFilename(int state)
	{
		// During the main download the main resource name is shown. Otherwise the current special
		// file's name is shown, or a filler string until the manager sets one; newState clears
		// that name when a special download begins.
		if(state == ST_DOWNLOADING)
			return GameLet.RESOURCE_FILENAME;

		return
				(GluDownloadResMgr.instance.m_specialCurrentFilename == null) ?
						GluUtil.getString(R.string.IDS_SPECIAL_FILLER_FILENAME) :
						GluDownloadResMgr.instance.m_specialCurrentFilename ;
	}


	/**
	 * Order matters: push handling, widget ticks, the state switch that computes newState, the
	 * tooltip dialog, clearing of inputs, the view-group tick, and finally the transition. Because
	 * inputs are cleared before newState runs, a click or back press never carries over into the
	 * next screen.
	 */
	public void onTick(int cycleMS) 
	{
		int newState = ST_INVALID;
		
		// Registration waits until the first tick in ST_CHECKSUM and then never repeats.
		if(!pushRegistered && m_state == ST_CHECKSUM)
		{
			GluPush.instance.registerPush();
			pushRegistered = true;
		}
		
		// Checked on every tick, whatever the state.
		if (GluPush.instance.shouldDisplayPushRefusalModal()) {
			GluPush.instance.displayPushDialog();
		}
		
		// Widget ID assigned by user-input (if applicable)
		int userSelectedID = WIDGET_ID_INVALID;
		// Captured before m_activeWidget is cleared at the end of the tick.
		if(m_activeWidget != null)
			userSelectedID = m_activeWidget.getID();
		
		// tick widgets
		if(m_widgets != null)
		{
			// Null entries are skipped rather than ticked.
			for(int i = 0; i < m_widgets.size(); i++)
			{
				GluWidget ele = m_widgets.elementAt(i);
				if(ele != null)
					ele.tick(cycleMS);
			}
		}
		
		// tick main state
		switch(m_state)
		{
			// Reached only at start-up: an interrupted main download offers to resume; otherwise
			// the resource is verified first.
			case ST_INVALID:
				
				// Resume an interrupted download
				if(GluDownloadResMgr.instance.m_mainResFileInterrupted)
					newState = ST_DOWNLOAD_RESUME;
				else // Check out the checksum, then
					newState = ST_CHECKSUM;
				
				break;
			
			
			case ST_CHECKSUM:
				
				// Until the checksum results exist, the else branch starts checkResourceFile once,
				// guarded by m_checksumInProgress.
				if(m_checksumDone)
				{
					// Both checks passed: offer optional downloads if the desired ones are
					// missing, otherwise head towards play.
					if(m_checksumPassed && m_specialCheckPassed)
					{
						// Prompt on OPTIONAL download or play
						if(!GluDownloadResMgr.instance.areDesiredOptionalFilesDownloaded())
							newState = ST_DOWNLOAD_OPTIONAL_PROMPT;
						else // No optionals wanted
						{
							// m_prevState == ST_INVALID means this is app start. A file in phone
							// memory gets the play/delete prompt, and an SD-card copy goes
							// straight to ready. Arriving from a finished download also goes
							// straight to ready.
							if(m_prevState == ST_INVALID)
							{
								// prompt w/ play or delete
								if(resourceIsOnDisk())
									newState = ST_PLAY_DELETE_PROMPT;
								else // on sd card...
									newState = ST_READY_TO_PLAY;
							}
							else
								newState = ST_READY_TO_PLAY;
						}
					}
					// main passed, special failed
					else if(m_checksumPassed && GluDownloadResMgr.instance.areThereSpecialFiles())
					{
						// resume special download
						newState = ST_DOWNLOAD_RESUME;
					}
					else // main failed
					{
						// At start-up, a failed main check with special data already on storage
						// offers resume; otherwise the user is asked where to download. The
						// manager is initialised after the start position has been read.
						if(m_prevState == ST_INVALID)
						{
							int[] rangeAndFilesAndBytesOnDisk = new int[GluDownloadResMgr.SPECIAL_STAT_ARRAY_SIZE];
							GluDownloadResMgr.instance.getSpecialStartPosition(rangeAndFilesAndBytesOnDisk);
							// A positive start position means part of the special data is already
							// on storage.
							if(rangeAndFilesAndBytesOnDisk[GluDownloadResMgr.SPECIAL_STAT_BYTE_START] > 0)
								newState = ST_DOWNLOAD_RESUME;
							else
								newState = ST_DOWNLOAD_PROMPT;
							
							GluDownloadResMgr.instance.initialize();
						}
						else if(m_prevState == ST_DOWNLOADING_SPECIAL || m_prevState == ST_DOWNLOADING || m_prevState == ST_PREPARING ||
								m_prevState == ST_DOWNLOADING_OPTIONAL ||m_prevState == ST_DOWNLOAD_OPTIONAL_ERROR) // file dl'd, checksum failed
						{
							// The main file passed, so the special files are blamed. Otherwise the
							// checksum text, or a "could not save" fallback, becomes the shown
							// error.
							if(m_checksumPassed)
							{
								if(m_downloadError == null)
									m_downloadError = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
							}
							else
							{
								if(m_checksumError == null) 
									m_checksumError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
								m_downloadError = m_checksumError;
							}
							
							newState = ST_DOWNLOAD_ERROR;
						}
					}
				}
				else if(!m_checksumInProgress)
				{
					// Runs synchronously and sets m_checksumDone before returning, so the next
					// tick evaluates the result.
					checkResourceFile();
				}
				
				break;
			case ST_DOWNLOAD_PROMPT:
				
				// exit
				if(m_backPressed)
					newState = ST_EXIT;
				
				else if(userSelectedID == WIDGET_ID_DOWNLOAD_TO_DISK)
				{
					// A passing main file means only the special files still need fetching.
					m_downloadToDisk = true;
					if(m_checksumPassed)
						newState = ST_DOWNLOADING_SPECIAL;
					else
						newState = ST_DOWNLOADING;
				}
				else if(userSelectedID == WIDGET_ID_DOWNLOAD_TO_SDCARD)
				{
					// No SD card
					if(!GluUtil.prepareSDCard())
					{
						// The error screen's retry then leads back to this prompt, because the
						// interrupted flag and m_prevState point nowhere else.
						m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
						newState = ST_DOWNLOAD_ERROR;
					}
					else
					{
						if(m_checksumPassed)
							newState = ST_DOWNLOADING_SPECIAL;
						else
							newState = ST_DOWNLOADING;
						// Set before newState runs at the end of this tick, so the download paths
						// chosen there use this value.
						m_downloadToDisk = false;
					}
				}
				
				break;
				
			case ST_DOWNLOADING:
			// Both download states share the progress-text update and the completion checks.
			case ST_DOWNLOADING_SPECIAL:
				
				// Update "Downloading" text
				if(m_widgets.size() > 0)
				{
					// the text area follows the title bar if there is one
					GluWidget widget = m_widgets.elementAt(0);
					// After adjustTextLayoutForAd, the text area has moved to element 0; before
					// that it follows the title bar at element 1.
					if(!(widget instanceof GluTextArea))
					{
						widget = m_widgets.elementAt(1);
					}
					
					if(widget instanceof GluTextArea)
					{
						String s = "";
						
						// After back is pressed, "please wait" replaces the progress figures.
						if(m_downloadCancelled)
						{
							s = GluUtil.getString(R.string.IDS_PLEASE_WAIT);
						}
						else if(m_state == ST_DOWNLOADING && !GluDownloadResMgr.instance.areThereSpecialFiles())
						{
							s = String.format(GluUtil.getString(R.string.IDS_DOWNLOADING), 
											GluUtil.getBytesStringNice(getAllFilesBytesDownloaded(m_state)), 
											GluUtil.getBytesStringNice(getAllFilesBytesTotal()));
						}
						else if(m_state == ST_DOWNLOADING_SPECIAL || m_state == ST_DOWNLOADING)
						{
							s = String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), 
									GluUtil.getBytesStringNice(getAllFilesBytesDownloaded(m_state)), 
									GluUtil.getBytesStringNice(getAllFilesBytesTotal()));
							s += String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), 
									getCurrentFilename(m_state));
						}
									
						((GluTextArea)widget).setText(s);
					}
				}
				
				// Failure is checked first, so a failed download never goes on to verification.
				if(m_downloadFailed)
					newState = ST_DOWNLOAD_ERROR;
				
				else if(m_downloadDone && !(m_state == ST_DOWNLOADING && 
											GluDownloadResMgr.instance.areThereSpecialFiles()))
				{
					if(Settings.ADS_ENABLED)
					{
						newState = ST_PREPARING;
					}
					else
					{
						newState = ST_CHECKSUM;
					}
				}
				else if(m_backPressed)
				{
					// Back does not leave this screen; it only sets the flag. The state changes
					// only when the download reports done or failed.
					m_downloadCancelled = true;
				}
				
				break;
			
			case ST_PREPARING:
				
				// Example: with 16 ms frames, the 10000 ms timer lasts about 625 unpaused ticks.
				// Back during the countdown finishes the app directly rather than going through
				// ST_EXIT.
				if(m_preparingTimer > 0)
				{
					if(!GluUtil.isAppPaused())
					{
						m_preparingTimer -= cycleMS;
						
						if(m_backPressed)
							GameLet.instance.finishApp();
					}
				}
				else
				{
					newState = ST_CHECKSUM;
				}
				
				break;
				
			case ST_DOWNLOAD_OPTIONAL_PROMPT:
				
				// exit
				if(m_backPressed)
					newState = ST_EXIT;
				
				// "Yes"
				else if(userSelectedID == WIDGET_ID_OPTIONAL_YES)
				{
					// download optionals next to the main resource
					m_downloadToDisk = resourceIsOnDisk();
					// The download itself is started by newState on entry.
					newState = ST_DOWNLOADING_OPTIONAL;
				}
				
				// "Not Now" -> PLAY...
				else if(userSelectedID == WIDGET_ID_OPTIONAL_NOTNOW)
				{
					newState = ST_READY_TO_PLAY;
				}
				
				// "Never"
				else if(userSelectedID == WIDGET_ID_OPTIONAL_NEVER)
				{
					newState = ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT;
				}
				
				break;
				
				
			// Progress text for optional files, shown in place of "please wait" unless the user
			// has cancelled.
			case ST_DOWNLOADING_OPTIONAL:
				
				// Update "Downloading" text
				if(m_widgets.size() > 0)
				{
					GluWidget widget = m_widgets.elementAt(0);
					if(!(widget instanceof GluTextArea))
						widget = m_widgets.elementAt(1);
					if(widget instanceof GluTextArea)
					{
						String s = GluUtil.getString(R.string.IDS_PLEASE_WAIT);
						
						if(!m_downloadCancelled)
						{
							// The file number shown is the downloaded count plus one. Example: 2
							// of 5 done reads as file 3 of 5.
							s = String.format(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOADING), 
								GluUtil.getBytesStringNice(GluDownloadResMgr.instance.getOptionalDownloadedFileSize()),
								GluUtil.getBytesStringNice(GluUtil.getTotalOptionalDownloadSize()),
								GluDownloadResMgr.instance.getOptionalDownloadedFileCount() + 1,
								GluDownloadResMgr.instance.getOptionalFileCount());
						}
						
						((GluTextArea)widget).setText(s);
					}
				}
				
				// Unlike the main download, failure counts only once done is set; a failure leads
				// to the retry prompt, and success to play.
				if(m_downloadDone)
				{
					if(m_downloadFailed)
						newState = ST_DOWNLOAD_OPTIONAL_ERROR;
					else
						newState = ST_READY_TO_PLAY;
				}
				else if(m_backPressed)
				{
					m_downloadCancelled = true;
				}
				
				break;
				
				
			case ST_DOWNLOAD_OPTIONAL_ERROR:
				
				// exit
				if(m_backPressed)
					newState = ST_EXIT;
				
				// "Retry"
				else if(userSelectedID == WIDGET_ID_OPTIONAL_RETRY_YES)
				{
					newState = ST_DOWNLOADING_OPTIONAL;
				}
				
				// "Not Now"
				else if(userSelectedID == WIDGET_ID_OPTIONAL_RETRY_NO)
				{
					newState = ST_READY_TO_PLAY;
				}
				
				break;
				
				
			case ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT:				
				
				// "Cancel/<Back>"
				if(m_backPressed)
					newState = ST_DOWNLOAD_OPTIONAL_PROMPT;
				
				// "Yes" (really never download optionals)
				else if(userSelectedID == WIDGET_ID_OPTIONAL_NEVER_YES)
				{
					// The refusal goes to the manager before play starts.
					GluDownloadResMgr.instance.refuseRemainingFiles();
					
					newState = ST_READY_TO_PLAY;
				}
				
				// "No"
				else if(userSelectedID == WIDGET_ID_OPTIONAL_NEVER_NO)
				{
					newState = ST_DOWNLOAD_OPTIONAL_PROMPT;
				}
				
				break;
				
				
				
			case ST_DOWNLOAD_ERROR:
				
				// exit
				if(m_backPressed)
					newState = ST_EXIT;
				
				// retry
				else if(userSelectedID == WIDGET_ID_RETRY_YES)
				{
					// Retry goes to the resume prompt for an interrupted main file, back to
					// verification after a special download, and otherwise to the location prompt.
					if(GluDownloadResMgr.instance.m_mainResFileInterrupted)
						newState = ST_DOWNLOAD_RESUME;
					else if(m_prevState == ST_DOWNLOADING_SPECIAL)
						newState = ST_CHECKSUM;
					else
						newState = ST_DOWNLOAD_PROMPT;
				}
				
				// exit
				else if(userSelectedID == WIDGET_ID_RETRY_NO)
				{
					newState = ST_EXIT;
				}
				
				
				break;
				
			case ST_DELETE_CONFIRM:
				
				// back
				if(m_backPressed)
				{
					newState = ST_PLAY_DELETE_PROMPT;
				}
				
				// delete
				else if(userSelectedID == WIDGET_ID_DELETE_YES)
				{
					newState = ST_DELETE_MESSAGE;
				}
				
				// go back to file select
				else if(userSelectedID == WIDGET_ID_DELETE_NO)
				{
					newState = ST_PLAY_DELETE_PROMPT;
				}
					
				break;
				
			case ST_DELETE_MESSAGE:
				
				// back or any touch
				if(m_backPressed || m_pointerLatched)
				{
					newState = ST_EXIT;
				}
				
				break;
				
				
			case ST_DOWNLOAD_RESUME:
				
				// back
				if(m_backPressed)
					newState = ST_EXIT;
				
				// yes (resume)
				else if(userSelectedID == WIDGET_ID_RESUME)
				{
					// verify sd card
					if(!m_downloadToDisk && !GluUtil.prepareSDCard())
					{
						m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
						newState = ST_DOWNLOAD_ERROR;
					}
					else
					{
						if(m_checksumPassed)
							newState = ST_DOWNLOADING_SPECIAL;
						else
							newState = ST_DOWNLOADING;
					}
				}
				
				// display restart confirm
				else if(userSelectedID == WIDGET_ID_RESTART)
				{
					newState = ST_DOWNLOAD_RESTART_CONFIRM;
				}
				
				break;
			
			case ST_DOWNLOAD_RESTART_CONFIRM:
				
				// back
				if(m_backPressed)
					newState = ST_DOWNLOAD_RESUME;
				
				// yes (restart)
				else if(userSelectedID == WIDGET_ID_START_OVER_YES)
				{
					// kill all resource files
					GluDownloadResMgr d = GluDownloadResMgr.instance;
					// Special files are removed first, then the first existing main file. The
					// interrupted flag is cleared before saveFile, so the saved state shows no
					// pending download.
					d.deleteSpecialFiles();
					deleteResFile();
					d.m_mainResFileInterrupted = false;	// MAKE SURE to set this to indicate there's no interrupted dl when we resume
					d.saveFile();
					
					// go back to download to disk prompt
					newState = ST_DOWNLOAD_PROMPT;
				}
				
				// don't restart
				else if(userSelectedID == WIDGET_ID_START_OVER_NO)
				{
					newState = ST_DOWNLOAD_RESUME;
				}
				
				break;
			
			case ST_PLAY_DELETE_PROMPT:
				
				// back -> exit
				if(m_backPressed)
				{
					newState = ST_EXIT;
				}
				
				// play
				else if(userSelectedID == WIDGET_ID_PLAY)
				{
					newState = ST_READY_TO_PLAY;
				}
				
				// delete -> delete prompt
				else if(userSelectedID == WIDGET_ID_DELETE)
				{
					newState = ST_DELETE_CONFIRM;
				}

				break;

			case ST_READY_TO_PLAY:
				
				// back -> exit
				if(m_backPressed)
					newState = ST_EXIT;
				// Counted on every tick in this state; onDraw reads it to end the splash.
				tickSplash++;
				break;

			case ST_PLAY:
				// Waits for window focus; gameStarted keeps startGame to a single call.
				if(!gameStarted && hasWindowFocus()) {
					gameStarted = true;
					GameLet.instance.startGame();
				}
				break;
				
			default:
				Debug.log("onTick() unhandled state: " + newState);
				break;
		}
		
		// Show the tooltip's text in a modal dialog
		if(userSelectedID == WIDGET_ID_TOOLTIP)
		{
			// Only GluTooltip is built with WIDGET_ID_TOOLTIP in this class, which is what this
			// cast relies on.
			String title = ((GluTooltip)m_activeWidget).getTitle();
			String text = ((GluTooltip)m_activeWidget).getText();
			String btn = GluUtil.getString(R.string.IDS_OK);
			
			GluUtil.openModalDialog(title, text, btn);

		}
		
		// Inputs are consumed whether or not the state used them.
		m_pointerLatched = false;
		m_backPressed = false;
		m_activeWidget = null;
		
		ResDownloadViewGroup resDownloadViewGroup = ResDownloadViewGroup.instance;
		if(resDownloadViewGroup != null)
		{
			// The view group is ticked after the inputs are cleared and before the transition.
			resDownloadViewGroup.tick(cycleMS);
		}
				
		// ST_INVALID here means no transition this tick.
		newState(newState);
	}
	
	/**
	 * Rebuilds the widget list for the target state, keeping only the title bar, then runs the
	 * state's setup and adds a tooltip where needed. It then records the previous and current
	 * state and shows or hides the ad. The setup code runs while m_state still holds the outgoing
	 * state.
	 */
	public void newState(int newState)
	{
		if(newState == ST_INVALID)
			return;
		
		Debug.log("newState="+newState);
		
		// Keep only the title element, setting it up if necessary
		if(m_widgets.size() > 0 && !(m_widgets.elementAt(0) instanceof GluTitlebar))
			m_widgets.removeAllElements();
		
		if(m_widgets.size() == 0)
		{
			GluTitlebar gt = new GluTitlebar(GluUtil.getString(R.string.app_name));
			// GluTitlebar.setBounds replaces the zero height with the title-bar image height.
			gt.setBounds(0, 0, m_screenWidth, 0);
			m_widgets.addElement(gt);
		}
		else while(m_widgets.size() > 1)
		{
			m_widgets.removeElementAt(1);
		}
		
		// Add elements for the new state
		String tooltipText = null;
		switch(newState)
		{
			case ST_CHECKSUM:
				
				// Marks the main check as done and passed without reading the file. The next
				// ST_CHECKSUM tick therefore evaluates these flags rather than calling
				// checkResourceFile.
				m_checksumPassed = true;
				m_checksumDone = true;
				m_specialCheckPassed = false;
				
				if(!m_specialCheckPassed)
				{
					int[] rangeAndFilesAndBytesOnDisk = new int[GluDownloadResMgr.SPECIAL_STAT_ARRAY_SIZE];
					GluDownloadResMgr.instance.getSpecialStartPosition(rangeAndFilesAndBytesOnDisk);
					// When special data exists it is verified. If verification fails after the
					// files had passed once, the pass mark is cleared and the files are deleted.
					if(rangeAndFilesAndBytesOnDisk[GluDownloadResMgr.SPECIAL_STAT_BYTE_START] > 0)
					{
						m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
						if(m_specialCheckPassed)
							GluDownloadResMgr.instance.setSecondaryFilesPassed(m_specialCheckPassed);
						else if(!m_specialCheckPassed && GluDownloadResMgr.instance.m_secondaryFilesPassedOnce)
						{
							GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
							GluDownloadResMgr.instance.deleteSpecialFiles();
						}
					}
					else
					{
						// nothing downloaded yet, go to the download prompt
						newState(ST_DOWNLOAD_PROMPT);
						return;
					}
				}
				else
				{
					int[] rangeAndFilesAndBytesOnDisk = new int[GluDownloadResMgr.SPECIAL_STAT_ARRAY_SIZE];
					GluDownloadResMgr.instance.getSpecialStartPosition(rangeAndFilesAndBytesOnDisk);
					if(rangeAndFilesAndBytesOnDisk[GluDownloadResMgr.SPECIAL_STAT_BYTE_START] <= 0)
					{
						m_specialCheckPassed = false;
						
						if(GluDownloadResMgr.instance.m_secondaryFilesPassedOnce)
						{
							GluDownloadResMgr.instance.deleteSpecialFiles();
						}
						
						GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
					}
				}

				break;


			case ST_DELETE_CONFIRM:
			{
				// Reports the total size, plus a note about optional files when they take any
				// space.
				String text = String.format(GluUtil.getString(R.string.IDS_DELETE_CONFIRM), 
											GluUtil.getKilobyteString(getAllFilesBytesTotal()));
				int adDataSpaceUsed		= GluDownloadResMgr.instance.optionalResourceSpaceUsed();
				text += (adDataSpaceUsed == 0) ? "" : 
					("\n" + String.format(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE), 
							GluUtil.getKilobyteString(adDataSpaceUsed)));
				
				createPromptLayout(text,
								   WIDGET_ID_DELETE_YES, 	GluUtil.getString(R.string.IDS_YES),
								   WIDGET_ID_DELETE_NO, 	GluUtil.getString(R.string.IDS_NO));
				
				break;
			}
			case ST_DELETE_MESSAGE:
			{
				// Delete all the data files
				GluDownloadResMgr.instance.deleteSpecialFiles(); 	// nuke the secondary game data
				// Only the phone-memory path is deleted here. An exception from
				// deleteOptionalFiles skips the main delete, so success stays false.
				File f = new File(GluUtil.getDiskFilename());
				
				boolean success = false;
				
				Debug.log("Deleting " + f.getAbsolutePath());
				
				try
				{
					// Delete optional files
					GluDownloadResMgr.instance.deleteOptionalFiles();
					success = f.delete();	// nuke the main resource file
				}
				catch(Exception e) { }
			
				m_deleteMessage = success ? GluUtil.getString(R.string.IDS_DELETE_SUCCESS) : GluUtil.getString(R.string.IDS_DELETE_FAILED);
				
				createTextOnlyLayout(m_deleteMessage);
				
				break;
			}
			
			case ST_READY_TO_PLAY:
			
				// Sets m_state itself and returns early. Only the title bar remains in the list,
				// m_prevState is unchanged, and the tooltip and ad handling below are skipped.
				m_state = ST_READY_TO_PLAY; 
				isSplashState = true;
				// The smaller splash is used only when both dimensions are at most 480.
				if(GluUtil.getScreenWidth() <= 480 && GluUtil.getScreenHeight() <= 480)
				{
					splashMM = GluUtil.getDrawable(R.drawable.z_mm_splash_480_320);
				}
				else
				{
					splashMM = GluUtil.getDrawable(R.drawable.z_mm_splash_854_480);
				}
				return;
				
			case ST_PLAY:
				
				break;
				
			case ST_PLAY_DELETE_PROMPT:
			{
				createPromptLayout(	GluUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT),
								WIDGET_ID_PLAY, GluUtil.getString(R.string.IDS_PLAY),
								WIDGET_ID_DELETE, GluUtil.getString(R.string.IDS_DELETE));
				
				break;
			}
			case ST_EXIT:
				
				// The state is still recorded after finishApp returns.
				GameLet.instance.finishApp();
				
				break;
				
				
			case ST_DOWNLOAD_PROMPT:
			{
				String error = null;
				// m_state is still the outgoing state, so the checksum error is prefixed only when
				// arriving from verification.
				if(m_state == ST_CHECKSUM && m_checksumError != null)
					error = m_checksumError + "\n";
				else
					error = "";
				
				String prompt = "";
				// The special-download prompt text is used when the main file already passed or
				// special files exist.
				if(m_checksumPassed)
					prompt = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL),
											GluUtil.getKilobyteString(getAllFilesBytesTotal()));
				else
					prompt = String.format(GluUtil.getString(GluDownloadResMgr.instance.areThereSpecialFiles() ? 
											R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL :
											R.string.IDS_DOWNLOAD_PROMPT), 
											GluUtil.getKilobyteString(getAllFilesBytesTotal()));
				
				error += prompt;
				
				createPromptLayout(	error, WIDGET_ID_DOWNLOAD_TO_DISK, 
								GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY),
								WIDGET_ID_DOWNLOAD_TO_SDCARD, 
								GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
				
				break;
			}
			case ST_PREPARING:
				
				// Arms the countdown that onTick decrements.
				m_preparingTimer = PREPARING_TIMER;
				
				createTextOnlyLayout(GluUtil.getString(R.string.IDS_PREPARING));
				
				break;
				
		
			case ST_DOWNLOAD_OPTIONAL_PROMPT:
			{
				String prompt = String.format(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT), 
												GluUtil.getString(R.string.app_name),
												GluUtil.getOptionalFileFormats(),
												GluUtil.getOptionalFileCount(),
												GluUtil.getKilobyteString(GluUtil.getTotalOptionalDownloadSize()));
				
				createPromptLayout(	prompt, WIDGET_ID_OPTIONAL_YES, 
								GluUtil.getString(R.string.IDS_YES),
								WIDGET_ID_OPTIONAL_NOTNOW,
								GluUtil.getString(R.string.IDS_NOTNOW),
								WIDGET_ID_OPTIONAL_NEVER, 
								GluUtil.getString(R.string.IDS_NEVER));
				break;
			}
			
			case ST_DOWNLOADING_OPTIONAL:
				
				createTextOnlyLayout(GluUtil.getString(R.string.IDS_PLEASE_WAIT));
				
				// The temporary file is placed relative to the existing resource, so optional
				// files follow its location.
				m_tempFilename = GluUtil.getTempFilenameRelativeToResFile().getAbsolutePath();
				
				// Stale done or failed flags from an earlier download would end this state on its
				// first tick.
				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;
				
				GluDownloadResMgr.instance.resetOptionalFileStatistics();
				
				GluDownloadResMgr.instance.downloadOptionalFiles();
				
				break;
			
				
			case ST_DOWNLOAD_OPTIONAL_ERROR:
			{
				createPromptLayout(	m_downloadError, 
								WIDGET_ID_OPTIONAL_RETRY_YES, 
								GluUtil.getString(R.string.IDS_RETRY),
								WIDGET_ID_OPTIONAL_RETRY_NO, 
								GluUtil.getString(R.string.IDS_NOTNOW));
				break;
			}
			
			
			case ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT:
			{
				createPromptLayout(	GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT), 
								WIDGET_ID_OPTIONAL_NEVER_YES, 
								GluUtil.getString(R.string.IDS_YES),
								WIDGET_ID_OPTIONAL_NEVER_NO,
								GluUtil.getString(R.string.IDS_NO));
				break;
			}
			
			
			case ST_DOWNLOAD_ERROR:
			{
				createPromptLayout(	m_downloadError, 
								WIDGET_ID_RETRY_YES, 
								GluUtil.getString(R.string.IDS_RETRY),
								WIDGET_ID_RETRY_NO, 
								GluUtil.getString(R.string.IDS_EXIT));
				break;
			}
			
			case ST_DOWNLOAD_RESUME:
			{
				// Names the location held in m_downloadToDisk, which init derived from where the
				// resource was found.
				String dir = m_downloadToDisk ? GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY) : 
												GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
												
				String prompt = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_RESUME_PROMPT), dir); 
				
				createPromptLayout(	prompt, WIDGET_ID_RESUME, 
								GluUtil.getString(R.string.IDS_RESUME),
								WIDGET_ID_RESTART, 
								GluUtil.getString(R.string.IDS_RESTART));
				break;
			}
			
			case ST_DOWNLOAD_RESTART_CONFIRM:
			{
				createPromptLayout(	GluUtil.getString(R.string.IDS_RESTART_CONFIRM), 
								WIDGET_ID_START_OVER_YES, 
								GluUtil.getString(R.string.IDS_YES),
								WIDGET_ID_START_OVER_NO, 
								GluUtil.getString(R.string.IDS_NO));
				break;
			}
			
			case ST_DOWNLOADING_SPECIAL:
				
				// reset the name of the special file being downloaded
				GluDownloadResMgr.instance.m_specialCurrentFilename = null;
				
				// The filename argument uses m_state, still the outgoing state. Since the current
				// special name was just cleared, the filler name is shown unless the previous
				// state was ST_DOWNLOADING.
				createTextOnlyLayout(
								String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), 
												GluUtil.getBytesStringNice(getAllFilesBytesDownloaded(m_state)), 
												GluUtil.getBytesStringNice(getAllFilesBytesTotal())) +
								String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), 
												getCurrentFilename(m_state)));
				
				if(m_downloadToDisk)
				{
					m_downloadFilename = GluUtil.getDiskFilename();
					m_tempFilename = GluUtil.getTempDiskFilename();
				}
				else
				{
					m_downloadFilename = GluUtil.getSDCardFilename();
					m_tempFilename = GluUtil.getTempSDCardFilename();
				}
				
				// A placeholder is created at the main resource path before the special download
				// starts.
				GluDownloadResMgr.instance.createDummyPrimaryResource(m_downloadFilename);
				
				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;
				
				GluDownloadResMgr.instance.downloadSpecialResFile();
				
				break;
				
			case ST_DOWNLOADING:
				
				// Starts from zero, or from the partial file's size when resuming, so resumed
				// progress does not read as zero.
				m_bytesDownloaded = 0;
				
				if(GluDownloadResMgr.instance.m_mainResFileInterrupted)
					m_bytesDownloaded = getResFileSize();
					
				// show "Downloading" screen
				String downloadingText = String.format(GluUtil.getString(R.string.IDS_DOWNLOADING), 
											GluUtil.getBytesStringNice(getAllFilesBytesDownloaded(newState)), 
											GluUtil.getBytesStringNice(getAllFilesBytesTotal()));
				// The current filename line is added only when special files exist.
				if(GluDownloadResMgr.instance.areThereSpecialFiles())
					downloadingText += String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), 
														getCurrentFilename(newState));
				
				createTextOnlyLayout(downloadingText);
				
				if(m_downloadToDisk)
				{
					m_downloadFilename = GluUtil.getDiskFilename();
					m_tempFilename = GluUtil.getTempDiskFilename();
				}
				else
				{
					m_downloadFilename = GluUtil.getSDCardFilename();
					m_tempFilename = GluUtil.getTempSDCardFilename();
				}
				
				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;

				GluDownloadResMgr.instance.downloadResFile();
				
				break;
				
				
				
			default:
				Debug.log("newState() unhandled state: " + newState);
				break;
		}
		
		// Setup tooltip
		if(newState == ST_DOWNLOAD_PROMPT || newState == ST_DOWNLOAD_OPTIONAL_PROMPT)
		{
			if(GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
				tooltipText = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
			else
				tooltipText = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
		}
		else if(newState == ST_DOWNLOADING || newState == ST_DOWNLOADING_OPTIONAL || newState == ST_DOWNLOADING_SPECIAL)
		{
			if(GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
				tooltipText = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16); // addendum not needed here
			else
				tooltipText = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + 
							   GluUtil.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
		}
		
		if(tooltipText != null)
		{
			// On ad screens with ads enabled, the tooltip sits at the top edge with half the
			// padding. Example: TOOLTIP_PADDING 20 gives 10. Elsewhere it sits below the title-bar
			// image with the full padding.
			int tooltipY = isLargeAdState(newState) && Settings.ADS_ENABLED ? 0 : m_titlebarImg.getIntrinsicHeight();
			int padding;
		
			if(tooltipY == 0)
				padding = (TOOLTIP_PADDING >> 1);
			else
				padding = TOOLTIP_PADDING;
		
			GluTooltip t = new GluTooltip(tooltipText);
			
			// Right-aligned. Example: screen width 480, icon width 48 and padding 20 give x = 412.
			t.setBounds(GluUtil.getScreenWidth() - m_tooltipImg.getIntrinsicWidth() - padding, tooltipY + padding, 
					    m_tooltipImg.getIntrinsicWidth(), m_tooltipImg.getIntrinsicHeight());
			m_widgets.addElement(t);
		}
		
		// Recorded only after the state setup, so that code saw the outgoing state in m_state.
		m_prevState = m_state;
		m_state = newState;
		
		// Show the ad on DL and preparing screens...
		if(isLargeAdState(m_state))
		{
			ResDownloadViewGroup.instance.showAd();
		
			adjustTextLayoutForAd();
		}
		else
		{
			ResDownloadViewGroup.instance.hideAd();
		}
	}
	
	private boolean isLargeAdState(int state)
	{
		// These are the screens that show the large ad and the marquee layout.
		if(state == ST_DOWNLOADING || state == ST_PREPARING ||
			state == ST_DOWNLOADING_OPTIONAL || state == ST_DOWNLOADING_SPECIAL)
			return true;
		return false;
	}
	
	public int getUsableY()
	{
		// m_dy is the inclusive bottom edge of element 0, so layouts begin at the title bar's last
		// row.
		return (m_widgets.size() == 0) ? 0 : 
			m_widgets.elementAt(0).m_dy;
	}
	
	/**
	 * The text takes the top two thirds of the space below the title bar, and the two buttons
	 * split the screen width. Example: height 800 and yTextStart 49 give yButtonsStart 549. Width
	 * 480 with MARGIN 6 gives buttons 228 wide, at x 6 and 246.
	 */
	public void createPromptLayout(String prompt, int buttonId1, String option1, int buttonId2, String option2)
	{
		int yTextStart = getUsableY();
		int yButtonsStart = yTextStart + ((m_screenHeight - yTextStart) * 2 / 3);
		int usableWidth = m_screenWidth >> 1;
		
		GluTextArea tv = new GluTextArea(prompt);
		tv.setBounds(MARGIN, yTextStart, m_screenWidth - (MARGIN<<1), yButtonsStart - yTextStart);
		m_widgets.addElement(tv);
		
		//--- Button FIRST
		GluButton button1 = new GluButton(option1, buttonId1); 
		button1.setBounds(MARGIN, yButtonsStart, usableWidth - (MARGIN<<1), 0);
		m_widgets.addElement(button1);
		
		//--- Button's SECOND "<button1>                <button2>"		
		GluButton button2 = new GluButton(option2, buttonId2);
		button2.setBounds(MARGIN + usableWidth, yButtonsStart, usableWidth - (MARGIN<<1), 0);
		m_widgets.addElement(button2);
	}
	
	/**
	 * The same as the two-button layout, with three equal columns. Example: width 480 gives
	 * columns 160 wide and buttons 148 wide, at x 6, 166 and 326.
	 */
	public void createPromptLayout(	String prompt, 
									int buttonId1, String option1,
									int buttonId2, String option2,
									int buttonId3, String option3)
	{
		int yTextStart = getUsableY();
		int yButtonsStart = yTextStart + ((m_screenHeight - yTextStart) * 2 / 3);
		int usableWidth = m_screenWidth / 3;
		
		GluTextArea tv = new GluTextArea(prompt);
		tv.setBounds(MARGIN, yTextStart, m_screenWidth - (MARGIN<<1), yButtonsStart - yTextStart);
		m_widgets.addElement(tv);
		//--- Button FIRST
		GluButton button1 = new GluButton(option1, buttonId1); 
		button1.setBounds(MARGIN, yButtonsStart, usableWidth - (MARGIN<<1), 0);
		m_widgets.addElement(button1);
		
		//--- Button's SECOND
		GluButton button2 = new GluButton(option2, buttonId2);
		button2.setBounds(MARGIN + usableWidth, yButtonsStart, usableWidth - (MARGIN<<1), 0);
		m_widgets.addElement(button2);
		
		//--- Button's THIRD
		GluButton button3 = new GluButton(option3, buttonId3);
		button3.setBounds(MARGIN + (usableWidth << 1), yButtonsStart, usableWidth - (MARGIN<<1), 0);
		m_widgets.addElement(button3);
	}
	
	public void createTextOnlyLayout(String text)
	{
		// The text area fills everything below the title bar.
		int yTextStart = getUsableY();
		
		GluTextArea tv = new GluTextArea(text);
		
		tv.setBounds(	MARGIN, yTextStart, 
						m_screenWidth - (MARGIN<<1), m_screenHeight - yTextStart);
		
		m_widgets.addElement(tv);
	}
	
	/**
	 * Runs only on ad screens. It moves the text area to the top, removes the title bar, and
	 * appends a marquee just above the ad. Afterwards the text area is element 0, which is why
	 * onTick falls back from element 0 to element 1.
	 */
	public void adjustTextLayoutForAd()
	{
		// Leave space for ads for "Preparing...", "Downloading Progress" screens
		if(Settings.ADS_ENABLED)
		{
			if(m_widgets.size() >= 2 && m_widgets.elementAt(1) instanceof GluTextArea)
			{
				// Adjust the text area
				GluTextArea tv = (GluTextArea)m_widgets.elementAt(1);
				
				if(GluUtil.isPortraitMode())
				{
					// Portrait keeps the full height minus the ad; landscape leaves room for a
					// single line of text.
					tv.setBounds(0, 0, m_screenWidth, m_screenHeight - GluAds.getResDLAdViewHeight());
				}
				else
				{
					tv.setBounds(0, 0, m_screenWidth, FONT_SIZE);
				}
				
				// Replace the title bar with a marquee above the ad
				int adHeight = GluAds.getResDLAdViewHeight();
				m_widgets.removeElementAt(0);
				GluMarquee marq0 = new GluMarquee(GluUtil.getString(R.string.IDS_ADS_TAPPING_IS_SAFE));
				// Example: screen height 800, ad height 100 and FONT_SIZE 24 put the marquee at y
				// = 676.
				int y0 = GluUtil.getScreenHeight() - adHeight - FONT_SIZE;
				marq0.setBounds(0, y0, GluUtil.getScreenWidth(), FONT_SIZE);
				
				m_widgets.addElement(marq0);
			}
		}
	}
	
	public void onWidgetClicked(GluWidget w)
	{
		// Remember the clicked widget so it can be checked for on the next tick.
		if(w instanceof GluButton || w instanceof GluTooltip)
			m_activeWidget = w;
	}
	
	/**
	 * Tries phone memory, then the SD card, then the alternate SD path, and checks only the first
	 * file that exists. A failing file does not fall through to the other paths. With no file at
	 * all, passed stays false and m_checksumError stays null. The special files are verified
	 * independently of the main result.
	 */
	public void checkResourceFile()
	{
		// Check the disk version first
		boolean passed = false;
		m_checksumError = null;
		m_checksumInProgress = true;
		
		String resFilename = GluUtil.getDiskFilename();
		File f = new File(resFilename);
		Debug.log("testing: " + resFilename + "   exists=" + f.exists());
		if(f.exists())
		{
			m_checksumError = GluUtil.performChecksum(f);
			passed = (m_checksumError == null) ? true : false;
		}
		else // SD card version...
		{
			resFilename = GluUtil.getSDCardFilename();
			f = new File(resFilename);
			Debug.log("testing: " + resFilename + "   exists=" + f.exists());
			
			if(f.exists())
			{
				m_checksumError = GluUtil.performChecksum(f);
				passed = (m_checksumError == null) ? true : false;
			}
			else // alternate SD card path
			{
				// The directory listing is logged only when neither the disk nor the primary SD
				// path has the file.
				Debug.printDirectoryRecursive("/sdcard");
				
				resFilename = GluUtil.getAltSDCardFilename();
				f = new File(resFilename);
				Debug.log("testing: " + resFilename + "   exists=" + f.exists());
				
				if(f.exists())
				{
					m_checksumError = GluUtil.performChecksum(f);
					passed = (m_checksumError == null) ? true : false;
					
					if(passed)
						m_usesAltSDCardPath = true;
				}
			}
		}
		
		// Return the state of the general resource
		m_checksumPassed = passed;
		
		// Check the SPECIAL files separately
		m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
		
		m_checksumDone = true;
		m_checksumInProgress = false;
	}
	
	
	
	
	/*event & keyboard overrides
	/*****************************************************************************************************************************************/
	
	@Override
    public boolean onTouchEvent(MotionEvent ev)
    {
		// Touch coordinates are truncated to whole pixels for the widget hit tests.
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		
		// Only down and up actions are handled; move and cancel events leave widgets as they are.
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				m_pointerLatched = true;
				for(int i = 0; i < m_widgets.size(); i++)
				{
					if(m_widgets.elementAt(i).containsCoords(x, y))
						m_widgets.elementAt(i).pointerPressed(x, y);
				}
				break;
			
			case MotionEvent.ACTION_UP:
				// A release over a widget reports a click only if that widget was pressed earlier.
				// Every other widget is reset, so dragging off a button cancels its press.
				for(int i = 0; i < m_widgets.size(); i++)
				{
					if(m_widgets.elementAt(i).containsCoords(x, y))
						m_widgets.elementAt(i).pointerReleased(x, y);
					else
						m_widgets.elementAt(i).pointerReleasedElsewhere();
				}
				break;
		}

		// Returning true consumes the gesture, so Android keeps delivering the rest of it.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		Debug.log("ResFileDownloadView.onKeyDown(" + keyCode + ")");
		
		// Every key press is consumed; actions happen on key-up.
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		Debug.log("ResFileDownloadView.onKeyUp(" + keyCode + ")");
		// Back is acted on when the key is released.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_backPressed = true;
		}
		
		return true;
	}
	
	/*core GFX operation
	/*****************************************************************************************************************************************/
	@Override
	public void onDraw(Canvas canvas) 
	{		
		// Tick the index
		long currentTime = System.currentTimeMillis();
		// Milliseconds since the previous frame; the state machine advances only while frames keep
		// being drawn.
		int cycleMS = (int)(currentTime - m_lastTickTime);
		// The tick runs before drawing, so a transition it makes is visible in the same frame.
		onTick(cycleMS);
		m_lastTickTime = currentTime;

		// constrain logo height
		if(m_screenHeight > m_screenWidth)
		{
			// Portrait: the logo spans the full width, keeps its aspect ratio and is centred
			// vertically. Example: width 480 and a 300x100 image give height 160, at y = 320 on an
			// 800-high screen.
			int logo_width = m_screenWidth;
			int logo_height = m_screenWidth*m_mutedLogoImg.getIntrinsicHeight()/m_mutedLogoImg.getIntrinsicWidth();
			
			int y = (m_screenHeight-logo_height)>>1;
			
			m_mutedLogoImg.setBounds(0,y,logo_width,y+logo_height);
			
		}
		else
		{
			// Landscape: the logo is 60 pixels shorter than the screen, its width follows the
			// aspect ratio, and it is centred both ways.
			int logo_height = m_screenHeight-60;
			int logo_width = logo_height*m_mutedLogoImg.getIntrinsicWidth()/m_mutedLogoImg.getIntrinsicHeight();
			int x = (m_screenWidth-logo_width)>>1;
			int y = (m_screenHeight-logo_height)>>1;
			
			m_mutedLogoImg.setBounds(x,y,x+logo_width,y+logo_height);
		}
		
		// Draw the background screen
		if(isSplashState)
		{
			// The splash covers the screen for the first 60 ready ticks; then ST_PLAY is entered.
			// ST_PLAY ticks do not advance the counter, so the splash keeps drawing after the
			// switch.
			if (tickSplash < 60)
			{
			splashMM.setBounds(0, 0, m_screenWidth, m_screenHeight);
			splashMM.draw(canvas);
			}
			else
			{
				newState(ST_PLAY);
				tickSplash = 0;
				
			}
		}
		else
		{
			m_mutedLogoImg.draw(canvas);
			
			// Draw the GUI
			for(int i = 0; i < m_widgets.size(); i++)
			{
				m_widgets.elementAt(i).draw(canvas);
			}
		}
		
		
		
		// Schedule the next frame
		if(m_state == ST_DOWNLOADING_OPTIONAL)
			postInvalidateDelayed(250);
		else if(GluDownloadResMgr.instance.m_downloadThread != null)
			postInvalidateDelayed(100);
		else
			postInvalidateDelayed(10);
	}
	
	
	
	
	/*Glu widgets
	/*****************************************************************************************************************************************/
	public abstract static class GluWidget
	{
		// core variables
		public ResFileDownloadView m_parent;
		/**
		 * Replaced by the constructor's argument.
		 */
		public int m_widgetID = WIDGET_ID_INVALID;

		// For additional grace when touches are intended but miss the bounds
		public float m_boundsOverreachFactor = 1.0f;
		
		// determines if the pointer is pressed over a touch-part of it's bounds
		public boolean pointerActive = false;
		
		public int pointerX = 0, pointerY = 0;
		
		// location in canvas where the widget should go when implemented in a layout..
		// and setBounds is called
		public int m_x = 0, m_y = 0, m_dx = 0, m_dy = 0;
		
		// abstract draw method
		public abstract void draw(Canvas c);
		
		//abstract method for updating widget interactions like animation
		public abstract void tick(int cycleMS);
		
		public GluWidget(ResFileDownloadView parent, int widgetID)
		{
			m_parent = parent;
			m_widgetID = widgetID;
		}
		
		/**
		 * A press only arms the widget; a click needs a release over the same widget.
		 */
		public void pointerPressed(int x, int y)
		{
			pointerActive = true;
		}
		
		public void pointerReleased(int x, int y)
		{
			// Reports a click only when this widget saw the press.
			if(pointerActive)
				m_parent.onWidgetClicked(this);
			
			pointerActive = false;
		}
		
		public void pointerReleasedElsewhere()
		{
			pointerActive = false;
		}
		
		public void setBounds(int x, int y, int width, int height)
		{
			// m_dx and m_dy are inclusive right and bottom coordinates, not sizes. Example: x 6
			// and width 468 give m_dx 473.
			m_x = x;
			m_y = y;
			m_dx = x + width - 1;
			m_dy = y + height - 1;
		}
		
		// util for pointer-specific code
		public boolean containsCoords(int x, int y)
		{
			// Most widgets keep the default factor of 1 and use exact bounds.
			if(m_boundsOverreachFactor == 1.0f)
			{
				return (	x >= m_x && x <= m_dx &&
							y >= m_y && y <= m_dy);
			}
			else
			{
				// Some drawables need additional factor for touch grace
				int width = m_dx - m_x;
				// The bounds grow evenly around the centre. Example: span 47 with factor 2 gives
				// 94, an offset of 47 - 23 = 24 on each side.
				int newWidth = (int)((m_dx - m_x) * m_boundsOverreachFactor);
				int widthOffset = (newWidth>>1) - (width>>1);
				
				int height = m_dy - m_y;
				int newHeight = (int)((m_dy - m_y) * m_boundsOverreachFactor);
				int heightOffset = (newHeight>>1) - (height>>1);
				
				return (	x >= m_x - widthOffset && x <= m_dx + widthOffset &&
							y >= m_y - heightOffset && y <= m_dy + heightOffset);
			}
		}
		
		public int getID()
		{
			return m_widgetID;
		}
		
		// utility gfx funcs
		
		public void drawImage(Canvas c, Drawable img, int x, int y)
		{
			drawImage(c, img, x, y, false);
		}
		
		public void drawImage(Canvas c, Drawable img, int x, int y, boolean fromRight)
		{
			// With fromRight, x is the image's right edge.
			if(fromRight)
				x -= (img.getIntrinsicWidth() - 1);
			img.setBounds(x, y, x + img.getIntrinsicWidth() - 1, y + img.getIntrinsicHeight() - 1);
			img.draw(c);
		}
		
		public void drawImageScaled(Canvas c, Drawable img, int x, int y, float scaleFactor)
		{
			// Scales around the image's centre. Example: width 48 at scale 1.2 gives an offset of
			// 28 - 24 = 4 on each side.
			int width = img.getIntrinsicWidth();
			int height = img.getIntrinsicHeight();
			
			int offsetX = ((int)(width * scaleFactor)>>1) - (width>>1);
			int offsetY = ((int)(height * scaleFactor)>>1) - (height>>1);
			
			img.setBounds(x - offsetX, y - offsetY, 
						  x + width - 1 + offsetX, y + height - 1 + offsetY);
			
			img.draw(c);
		}
	}
	
	/**
	 * The height comes from the button drawable and the label is wrapped to the width; clicks
	 * reach the view through the base class.
	 */
	public static class GluButton extends GluWidget
	{
		public String m_label = "";
		public Vector<String> m_wrappedLabel;
		public Paint m_paint;
		public Rect m_rectBounds = new Rect();
		
		public GluButton(String label)
		{
			// The single-argument form gives the button WIDGET_ID_GENERIC, which no state reacts
			// to.
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			m_label = label;
			m_paint = m_parent.m_buttonPaint;
		}
		
		public GluButton(String label, int widgetID)
		{
			super(ResFileDownloadView.instance, widgetID);
			m_label = label;
			m_paint = m_parent.m_buttonPaint;
		}
		
		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			// derive height from the button drawable
			super.setBounds(x, y, width, GluUtil.getDrawable(R.drawable.buttonl).getIntrinsicHeight());
			
			m_rectBounds.left = m_x;
			m_rectBounds.top = m_y;
			m_rectBounds.right = m_dx;
			m_rectBounds.bottom = m_dy;
			
			// Wrapped to the width passed in, so setBounds must run before the first draw.
			m_wrappedLabel = GluUtil.wrapText(m_label, width, m_paint);
		}
		
		@Override
		public void tick(int cycleMS)
		{
			
		}
		
		@Override
		public void draw(Canvas c)
		{ 
			// Drawn with the selected colour filter while the pointer is held on it.
			GluUtil.paintButton(c, m_rectBounds, 
								pointerActive ? GluUtil.CF_BUTTON_SELECTED : GluUtil.CF_BUTTON_DEFAULT, 
								m_wrappedLabel,
								m_paint);
		}
	}
	
	public static class GluTextArea extends GluWidget
	{
		public String m_text;
		public Vector<String> m_wrappedText;
		public Paint m_paint;
		
		public GluTextArea(String text)
		{
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			
			m_text = text;
			m_paint = m_parent.m_textAreaPaint;
		}
		
		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, y, width, height);
			// Wrapped again on every setBounds, so layout changes reflow the text.
			m_wrappedText = GluUtil.wrapText(m_text, width, m_paint);
		}
		
		public void setText(String text)
		{
			m_text = text;
			// m_dx - m_x is one less than the width given to setBounds, so updated text wraps one
			// pixel narrower.
			m_wrappedText = GluUtil.wrapText(m_text, m_dx - m_x, m_paint);
		}
		
		@Override
		public void tick(int cycleMS)
		{
			
		}
		
		@Override
		public void draw(Canvas c)
		{
			// The first baseline sits half a text height below the vertical middle, and later
			// lines stack downward. Example: m_y 49, m_dy 548 and size 24 give baselines at 310,
			// 334, and so on.
			float textHeight = m_paint.getTextSize();
			
			int lines = m_wrappedText.size();
					
			// Center each line
			int yStart = m_y + ((m_dy - m_y) / 2);
			
			for(int i = 0; i < lines; i++)
			{
				c.drawText(m_wrappedText.elementAt(i), m_x + ((m_dx - m_x) / 2), 
				 			(i*textHeight) + yStart + textHeight/2, m_paint);
			}
		}
	}
	
	
	public static class GluTitlebar extends GluWidget
	{
		public String m_label;
		public Paint m_paint;
		
		public GluTitlebar(String label)
		{
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			m_label = label;
			m_paint = m_parent.m_titlebarPaint;
		}
		
		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			// The height is always the title-bar image's height, whatever is passed.
			super.setBounds(x, y, width, m_parent.m_titlebarImg.getIntrinsicHeight());
		}
		
		@Override
		public void tick(int cycleMS)
		{
			
		}
		
		@Override
		public void draw(Canvas c)
		{
			Drawable img = m_parent.m_titlebarImg;
			// The tiles step one pixel less than the image width, so they overlap by a pixel
			// across the bar.
			int stride = img.getIntrinsicWidth() - 1;
			for(int x = m_x; x < m_dx; x += stride)
				drawImage(c, img, x, m_y);
			
			// This local 10-pixel margin is unscaled and shadows the view's scaled MARGIN.
			final int MARGIN = 10;
			float textHeight = m_paint.getTextSize();
			c.drawText(m_label, m_x + MARGIN, 
					m_y + ((m_dy - m_y) / 2) + textHeight/2, m_paint);
		}
	}
	
	
	public static class GluMarquee extends GluWidget
	{
		public String m_text;
		public Paint m_paint, m_paintNonMarquee;
		
		/**
		 * The first scroll waits m_delayTimer (1000 ms) after creation.
		 */
		public int m_textWidth, m_delayTimer = 1000, m_offset = 0, m_cycleTimeElapsed = 0;
		public static final int REPEAT_DELAY = 1000;
		
		public final int g1_PIXELS_PER_SECOND = 30, g1_PIXELS_BETWEEN_REPEAT = 100;
		public int PIXELS_PER_SECOND = 0, PIXELS_BETWEEN_REPEAT = 0;
		
		public GluMarquee(String text)
		{
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			
			// Speed and gap are scaled from the reference values by scaleRelativeToG1.
			setPixelsPerSecond(g1_PIXELS_PER_SECOND);
			setPixelsBetweenRepeat(g1_PIXELS_BETWEEN_REPEAT);
			
			m_paint = m_parent.m_marqueePaint;
			m_paintNonMarquee = m_parent.m_textAreaPaint;
			setText(text);
		}
		
		public void setText(String text)
		{
			m_text = text;
			m_textWidth = (int)GluUtil.getStringWidth(text, m_paint);
		}
		
		public void setPixelsPerSecond(int g1_pixelsPerSecond)
		{
			PIXELS_PER_SECOND = GluUtil.scaleRelativeToG1(g1_pixelsPerSecond);
		}
		
		public void setPixelsBetweenRepeat(int g1_pixelsBetweenRepeat)
		{
			PIXELS_BETWEEN_REPEAT = GluUtil.scaleRelativeToG1(g1_pixelsBetweenRepeat);
		}
		
		@Override
		public void tick(int cycleMS)
		{
			// Allow for a delay
			m_delayTimer -= cycleMS;
			// The offset comes from the time scrolled since the delay ended. Example: 30 px/s
			// after 500 ms gives 15 px. Elapsed time is added after the offset is computed, so the
			// offset lags one tick.
			if(m_delayTimer <= 0)
			{
				// resolve offset by scrolling right to left
				m_offset = (m_cycleTimeElapsed * PIXELS_PER_SECOND) / 1000;
				m_cycleTimeElapsed += cycleMS;
				
				// Reset the delay on completed cycle
				if(m_offset >= m_textWidth + PIXELS_BETWEEN_REPEAT)
				{
					m_offset = 0;
					m_delayTimer = REPEAT_DELAY;
					m_cycleTimeElapsed = 0;
				}
			}
		}
		
		@Override
		public void draw(Canvas c)
		{
			// Scroll only when the text doesn't fit
			boolean isMultiCopy = m_textWidth > (m_dx - m_x);
			if(isMultiCopy)
			{
				float textHeight = m_paint.getTextSize();
				
				c.save();
				// Clipping to the widget's horizontal span hides the copies outside it; save and
				// restore undo the clip.
				c.clipRect(m_x, 0, m_dx, GluUtil.getScreenHeight());
				
				// And draw the text
				c.drawText(m_text, m_x - m_offset, 
						   m_y + textHeight/2f, m_paint); 
				
				// The second copy trails the first by the gap, so the text wraps around
				// seamlessly.
				c.drawText(m_text, m_x - m_offset + m_textWidth + PIXELS_BETWEEN_REPEAT, 
						   m_y + textHeight/2f, m_paint); 
				
				c.restore();
			}
			else
			{
				float textHeight = m_paintNonMarquee.getTextSize();
				c.drawText(m_text, ((m_dx - m_x) / 2), 
				  m_y + textHeight/2f, m_paintNonMarquee);
			}
		}
	}
	
	public static class GluTooltip extends GluWidget
	{
		public String m_popupTitle;
		public String m_popupText;
		
		public GluTooltip(String text)
		{
			// Every tooltip carries WIDGET_ID_TOOLTIP, which makes onTick open a dialog with this
			// title and text.
			super(ResFileDownloadView.instance, WIDGET_ID_TOOLTIP);
			
			// setup data
			m_popupTitle = GluUtil.getString(R.string.IDS_TOOLTIP_TITLE);
			m_popupText = text;
			
			// Doubles the touch area around the icon's centre.
			m_boundsOverreachFactor = 2.0f;
		}
		
		public String getTitle()
		{
			return m_popupTitle;
		}
		
		
		public String getText()
		{
			return m_popupText;
		}
		
		
		// animation counters/timers
		public int m_elapsedTime = 0;
		public float m_scaleFactor = 1.0f;
		private static final int FULL_TOOLTIP_PULSATE_TIME = 1000;
		
		@Override
		public void tick(int cycleMS)
		{
			m_elapsedTime += cycleMS;
			// The pulse repeats every 1000 ms.
			m_elapsedTime %= FULL_TOOLTIP_PULSATE_TIME;
			
			int elapsed = m_elapsedTime;
			
			// The first half swells to 1.125 at 250 ms and returns to 1 at 500 ms; the second half
			// shrinks to 0.875 at 750 ms. Example: 100 ms gives 1.05, 400 ms folds to 100 and also
			// gives 1.05, and 600 ms gives 0.95.
			if(elapsed < FULL_TOOLTIP_PULSATE_TIME / 2)
			{
				int halfWayPoint = FULL_TOOLTIP_PULSATE_TIME / 2;
				if(elapsed > halfWayPoint/2)
					elapsed = halfWayPoint - elapsed;
				m_scaleFactor = 1f + ((float)elapsed / (FULL_TOOLTIP_PULSATE_TIME * 2));
			}
			else
			{
				elapsed -= FULL_TOOLTIP_PULSATE_TIME / 2;
				int halfWayPoint = FULL_TOOLTIP_PULSATE_TIME / 2;
				if(elapsed > halfWayPoint/2)
					elapsed = halfWayPoint - elapsed;
				m_scaleFactor = 1f - ((float)elapsed / (FULL_TOOLTIP_PULSATE_TIME * 2));
			}
		}
		
		@Override
		public void draw(Canvas c)
		{
			Drawable img = m_parent.m_tooltipImg;
			
			// The tint applies only for this draw and is removed afterwards, so the shared
			// drawable is not left tinted.
			img.setColorFilter(m_parent.m_tooltipColorFilter);
			drawImageScaled(c, img, m_x, m_y, m_scaleFactor);
			img.setColorFilter(null);
		}
	}
}
