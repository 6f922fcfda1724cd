/*
 * Builds DelegateLastClassLoader instances, which search the dex files at dexPath before asking
 * parent, except for platform classes.
 */
package util;

import dalvik.system.DelegateLastClassLoader;

public abstract class DelegateClassLoaders {

    // Does nothing.
    public static void warmUp() {
    }

    public static DelegateLastClassLoader create(ClassLoader parent, String dexPath) {
        return new DelegateLastClassLoader(dexPath, parent);
    }
}
