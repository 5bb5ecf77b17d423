package unnamed;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base of the app's dialogs: an AppCompat dialog fragment, so AlertDialogFragment's AppCompat
 * AlertDialog takes the activity's theme.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {
    public BaseDialogFragment() {
    }
}
