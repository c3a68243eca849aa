/*
 * Checks that the privacy policy text leaves out one fixed name and puts the app's name into its
 * data collection heading.
 */
package cs.skins.minecraft;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cs.skins.minecraft.utils.htmls.PrivatePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivatePolicyTest {

    @Test
    public void policyNamesTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        String text = PrivatePolicy.getText(context);
        assertFalse(text.contains("Examplesoft"));
        // The app name comes from resources, so the check stays right if that string changes.
        assertTrue(text.contains("DOES " + context.getString(R.string.app_name) + " COLLECT?"));
    }
}
