package brilato.ase.engine.R.provider;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Makes the {@linkplain IREngineProvider} for the context it is asked from. Registered through
 * Declarative Services (OSGI-INF/REngineProvider.xml) under the key IREngineProvider.
 */
public class REngineProviderContextFunction extends ContextFunction {

    @Override
    public Object compute(IEclipseContext context, String contextKey) {
        return new REngineProvider(context);
    }
}
