/*
 * Shows a title-area dialog with one checkbox that controls whether R loading problems are
 * reported, and writes the choice to the plugin's preference node. The stored value reaches
 * currentValues through setNotShowAgainValue, and createDialogArea builds the checkbox and sets it
 * from that map. Each toggle records the new value in changes, drops entries equal to the stored
 * value, and enables Apply only while changes remain. OK and Apply write pending changes and flush
 * the node, Restore clears the whole node and pending edits, and Cancel closes without writing.
 */
package brilato.ase.engine.R.gui.dialog;

import brilato.ase.engine.R.gui.icons.Icons;
import brilato.ase.engine.R.gui.l10n.Messages;
import brilato.ase.engine.R.gui.preferences.PreferenceConstants;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A dialog to configure the R engine preferences.
 *
 */
public class REnginePreferencesDialog extends TitleAreaDialog {

    private static final String PLUGIN_ID = "brilato.ase.engine.R.gui";
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
    private static final int BUTTON_OK = IDialogConstants.OK_ID;
    private static final int BUTTON_CANCEL = IDialogConstants.CANCEL_ID;
    /**
     * Custom ids for Restore and Apply; they must differ from the OK and Cancel ids so
     * buttonPressed and getButton can tell the four buttons apart.
     */
    private static final int BUTTON_RESTORE = 7;
    private static final int BUTTON_APPLY = 10;

    private Composite container;
    private Button notShowAgainButton;
    /**
     * Pending edits, keyed by preference key, with values as strings. Emptied on apply and on
     * restore.
     */
    private Map<String, Object> changes;
    /**
     * Values as last injected from the preference node, keyed like changes; analizeChanges
     * compares against them.
     */
    private Map<String, Object> currentValues;

    @Inject
    @Translation
    private Messages messages;

    @Inject
    @Translation
    private Icons icons;

    @Inject
    private IStylingEngine stylingEngine;

    @Inject
    @Preference(nodePath = PLUGIN_ID)
    private IEclipsePreferences rEnginePreferences;

    private Logger logger;

    /**
     * Instantiates the logger. Loggers are not part of {@linkplain IEclipseContext}, this annotation injects a non-cacheable value.
     * 
     * @param loggerProvider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(this.getClass());
    }

    /**
     * A missing preference puts null into the map, which setSelection later reads as false.
     */
    @Inject
    private void setNotShowAgainValue(@Preference(nodePath = PLUGIN_ID, value = PreferenceConstants.NOT_SHOW_AGAIN) String notShowAgain) {
        getCurrentValues().put(PreferenceConstants.NOT_SHOW_AGAIN, notShowAgain);

    }

    /**
     * Both maps are created on first use, so callers never see null.
     */
    private Map<String, Object> getCurrentValues() {
        if (currentValues == null)
            currentValues = new HashMap<>();

        return currentValues;
    }


    private Map<String, Object> getChanges() {
        if (changes == null)
            changes = new HashMap<>();

        return changes;
    }

    /**
     * 
     * @param shell the parent shell or <code>null</code> to create a top-level shell.
     */
    @Inject
    public REnginePreferencesDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        super(shell);
    }


    @Override
    protected Control createDialogArea(Composite parent) {

        // super builds the standard title-area composite; its layout is then replaced with a
        // default one-column grid before children are added.
        container = (Composite) super.createDialogArea(parent);

        GridLayoutFactory.swtDefaults().applyTo(container);

        styleDialog();

        createNotShowAgainGroup();
        hookNotShowAgainSelectionListener();

        // Button.setSelection does not fire SWT.Selection, so setting the initial state here
        // leaves changes empty even though the listener is already hooked.
        setSelection();

        return container;
    }


    private void styleDialog() {

        stylingEngine.setClassname(getShell(), DIALOG_CLASS_SHELL);

        getShell().setText(messages.configure_r_engine);

        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.modify_preferences));
        setTitle(messages.configure_r_engine);
        setMessage(messages.configure_r_engine_description, IMessageProvider.NONE);
    }



    private void createNotShowAgainGroup() {
        // group
        Group notShowAgainGroup = new Group(container, SWT.NONE);
        notShowAgainGroup.setText(messages.show_r_loading_problems);

        GridDataFactory.swtDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .grab(true, false)
        .applyTo(notShowAgainGroup);

        GridLayoutFactory.swtDefaults()
        .numColumns(1)
        .applyTo(notShowAgainGroup);


        // check
        notShowAgainButton = new Button(notShowAgainGroup, SWT.CHECK);

        notShowAgainButton.setText(messages.do_not_show_again_r_loading_problems);
    }


    private void hookNotShowAgainSelectionListener() {
        // Example: the stored value is "false" and the user ticks the box, so changes becomes
        // {NOT_SHOW_AGAIN="true"} and Apply is enabled. Unticking it puts "false", which matches
        // the stored value, so analizeChanges removes the entry and Apply is disabled again.
        notShowAgainButton.addListener(SWT.Selection, e -> {
            // set the change
            getChanges().put(PreferenceConstants.NOT_SHOW_AGAIN, Boolean.toString(notShowAgainButton.getSelection()));

            // analize if the changes are the same of the current states
            // the filtered entries need to be removed from the changes so that
            // the apply does not occur with other changes
            analizeChanges();

            // configure buttons according to changes
            configureButtons();
        });
    }


    private void analizeChanges() {
        // Keys are collected into a list first and removed afterwards, so the map is not altered
        // while its entry stream is running. Keys absent from currentValues are always kept as
        // changes.
        getChanges().entrySet()
        .stream()
        .filter(map -> getCurrentValues().containsKey(map.getKey()))
        .filter(map -> areEquals(map.getValue(), getCurrentValues().get(map.getKey())))
        .map(map -> map.getKey())
        .collect(Collectors.toList())
        .forEach(getChanges()::remove);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private boolean areEquals(Object current, Object change) {
        if (current == null && change == null)
            return true;
        if (current != null && change != null)
            return current.equals(change);
        else return false;
    }


    /**
     * Enables apply button iff there are changes
     */
    private void configureButtons() {

        // getButton returns null before createButtonsForButtonBar has run, so the call is skipped
        // then.
        Button applyButton = getButton(BUTTON_APPLY);
        if (applyButton != null)
            applyButton.setEnabled(thereAreChanges());

    }

    private boolean thereAreChanges() {
        return !getChanges().isEmpty();
    }



    private void setSelection() {
        // set new selection
        String notShowAgainPreferenceValue = (String) getCurrentValues().get(PreferenceConstants.NOT_SHOW_AGAIN);

        // null or any text but "true" gives false, so an unset preference leaves the box
        // unchecked.
        boolean notShowAgain = Boolean.parseBoolean(notShowAgainPreferenceValue);

        notShowAgainButton.setSelection(notShowAgain);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        createButton(parent, BUTTON_OK, messages.button_ok, true);
        createButton(parent, BUTTON_CANCEL, messages.button_cancel, false);
        createButton(parent, BUTTON_RESTORE, messages.button_restore, false);
        createButton(parent, BUTTON_APPLY, messages.button_apply, false);

        configureButtons();
    }


    @Override
    protected void buttonPressed(int buttonId) {
        // OK and Cancel are routed to the overridden handlers, so each sets its return code before
        // closing.
        if ( buttonId == BUTTON_OK )
            okPressed();
        else if (IDialogConstants.CANCEL_ID == buttonId)
            cancelPressed();
        else if (BUTTON_RESTORE == buttonId)
            restorePressed();
        else if ( BUTTON_APPLY == buttonId )
            applyPressed();
    }

    @Override
    protected void okPressed() {
        // Pending changes are written before closing; Cancel has no such step, so its edits are
        // discarded.
        applyChanges();
        setReturnCode(BUTTON_OK);		
        close();
    }


    /**
     * Perform the changes on the preference store.
     */
    private void applyChanges() {
        // Each pending entry goes through performChange, which acts only on NOT_SHOW_AGAIN and
        // ignores other keys. The map is then cleared and Apply disabled, while currentValues is
        // left untouched here.
        getChanges().forEach(this::performChange);
        getChanges().clear();
        configureButtons();

    }


    private void performChange(String key, Object change) {
        if (PreferenceConstants.NOT_SHOW_AGAIN.equals(key))
            changeNotShowAgain(Boolean.parseBoolean((String) change));

    }


    private void changeNotShowAgain(boolean value) {

        rEnginePreferences.put(PreferenceConstants.NOT_SHOW_AGAIN, Boolean.toString(value));

        try {
            // On a flush failure the value stays in the in-memory node and only an error is
            // logged.
            rEnginePreferences.flush();
        } catch (BackingStoreException e) {
            logger.error(MessageFormat.format(messages.preferences_x_flush_fail, PLUGIN_ID));

        }
    }


    @Override
    protected void cancelPressed() {
        setReturnCode(BUTTON_CANCEL);
        close();
    }

    private void restorePressed() {
        // restore defaults
        restoreDefaults();
    }

    private void restoreDefaults() {
        // clear the preference store

        try {
            // clear removes every key in the node, not only NOT_SHOW_AGAIN.
            rEnginePreferences.clear();
            rEnginePreferences.flush();
        } catch (BackingStoreException e) {
            logger.error(MessageFormat.format(messages.preferences_x_clear_fail, PLUGIN_ID));
        }

        // The checkbox is reset from currentValues, which restoreDefaults itself does not change.
        setSelection();

        // Edits made before the restore are dropped, so OK and Apply cannot store them afterwards.
        getChanges().clear();
        configureButtons();
    }


    private void applyPressed() {
        applyChanges();     
    }

}
