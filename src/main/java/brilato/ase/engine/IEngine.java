package brilato.ase.engine;

/**
 * An engine that can be added to the {@linkplain brilato.ase.service.IASEService}.
 */
public interface IEngine {
}
