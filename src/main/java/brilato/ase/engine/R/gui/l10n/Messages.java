/*
 * Declares only public, mutable String fields and no methods or constructors, so each field holds
 * null until something assigns it, and any caller can overwrite any value at any time.
 */
package brilato.ase.engine.R.gui.l10n;

public class Messages 
{
	public String show_r_loading_problems;
	public String do_not_show_again_r_loading_problems;
	public String r_loading_fail;
    public String command_executed;
    public String command_can_executed_result;
	public String button_ok;
	public String button_restore;
	public String button_apply;
	public String button_cancel;
	
	public String configure_r_engine;
	public String configure_r_engine_description;
	public String r_version_x_loaded;
	public String preferences_x_flush_fail;
	public String preferences_x_clear_fail;
}
