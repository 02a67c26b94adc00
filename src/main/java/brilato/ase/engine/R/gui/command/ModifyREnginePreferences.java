package brilato.ase.engine.R.gui.command;

import brilato.ase.engine.R.gui.dialog.REnginePreferencesDialog;
import brilato.ase.engine.R.gui.l10n.Messages;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * The command to open the R engine preferences dialog.
 *
 */
public class ModifyREnginePreferences {

    /** command id */
    public static final String ID = "brilato.ase.engine.R.gui.command.modify_r_engine_preferences";

    private Logger logger;


    @Inject
    @Translation
    private Messages messages;

    /**
     * Instantiates the logger. Loggers are not part of {@linkplain IEclipseContext}, this annotation injects a non-cacheable value.
     * 
     * @param loggerProvider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

    /**
     * Shows the R engine preferences dialog
     * @param context
     */
    @Execute
    public void execute(IEclipseContext context) {
        logger.info(messages.command_executed, ModifyREnginePreferences.ID);

        // Built through the context so the dialog's constructor shell, preferences, messages and
        // logger are injected from it.
        REnginePreferencesDialog dialog = ContextInjectionFactory.make(REnginePreferencesDialog.class, context);        
        // JFace dialogs block on open by default, so this returns once the dialog is closed.
        dialog.open();
    }

   
}
