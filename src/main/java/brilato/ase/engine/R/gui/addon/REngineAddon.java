/*
 * Runs a background job at startup that asks the injected R engine provider for an engine and
 * registers it with the ASE service. Once the job ends, it reports any R loading problem on the UI
 * thread. initialize() creates the job, attaches a listener and then schedules it. The listener's
 * done callback posts check() through UISynchronize. check() reads the R_STATUS and R_MANUAL
 * context values and the notShowAgain flag, which setNotShowAgainValue loads from the preference
 * node and changeNotShowAgain writes back.
 */
package brilato.ase.engine.R.gui.addon;

import brilato.ase.engine.IEngine;
import brilato.ase.engine.R.gui.l10n.Messages;
import brilato.ase.engine.R.gui.preferences.PreferenceConstants;
import brilato.ase.engine.R.provider.IREngineProvider;
import brilato.ase.service.IASEService;

import java.text.MessageFormat;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * An addon in charge of obtaining the engines to add to the service, and  showing the errors that may have taken place during the process.
 */
public class REngineAddon {

    private Job job;
    /**
     * Mirror of the NOT_SHOW_AGAIN preference; while it is true, check() shows no dialog.
     */
    private boolean notShowAgain;

    @Inject
    private UISynchronize sync;

    @Inject
    private IASEService aseService;

    @Inject
    private IREngineProvider rEngineProvider;

    @Inject
    private IEclipseContext context;

    /**
     * Optional because no active shell may exist when the addon is created; check() then falls
     * back to the display's active shell.
     */
    @Inject
    @Optional
    @Named(IServiceConstants.ACTIVE_SHELL)
    private Shell shell;

    @Inject
    @Translation
    private Messages messages;

    @Inject
    @Preference(nodePath = PreferenceConstants.NODEPATH)
    private IEclipsePreferences preferences;

    private Logger logger;

    @Inject
    private void setNotShowAgainValue(@Preference(nodePath = PreferenceConstants.NODEPATH, value = PreferenceConstants.NOT_SHOW_AGAIN) String value) {
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so a missing preference means problems are shown.
        notShowAgain = Boolean.parseBoolean(value);
    }

    /**
     * Instantiates the logger. Loggers are not part of {@linkplain IEclipseContext}, this annotation injects a non-cacheable value.
     * 
     * @param loggerProvider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

    @PostConstruct
    private void initialize() {
    	
        addEngineJob("R");

        // The listener is attached to the job object, so addEngineJob must run first.
        addJobDoneListener();

        // Scheduled only once the listener is added, so that a job ending at once still runs check().
        job.schedule();
    }
    
    

    // add engine
    private void addEngineJob(String jobName) {
        job = new Job(jobName) {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // A null engine leaves the service unchanged and ends the job with CANCEL_STATUS
                // instead of OK_STATUS.
                IEngine engine = getEngine();
                if (engine != null) {
                    aseService.addEngine(engine);
                    return Status.OK_STATUS;
                }
                else return Status.CANCEL_STATUS;
            }   
        };
    }
    
    private IEngine getEngine() {
    	return rEngineProvider.getEngine();
    }
    

    // show errors
    private void addJobDoneListener() {
        job.addJobChangeListener(new IJobChangeListener() {

            @Override
            public void sleeping(IJobChangeEvent event) {

            }

            @Override
            public void scheduled(IJobChangeEvent event) {

            }

            @Override
            public void running(IJobChangeEvent event) {

            }

            @Override
            public void done(IJobChangeEvent event) {
                // done fires for OK and CANCEL results alike, so check() runs after every attempt;
                // asyncExec moves it onto the UI thread, which the SWT dialog needs.
                sync.asyncExec(() -> check());
            }

            @Override
            public void awake(IJobChangeEvent event) {

            }

            @Override
            public void aboutToRun(IJobChangeEvent event) {

            }
        });

    }

    private void check() {

        // A non-null R_STATUS marks a loading failure; its text fills the translated
        // r_loading_fail title, while R_MANUAL becomes the dialog body.
        String rStatus = (String) context.get("R_STATUS");

        if (rStatus != null && !notShowAgain) {

            Shell shell = this.shell != null ? this.shell : Display.getDefault().getActiveShell();

            // Passing null for the store and key keeps the dialog from saving the toggle itself,
            // so the choice is read back and stored by hand below.
            MessageDialogWithToggle errorDialog = MessageDialogWithToggle.openError(shell,
                    MessageFormat.format(messages.r_loading_fail, rStatus),
                    (String) context.get("R_MANUAL"),
                    messages.do_not_show_again_r_loading_problems,
                    notShowAgain,
                    null,
                    null);

            notShowAgain = errorDialog.getToggleState();

            // The dialog only appears while notShowAgain is false, so only a switch to true has to
            // be written.
            if (notShowAgain)
                changeNotShowAgain(notShowAgain);
        }
    }

    private void changeNotShowAgain(boolean value) {
        preferences.put(PreferenceConstants.NOT_SHOW_AGAIN, Boolean.toString(value));
        try {
            // On a flush failure the value stays in the in-memory node and only an error is
            // logged.
            preferences.flush();
        } catch (BackingStoreException e) {
            logger.error(MessageFormat.format(messages.preferences_x_flush_fail, PreferenceConstants.NODEPATH));
        }
    }
}
