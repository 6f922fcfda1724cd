// Stand-in for Firebase's component registrar discovery interface c_2.
package com.google.firebase.components;

import java.util.List;

public interface c_2 {
    List n(Object context);
}
