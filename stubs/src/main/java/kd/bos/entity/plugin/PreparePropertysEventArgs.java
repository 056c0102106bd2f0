package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the host platform: the fields a plugin asks to be loaded. The in-memory store
 * always hands out every field.
 */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
