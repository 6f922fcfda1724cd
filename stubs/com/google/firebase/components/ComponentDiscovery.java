// Stand-in for Firebase's ComponentDiscovery: its registrar-name retriever interface, made public.
package com.google.firebase.components;

import java.util.List;

public final class ComponentDiscovery {
    public interface RegistrarNameRetriever {
        List retrieve(Object context);
    }
}
