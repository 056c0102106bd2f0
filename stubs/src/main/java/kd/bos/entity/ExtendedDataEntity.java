package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plain stand-in for the host platform: one bill as a validator sees it, with the errors found on it.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final List<String> errors = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public List<String> getErrors() {
        return errors;
    }
}
