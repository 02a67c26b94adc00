/*
 * Holds one public, mutable String field and no methods or logic.
 */
package brilato.ase.engine.R.gui.icons;

public class Icons
{
	public String modify_preferences;
}
