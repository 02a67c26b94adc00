package brilato.ase.service;

import brilato.ase.engine.IEngine;

/**
 * The service that keeps the engines obtained by the addons.
 */
public interface IASEService {

    void addEngine(IEngine engine);
}
