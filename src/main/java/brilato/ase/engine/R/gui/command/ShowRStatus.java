package brilato.ase.engine.R.gui.command;

import brilato.ase.engine.R.gui.l10n.Messages;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The command to show if the execution of R has been correctly initialized.
 *
 */
public class ShowRStatus {

    /** command id */
    public static final String ID = "brilato.ase.engine.R.gui.show_r_status"; //$NON-NLS-1$
  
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
     * Shows if the execution of R has been correctly initialized.
     * @param context
     * @param shell The active shell. The message will be shown in the active shell.
     */
    @Execute
    public void execute(IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        logger.info(messages.command_executed, ShowRStatus.ID);


        // A non-null R_STATUS marks a load failure. Unlike the startup check, this always shows it
        // and ignores the "not.show.again" opt-out.
        String rStatus = (String) context.get("R_STATUS");

        if (rStatus != null) {
            MessageDialog.openError(shell,
                    MessageFormat.format(messages.r_loading_fail, rStatus),
                    (String) context.get("R_MANUAL"));
        }
        else {
            // Read only when loading succeeded. A missing version shows as "null" in the title,
            // because MessageFormat formats a null argument that way.
            String rVersion = (String) context.get("R_VERSION");
            String rPaths = (String) context.get("R_PATHS");
            MessageDialog.openInformation(shell,
                    MessageFormat.format(messages.r_version_x_loaded, rVersion),
                    rPaths);
        }
    }
}
