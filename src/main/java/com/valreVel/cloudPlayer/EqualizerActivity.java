/*
 * Runs an equalizer screen made of an action-bar preset spinner, an on/off switch and a fragment
 * holding ten band seek bars plus a preamp bar. Picking a preset saves its id, animates the bars
 * to its gains and copies those gains into the stored SuperSoundProcessor config. Dragging a band
 * writes the config directly, then makes a manual preset with id 0 the first spinner item and
 * schedules message 1000, which handleUiMessage turns into storePresets. Presets are kept as JSON
 * under "EqPresets", with seventeen built-in defaults when none load. Without music access a
 * non-cancelable upgrade dialog is shown on resume and removed once purchases grant access.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.media.SuperSoundProcessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlertDialogFragment;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;
import unnamed.ViewAnimUtils;

public class EqualizerActivity extends BaseActivity {
    /**
     * Layout ids of the ten band containers; the index into this array is the band index used by
     * every other per-band table and by the gain arrays.
     */
    private static final int[] eqBandIds = {
        R.id.eqband0,
        R.id.eqband1,
        R.id.eqband2,
        R.id.eqband3,
        R.id.eqband4,
        R.id.eqband5,
        R.id.eqband6,
        R.id.eqband7,
        R.id.eqband8,
        R.id.eqband9,
    };

    /**
     * Progress drawables matched to eqBandIds by index, so band i gets drawable i.
     */
    private static final int[] eqProgressDrawables = {
        R.drawable.eqprogress0,
        R.drawable.eqprogress1,
        R.drawable.eqprogress2,
        R.drawable.eqprogress3,
        R.drawable.eqprogress4,
        R.drawable.eqprogress5,
        R.drawable.eqprogress6,
        R.drawable.eqprogress7,
        R.drawable.eqprogress8,
        R.drawable.eqprogress9,
    };

    /**
     * Labels shown under each band, in the same index order as eqBandIds.
     */
    private static final String[] eqBandLabels = {
        "32","64","125","250","500","1K","2K","4K","8K","16K"
    };

    /**
     * A named set of per-band gains; id 0 marks the manual preset built from slider changes, while
     * the defaults use 1 to 17.
     */
    public static class EqPreset {
        private String name = null;
        private double gains[] = null;
        private int id = 0;

        /**
         * Copies the incoming gains so later changes to the caller's array do not reach the
         * preset; gains must not be null.
         */
        public EqPreset(int id, String name, double[] gains) {
            this.id = id;
            this.name = name;
            this.gains = new double[gains.length];
            for (int i=0; i<this.gains.length; i++)
                this.gains[i] = gains[i];
        }
        /**
         * Returns the internal array, not a copy, so onManualGainsChanged can overwrite a manual
         * preset's gains in place through it.
         */
        public double[] getGains() {
            return gains;
        }
        public int getId() {
            return id;
        }
        public String getName() {
            return name;
        }
        /**
         * ArrayAdapter shows each item's toString, so this is the text seen in the spinner.
         */
        @Override
        public String toString() {
            return name;
        }
    }


    private EqualizerFragment equalizerFragment = null;

    private Spinner presetSpinner = null;
    private SwitchCompat toggleSwitch = null;

    private ArrayAdapter<EqPreset> presetAdapter = null;

    /**
     * Time of the last programmatic switch to the manual preset; presetSelectedListener uses it to
     * drop the selection event that switch causes. Zero means no such switch yet.
     */
    private long lastManualChangeTime = 0;

    @Override
    public int getTitleResId() {
        return R.string.equalizer;
    }

    /**
     * Message 1000 is the delayed save posted by onManualGainsChanged; every other code goes to
     * the base class.
     */
    @Override
    public boolean handleUiMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 1000:
                handled = true;
                storePresets();
                break;
            default:
                handled = super.handleUiMessage(msg);
                break;
        }
        return handled;
    }

    /**
     * Writes every adapter item, the manual preset included, as objects with id, name and
     * bandGains. If building the JSON throws, it returns before writing, so the previously saved
     * string stays as it was.
     */
    private void storePresets() {
        JSONArray arr = new JSONArray();
        try {
            for (int i=0; i<presetAdapter.getCount(); i++) {
                EqPreset eqPreset = presetAdapter.getItem(i);
                JSONObject obj = new JSONObject();
                obj.put("id", eqPreset.getId());
                obj.put("name", eqPreset.getName());
                double[] gains = eqPreset.getGains();
                JSONArray bandGains = new JSONArray();
                for (int j=0; j<gains.length; j++)
                    bandGains.put(gains[j]);
                obj.put("bandGains", bandGains);
                arr.put(obj);
            }
        } catch (Exception e) {
            Log.e("EqualizerActivity", "error storing eq presets", e);
            return;
        }
        Context ctxt = getApplicationContext();
        SettingsStore.putStringSetting(ctxt, "EqPresets", arr.toString());
    }

    /**
     * Once purchases are processed and grant music access, the upgrade dialog shown by onResume is
     * removed by its tag.
     */
    @Override
    public void onPurchasesProcessed() {
        super.onPurchasesProcessed();

        Context ctxt = getApplicationContext();
        if (PremiumUtils.hasMusicAccess(ctxt)) {
            // access granted, remove the upgrade dialog
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("UpgradeDialog");
            if (fragment != null)
                fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Builds the preset adapter before the menu exists because onCreateOptionsMenu attaches it to
     * the spinner and restores the saved selection from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<EqPreset> presets = buildPresetList();
        // Uses the action bar's themed context so spinner items follow the action bar theme rather
        // than the window theme.
        presetAdapter = new ArrayAdapter<EqPreset>(getSupportActionBar().getThemedContext(), R.layout.support_simple_spinner_dropdown_item, presets) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                final Context ctxt = view.getContext();
                final Resources resources = ctxt.getResources();
                final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

                // Minimum width of 170 dp converted to pixels; for example, a density of 2.0 gives
                // 340 px.
                view.setMinimumWidth((int) (170 * displayMetrics.density));

                return view;
            }
        };
        presetAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag instead of adding a second copy.
        if (savedInstanceState != null)
            equalizerFragment = (EqualizerFragment) fm.findFragmentByTag("EqualizerFragment");
        if (equalizerFragment == null) {
            equalizerFragment = new EqualizerFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.main_container, equalizerFragment, "EqualizerFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Wires the switch and spinner found in the inflated menu; either may be absent, and the
     * matching field then stays null, which setToggleChecked and onManualGainsChanged allow for.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Context ctxt = getApplicationContext();

        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.equalizer, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_switch);
        if (menuItem != null) {
            final View view = MenuItemCompat.getActionView(menuItem);
            if (view != null) {
                toggleSwitch = (SwitchCompat) view.findViewById(R.id.toggle);
                if (toggleSwitch != null) {
                    toggleSwitch.setChecked(SettingsUtils.isEqEnabled(ctxt));
                    toggleSwitch.setOnCheckedChangeListener(toggleListener);
                }
            }
        }

        menuItem = menu.findItem(R.id.menu_spinner);
        if (menuItem == null)
            Log.e("EqualizerActivity", "error finding menu spinner");
        else {
            final View view = MenuItemCompat.getActionView(menuItem);
            if ((view != null) && (view instanceof Spinner)) {
                presetSpinner = (Spinner) view;

                // Reads the theme's selectableItemBackground and recycles the TypedArray straight
                // after, as TypedArray requires.
                final Drawable ripple;
                final TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
                try {
                    ripple = ta.getDrawable(0);
                } finally {
                    ta.recycle();
                }

                final Drawable background = tintDrawable(presetSpinner.getBackground());

                // LayerDrawable draws in array order, so the ripple sits beneath the tinted
                // spinner background.
                final Drawable[] drawables = new Drawable[]{ripple, background};
                LayerDrawable layerDrawable = new LayerDrawable(drawables);
                presetSpinner.setBackground(layerDrawable);

                presetSpinner.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));

                presetSpinner.setOnItemSelectedListener(presetSelectedListener);
                presetSpinner.setAdapter(presetAdapter);
                presetSpinner.setGravity(Gravity.END);

                // retrieve from settings
                final int selectedPresetId = SettingsStore.getIntSetting(ctxt, "SelectedEqPreset", -1);
                if (selectedPresetId != -1) {
                    for (int i=0; i<presetAdapter.getCount(); i++) {
                        EqPreset eqPreset = presetAdapter.getItem(i);
                        if (eqPreset.getId() == selectedPresetId) {
                            // Selecting here also runs presetSelectedListener, which reapplies
                            // that preset's gains and writes them to the config.
                            presetSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            } else
                Log.e("EqualizerActivity", "unexpected spinner value: " + view);
        }

        return result;
    }

    /**
     * Checks access on every resume and shows the upgrade dialog only if none with that tag is
     * already attached, so repeated resumes do not stack dialogs.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context ctxt = getApplicationContext();
        boolean shouldPromptForUpgrade = !PremiumUtils.hasMusicAccess(ctxt);

        if (shouldPromptForUpgrade) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("UpgradeDialog") == null) {
                final AlertDialogFragment dialogFrag = new UpgradeDialogFragment()
                    .setTitle(ctxt.getString(R.string.upgrade_app_name, ctxt.getString(R.string.app_name)))
                    .setMessageHtml(R.string.upgrade_eq_message)
                    .setPositiveTextId(R.string.upgrade)
                    .setNegativeTextId(R.string.cancel);
                // Not cancelable, so the user must either upgrade or leave the screen through the
                // negative button.
                dialogFrag.setCancelable(false);
                dialogFrag.show(fm, "UpgradeDialog");
            }
        }
    }

    /**
     * Cancel closes the whole equalizer screen; upgrade starts the in-app purchase, and
     * onPurchasesProcessed later removes the dialog if access was granted.
     */
    public static class UpgradeDialogFragment extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }

        @Override
        public void onPositiveClicked() {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null)
                activity.purchaseInApp(PremiumUtils.defaultSku);
        }
    }

    /**
     * Loads presets from settings in stored order. A parse error stops at the bad entry but keeps
     * the presets read before it. Defaults are added only when nothing loaded, which covers a
     * missing setting, an empty array or an error on the first entry.
     */
    private ArrayList<EqPreset> buildPresetList() {
        final Context ctxt = getApplicationContext();

        ArrayList<EqPreset> list = new ArrayList<EqPreset>();

        // read from app settings
        final String jsonPresets = SettingsStore.getStringSetting(ctxt, "EqPresets", null);
        if (jsonPresets != null) {
            try {
                JSONArray arr = new JSONArray(jsonPresets);
                for (int i=0; i<arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    int id = obj.getInt("id");
                    final String name = obj.getString("name");
                    JSONArray bandGainsJSON = obj.getJSONArray("bandGains");
                    double[] bandGains = new double[bandGainsJSON.length()];
                    for (int j=0; j<bandGainsJSON.length(); j++)
                        bandGains[j] = bandGainsJSON.getDouble(j);
                    list.add(new EqPreset(id, name, bandGains));
                }

            } catch (Exception e) {
                Log.e("EqualizerActivity", "error parsing eq presets", e);
            }
        }

        if (list.size() == 0) {
            // no settings? use defaults
            list.add(new EqPreset(1, ctxt.getString(R.string.acoustic),
                new double[] {5.0,4.9f,3.95f,1.05f,2.15f,1.75,3.5,4.1f,3.55f,2.15f}));

            list.add(new EqPreset(2, ctxt.getString(R.string.classical),
                new double[] {4.75,3.75,3,2.5,-1.5,-1.5,0,2.25,3.25,3.75}));

            list.add(new EqPreset(3, ctxt.getString(R.string.dance),
                new double[] {3.57f,6.55f,4.99f,0,1.92f,3.65f,5.15f,4.54f,3.59f,0}));

            list.add(new EqPreset(4, ctxt.getString(R.string.deep),
                new double[] {4.95f,3.55f,1.75,1,2.85f,2.5,1.45f,-2.15f,-3.55f,-4.6f}));

            list.add(new EqPreset(5, ctxt.getString(R.string.electronic),
                new double[] {4.25,3.8f,1.2f,0,-2.15f,2.25,0.85f,1.25,3.95f,4.8f}));

            list.add(new EqPreset(6, ctxt.getString(R.string.flat),
                new double[] {0,0,0,0,0,0,0,0,0,0}));

            list.add(new EqPreset(7, ctxt.getString(R.string.hiphop),
                new double[] {5.0,4.25,1.5,3,-1,-1,1.5,-0.5,2,3}));

            list.add(new EqPreset(8, ctxt.getString(R.string.jazz),
                new double[] {4.0,3.0,1.5,2.25,-1.5,-1.5,0,1.5,3.0,3.75}));

            list.add(new EqPreset(9, ctxt.getString(R.string.latin),
                new double[] {4.5,3,0,0,-1.5,-1.5,-1.5,0,3,4.5}));

            list.add(new EqPreset(10, ctxt.getString(R.string.loudness),
                new double[] {6.0,4.0,0.0,0.0,-2.0,0.0,-1.0,-5.0,5.0,1.0}));

            list.add(new EqPreset(11, ctxt.getString(R.string.lounge),
                new double[] {-3,-1.5,-0.5,1.5,4,2.5,0,-1.5,2,1}));

            list.add(new EqPreset(12, ctxt.getString(R.string.piano),
                new double[] {3.0,2.0,0.0,2.5,3.0,1.5,3.5,4.5,3.0,3.5}));

            list.add(new EqPreset(13, ctxt.getString(R.string.pop),
                new double[] {-1.5,-1,0,2,4,4,2,0,-1,-1.5}));

            list.add(new EqPreset(14, ctxt.getString(R.string.randb),
                new double[] {2.62f,6.92f,5.65f,1.33f,-2.19f,-1.5,2.32f,2.65f,3,3.75}));

            list.add(new EqPreset(15, ctxt.getString(R.string.rock),
                new double[] {5,4,3,1.5,-0.5,-1,0.5,2.5,3.5,4.5}));

            list.add(new EqPreset(16, ctxt.getString(R.string.spoken_word),
                new double[] {-3.46f,-0.47f,0,0.69f,3.46f,4.61f,4.84f,4.28f,2.54f,0}));

            list.add(new EqPreset(17, ctxt.getString(R.string.vocal_booster),
                new double[] {-1.5,-3, -3, 1.5, 3.75, 3.75, 3, 1.5, 0, -1.5}));
        }

        return list;
    }

    /**
     * Applies a chosen preset: it stores the id, moves the sliders and writes the gains into the
     * config, keeping the config's other settings through the Builder copy.
     */
    private AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View view, final int position, long id) {
            final EqPreset eqPreset = (EqPreset) parent.getItemAtPosition(position);
            if (eqPreset == null) {
                Log.e("EqualizerActivity", "null eqPreset from adapter");
                return;
            }

            // Only the manual preset is filtered. A selection of it within 1000 ms of
            // lastManualChangeTime is treated as the echo of presetSpinner.setSelection(0) from
            // onManualGainsChanged and skipped, so its gains are not reapplied over the user's
            // drag.
            if (eqPreset.getId() == 0) {
                // manual preset
                if (lastManualChangeTime != 0) {
                    // parent.setSelection sent this, ignore
                    if ((System.currentTimeMillis() - lastManualChangeTime) < 1000L) {
                        return;
                    }
                }
            }

            final Context ctxt = getApplicationContext();

            SettingsStore.putIntSetting(ctxt, "SelectedEqPreset", eqPreset.getId());

            final double[] gains = eqPreset.getGains();
            // Animates the bars to the new gains; bandListener ignores these changes because they
            // do not come from the user, so the preset does not turn into a manual one.
            EqualizerFragment.applyGains(getEqualizerFragment(), gains, true);

            final SuperSoundProcessor.Config superSoundConfig = SettingsUtils.getSuperSoundConfig(ctxt);
            if (superSoundConfig != null) {
                SuperSoundProcessor.Config newConfig = new SuperSoundProcessor.Config.Builder(superSoundConfig)
                    .setEqBandGains(gains)
                    .build();
                SettingsUtils.setSuperSoundConfig(ctxt, newConfig);
            }
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }
    };

    /**
     * Called with the full gain array after a user drags a band. Item 0 is checked for id 0 to
     * decide whether to insert a new manual preset or update the existing one in place through
     * getGains.
     */
    private void onManualGainsChanged(final double[] bandGains) {
        final Context ctxt = getApplicationContext();
        // handle selected eq preset
        EqPreset eqPreset = presetAdapter.getItem(0);
        if (eqPreset.getId() != 0) {
            EqPreset customPreset = new EqPreset(0, ctxt.getString(R.string.eq_manual), bandGains);
            presetAdapter.insert(customPreset, 0);
        } else {
            // update in-place
            double[] gains = eqPreset.getGains();
            for (int i=0; i<gains.length; i++)
                gains[i] = bandGains[i];
        }

        // eqPreset still refers to the item that was at position 0 before any insert, so a
        // non-zero id here means a manual preset was just inserted and must be selected. The
        // timestamp is set before setSelection so the resulting selection event is recognised and
        // skipped.
        if ((presetSpinner != null && presetSpinner.getSelectedItemPosition() != 0) || (eqPreset.getId() != 0)) {
            SettingsStore.putIntSetting(ctxt, "SelectedEqPreset", 0);
            lastManualChangeTime = System.currentTimeMillis();
            if (this.presetSpinner != null)
                presetSpinner.setSelection(0);
        }

        // Changing a band enables the equalizer in the config, so the switch is brought in line
        // with it.
        setToggleChecked(true);

        // save gains to eq presets after 1 second
        uiHandler.removeMessages(1000);
        Message uiMsg = uiHandler.obtainMessage(1000);
        uiMsg.obj = new WeakReference<EqualizerActivity>(this);
        uiHandler.sendMessageDelayed(uiMsg, 1000);
    }

    /**
     * Only writes the enabled flag; setChecked(true) from setToggleChecked also reaches this
     * listener when the state actually changes.
     */
    private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingsUtils.setEqEnabled(getApplicationContext(), isChecked);
        }
    };

    /**
     * Safe to call before the menu is built; it does nothing while toggleSwitch is null.
     */
    private void setToggleChecked(boolean val) {
        // update UI if this changes
        if (toggleSwitch != null)
            toggleSwitch.setChecked(val);
    }

    /**
     * Shows the preamp and band sliders and writes the user's slider changes straight into the
     * SuperSoundProcessor config. Gains map to progress as gain times ten plus 120, so 3.5 dB
     * becomes 155.
     */
    public static class EqualizerFragment extends Fragment {
        /**
         * Filled in onCreateView; an entry stays null when its band container has no SeekBar, and
         * setBandGains skips those bands.
         */
        private View[] bandSeekBars = new View[eqBandIds.length];

        public EqualizerFragment() {
        }

        /**
         * Static entry point the activity uses to move the sliders; before onCreateView has run
         * every entry of bandSeekBars is null, so it changes nothing.
         */
        private static void applyGains(EqualizerFragment fragment, double[] bandGains, boolean animate) {
            fragment.setBandGains(bandGains, animate);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.equalizer, container, false);
            final Context ctxt = rootView.getContext();
            final Resources resources = ctxt.getResources();

            // The preamp bar is either a SeekBar with id eqpreamp or, failing that, the first
            // SeekBar inside eqpreamp_container, which also gets its own drawable and a short
            // label.
            SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.eqpreamp);
            if (seekBar == null) {
                ViewGroup seekParent = (ViewGroup) rootView.findViewById(R.id.eqpreamp_container);
                if (seekParent != null) {
                    seekBar = (SeekBar) ViewAnimUtils.findViewOfType(seekParent, SeekBar.class);
                    if (seekBar != null)
                        seekBar.setProgressDrawable(resources.getDrawable(R.drawable.eqprogresspreamp));
                    TextView nameText = (TextView) seekParent.findViewById(R.id.name);
                    if (nameText != null)
                        nameText.setText(R.string.preamp_short);
                }
            }
            if (seekBar != null)
                seekBar.setOnSeekBarChangeListener(preampListener);

            for (int i=0; i<eqBandIds.length; i++) {
                final View view = rootView.findViewById(eqBandIds[i]);

                // Bands whose container is missing or not a ViewGroup are skipped, leaving their
                // slot in bandSeekBars null.
                if ((view == null) || !(view instanceof ViewGroup))
                    continue;

                final SeekBar eqSeekBar = (SeekBar) ViewAnimUtils.findViewOfType((ViewGroup) view, SeekBar.class);
                if (eqSeekBar != null) {
                    eqSeekBar.setProgressDrawable(ctxt.getDrawable(eqProgressDrawables[i]));
                    eqSeekBar.setOnSeekBarChangeListener(bandListener);
                    // The tag carries the band index so the shared bandListener knows which gain
                    // to change.
                    eqSeekBar.setTag(Integer.valueOf(i));
                    bandSeekBars[i] = eqSeekBar;
                } else {
                    Log.d("EqualizerActivity", "could not find seekBar");
                }

                final TextView nameText = (TextView) view.findViewById(R.id.name);
                if (nameText != null)
                    nameText.setText(eqBandLabels[i]);
            }

            // Initial positions are set without animation and come from the stored config; with no
            // config the sliders keep their layout defaults.
            final SuperSoundProcessor.Config superSoundConfig = SettingsUtils.getSuperSoundConfig(ctxt);
            if (superSoundConfig != null) {
                if (seekBar != null) {
                    // The cast truncates toward zero; for example, -1.55 dB gives -15.5, which
                    // becomes -15 and then progress 105.
                    final int progress = (int) (superSoundConfig.getEqPreAmpGain() * 10.0) + 120;
                    seekBar.setProgress(progress);
                }

                final double[] bandGains = superSoundConfig.getEqBandGains();
                setBandGains(bandGains, false);
            }


            return rootView;
        }

        /**
         * bandGains needs an entry at each index whose slider exists. With animate set, all slider
         * moves start together as one 500 ms decelerating set, each starting from the slider's
         * current progress.
         */
        private void setBandGains(double[] bandGains, boolean animate) {
            final ArrayList<Animator> animatorArrayList = animate ? new ArrayList<Animator>() : null;
            for (int i=0; i<eqBandIds.length; i++) {
                final SeekBar eqSeekBar = (SeekBar) bandSeekBars[i];
                if (eqSeekBar == null)
                    continue;
                // Same mapping as the preamp: gain times ten, truncated, plus 120.
                final int progress = (int) (bandGains[i] * 10.0) + 120;
                if (!animate) {
                    eqSeekBar.setProgress(progress);
                } else {
                    final Animator posAnimator = ObjectAnimator.ofInt(eqSeekBar, "progress", progress);
                    animatorArrayList.add(posAnimator);
                }
            }
            if (animatorArrayList != null) {
                final AnimatorSet anim = new AnimatorSet();
                anim.playTogether(animatorArrayList);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(500);
                anim.start();
            }
        }

        /**
         * Reacts only to user drags, so programmatic and animated progress changes never write the
         * config and cause no feedback loop.
         */
        private SeekBar.OnSeekBarChangeListener bandListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final EqualizerActivity activity = (EqualizerActivity) getActivity();
                if (!fromUser || activity == null)
                    return;

                final Object tag = seekBar.getTag();
                if (!(tag instanceof Integer))
                    return;

                final int bandIndex = (Integer) tag;
                if (bandIndex < 0 || bandIndex > eqBandIds.length) {
                    Log.d("EqualizerActivity", "invalid bandIndex: " + bandIndex);
                    return;
                }

                // The reverse of the progress mapping, using half of getMax() in integer division
                // as the zero point; it matches the fixed 120 offset used when setting progress
                // only while getMax()/2 equals 120, in which case progress 155 gives 3.5 dB.
                final double gain = ((double) progress - seekBar.getMax() / 2) / 10.0;
                final Context ctxt = seekBar.getContext();

                final SuperSoundProcessor.Config oldConfig = SettingsUtils.getSuperSoundConfig(ctxt);
                if (oldConfig != null) {
                    // Changes one band and turns the equalizer on, keeping every other config
                    // value from oldConfig.
                    final SuperSoundProcessor.Config newConfig = new SuperSoundProcessor.Config.Builder(oldConfig)
                        .setEqBandGain(bandIndex, gain)
                        .setEqEnabled(true)
                        .build();
                    SettingsUtils.setSuperSoundConfig(ctxt, newConfig);
                    // Passes the full updated gain array so the manual preset records every band,
                    // not only the one that moved.
                    activity.onManualGainsChanged(newConfig.getEqBandGains());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        /**
         * Same flow as bandListener for the preamp gain, but it leaves the presets alone and only
         * syncs the switch.
         */
        private SeekBar.OnSeekBarChangeListener preampListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final EqualizerActivity activity = (EqualizerActivity) getActivity();
                if (!fromUser || activity == null)
                    return;

                // Uses the same progress-to-gain conversion as the bands, so one progress step is
                // 0.1 dB.
                final double gain = ((double) progress - seekBar.getMax() / 2) / 10.0;
                final Context ctxt = seekBar.getContext();
                final SuperSoundProcessor.Config oldConfig = SettingsUtils.getSuperSoundConfig(ctxt);
                if (oldConfig != null) {
                    final SuperSoundProcessor.Config newConfig = new SuperSoundProcessor.Config.Builder(oldConfig)
                        .setEqPreAmpGain(gain)
                        .setEqEnabled(true)
                        .build();
                    SettingsUtils.setSuperSoundConfig(ctxt, newConfig);
                    activity.setToggleChecked(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    /**
     * Holds the fragment found or added in onCreate, which presetSelectedListener passes to
     * applyGains.
     */
    private EqualizerFragment getEqualizerFragment() {
        return this.equalizerFragment;
    }
}
