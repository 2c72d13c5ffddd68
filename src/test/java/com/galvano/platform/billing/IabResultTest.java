/*
 * Checks the message IabResult builds from a response code, an optional text and a Context, under
 * Robolectric with a game configured for the Google market so the string resources resolve. Each
 * assertion pins one case: the code joined to its text by a colon, a resource text alone, the
 * given text kept, or a fallback such as Unknown for codes without a text.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galvano.platform.GameInfoManager;
import com.galvano.platform.unity.R;
import com.galvano.test.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabResultTest {

    @Test
    public void textsComeFromTheCodeAndTheStringResources() {
        Context context = Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        assertEquals("0:OK", new IabResult(0, null, context).getMessage());
        // A blank text for code 7 yields the resource text alone, with no code in front, unlike
        // the empty text for -3205 below.
        assertEquals(context.getString(R.string.errorui_iab_existbuy_item_label_title),
                new IabResult(7, " ", context).getMessage());
        assertEquals("timeout (response: 6:" + context.getString(R.string.errorui_iab_purchase_restart_label_title) + ")",
                new IabResult(6, "timeout", context).getMessage());
        assertEquals("-3205:" + context.getString(R.string.errorui_iab_cancelbuy_item_table_title),
                new IabResult(-3205, "", context).getMessage());
        // The given text comes back unchanged here, while for code 6 above it is followed by the
        // code and its text in brackets.
        assertEquals("kept", new IabResult(-3300, "kept", context).getMessage());
        assertEquals("-3999:Unknown IAB Helper Error", new IabResult(-3999, "", context).getMessage());
        assertEquals("11:Unknown", new IabResult(11, "", context).getMessage());
    }
}
