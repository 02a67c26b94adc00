package brilato.ase.engine.R.gui;

import brilato.ase.engine.R.gui.addon.REngineAddon;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.translation.TranslationProviderFactory;
import org.eclipse.e4.core.services.translation.TranslationService;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.workbench.DefaultLoggerProvider;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.swt.DisplayUISynchronize;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the class path's bundles, this one included, in OSGi (Atomos) once, on the display
 * thread, and gives each test a context holding what the workbench gives the plug-in.
 */
public abstract class OsgiTestSupport {

    protected static Display display;
    private static IEclipseContext serviceContext;

    protected IEclipseContext context;
    protected IEclipsePreferences preferences;
    private Shell shell;

    @BeforeClass
    public static void startFramework() throws Exception {
        if (display != null)
            return;
        display = Display.getDefault();
        Framework framework = Atomos.newAtomos().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, "target/osgi",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                "osgi.instance.area", new File("target/workspace").toURI().toString()));
        framework.start();
        serviceContext = EclipseContextFactory.getServiceContext(framework.getBundleContext());
        ContextInjectionFactory.setDefault(serviceContext);
    }

    @Before
    public void createContext() throws Exception {
        context = serviceContext.createChild();
        context.set(TranslationService.LOCALE, Locale.getDefault());
        context.set(TranslationService.class, TranslationProviderFactory.bundleTranslationService(context));
        context.set(ILoggerProvider.class, ContextInjectionFactory.make(DefaultLoggerProvider.class, context));
        context.set(UISynchronize.class, new DisplayUISynchronize(display));
        // With no theme the workbench gives a styling engine that does nothing; so does this one.
        context.set(IStylingEngine.class, (IStylingEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IStylingEngine.class }, (proxy, method, args) -> null));
        shell = new Shell(display);
        context.set(IServiceConstants.ACTIVE_SHELL, shell);
        preferences = InstanceScope.INSTANCE.getNode("brilato.ase.engine.R.gui");
        preferences.clear();
        preferences.flush();
    }

    @After
    public void disposeContext() {
        context.dispose();
        shell.dispose();
    }

    /** Runs a handler as the workbench does: made in the context, then its @Execute method. */
    protected void execute(Class<?> handler) {
        ContextInjectionFactory.invoke(ContextInjectionFactory.make(handler, context), Execute.class, context);
    }

    /** Makes the addon as the workbench does, and returns once the check that its job queues has run. */
    protected void startAddon() {
        boolean[] checked = { false };
        IJobChangeListener listener = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                // Added after the addon's own listener, so its done queues after the addon's check().
                if ("R".equals(event.getJob().getName()))
                    event.getJob().addJobChangeListener(new JobChangeAdapter() {
                        @Override
                        public void done(IJobChangeEvent e) {
                            display.asyncExec(() -> checked[0] = true);
                        }
                    });
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        ContextInjectionFactory.make(REngineAddon.class, context);
        Job.getJobManager().removeJobChangeListener(listener);
        while (!checked[0])
            if (!display.readAndDispatch())
                display.sleep();
    }

    /**
     * Runs the action; the first dialog that it opens is read, then its buttons are clicked in
     * the order given. Gives the dialog's title and then its texts, or nothing when none opened.
     */
    protected List<String> answer(Runnable action, String... buttons) {
        List<String> texts = new ArrayList<>();
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                Shell dialog = Arrays.stream(display.getShells()).filter(Shell::isVisible).findFirst().orElse(null);
                if (dialog == null) {
                    display.timerExec(50, this);
                    return;
                }
                texts.add(dialog.getText());
                controls(dialog).forEach(control -> texts.add(control instanceof Label label ? label.getText()
                        : control instanceof Button button ? button.getText()
                        : control instanceof Text text ? text.getText()
                        : control instanceof Group group ? group.getText() : ""));
                for (String button : buttons)
                    click(button(dialog, button));
            }
        };
        display.timerExec(50, poll);
        action.run();
        display.timerExec(-1, poll);
        return texts;
    }

    private static Stream<Control> controls(Composite parent) {
        return Arrays.stream(parent.getChildren()).flatMap(control -> control instanceof Composite composite
                ? Stream.concat(Stream.of(control), controls(composite)) : Stream.of(control));
    }

    protected static Button button(Shell dialog, String text) {
        return (Button) controls(dialog).filter(control -> control instanceof Button button && text.equals(button.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** A click as the user makes it: a check box changes its selection, then listeners hear it. */
    protected static void click(Button button) {
        if ((button.getStyle() & SWT.CHECK) != 0)
            button.setSelection(!button.getSelection());
        button.notifyListeners(SWT.Selection, new Event());
    }
}
