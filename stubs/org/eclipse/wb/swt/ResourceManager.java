/*
 * Stand-in for WindowBuilder's ResourceManager, which no registry serves: only the member that
 * this bundle calls, written from its caller. It is compiled into the bundle.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ResourceManager {

    /** Images already loaded, by bundle and path; they live as long as the application. */
    private static final Map<String, Image> images = new HashMap<>();

    /**
     * @return the image at the path inside the named bundle, or null when it is not there
     */
    public static Image getPluginImage(String symbolicName, String path) {
        return images.computeIfAbsent(symbolicName + '/' + path, key -> {
            var url = Platform.getBundle(symbolicName).getEntry(path);
            return url == null ? null : ImageDescriptor.createFromURL(url).createImage();
        });
    }
}
