package unnamed;

import com.valreVel.cloudPlayer.BaseItemFragment;

/**
 * A BaseItemFragment that shows its rows as a grid.
 */
public abstract class GridItemFragment extends BaseItemFragment {
}
