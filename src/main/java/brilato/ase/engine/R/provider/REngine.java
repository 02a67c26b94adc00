package brilato.ase.engine.R.provider;

import brilato.ase.engine.IEngine;

/**
 * The R engine: the Rscript that was run and the version of R that it reported.
 */
public record REngine(String rscript, String version) implements IEngine {
}
