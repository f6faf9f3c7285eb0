/*
 * Shows ChooseDialog on a bare Activity with a plain Application and catches its result through an
 * onResult override that copies the string and index into the test's fields. It then drives the
 * dialog's WheelView with made-up touch events. Every gesture is followed by main-looper idling,
 * so the wheel has settled on a row before OK is pressed.
 */
package com.brasavel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChooseDialogTest {

    /**
     * Set only by onResult when OK is pressed; they stay null and 0 until then.
     */
    private String result;
    private int resultIndex;

    private ChooseDialog open(int type) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseDialog dialog = new ChooseDialog(activity, type) {
            @Override
            protected void onResult(int dataType, String resultString, int currItem) {
                result = resultString;
                resultIndex = currItem;
            }
        };
        dialog.show();
        // Idling lays the dialog out, so the wheel has the height the drag maths divides.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** drags the wheel up by the given number of rows, slowly enough not to fling */
    private void dragUp(WheelView wheel, int rows) {
        // The wheel is taken to show five rows, so one row is a fifth of its height.
        float itemHeight = wheel.getHeight() / 5f;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 200 ms apart keep the drag slow enough not to fling. With rows = 3 and a 500
        // px wheel (100 px rows), each move lifts the finger 30 px, ending 300 px above the middle
        // where the UP lands.
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 200, MotionEvent.ACTION_MOVE,
                    x, y - rows * itemHeight * i / steps, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 200 + 200, MotionEvent.ACTION_UP,
                x, y - rows * itemHeight, 0));
        // One second of looper time lets the wheel finish scrolling to a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void draggingTheWheelThenOkReportsThePickedWeight() {
        ChooseDialog dialog = open(ChooseDialog.TYPE_WEIGHT);
        WheelView wheel = (WheelView) dialog.findViewById(R.id.wv_choose);
        // opens on index 20: 15 kg (2.5 to 10 in half steps, then whole kilos)
        assertEquals("15 kg", wheel.getAdapter().getItem(wheel.getCurrentItem()));

        // Three rows up from index 20 gives 23, which is "18 kg": past 10 kg each row is a whole
        // kilo, so 15 + 3.
        dragUp(wheel, 3);
        dialog.findViewById(R.id.setting_ok).performClick();

        assertEquals("18 kg", result);
        assertEquals(23, resultIndex);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tappedRowRollsIntoTheMiddleAndTheWeightFormulaFindsHalfKilos() {
        ChooseDialog dialog = open(ChooseDialog.TYPE_HEIGHT);
        WheelView wheel = (WheelView) dialog.findViewById(R.id.wv_choose);
        dialog.setCurrent("150 cm");
        // a tap on the row two below the middle picks it
        float itemHeight = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f + 2 * itemHeight;
        long down = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.findViewById(R.id.setting_ok).performClick();
        assertEquals("152 cm", result);

        ChooseDialog weight = open(ChooseDialog.TYPE_WEIGHT);
        // setWeightCurrent finds the index for a label in the half-kilo part ("6 kg") and for a
        // bare number ("20"); the result gains " kg" either way.
        weight.setWeightCurrent("6 kg");
        weight.findViewById(R.id.setting_ok).performClick();
        assertEquals("6 kg", result);
        weight = open(ChooseDialog.TYPE_WEIGHT);
        weight.setWeightCurrent("20");
        weight.findViewById(R.id.setting_ok).performClick();
        assertEquals("20 kg", result);
    }
}
