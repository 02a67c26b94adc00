/*
 * Checks the failure path with R_HOME naming a folder without R: the addon's dialog, its opt-out
 * check box, and ShowRStatus, which reports regardless of the opt-out.
 */
package brilato.ase.engine.R.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brilato.ase.engine.R.gui.command.ShowRStatus;
import brilato.ase.engine.R.provider.IREngineProvider;

import java.util.List;

import org.junit.Test;

/** The jobs with R_HOME naming a folder without R, as the build's second test run sets it. */
public class RUnreachableTest extends OsgiTestSupport {

    private void assertFailureReported(List<String> texts) {
        String status = (String) context.get("R_STATUS");
        // The Rscript path built from R_HOME reaches the status through the failed start's
        // message.
        assertTrue(status, status.contains(System.getenv("R_HOME")));
        assertEquals("R could not be loaded: " + status, texts.get(0));
        assertTrue(texts.contains(context.get("R_MANUAL")));
    }

    @Test
    public void addonReportsTheFailedLoad_optOutIsStoredAndHeld() {
        List<String> texts = answer(this::startAddon, "Do not show R loading problems again", "OK");
        assertFailureReported(texts);
        assertEquals("true", preferences.get("not.show.again", null));
        // With the opt-out stored, a second start opens no dialog.
        assertEquals(List.of(), answer(this::startAddon, "OK"));
    }

    @Test
    public void addonWithTheToggleLeftStoresNothing() {
        answer(this::startAddon, "OK");
        // Clicking only OK leaves the key unset.
        assertNull(preferences.get("not.show.again", null));
    }

    @Test
    public void showRStatusReportsTheFailureDespiteTheOptOut() {
        preferences.put("not.show.again", "true");
        // Loads directly, without the addon, so only the command could show a dialog.
        context.get(IREngineProvider.class).getEngine();
        assertFailureReported(answer(() -> execute(ShowRStatus.class), "OK"));
    }
}
