package unnamed;

import com.valreVel.cloudPlayer.BaseItemFragment;

/**
 * A BaseItemFragment that shows its rows as a list.
 */
public abstract class ListItemFragment extends BaseItemFragment {
}
