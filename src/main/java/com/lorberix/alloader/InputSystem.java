package com.lorberix.alloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

// Native text input bridge. An invisible EditText is attached to the activity
// content view: key events flow into it, and it in turn brings up the soft
// keyboard. Status values:
//   1 ACTIVE   input in progress
//   2 NEW_TEXT the object has been edited (mText holds the content)
//  -1 EXITED   the user left the field without finishing
//  -2 DONE     the user confirmed the input
//  -3 DEACTIVATED  no input in this object
@SuppressLint({"StaticFieldLeak", "AppCompatCustomView"})
public class InputSystem
{
    private static final String TAG = "AL Loader";

    static final int INPUT_EXITED = -1;
    static final int INPUT_DEACTIVATED = -3;
    static final int INPUT_DONE = -2;

    static final int INPUT_ACTIVE = 1;
    static final int INPUT_NEW_TEXT = 2;

    // Written from the UI thread, read from the native thread — volatile keeps it visible.
    static volatile long mSelection = 0;

    // Set and read only on the UI thread, so it needs no volatile.
    static boolean mBlockChangeEvent;
    static Activity mActivity;
    // Read and replaced only on the UI thread; tasks that run across a re-attach copy it into a
    // local first.
    static EditTextSelectable mEditText;
    static final Handler mHandler = new GuardedHandler();

    // Read from the native thread while written on the UI thread: atomic,
    // so those transitions cannot be lost.
    static final AtomicInteger mStatus = new AtomicInteger(INPUT_DEACTIVATED);
    static volatile String mText = "";

    // Pending delayed start request, if any.
    static StartInputDelayedRunnable mStartInputDelayedRunnable;

    // Set after hiding the keyboard; a new request waits until it is gone.
    static boolean mWaitForKeyboardHide;

    // The game activity is found by reflection, so it may not be available yet
    // when input is first requested; the attach is then retried periodically.
    private static final int ATTACH_RETRY_MS = 500;          // no activity yet: retry period
    private static boolean mActivityLookupFailed;            // reflection API gone: lookup gave up
    private static final Runnable mAttachRetry = InputSystem::attachOrRetry;

    // Mirrors the EditText content and selection into the static state.
    private static final TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s)
        {
            mText = s.toString();

            // Text changes also move the selection — snapshot it here, one thread.
            EditText editText = mEditText;
            if (editText != null) {
                // Packs the selection into one long, start in the high 32 bits and end in the low
                // 32, so the native side reads both in a single volatile load; start 3, end 7
                // gives 0x0000000300000007.
                mSelection = ((long) editText.getSelectionStart() << 32) | editText.getSelectionEnd();
            }

            // A programmatic setText/setSelection must not regrade the user's state.
            if (!mBlockChangeEvent) {
                // Only ACTIVE moves to NEW_TEXT, so a late edit event cannot overwrite DONE,
                // EXITED or DEACTIVATED.
                mStatus.compareAndSet(INPUT_ACTIVE, INPUT_NEW_TEXT);
            }
        }
    };
    private static final TextView.OnEditorActionListener mEditorActionListener =
    (v, actionId, event) ->
    {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Returning true consumes the DONE action; any other action is left to the default
            // handling.
            endInput(INPUT_DONE);
            return true;
        }
        return false;
    };
    private static final View.OnFocusChangeListener mFocusChangeListener =
        (v, hasFocus) ->
        {
            if (!hasFocus) {
                // Dropping pending replays keeps a queued start request from grabbing the focus
                // back after the user left the field.
                cancelPendingStartInputs();
                mWasKeyboardVisible = false;
                mStatus.set(INPUT_EXITED);
            }
        };
    private static final int KEYBOARD_POLL_MS = 50;
    // Delay before retrying a start request that has to wait (fresh attach, or
    // the previous keyboard still closing).
    private static final int KEYBOARD_HIDE_WAIT_MS = 20;
    // getInputMethodWindowVisibleHeight() is hidden API — resolve it once and stop
    // querying it if the lookup fails, so a bad keyboard state can't kill the
    // periodic poller and freeze every text widget.
    private static Method mVisibleHeightMethod;
    private static boolean mVisibleHeightUnavailable;
    private static boolean mVisibleHeightFailureLogged;
    // Starting a poller per attach would seed it N times and spin faster each time.
    // One poller for the process lifetime.
    private static boolean mKeyboardPollerStarted;

    // Previous check for keyboard visibility.
    static boolean mWasKeyboardVisible;

    private static final Runnable mKeyboardPoller = new Runnable() {
        @Override
        public void run() {
            try {
                // mEditText may be replaced by a re-attach, so read it once.
                View editText = mEditText;
                if (editText == null) {
                    return;
                }
                // Check the current visibility state and remember it for the next check.
                boolean visible = checkKeyboardVisibility();
                // Visibility is recorded only while the field has the focus, so a keyboard opened
                // for some other view does not count.
                if (editText.isFocused() && visible) {
                    mWasKeyboardVisible = true;
                }

                // The keyboard was seen open and is now closed while the field
                // still has the focus: the user dismissed it.
                if (editText.isFocused() && !visible && mWasKeyboardVisible) {
                    // endInput is posted without delay, so it runs and resets mWasKeyboardVisible
                    // before the next poll, which is at least 50 ms away; one dismissal ends the
                    // input once.
                    endInput(INPUT_EXITED);
                }
            } finally {
                // Rescheduling in finally keeps the poll running every 50 ms for the life of the
                // process, even after an early return or an exception.
                runOnUiThreadDelay(this, KEYBOARD_POLL_MS);
            }
        }
    };

    static void init()
    {
        // Attach on the UI thread; the attach retries until the activity shows up.
        cancelRunOnUiThread(mAttachRetry);
        runOnUiThread(mAttachRetry);
    }

    static void startInput(String text, boolean multiline, int cursor)
    {
        // Mark active right away, before the UI thread picks the request up.
        mStatus.set(INPUT_ACTIVE);
        runOnUiThread(() -> startInputImpl(text, multiline, cursor));
    }

    static void endInput(int status)
    {
        // Set at once so the native thread sees the end before the UI thread handles it.
        mStatus.set(status);
        runOnUiThread(() ->
        {
            cancelPendingStartInputs();

            if (mEditText != null) {
                mEditText.clearFocus();
            }

            // Hide the soft keyboard explicitly as well.
            InputMethodManager imm = getImm();
            ViewGroup rootView = getRootView();
            if (imm != null && rootView != null) {
                // Hiding by the content root's window token covers whichever view holds the input
                // connection.
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }

            // A following request waits until the keyboard is actually gone.
            mWaitForKeyboardHide = true;
            mWasKeyboardVisible = false;

            // The focus change above sets EXITED; restore the requested status.
            mStatus.set(status);
        });
    }

    static int getStatus()
    {
        return mStatus.get();
    }

    static String getText()
    {
        // Mark the new text as read so it is reported only once.
        mStatus.compareAndSet(INPUT_NEW_TEXT, INPUT_ACTIVE);
        return mText;
    }

    static void setText(String text)
    {
        runOnUiThread(() ->
        {
            EditText editText = mEditText;
            if (editText == null) {
                return;
            }
            // The watcher fires synchronously inside setText on this thread; the flag is reset in
            // finally so an exception cannot leave events blocked.
            mBlockChangeEvent = true;
            try {
                editText.setText(text);
            } finally {
                mBlockChangeEvent = false;
            }
        });
    }

    static long getSelection()
    {
        return mSelection;
    }

    static void setSelection(int selStart, int selEnd)
    {
        runOnUiThread(() ->
        {
            EditText editText = mEditText;
            if (editText == null) {
                return;
            }
            mBlockChangeEvent = true;
            try {
                // setSelection throws for indexes outside 0..length, so both ends are clamped to
                // the current text length.
                int maxLen = editText.length();
                editText.setSelection(
                        clamp(selStart, maxLen),
                        clamp(selEnd, maxLen));
            } finally {
                mBlockChangeEvent = false;
            }
        });
    }

    // Runs on the UI thread only.
    static void startInputImpl(String text, boolean multiline, int cursorPos)
    {
        // Arrange first EditText to show the screen keyboard.
        boolean justAttached = false;
        if (!isAttached()) {
            if (!attach()) {
                // No activity to attach to yet. Keep ACTIVE and replay this
                // request later, unless the activity lookup gave up.
                mStatus.set(INPUT_ACTIVE);
                if (!mActivityLookupFailed) {
                    startInputLater(text, multiline, cursorPos, ATTACH_RETRY_MS);
                }
                return;
            }
            justAttached = true;
        }

        mStatus.set(INPUT_ACTIVE);

        // A just-attached or detached EditText cannot raise the keyboard yet,
        // and a previous keyboard may still be closing — defer in those cases.
        if (justAttached || !mEditText.isAttachedToWindow()
            || (mWaitForKeyboardHide && checkKeyboardVisibility())) {
            startInputLater(text, multiline, cursorPos, KEYBOARD_HIDE_WAIT_MS);
            return;
        }

        cancelPendingStartInputs();
        // The keyboard is no longer visible at this point, so later requests need not wait.
        mWaitForKeyboardHide = false;
        EditText editText = mEditText;

        // setText/setSelection/focus changes below are programmatic: they must
        // not regrade a still-ACTIVE object.
        mBlockChangeEvent = true;
        try {
            editText.setText(text);
            editText.setSingleLine(!multiline);
            if (multiline) {
                // No enter action lets the Enter key insert a newline instead of sending an editor
                // action.
                editText.setImeOptions(
                        EditorInfo.IME_ACTION_NONE
                        | EditorInfo.IME_FLAG_NO_ENTER_ACTION
                        | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                editText.setInputType(
                    InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                // DONE is what mEditorActionListener turns into endInput(INPUT_DONE);
                // NO_FULLSCREEN and NO_EXTRACT_UI keep a landscape keyboard from covering the game
                // with its own editor.
                editText.setImeOptions(
                        EditorInfo.IME_ACTION_DONE |                    // Key: done
                        EditorInfo.IME_FLAG_NO_FULLSCREEN |
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                editText.setInputType(
                      InputType.TYPE_CLASS_TEXT);
            }

            editText.requestFocus();
            // Set after setText, so the cursor is clamped to the new text's length.
            editText.setSelection(clamp(cursorPos, editText.length()));
        } finally {
            mBlockChangeEvent = false;
        }

        // This request is applied now, the previous state check is useless.
        mWasKeyboardVisible = false;

        InputMethodManager imm = getImm();
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    static void cancelPendingStartInputs()
    {
        StartInputDelayedRunnable pending = mStartInputDelayedRunnable;
        if (pending != null) {
            cancelRunOnUiThread(pending);
            mStartInputDelayedRunnable = null;
        }
    }

    // Replaces any pending start request with this one, run after the delay.
    private static void startInputLater(String text, boolean multiline, int cursorPos, int delayMs)
    {
        cancelPendingStartInputs();
        // Only one request is ever pending; the latest one wins.
        mStartInputDelayedRunnable = new StartInputDelayedRunnable(text, multiline, cursorPos);
        runOnUiThreadDelay(mStartInputDelayedRunnable, delayMs);
    }

    // Attach now, or retry later while the activity lookup still works.
    private static void attachOrRetry()
    {
        // A retry is scheduled only when nothing is attached, the attach failed and the activity
        // lookup has not given up.
        if (!isAttached() && !attach() && !mActivityLookupFailed) {
            cancelRunOnUiThread(mAttachRetry);
            runOnUiThreadDelay(mAttachRetry, ATTACH_RETRY_MS);
        }
    }

    // Also re-attach if the activity is finishing or destroyed — mEditText then
    // still references a view of the dead one.
    private static boolean isAttached()
    {
        Activity activity = mActivity;
        return mEditText != null && activity != null
            && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static boolean attach()
    {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // The content view may not exist yet.
        View view = activity.findViewById(android.R.id.content);
        if (!(view instanceof ViewGroup)) {
            return false;
        }

        // detach() clears mActivity, so it must run before the new activity is stored.
        detach();
        mActivity = activity;

        // Instantiate the invisible EditText.
        EditTextSelectable editText = new EditTextSelectable(activity);
        mEditText = editText;

        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(1, 1);
        // A 1x1 view pushed 9999 px up and left lies off screen while still being able to take the
        // focus.
        layoutParams.setMargins(-9999, -9999, 0, 0);
        editText.setLayoutParams(layoutParams);

        // Allow the EditText to take the focus.
        editText.setFocusableInTouchMode(true);

        // Hide the EditText.
        editText.setAlpha(0.0f);

        // Listen for text, editor action and focus events.
        editText.addTextChangedListener(mTextWatcher);
        editText.setOnEditorActionListener(mEditorActionListener);
        editText.setOnFocusChangeListener(mFocusChangeListener);

        // Attach the EditText to the content view.
        ((ViewGroup)view).addView(editText);

        // Start unfocused; startInputImpl grabs the focus.
        editText.clearFocus();

        // attach() runs again after every re-attach; this flag keeps it to a single
        // self-rescheduling poller.
        if (!mKeyboardPollerStarted) {
            mKeyboardPollerStarted = true;
            runOnUiThreadDelay(mKeyboardPoller, KEYBOARD_POLL_MS);
        }
        return true;
    }

    private static void detach()
    {
        EditText editText = mEditText;
        mEditText = null;
        mActivity = null;
        if (editText != null) {
            // The listeners are removed before the view, so taking a focused field out of its
            // parent can no longer reach the shared status.
            editText.removeTextChangedListener(mTextWatcher);
            editText.setOnEditorActionListener(null);
            editText.setOnFocusChangeListener(null);
            ViewParent parent = editText.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(editText);
            }
        }
    }

    static boolean checkKeyboardVisibility()
    {
        // Window insets: no reflection, no deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View rootView = getRootView();
            WindowInsets insets = rootView != null ? rootView.getRootWindowInsets() : null;
            if (insets == null) {
                return false;
            }
            return insets.isVisible(WindowInsets.Type.ime());
        }

        // Older releases: hidden API, guarded by the SDK check above.
        InputMethodManager imm = getImm();
        // Once the lookup has failed this always reports hidden, so on such devices a dismissed
        // keyboard never ends the input.
        if (imm == null || mVisibleHeightUnavailable) {
            return false;
        }
        try {
            if (mVisibleHeightMethod == null) {
                mVisibleHeightMethod = lookUpVisibleHeightMethod();
            }
        } catch (Exception e) {
            mVisibleHeightUnavailable = true;
            Log.e(TAG, "InputSystem: no keyboard visibility on this device", e);
            return false;
        }
        try {
            Object ret = mVisibleHeightMethod.invoke(imm);
            // A non-zero visible height counts as visible; a result that is not an Integer counts
            // as hidden.
            return ret instanceof Integer && ((Integer) ret) != 0;
        } catch (Exception e) {
            // Log once; keep polling.
            if (!mVisibleHeightFailureLogged) {
                mVisibleHeightFailureLogged = true;
                Log.e(TAG, "InputSystem: keyboard visibility check failed", e);
            }
            return false;
        }
    }

    @SuppressLint({"DiscouragedPrivateApi", "SoonBlockedPrivateApi", "BlockedPrivateApi"})
    private static Method lookUpVisibleHeightMethod() throws NoSuchMethodException
    {
        return InputMethodManager.class.getDeclaredMethod("getInputMethodWindowVisibleHeight");
    }

    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    static Activity getActivity()
    {
        try {
            // Get activity thread instance
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, so invoke takes a null receiver.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }

            // Get activity instance
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();

                // If paused skip
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // Paused records are skipped; of the others, the first live activity in map
                // iteration order is returned.
                if (pausedField.getBoolean(activityRecord))
                    continue;

                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    return activity;
            }
            return null;
        } catch (Exception e) {
            // The chain above is private API that Android releases may change:
            // if it breaks, the soft keyboard silently stops coming up — make
            // the cause findable.
            mActivityLookupFailed = true;
            Log.e(TAG, "InputSystem: cannot find the game activity;"
                + " AL text fields get no soft keyboard", e);
            return null;
        }
    }

    public static class StartInputDelayedRunnable implements Runnable
    {
        String text;
        boolean multiline;
        int cursor;

        public StartInputDelayedRunnable(String t, boolean m, int c) {
            text = t;
            multiline = m;
            cursor = c;
        }

        @Override
        public void run() {
            // Input was ended or deactivated meanwhile.
            if (mStatus.get() < 0) {
                return;
            }

            // Must be on UI thread.
            startInputImpl(text, multiline, cursor);
        }
    }

    public static class EditTextSelectable extends EditText
    {
        public EditTextSelectable(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            mSelection = ((long) selStart << 32) | selEnd;
            if (!mBlockChangeEvent) {
                mStatus.compareAndSet(INPUT_ACTIVE, INPUT_NEW_TEXT);
            }
        }
    }

    private static int clamp(int value, int maxLen) {
        // Limits value to 0..maxLen: with maxLen 10, -5 gives 0, 15 gives 10 and 4 stays 4; with
        // maxLen 0 every value gives 0.
        return Math.max(0, Math.min(value, maxLen));
    }

    // Minimal abstraction layer on the thread calls of the library.

    private static InputMethodManager getImm()
    {
        Activity activity = mActivity;
        return activity == null ? null
            : (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The window content root. */
    private static ViewGroup getRootView()
    {
        Activity activity = mActivity;
        if (activity == null) {
            return null;
        }
        View view = activity.findViewById(android.R.id.content);
        return view instanceof ViewGroup ? (ViewGroup)view : null;
    }

    private static void cancelRunOnUiThread(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    private static void runOnUiThread(Runnable r) {
        mHandler.post(r);
    }

    private static void runOnUiThreadDelay(Runnable r, int delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    // Any runnable (including the attach and the keyboard poller) that throws
    // would otherwise tear the whole UI thread down and with it the activity.
    private static final class GuardedHandler extends Handler {
        GuardedHandler() {
            // Bound to the main looper, so everything posted runs on the UI thread whatever thread
            // posts it.
            super(Looper.getMainLooper());
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Only RuntimeExceptions are caught; Errors still propagate.
                super.dispatchMessage(msg);
            } catch (RuntimeException e) {
                Log.e(TAG, "InputSystem: a UI task failed", e);
            }
        }
    }
}
