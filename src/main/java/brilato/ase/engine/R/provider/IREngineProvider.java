package brilato.ase.engine.R.provider;

import brilato.ase.engine.IEngine;

/**
 * Provides the R engine. A failed load gives null and leaves R_STATUS and R_MANUAL in the
 * application context; a successful one leaves R_VERSION and R_PATHS.
 */
public interface IREngineProvider {

    IEngine getEngine();
}
