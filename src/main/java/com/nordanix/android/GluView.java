/*
 * Sizes a GL surface view to the screen and passes key and touch input from the Android view
 * system to native code through GluJNI. Key events go through a native-readiness check, then the
 * overlay group, then menu-key blocking and repeat suppression, before a fixed set of codes is
 * sent as presses and releases. Touch events are split from compound actions into per-pointer
 * down, move and up calls to touchEventToNative. That method clamps coordinates, drops small moves
 * of pointer 0, maps real pointer ids onto two slots and keeps the touch count that decides
 * whether menu keys are blocked. Focus and visibility changes clear the blocking and slot state.
 */
package com.nordanix.android;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GluView extends ModifiedGLSurfaceView {       
    public final static int MAX_TOUCHES = 4;    
    public GameRenderer m_renderer = null;        
    /**
     * Only key codes 0 to 254 are tracked here, so repeats of codes outside that range are not
     * filtered in onKeyDown.
     */
    public boolean[] m_keyStates = new boolean[255];    // pressed state per key code, used to drop repeated key downs
    public static int m_glVersionMinor = 1, m_glVersionMajor = 1;
                
    public static GluView instance = null;
    
    public static final int MT_ACTION_MASK = 255;   // for getting real from compound action
    public static final int MT_ACTION_SHIFT = 8;   // for getting pointer position from compound action
    public static final int ACTION_MT_POINTER_DOWN = 5;
    public static final int ACTION_MT_POINTER_UP = 6;
    private static final int GUNBROS_ACCEL_HACK_RANGE = 2500;
    private static final int GUNBROS_ACCEL_HACK_THRESHOLD = 1500;   // deadzone  
    private boolean[] m_keyBlocklist = new boolean[256];               // Key ups are blocked if corresponding key downs were blocked
    private boolean m_blockMenuKeys = false;        
    public static final boolean SIMULATING_LEFT_STICK = true;
    public static final int STICK_ORIGIN_X = 83;
    public static final int STICK_ORIGIN_Y = 403;
    public static final int STICK_RADIUS = 83;
    /**
     * Upper bound for m_touchCount, matching the two pointer slots in m_realPointerIds.
     */
    private static final int TOUCHES_LIMIT = 2;
    /**
     * -1 means not yet computed; the first touchEventToNative call sets it once from the screen
     * scale, and later calls reuse it.
     */
    private static int TOUCH_MOVE_THRESHOLD = -1;
    
    // number of active touches, used to block menu keys while touching
    private int m_touchCount = 0;
    private final int NO_TOUCH = -1;    
    
    // multitouch abstraction
    private int[] m_realPointerIds = new int[2];
    
    // for threshold checking
    private int m_lastX = -1;
    /**
     * Together with m_lastX, the press position of pointer 0; -1 means no small-move filtering is
     * active.
     */
    private int m_lastY = -1;
    
    // fake pointer state
    private int m_lastFakePointerEventAction = MotionEvent.ACTION_UP;
    private int m_fakeFireOriginX = -1;
    private int m_fakeFireOriginY = -1;

    public GluView(Context context) {
        super(context);        
    }
    
    /**
     * Sets the static instance, creates the renderer and chooses a 5-6-5 colour config with no
     * alpha. The same RGB565 format and the GameLet depth and stencil sizes are passed to native
     * code, so both sides agree on the surface format.
     */
    public void init() {
        // initialize all the java output interface members here
        instance = this;
        GluUtil.zero(m_keyBlocklist);
        
        m_renderer = new GameRenderer();
        setEGLConfigChooser(5, 6, 5, 0, GameLet.GL_DEPTH_SIZE, GameLet.GL_STENCIL_SIZE);
        GluJNI.initGLAttributes(GluJNI.COLOR_RGB565, 1, 1, GameLet.GL_DEPTH_SIZE, GameLet.GL_STENCIL_SIZE);
        setRenderer(m_renderer);
        // The view has to be focusable, including in touch mode, for onKeyDown and onKeyUp to
        // receive key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size measured by super is overwritten by the setMeasuredDimension call below, so the
        // view takes the full screen whatever the parent's measure specs are.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = GluUtil.getScreenWidth();
        int desiredHeight = GluUtil.getScreenHeight();
        
        if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.FROYO &&
            GluVideoView.instance != null && GluVideoView.instance.m_visible) {
            desiredWidth = 1;
            desiredHeight = 1;
        }
                    
        Debug.log("Calling (in game view) setMeasuredDimension(" + desiredWidth + ", " + desiredHeight + ")");
        setMeasuredDimension(desiredWidth, desiredHeight);        
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
 
        Debug.log("~~ onLayout(" + changed + ", " + left + ", " + top + ", " + right + ",  " + bottom + ")");
    }
    
    public void resetKeyStates() {
        GluUtil.zero(m_keyStates);
    }        
    
    @Override
    public void onWindowFocusChanged (boolean hasWindowFocus) {
        Debug.log("~~ onWindowFocusChanged(" + hasWindowFocus + ")");
        
        // Clears the blocking and slot state before super runs. Without this, an up event that is
        // never delivered while focus is away would leave a pointer slot held or the menu keys
        // blocked.
        resetInputManagement();
        
        super.onWindowFocusChanged(hasWindowFocus);
    }
    
    /**
     * Key repeat states in m_keyStates are not touched here; resetKeyStates clears those
     * separately. All pointer slots return to -1, so the next down event can claim any slot.
     */
    private void resetInputManagement() {
        m_blockMenuKeys = false;
        m_touchCount = 0;
        GluUtil.zero(m_keyBlocklist);
        for (int i = 0; i < m_realPointerIds.length; i++) m_realPointerIds[i] = -1;               
    }
    
    @Override
    public void onStartTemporaryDetach() {
        Debug.log("~~ onStartTemporaryDetach()");
        super.onStartTemporaryDetach();
    }
    
    @Override
    public void onFinishTemporaryDetach() {        
        Debug.log("~~ onFinishTemporaryDetach()");
        super.onFinishTemporaryDetach();
    }
    
    @Override
    protected void onDetachedFromWindow() {        
        Debug.log("~~ onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onAttachedToWindow() {        
        Debug.log("~~ onAttachedToWindow()");
        super.onAttachedToWindow();
    }   
    
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Debug.log("~~ onWindowVisibilityChanged(" + visibility + ")");
        resetInputManagement();
        super.onWindowVisibilityChanged(visibility);
    }
    
    /**
     * Returns true to swallow the key. A key down is blocked when menu-key blocking is on and the
     * key is MENU, HOME, BACK or SEARCH, and the block is recorded per code. Example: BACK is
     * pressed during a touch and is blocked and recorded. The finger then lifts, which turns
     * m_blockMenuKeys off, but the BACK up is still swallowed by the recorded entry, which is then
     * cleared.
     */
    private boolean shouldBlockKey(int keyCode, boolean pushEvent) {
        boolean ret = false;
        if (m_blockMenuKeys && 
            (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME || 
             keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH))
            ret = true;
        
        // Key ups are blocked if corresponding key downs were blocked
        if (keyCode >= 0 && keyCode < m_keyBlocklist.length) {                                                        
            if (pushEvent && ret)                            
                m_keyBlocklist[keyCode] = true;
            else if (!pushEvent && m_keyBlocklist[keyCode]) {
                ret = true;
                m_keyBlocklist[keyCode] = false;
            }
        }
        
        return ret;                                        
    }
        
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {        
        boolean retVal = false;
        
        // Until native code is ready, every key up is consumed and nothing is forwarded.
        if (GameLet.instance.nativeNotReady())
            retVal = true;
        else if (GluCanvasOverlayGroup.instance != null && GluCanvasOverlayGroup.instance.handleKeyUp(keyCode, event))
            retVal = true;
        else {          
            if (shouldBlockKey(keyCode, false))
                retVal = true;
            else {
                // Clearing the pressed state here is what lets the next key down for this code
                // pass the repeat check in onKeyDown.
                if (keyCode >= 0 && keyCode < m_keyStates.length)
                    m_keyStates[keyCode] = false;
                                
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    // volume keys are left to the system
                    retVal = false;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_ENTER ||
                    (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || 
                    (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)) { 
                    // DPAD_UP, ENTER, the digits and the letters A to Z are forwarded to native
                    // code as releases and reported as handled.
                    retVal = true;
                    GluJNI.keyReleased(keyCode);
                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    retVal = true;
                    // A MENU release also sends the in-game pause event to native code, before the
                    // key release itself. A BACK release only sends the release.
                    if (keyCode == KeyEvent.KEYCODE_MENU)
                        GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_INGAME_PAUSE);                
                    GluJNI.keyReleased(keyCode);
                } else {            
                    // Other keys are returned as unhandled so the system can process them.
                    retVal = false;                
                }
            }                            
        }
                        
        return retVal;
    }
      
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = false;
        
        if (GameLet.instance.nativeNotReady())
            retVal = true;
        else if (GluCanvasOverlayGroup.instance != null && GluCanvasOverlayGroup.instance.handleKeyDown(keyCode, event))
            retVal = true;
        else {
            if (shouldBlockKey(keyCode, true))
                retVal = true;
            else {
                if (keyCode >= 0 && keyCode < m_keyStates.length) {
                    // Don't allow repeats
                    if (m_keyStates[keyCode])
                        return true;
                    
                    m_keyStates[keyCode] = true;
                }
                
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    retVal = false;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_ENTER ||
                    (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || 
                    (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)) { 
                    retVal = true;
                                        
                    // ENTER hides the soft keyboard before native code receives the press.
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                        GluUtil.hideKeyboard();
                                            
                    GluJNI.keyPressed(keyCode);
                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    // BACK and MENU presses are forwarded and consumed. The pause event is sent
                    // only on the MENU release in onKeyUp.
                    GluJNI.keyPressed(keyCode);
                    retVal = true;
                } else
                    retVal = false;
            }
        }
        
        return retVal;
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (!GameLet.instance.nativeNotReady()) {
            // While the web view is showing, touches do not reach native code. A primary
            // ACTION_DOWN closes the web view, and every other touch is simply consumed.
            if (GluWebView.instance != null && GluWebView.instance.isShowing())
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    GameLet.instance.closeWebView();               
                }
            }            
            else
            {               
                // Example: an action of 0x0106 gives pointerIndex 1 and trueAction 6, which is
                // ACTION_MT_POINTER_UP for the pointer at index 1.
                int pointerIndex = event.getAction() >> MT_ACTION_SHIFT;
                int trueAction = event.getAction() & MT_ACTION_MASK;
                    
                // Without multitouch support every event is sent as pointer id 0, so the
                // small-move filter in touchEventToNative applies to all moves.
                if (!GameLet.instance.m_multiTouchSupported) {                         
                    switch (trueAction) {
                        case MotionEvent.ACTION_DOWN:
                            touchEventToNative(MotionEvent.ACTION_DOWN, (int)event.getX(), (int)event.getY(), 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            touchEventToNative(MotionEvent.ACTION_UP,  (int)event.getX(), (int)event.getY(), 0);
                            break;                
                        case MotionEvent.ACTION_MOVE:                                     
                            touchEventToNative(MotionEvent.ACTION_MOVE, (int)event.getX(), (int)event.getY(), 0);                
                            break;
                    }                        
                } else {                
                    switch (trueAction) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // The first and last finger events use the id of the pointer at index
                            // 0.
                            touchEventToNative(trueAction, (int)event.getX(), (int)event.getY(), GluUtil.reflectedMotionEventGetPointerId(event, 0));
                            break;
                        case MotionEvent.ACTION_MOVE:                 
                            // A move event carries the positions of all current pointers, and each
                            // one is sent separately. Pointers that have no slot are ignored later
                            // in touchEventToNative.
                            int pointerCount = GluUtil.reflectedMotionEventGetPointerCount(event);
                            for (int i = 0; i < pointerCount; i++) {
                                int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, i);
                                touchEventToNative(MotionEvent.ACTION_MOVE, GluUtil.reflectedMotionEventGetX(event, i), 
                                                   GluUtil.reflectedMotionEventGetY(event, i), pointerId);
                            }
                            
                            break;
                        case GluView.ACTION_MT_POINTER_UP:  // same as .._POINTER_1_UP which is not exposed
                        case GluView.ACTION_MT_POINTER_DOWN:         // same as .._POINTER_1_DOWN which is not exposed
                            // translate our compound pointer events into ACTION_DOWN and ACTION_UP      
                            int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, pointerIndex);
                            if (trueAction == GluView.ACTION_MT_POINTER_UP)
                                touchEventToNative(MotionEvent.ACTION_UP, GluUtil.reflectedMotionEventGetX(event, pointerIndex), GluUtil.reflectedMotionEventGetY(event, pointerIndex), pointerId);
                            else if (trueAction == GluView.ACTION_MT_POINTER_DOWN)
                                touchEventToNative(MotionEvent.ACTION_DOWN, GluUtil.reflectedMotionEventGetX(event, pointerIndex), GluUtil.reflectedMotionEventGetY(event, pointerIndex), pointerId);                    
                            break;            
                    }
                }
            }
        }
        
        // Every path reports the touch as handled, including the case where native code is not
        // ready and nothing is forwarded.
        return true;
    }

    public void touchEventToNative(int eventId, int x, int y, int pointerId) {
        if (TOUCH_MOVE_THRESHOLD == -1)
            TOUCH_MOVE_THRESHOLD = GluUtil.scaleRelativeToG1(10);
        
        // Coordinates are clamped into the screen. Example: with a width of 480, x = 500 becomes
        // 479 and x = -3 becomes 0.
        if (x < 0) x = 0; else if (x >= GluUtil.getScreenWidth()) x = GluUtil.getScreenWidth() - 1;
        if (y < 0) y = 0; else if (y >= GluUtil.getScreenHeight()) y = GluUtil.getScreenHeight() - 1;
                                                     
        if (eventId == MotionEvent.ACTION_MOVE) { // ie we're checking threshold if we're a move event
            // Example with a threshold of 10 after a press at (100,200): a move to (105,208) is
            // dropped, because both deltas are under 10. A move to (112,200) passes and clears the
            // stored position, so later moves of pointer 0 pass unfiltered until the next down.
            if (m_lastX != -1 && m_lastY != -1 && pointerId == 0) {                    
                // small moves of the first pointer are ignored
                if (Math.abs(x - m_lastX) < TOUCH_MOVE_THRESHOLD && Math.abs(y - m_lastY) < TOUCH_MOVE_THRESHOLD) {
                    return;
                } else {
                    m_lastX = -1;
                    m_lastY = -1;
                }
            }
            
            // Find the pointer id for this pointer (finger)
            for (int i = 0; i < m_realPointerIds.length; i++)
                if (m_realPointerIds[i] == pointerId) { 
                    // Native code receives the slot index, 0 or 1, not the Android pointer id. A
                    // move from a pointer that holds no slot is dropped.
                    GluJNI.pointerDragged(x, y, i);
                    break;
                }
        } else if (eventId == MotionEvent.ACTION_DOWN) {
            // remember the press position for the threshold check
            if (pointerId == 0) {
                m_lastX = x;
                m_lastY = y;                
            }
                        
            // Find an open pointer id for this pointer
            for (int i = 0; i < m_realPointerIds.length; i++)
                if (m_realPointerIds[i] == -1) {
                    m_realPointerIds[i] = pointerId;
                    GluJNI.pointerPressed(x, y, i);
                    
                    m_touchCount++;                    
                    break;
                }
        } else if (eventId == MotionEvent.ACTION_UP) {            
            // reset the threshold check
            if (pointerId == 0) {                
                m_lastX = -1;
                m_lastY = -1;                
            }
            
            // Find which pointer id this pointer was using
            for (int i = 0; i < m_realPointerIds.length; i++)
                if (m_realPointerIds[i] == pointerId) {
                    // The slot is freed after the release is sent. An up event for an id that
                    // holds no slot is ignored.
                    GluJNI.pointerReleased(x, y, i);                
                    m_realPointerIds[i] = -1;
                    
                    m_touchCount--;
                    break;
                }
        }
        
        // The count is kept within 0 to TOUCHES_LIMIT, so unmatched ups or downs cannot push it
        // out of range.
        if (m_touchCount > TOUCHES_LIMIT)
            m_touchCount = TOUCHES_LIMIT;
        else if (m_touchCount < 0)
            m_touchCount = 0;
        
        // Menu keys are blocked only on devices that report badly positioned menu keys, and only
        // while at least one touch is active.
        m_blockMenuKeys = 
            Device.badlyPositionedMenuKeys() ? m_touchCount != 0 : false;
    }
    
    @Override
    public boolean onTrackballEvent (MotionEvent ev) {
        Debug.printTouch("trackball", ev);
        // The event is only logged. Returning false leaves it unhandled by this view.
        return false;
    }
    
    private int adjustAccelValue(int x) {
        int val = x;
        // Clamps the value into -16384 to 16383. Example: 20000 becomes 16383 and -20000 becomes
        // -16384, while 12000 is returned unchanged.
        if(Math.abs(val)  > 16383 )
        {	
            if(val < 0)
                val = -16384;
            else
                val = 16383;
        }
        
        return val;
    }

    private int adjustTouchValue(int x) {
        int val = x;

        // The threshold is first subtracted from the magnitude, then the result is clamped to the
        // range and scaled to the stick radius. Example: 3000 becomes 1500, and 1500 * 83 / 2500
        // gives 49. 5000 becomes 3500, is clamped to 2500 and gives 83. -3000 gives -49, because
        // integer division truncates toward zero.
        if(val >= GUNBROS_ACCEL_HACK_THRESHOLD)
        {
            val -= GUNBROS_ACCEL_HACK_THRESHOLD;
        }
        else if(val <= -GUNBROS_ACCEL_HACK_THRESHOLD)
        {
            val += GUNBROS_ACCEL_HACK_THRESHOLD;
        }

        if(val >= GUNBROS_ACCEL_HACK_RANGE)
        {
            val = GUNBROS_ACCEL_HACK_RANGE;
        }
        else if(val <= -GUNBROS_ACCEL_HACK_RANGE)
        {
            val = -GUNBROS_ACCEL_HACK_RANGE;
        }

        // Multiplying before dividing keeps precision; the largest product, 2500 * 83 = 207500,
        // fits easily in an int.
        val = val * GluView.STICK_RADIUS / GUNBROS_ACCEL_HACK_RANGE;
        return val;
    }
    
    public void translateAccelerometerToTouch(int nativeX, int nativeY, int nativeZ) {
    }
}
