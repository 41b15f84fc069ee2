package unnamed;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Set;

public final class an {

    /**
     * The empty qualifier-annotation set the JSON adapters pass to Moshi.adapter.
     */
    public static final Set<Annotation> i = Collections.emptySet();

    private an() {
    }
}
