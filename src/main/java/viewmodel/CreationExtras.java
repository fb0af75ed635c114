package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values a view model is created with, by key. */
public abstract class CreationExtras {
    public final Map<Object, Object> map = new LinkedHashMap<>();
}
