// Stand-in for SingleDateAndTimePicker (no registry serves singledateandtimepicker): a View that shows nothing
// special. The project only implements its date listener (under the shrunk name SingleDateAndTimePicker.m /
// x1 in SpecialTransportRequestView2); it sets, reads and listens to no picker.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

public class SingleDateAndTimePicker extends View {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    public SingleDateAndTimePicker(Context context) {
        super(context);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
