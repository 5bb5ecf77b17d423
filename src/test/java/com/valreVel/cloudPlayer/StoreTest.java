/*
 * Checks the store screen by reading the views of its features fragment. Each offer's text and
 * button are collected in layout order. The first test expects three offers with enabled buy
 * buttons, and a click on the first must leave no subscription and the store open. The second test
 * checks that the subscriptions extra hides the Platinum offer. It then checks that, after
 * TestPaid.setPaid, the first button is disabled and reads purchased.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import unnamed.PremiumUtils;

import static com.valreVel.cloudPlayer.SettingsPrefsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store lists the offers of its file; billing answers unpaid, so a buy leaves them unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Button is tested before TextView because Button is a TextView; a button's children are not
     * visited. Button texts get brackets and a disabled mark, e.g. "[Buy disabled]".
     */
    private static void collect(View view, List<String> texts, List<Button> buttons) {
        if (view instanceof Button) {
            buttons.add((Button) view);
            texts.add("[" + ((Button) view).getText() + (view.isEnabled() ? "" : " disabled") + "]");
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, buttons);
            }
        }
    }

    /**
     * Needs the fragment's view to exist, which setup() provides; button order matches text order.
     */
    private static List<String> offers(StoreActivity store, List<Button> buttons) {
        List<String> texts = new ArrayList<>();
        collect(store.featuresFragment.getView(), texts, buttons);
        return texts;
    }

    @Test
    public void offersListedUnpaidAndBuyStaysUnpaid() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        idle();
        List<Button> buttons = new ArrayList<>();
        String shown = offers(store, buttons).toString();
        // Searches the joined list string, so these are substring matches across all collected
        // texts.
        assertTrue(shown, shown.contains("Platinum") && shown.contains("Pass (monthly)") && shown.contains("Pass with free trial"));
        // Three buttons, one per offer listed above.
        assertEquals(3, buttons.size());
        for (Button b : buttons) {
            assertTrue(b.isEnabled());
            assertEquals(store.getString(com.valreVel.cloudPlayerPro.R.string.buy), b.getText().toString());
        }
        // Buys the first offer in layout order; the checks below expect it to leave the app unpaid
        // and the store open.
        buttons.get(0).performClick();
        idle();
        assertFalse(PremiumUtils.hasAnySubscription(app));
        assertFalse(store.isFinishing());
    }

    @Test
    public void subscribeShowsPassesAndOwnedOfferShowsPurchased() {
        Intent subscribe = new Intent(app, StoreActivity.class).putExtra(StoreActivity.showSubscriptionsExtraKey(), true);
        List<String> shown = offers(Robolectric.buildActivity(StoreActivity.class, subscribe).setup().get(), new ArrayList<>());
        // contains on the list needs an exact element, unlike the substring search of the first
        // test.
        assertFalse(shown.toString(), shown.contains("Platinum"));
        assertTrue(shown.toString(), shown.contains("Pass with free trial"));

        // Set before the second store is built, so that screen shows the owned state from the
        // start.
        TestPaid.setPaid(app);
        List<Button> buttons = new ArrayList<>();
        shown = offers(Robolectric.buildActivity(StoreActivity.class).setup().get(), buttons);
        assertTrue(shown.toString(), shown.contains("Platinum"));
        assertFalse(buttons.get(0).isEnabled());
        assertEquals(app.getString(com.valreVel.cloudPlayerPro.R.string.purchased), buttons.get(0).getText().toString());
    }
}
