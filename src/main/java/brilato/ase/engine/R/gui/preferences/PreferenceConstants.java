package brilato.ase.engine.R.gui.preferences;

/**
 * Stored preferences are found by these exact strings, so renaming either loses values already
 * saved.
 */
public interface PreferenceConstants 
{
	/** Scope para el API de preferences para el caso del plugin R. */
	public static final String NODEPATH   = "brilato.ase.engine.R.gui";
	
	/** Variable para persistir el valor que indica si se vuelva a mostrar el dialogo o no.  */
	public static final String NOT_SHOW_AGAIN = "not.show.again";
}
