/*
 * Checks the R plug-in when Rscript runs: the addon adds an engine and opens no dialog,
 * ShowRStatus reports the version and paths, and the preferences dialog stores the not.show.again
 * key only on Apply or OK. Each test gets a fresh child context and cleared preferences from the
 * base class, so R_VERSION and the other values exist only after a provider in this context has
 * run.
 */
package brilato.ase.engine.R.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brilato.ase.engine.R.gui.command.ModifyREnginePreferences;
import brilato.ase.engine.R.gui.command.ShowRStatus;
import brilato.ase.engine.R.gui.dialog.REnginePreferencesDialog;
import brilato.ase.engine.R.provider.IREngineProvider;
import brilato.ase.engine.R.provider.REngine;
import brilato.ase.service.ASEService;
import brilato.ase.service.IASEService;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The jobs with the machine's R reachable. */
public class RPresentTest extends OsgiTestSupport {

    @Test
    public void addonAddsTheEngineAndShowsNoDialog() {
        // An empty list means no visible shell appeared while the addon's check ran, so the OK
        // button was never looked for.
        assertEquals(List.of(), answer(this::startAddon, "OK"));
        String version = (String) context.get("R_VERSION");
        // R's minor version already holds a dot, so major.minor gives three numbers.
        assertTrue(version, version.matches("\\d+\\.\\d+\\.\\d+"));
        // getEngines is only on ASEService, hence the cast.
        assertTrue(((ASEService) context.get(IASEService.class)).getEngines().stream()
                .anyMatch(engine -> engine instanceof REngine r && r.version().equals(version)));
        assertNull(context.get("R_STATUS"));
    }

    @Test
    public void showRStatusShowsTheVersionAndThePaths() {
        // Runs the provider directly, so R_VERSION and R_PATHS are in this context before the
        // command reads them.
        context.get(IREngineProvider.class).getEngine();
        List<String> texts = answer(() -> execute(ShowRStatus.class), "OK");
        assertEquals("R " + context.get("R_VERSION") + " loaded", texts.get(0));
        String paths = (String) context.get("R_PATHS");
        // At least R.home() and one library path.
        assertTrue(paths, paths.lines().count() >= 2);
        assertTrue(texts.contains(paths));
    }

    @Test
    public void preferencesCommandOpensTheDialog() {
        List<String> texts = answer(() -> execute(ModifyREnginePreferences.class), "Cancel");
        assertEquals("R engine preferences", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(List.of("Configure how the R engine reports its problems.",
                "R loading problems", "Do not show R loading problems again", "OK", "Cancel", "Restore Defaults", "Apply")));
    }

    /**
     * Not blocking lets open return at once, so the test can drive the shell itself instead of
     * through answer.
     */
    private REnginePreferencesDialog openDialog() {
        REnginePreferencesDialog dialog = ContextInjectionFactory.make(REnginePreferencesDialog.class, context);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    public void applyStoresAndStaysOpen_restoreDefaultsClears_okStoresAndCloses() {
        // Apply turns on when the check box differs from what is stored and off once they match
        // again; Restore Defaults removes the key rather than storing false, and OK stores before
        // closing.
        REnginePreferencesDialog dialog = openDialog();
        Shell shell = dialog.getShell();
        Button check = button(shell, "Do not show R loading problems again"), apply = button(shell, "Apply");
        assertFalse(check.getSelection());
        assertFalse(apply.isEnabled());
        click(check);
        assertTrue(apply.isEnabled());
        click(apply);
        assertEquals("true", preferences.get("not.show.again", null));
        assertFalse(apply.isEnabled());
        assertFalse(shell.isDisposed());

        click(button(shell, "Restore Defaults"));
        assertNull(preferences.get("not.show.again", null));
        assertFalse(check.getSelection());

        click(check);
        click(button(shell, "Restore Defaults"));
        assertFalse(check.getSelection());
        assertFalse(apply.isEnabled());

        click(check);
        click(button(shell, "OK"));
        assertEquals("true", preferences.get("not.show.again", null));
        assertTrue(shell.isDisposed());
    }

    @Test
    public void dialogShowsTheStoredValue_cancelStoresNothing() {
        // The dialog reads the stored value when it opens; Cancel after a change leaves it as it
        // was.
        preferences.put("not.show.again", "true");
        REnginePreferencesDialog dialog = openDialog();
        Shell shell = dialog.getShell();
        Button check = button(shell, "Do not show R loading problems again");
        assertTrue(check.getSelection());
        click(check);
        assertTrue(button(shell, "Apply").isEnabled());
        click(button(shell, "Cancel"));
        assertEquals("true", preferences.get("not.show.again", null));
        assertTrue(shell.isDisposed());
    }
}
