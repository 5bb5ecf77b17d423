package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.preference.NumberPickerPreference;

/**
 * The dialog of a NumberPickerPreference (layout number_picker_dialog): a picker limited to the
 * preference's min and max, starting at its value. OK hands the picked value to the preference's
 * change listener and stores it when the listener accepts it.
 */
public class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat {
    private static final String SAVE_STATE_VALUE = "NumberPickerDialogFragment.value";

    public NumberPicker picker;
    public int pickedValue;

    public static NumberPickerDialogFragment newInstance(String key) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    public NumberPickerPreference getNumberPickerPreference() {
        return (NumberPickerPreference) getPreference();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickedValue = savedInstanceState == null ? getNumberPickerPreference().value
                : savedInstanceState.getInt(SAVE_STATE_VALUE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_VALUE, picker != null ? picker.getValue() : pickedValue);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        NumberPickerPreference preference = getNumberPickerPreference();
        picker = (NumberPicker) view.findViewById(R.id.number_picker);
        // min before max before value: NumberPicker clamps the value into the current range
        picker.setMinValue(preference.minValue);
        picker.setMaxValue(preference.maxValue);
        picker.setValue(pickedValue);
        picker.setWrapSelectorWheel(false);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || picker == null) {
            return;
        }
        picker.clearFocus();
        int value = picker.getValue();
        NumberPickerPreference preference = getNumberPickerPreference();
        if (preference.callChangeListener(Integer.valueOf(value))) {
            preference.setValue(value);
        }
    }
}
