package brilato.ase.service;

import brilato.ase.engine.IEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the engines it is given. Registered through Declarative Services (OSGI-INF/ASEService.xml).
 */
public class ASEService implements IASEService {

    private final List<IEngine> engines = new CopyOnWriteArrayList<>();

    @Override
    public void addEngine(IEngine engine) {
        engines.add(engine);
    }

    public List<IEngine> getEngines() {
        return engines;
    }
}
